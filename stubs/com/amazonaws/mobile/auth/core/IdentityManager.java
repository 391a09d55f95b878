// Stand-in for AWS Mobile auth core's IdentityManager, in the shape this app calls it. It keeps the
// sign-in providers added by class, the signed-in one, and the identity id that Cognito Identity
// would give: a UUID made from the provider's login key and the "sub" of its token, so one user
// keeps one identity. The id is kept in the app's private SharedPreferences and stays readable
// after sign-out (getUserID). getUnderlyingProvider carries the signed-in identity to the Lambda
// and S3 stand-ins. Answers to handlers arrive on the main thread.
package com.amazonaws.mobile.auth.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.auth.core.signin.SignInProvider;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

public class IdentityManager {
    private static IdentityManager sDefault;
    private final SharedPreferences mPrefs;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<Class<? extends SignInProvider>> mProviders = new ArrayList<>();
    private final List<SignInStateChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile IdentityProvider mCurrent;

    public IdentityManager(Context context, String httpUserAgent) {
        mPrefs = context.getSharedPreferences("com.amazonaws.mobile.auth.core.IdentityManager", Context.MODE_PRIVATE);
    }

    public static void setDefaultIdentityManager(IdentityManager manager) { sDefault = manager; }

    public static IdentityManager getDefaultIdentityManager() { return sDefault; }

    public void addSignInProvider(Class<? extends SignInProvider> providerClass) { mProviders.add(providerClass); }

    /** Resumes the first added provider that is still signed in, then answers on the main thread. */
    public void doStartupAuth(StartupAuthResultHandler handler) {
        mCurrent = null;
        for (Class<? extends SignInProvider> providerClass : mProviders) {
            SignInProvider provider = create(providerClass);
            if (provider.refreshUserSignInState()) {
                federateWithProvider(provider);
                break;
            }
        }
        mMain.post(() -> handler.onComplete(new StartupAuthResult()));
    }

    /** Makes the provider the signed-in one (SignInManager calls it when a sign-in succeeds). */
    public void federateWithProvider(IdentityProvider provider) {
        String key = provider.getCognitoLoginKey() + "|" + subject(provider.getToken());
        mPrefs.edit().putString("identityId", UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).apply();
        mCurrent = provider;
        for (SignInStateChangeListener listener : mListeners) listener.onUserSignedIn();
    }

    private static String subject(String token) {
        String[] parts = String.valueOf(token).split("\\.");
        try {
            return new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8)).getString("sub");
        } catch (Exception e) {
            return String.valueOf(token);
        }
    }

    public boolean isUserSignedIn() { return mCurrent != null; }

    public String getCachedUserID() { return mPrefs.getString("identityId", null); }

    /**
     * The SDK asks Cognito for an id when none is cached; this stub answers only from
     * SharedPreferences and reports an AmazonClientException when nothing is stored there.
     */
    public void getUserID(IdentityHandler handler) {
        String id = getCachedUserID();
        mMain.post(() -> {
            if (id != null) handler.onIdentityId(id);
            else handler.handleError(new AmazonClientException("No identity"));
        });
    }

    public void addSignInStateChangeListener(SignInStateChangeListener listener) { mListeners.add(listener); }

    public void removeSignInStateChangeListener(SignInStateChangeListener listener) { mListeners.remove(listener); }

    public void signOut() {
        IdentityProvider provider = mCurrent;
        mCurrent = null;
        if (provider != null) provider.signOut();
        for (SignInStateChangeListener listener : mListeners) listener.onUserSignedOut();
    }

    /** The identity of whoever is signed in, or null. */
    public AWSCredentialsProvider getUnderlyingProvider() {
        // The SDK returns its Cognito caching credentials provider here; this stub returns a
        // lambda that yields the cached identity id only while a provider is signed in.
        return () -> mCurrent != null ? getCachedUserID() : null;
    }

    public static <T> T create(Class<T> providerClass) {
        try {
            return providerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + providerClass, e);
        }
    }
}
