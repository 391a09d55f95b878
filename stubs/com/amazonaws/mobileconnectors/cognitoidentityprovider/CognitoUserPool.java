// Stand-in for the Cognito SDK's CognitoUserPool: a local user pool kept in the app's private
// SharedPreferences ("CognitoUserPool.<pool id>"), so a fresh install starts empty and a restart
// keeps the users and the signed-in session. Sign-up stores the user unconfirmed and sends a
// confirmation code; with no mail server, sending writes the code to android.util.Log under the
// tag "CognitoUserPool" (LOG_TAG), as "Confirmation code for <login>: <6 digits>" or
// "Password reset code for <login>: <6 digits>". Background calls answer on the main thread.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import com.google.gson.Gson;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CognitoUserPool {
    public static final String LOG_TAG = "CognitoUserPool";

    static class User {
        String username, password, code, resetCode, refreshToken;
        boolean confirmed;
        Map<String, String> attributes = new HashMap<>();
    }

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final SharedPreferences mPrefs;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public CognitoUserPool(Context context, String poolId, String clientId, String clientSecret, Regions region) {
        // clientId, clientSecret and region are ignored, while the SDK uses them to reach the
        // pool's service and sign its requests.
        mPrefs = context.getSharedPreferences("CognitoUserPool." + poolId, Context.MODE_PRIVATE);
    }

    public CognitoUser getCurrentUser() {
        return new CognitoUser(this, mPrefs.getString("current", null));
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(this, userId);
    }

    /**
     * validationData is ignored, and the password gets no policy check, unlike a real pool.
     */
    public void signUpInBackground(String userId, String password, CognitoUserAttributes attributes,
                                   Map<String, String> validationData, SignUpHandler handler) {
        synchronized (this) {
            if (load(userId) != null) {
                post(() -> handler.onFailure(new UsernameExistsException("User already exists")));
                return;
            }
            User user = new User();
            user.username = userId;
            user.password = CognitoUser.hash(password);
            user.attributes.putAll(attributes.getAttributes());
            user.attributes.put("sub", UUID.randomUUID().toString());
            user.code = sendCode("Confirmation", userId);
            save(user);
        }
        CognitoUser user = getUser(userId);
        post(() -> handler.onSuccess(user, new SignUpResult(false)));
    }

    synchronized User load(String userId) {
        String json = userId == null ? null : mPrefs.getString("user." + userId.toLowerCase(Locale.US), null);
        return json == null ? null : GSON.fromJson(json, User.class);
    }

    synchronized void save(User user) {
        mPrefs.edit().putString("user." + user.username.toLowerCase(Locale.US), GSON.toJson(user)).apply();
    }

    synchronized void setCurrent(String userId) {
        if (userId != null) mPrefs.edit().putString("current", userId).apply();
        else mPrefs.edit().remove("current").apply();
    }

    String sendCode(String kind, String userId) {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        Log.i(LOG_TAG, kind + " code for " + userId + ": " + code);
        return code;
    }

    void post(Runnable task) {
        mMain.post(task);
    }
}
