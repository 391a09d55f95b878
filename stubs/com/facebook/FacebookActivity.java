// Stand-in for the Facebook SDK's FacebookActivity (the login dialog LoginManager starts for a
// result): the one local profile consents at once, so it finishes with RESULT_OK. It must be
// declared in the app's manifest.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the SDK's, it shows no dialog: always RESULT_OK, null data.
        setResult(RESULT_OK);
        finish();
    }
}
