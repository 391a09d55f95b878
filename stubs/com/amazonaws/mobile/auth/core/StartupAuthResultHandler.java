// Stand-in for AWS Mobile auth core's StartupAuthResultHandler.
package com.amazonaws.mobile.auth.core;

public interface StartupAuthResultHandler {
    void onComplete(StartupAuthResult result);
}
