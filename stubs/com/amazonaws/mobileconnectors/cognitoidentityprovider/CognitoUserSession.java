// Stand-in for the Cognito SDK's CognitoUserSession: the id and access tokens of a signed-in user
// of the local pool, valid for an hour (CognitoUser.getSession renews them until sign-out).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoUserSession {
    /** Stands in for CognitoIdToken and CognitoAccessToken. */
    public static class Token {
        /**
         * Unlike the SDK's token classes, this one holds only the raw JWT and username and has no
         * getExpiration.
         */
        private final String mJwt, mUsername;

        Token(String jwt, String username) { mJwt = jwt; mUsername = username; }

        public String getJWTToken() { return mJwt; }

        public String getUsername() { return mUsername; }
    }

    private final Token mIdToken, mAccessToken;
    private final long mExpires;

    CognitoUserSession(String idToken, String accessToken, String username, long expires) {
        mIdToken = new Token(idToken, username);
        mAccessToken = new Token(accessToken, username);
        mExpires = expires;
    }

    public Token getIdToken() { return mIdToken; }

    public Token getAccessToken() { return mAccessToken; }

    public boolean isValid() { return System.currentTimeMillis() < mExpires; }
}
