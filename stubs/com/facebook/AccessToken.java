// Stand-in for the Facebook SDK's AccessToken: a token of the local Facebook profile (its id and
// name travel in the token, which GraphRequest and IdentityManager read). The current token is
// kept in the app's private SharedPreferences; its changes reach AccessTokenTrackers on the main
// thread.
package com.facebook;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken {
    private static final long LIFE_MS = 60L * 24 * 3600 * 1000;
    private final String mUserId, mName, mToken;
    private final long mExpires;

    /** A new token for the profile with this id and name. */
    public AccessToken(String userId, String name) {
        this(userId, name, System.currentTimeMillis() + LIFE_MS, null);
    }

    private AccessToken(String userId, String name, long expires, String token) {
        mUserId = userId;
        mName = name;
        mExpires = expires;
        // The token string is built here as an unsigned JWT holding the id, name and expiry, while
        // the SDK's tokens are issued by Facebook.
        mToken = token != null ? token : b64("{\"alg\":\"none\"}") + "." + b64(claims().toString()) + ".";
    }

    private JSONObject claims() {
        try {
            return new JSONObject().put("sub", mUserId).put("name", mName).put("exp", mExpires / 1000).put("jti", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public String getToken() { return mToken; }

    public String getUserId() { return mUserId; }

    String getName() { return mName; }

    public boolean isExpired() { return System.currentTimeMillis() >= mExpires; }

    private static SharedPreferences prefs() {
        return FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.AccessTokenManager", 0);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString("token", null);
        return token == null ? null : new AccessToken(prefs.getString("userId", null), prefs.getString("name", null), prefs.getLong("expires", 0), token);
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        AccessToken old = getCurrentAccessToken();
        if (token == null) prefs().edit().clear().apply();
        else prefs().edit().putString("token", token.mToken).putString("userId", token.mUserId)
            .putString("name", token.mName).putLong("expires", token.mExpires).apply();
        // Trackers hear of every call here, even when the token is unchanged; the SDK notifies
        // only on a change.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AccessTokenTracker tracker : AccessTokenTracker.TRACKERS) tracker.onCurrentAccessTokenChanged(old, token);
        });
    }

    /** Issues the current profile a fresh token, on the main thread. */
    public static void refreshCurrentAccessTokenAsync() {
        // No server is asked here: the stored profile simply gets a new token with a fresh 60-day
        // life.
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken current = getCurrentAccessToken();
            if (current != null) setCurrentAccessToken(new AccessToken(current.mUserId, current.mName));
        });
    }
}
