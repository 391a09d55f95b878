// Stand-in for the Facebook SDK's login.LoginManager. Logging in starts FacebookActivity for a
// result; the result, passed to the CallbackManager by the app's onActivityResult, signs in the one
// local Facebook profile: its name is the app's string resource "facebook_profile_name" (a
// setting), its id follows from the name. RESULT_OK makes its token current and calls onSuccess;
// RESULT_CANCELED calls onCancel; anything else onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() { return INSTANCE; }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(FacebookSdk.getCallbackRequestCodeOffset(), (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                AccessToken token = new AccessToken(profileId(), profileName());
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("Login failed with result " + resultCode));
            }
        });
    }

    /**
     * The permissions are ignored here; the SDK asks the user for them.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), FacebookSdk.getCallbackRequestCodeOffset());
    }

    public void logOut() { AccessToken.setCurrentAccessToken(null); }

    private static String profileName() {
        Context context = FacebookSdk.getApplicationContext();
        int id = context.getResources().getIdentifier("facebook_profile_name", "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    private static String profileId() {
        byte[] name = ("facebook:" + profileName()).getBytes(StandardCharsets.UTF_8);
        // The id is made locally, not issued by Facebook: the name-based UUID of "facebook:" plus
        // the name, high 64 bits, sign cleared, in decimal.
        return Long.toString(UUID.nameUUIDFromBytes(name).getMostSignificantBits() & Long.MAX_VALUE);
    }
}
