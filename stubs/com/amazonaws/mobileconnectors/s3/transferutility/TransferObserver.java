// Stand-in for the S3 TransferUtility's TransferObserver: one transfer. Its reports wait for a
// listener and reach it in order on the main thread. Once the listener is set to null (detached)
// it reports nothing more but the transfer goes on; a cancelled transfer stops.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;
import com.amazonaws.AmazonClientException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferObserver {
    private interface Report { void to(TransferListener listener); }

    private static final AtomicInteger IDS = new AtomicInteger();
    private final int mId = IDS.incrementAndGet();
    private final TransferType mType;
    private final Queue<Report> mReports = new ArrayDeque<>();
    private TransferListener mListener;
    private boolean mStopped;
    private boolean mDetached;

    TransferObserver(TransferType type) { mType = type; }

    public int getId() { return mId; }

    TransferType getType() { return mType; }

    /**
     * A null listener here detaches the observer and drops its queued reports, though the copy
     * goes on; the SDK's TransferObserver ignores a null listener.
     */
    public synchronized void setTransferListener(TransferListener listener) {
        mDetached = listener == null;
        if (mDetached) mReports.clear();
        mListener = listener;
        new Handler(Looper.getMainLooper()).post(this::deliver);
    }

    synchronized void stop() {
        mStopped = true;
        mReports.clear();
    }

    private synchronized boolean isStopped() { return mStopped; }

    private synchronized void report(Report report) {
        if (mStopped || mDetached) return;
        mReports.add(report);
        new Handler(Looper.getMainLooper()).post(this::deliver);
    }

    private void deliver() {
        while (true) {
            Report report;
            TransferListener listener;
            synchronized (this) {
                if (mStopped || mListener == null || mReports.isEmpty()) return;
                report = mReports.remove();
                listener = mListener;
            }
            report.to(listener);
        }
    }

    void copy(File from, File to) {
        if (!from.isFile()) {
            fail(new AmazonClientException("No such object or file: " + from.getName()));
            return;
        }
        report(l -> l.onStateChanged(mId, TransferState.IN_PROGRESS));
        long total = from.length();
        File part = new File(to.getPath() + ".part");
        to.getAbsoluteFile().getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[65536];
            long done = 0;
            for (int n; (n = in.read(buffer)) > 0 && !isStopped(); ) {
                out.write(buffer, 0, n);
                long current = done += n;
                report(l -> l.onProgressChanged(mId, current, total));
            }
        } catch (IOException e) {
            part.delete();
            fail(e);
            return;
        }
        to.delete();
        if (isStopped() || !part.renameTo(to)) {
            part.delete();
            fail(new IOException("Cannot write " + to));
            return;
        }
        if (total == 0) report(l -> l.onProgressChanged(mId, 0, 0));
        report(l -> l.onStateChanged(mId, TransferState.COMPLETED));
    }

    private void fail(Exception e) {
        report(l -> l.onError(mId, e));
        report(l -> l.onStateChanged(mId, TransferState.FAILED));
    }
}
