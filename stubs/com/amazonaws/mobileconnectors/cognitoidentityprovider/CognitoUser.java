// Stand-in for the Cognito SDK's CognitoUser: one user of the local pool (CognitoUserPool). The
// *InBackground calls answer on the main thread; getSession and getDetails answer before returning.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.util.Base64;
import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import org.json.JSONObject;

public class CognitoUser {
    private static final long TOKEN_LIFE_MS = 3600_000L;
    private final CognitoUserPool mPool;
    private final String mUserId;

    CognitoUser(CognitoUserPool pool, String userId) {
        mPool = pool;
        mUserId = userId;
    }

    public void getSessionInBackground(AuthenticationHandler handler) {
        // Unlike the SDK, which does this work on a worker thread, this posts the whole
        // stored-session lookup to the main thread.
        mPool.post(() -> getSession(handler, true));
    }

    public void getSession(AuthenticationHandler handler) {
        getSession(handler, false);
    }

    private void getSession(AuthenticationHandler handler, boolean background) {
        CognitoUserSession session;
        synchronized (mPool) {
            CognitoUserPool.User user = mPool.load(mUserId);
            // Any stored refresh token yields fresh one-hour tokens with no service call, and that
            // refresh token never expires until signOut, unlike a real pool's.
            session = user != null && user.confirmed && user.refreshToken != null ? session(user) : null;
        }
        if (session != null) {
            handler.onSuccess(session, null);
            return;
        }
        // getMFACode and authenticationChallenge are never called here, unlike the SDK when a pool
        // asks for an MFA code or a new password.
        handler.getAuthenticationDetails(new AuthenticationContinuation() {
            @Override public void continueTask() { authenticate(getDetails(), handler, background); }
        }, mUserId);
    }

    private void authenticate(AuthenticationDetails details, AuthenticationHandler handler, boolean background) {
        Exception error = null;
        CognitoUserSession session = null;
        synchronized (mPool) {
            CognitoUserPool.User user = mPool.load(details.getUserId() != null ? details.getUserId() : mUserId);
            if (user == null) error = new UserNotFoundException("User does not exist.");
            else if (!user.password.equals(hash(details.getPassword()))) error = new NotAuthorizedException("Incorrect username or password.");
            else if (!user.confirmed) error = new UserNotConfirmedException("User is not confirmed.");
            else {
                user.refreshToken = UUID.randomUUID().toString();
                mPool.save(user);
                mPool.setCurrent(user.username);
                session = session(user);
            }
        }
        Exception failure = error;
        CognitoUserSession success = session;
        Runnable answer = () -> {
            if (failure != null) handler.onFailure(failure);
            else handler.onSuccess(success, null);
        };
        if (background) mPool.post(answer);
        else answer.run();
    }

    public void signOut() {
        synchronized (mPool) {
            CognitoUserPool.User user = mPool.load(mUserId);
            if (user == null) return;
            user.refreshToken = null;
            mPool.save(user);
            mPool.setCurrent(null);
        }
    }

    public void resendConfirmationCodeInBackground(VerificationHandler handler) {
        Exception error = null;
        synchronized (mPool) {
            CognitoUserPool.User user = mPool.load(mUserId);
            if (user == null) error = new UserNotFoundException("User does not exist.");
            else if (user.confirmed) error = new AmazonClientException("User is already confirmed.");
            else {
                user.code = mPool.sendCode("Confirmation", user.username);
                mPool.save(user);
            }
        }
        Exception failure = error;
        mPool.post(() -> {
            if (failure != null) handler.onFailure(failure);
            else handler.onSuccess(new CognitoUserCodeDeliveryDetails());
        });
    }

    /**
     * forcedAliasCreation is ignored; the local pool keeps no aliases to force.
     */
    public void confirmSignUpInBackground(String code, boolean forcedAliasCreation, GenericHandler handler) {
        Exception error = null;
        synchronized (mPool) {
            CognitoUserPool.User user = mPool.load(mUserId);
            if (user == null) error = new UserNotFoundException("User does not exist.");
            else if (user.confirmed) error = new NotAuthorizedException("User cannot be confirmed. Current status is CONFIRMED");
            else if (!code.equals(user.code)) error = new CodeMismatchException("Invalid verification code provided, please try again.");
            else {
                user.confirmed = true;
                user.code = null;
                mPool.save(user);
            }
        }
        Exception failure = error;
        mPool.post(() -> {
            if (failure != null) handler.onFailure(failure);
            else handler.onSuccess();
        });
    }

    public void forgotPasswordInBackground(ForgotPasswordHandler handler) {
        boolean found;
        synchronized (mPool) {
            CognitoUserPool.User user = mPool.load(mUserId);
            found = user != null;
            if (found) {
                user.resetCode = mPool.sendCode("Password reset", user.username);
                mPool.save(user);
            }
        }
        if (!found) {
            mPool.post(() -> handler.onFailure(new UserNotFoundException("User does not exist.")));
            return;
        }
        mPool.post(() -> handler.getResetCode(new ForgotPasswordContinuation() {
            @Override public void continueTask() { confirmPassword(getVerificationCode(), getPassword(), handler); }
        }));
    }

    private void confirmPassword(String code, String password, ForgotPasswordHandler handler) {
        Exception error = null;
        synchronized (mPool) {
            CognitoUserPool.User user = mPool.load(mUserId);
            if (user == null) error = new UserNotFoundException("User does not exist.");
            else if (user.resetCode == null || !user.resetCode.equals(code)) error = new CodeMismatchException("Invalid verification code provided, please try again.");
            else {
                // Any new password is taken with no policy check, unlike a real pool, which
                // rejects passwords its policy forbids.
                user.password = hash(password);
                user.resetCode = null;
                mPool.save(user);
            }
        }
        Exception failure = error;
        mPool.post(() -> {
            if (failure != null) handler.onFailure(failure);
            else handler.onSuccess();
        });
    }

    /**
     * This answers before returning and needs only a stored refresh token, while the SDK's
     * getDetails calls the service with the current session.
     */
    public void getDetails(GetDetailsHandler handler) {
        CognitoUserPool.User user = mPool.load(mUserId);
        if (user == null || user.refreshToken == null) handler.onFailure(new NotAuthorizedException("User is not authenticated"));
        else handler.onSuccess(new CognitoUserDetails(new CognitoUserAttributes(user.attributes)));
    }

    private static CognitoUserSession session(CognitoUserPool.User user) {
        long expires = System.currentTimeMillis() + TOKEN_LIFE_MS;
        return new CognitoUserSession(jwt(user, "id", expires), jwt(user, "access", expires), user.username, expires);
    }

    // An unsigned JWT whose claims say who the user is; IdentityManager reads its "sub".
    private static String jwt(CognitoUserPool.User user, String use, long expires) {
        try {
            JSONObject claims = new JSONObject().put("sub", user.attributes.get("sub")).put("token_use", use)
                .put("username", user.username).put("email", user.attributes.get("email")).put("exp", expires / 1000);
            // These tokens carry alg none and an empty signature, unlike Cognito's signed ones, so
            // a verifier that checks signatures rejects them.
            return b64("{\"alg\":\"none\"}") + "." + b64(claims.toString()) + ".";
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
