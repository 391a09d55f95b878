// Stand-in for AWS Mobile auth core's IdentityHandler.
package com.amazonaws.mobile.auth.core;

public interface IdentityHandler {
    void onIdentityId(String identityId);
    void handleError(Exception exception);
}
