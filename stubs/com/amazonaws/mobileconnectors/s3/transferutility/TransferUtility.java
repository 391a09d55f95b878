// Stand-in for the S3 TransferUtility and its builder. A bucket is a folder named for it in the
// app's private storage (filesDir/<bucket>), an object the file at its key there: upload copies the
// local file to the key, download copies the key's file to the given file. Transfers run off the
// main thread and report (TransferObserver) progress and then COMPLETED on the main thread, or
// onError and FAILED for a missing object or file.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import com.amazonaws.services.s3.AmazonS3Client;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferUtility {
    public static class Builder {
        private Context mContext;
        private String mBucket;

        public Builder context(Context context) { mContext = context; return this; }

        /**
         * The client is ignored here, since transfers only copy files, whereas the SDK's
         * TransferUtility sends its requests through it.
         */
        public Builder s3Client(AmazonS3Client client) { return this; }

        public Builder defaultBucket(String bucket) { mBucket = bucket; return this; }

        public TransferUtility build() { return new TransferUtility(new File(mContext.getFilesDir(), mBucket)); }
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "TransferUtility");
        thread.setDaemon(true);
        return thread;
    });
    private final File mBucket;
    private final List<TransferObserver> mTransfers = new CopyOnWriteArrayList<>();

    private TransferUtility(File bucket) { mBucket = bucket; }

    public static Builder builder() { return new Builder(); }

    public TransferObserver upload(String key, File file) {
        if (file == null || !file.isFile()) throw new IllegalArgumentException("Invalid file: " + file);
        return start(TransferType.UPLOAD, file, new File(mBucket, key));
    }

    public TransferObserver download(String key, File file) {
        return start(TransferType.DOWNLOAD, new File(mBucket, key), file);
    }

    private TransferObserver start(TransferType type, File from, File to) {
        TransferObserver observer = new TransferObserver(type);
        mTransfers.add(observer);
        EXECUTOR.execute(() -> {
            observer.copy(from, to);
            mTransfers.remove(observer);
        });
        return observer;
    }

    /** Stops that transfer; it reports nothing more. */
    public boolean cancel(int id) {
        // Unlike the SDK, which reports CANCELED to the listener, a transfer stopped here reports
        // nothing, and its queued reports are dropped.
        for (TransferObserver observer : mTransfers)
            if (observer.getId() == id) { observer.stop(); return true; }
        return false;
    }

    /** Stops the transfers of that type; they report nothing more. */
    public void cancelAllWithType(TransferType type) {
        for (TransferObserver observer : mTransfers)
            if (type == TransferType.ANY || observer.getType() == type) observer.stop();
    }
}
