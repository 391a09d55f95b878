// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers the local profile named by
// the token ("id", and "name" if asked in "fields") on the main thread, or an error if the token is
// not the current, unexpired one.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() { return mParameters; }

    public void setParameters(Bundle parameters) { mParameters = parameters; }

    public void executeAsync() {
        // Answers locally on the main thread; no network request is made.
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken current = AccessToken.getCurrentAccessToken();
            if (mToken == null || current == null || mToken.isExpired() || !current.getToken().equals(mToken.getToken())) {
                mCallback.onCompleted(null, new GraphResponse(new FacebookRequestError(new FacebookException("Error validating access token"))));
                return;
            }
            JSONObject me = new JSONObject();
            try {
                me.put("id", mToken.getUserId());
                String fields = mParameters.getString("fields", "");
                // Name is added only when "fields" lists it; the Graph API's /me also returns name
                // when no fields are asked.
                if (Arrays.asList(fields.split(",")).contains("name") && mToken.getName() != null) me.put("name", mToken.getName());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            mCallback.onCompleted(me, new GraphResponse(null));
        });
    }
}
