// Stand-in for the Facebook SDK's FacebookSdk: keeps the app context; the login's activity result
// comes back with the SDK's default request code offset (0xface).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static final int REQUEST_CODE_OFFSET = 0xface;
    private static Context sContext;

    public static synchronized void sdkInitialize(Context context) { sContext = context.getApplicationContext(); }

    /**
     * Returns null before sdkInitialize here; the SDK throws instead.
     */
    public static synchronized Context getApplicationContext() { return sContext; }

    public static int getCallbackRequestCodeOffset() { return REQUEST_CODE_OFFSET; }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= REQUEST_CODE_OFFSET && requestCode < REQUEST_CODE_OFFSET + 100;
    }
}
