// Stand-in for AWS Mobile auth core's SignInStateChangeListener.
package com.amazonaws.mobile.auth.core;

public interface SignInStateChangeListener {
    void onUserSignedIn();
    void onUserSignedOut();
}
