// Stand-in for Pusher Beams' com.pusher.pushnotifications.PushNotifications. start, addDeviceInterest
// and removeDeviceInterest keep this device's interests in the app's private SharedPreferences.
// publish (the stand-in's delivery, called by the local backend) posts a notification when this
// device holds the interest; tapping it opens the app's launcher activity (MainActivity) with the
// push data as string extras, which is how the app receives pushes.
package com.pusher.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PushNotifications {
    private static final String CHANNEL = "pushes";
    private static Context sContext;
    private static int sNextId;

    /**
     * instanceId is ignored; no Beams service is contacted, only the context is kept.
     */
    public static synchronized void start(Context context, String instanceId) {
        sContext = context.getApplicationContext();
    }

    public static synchronized void addDeviceInterest(String interest) {
        Set<String> interests = interests();
        interests.add(interest);
        prefs().edit().putStringSet("interests", interests).apply();
    }

    public static synchronized void removeDeviceInterest(String interest) {
        Set<String> interests = interests();
        interests.remove(interest);
        prefs().edit().putStringSet("interests", interests).apply();
    }

    /** Delivers a push sent to an interest: shown only if this device holds that interest. */
    public static synchronized void publish(String interest, Map<String, String> data, String title, String body) {
        if (sContext == null || !interests().contains(interest)) return;
        Intent intent = sContext.getPackageManager().getLaunchIntentForPackage(sContext.getPackageName());
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Push data reaches the app only as launch-intent extras, not through the SDK's message
        // listeners.
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        int id = ++sNextId;
        NotificationManager manager = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(sContext, CHANNEL);
        } else {
            builder = new Notification.Builder(sContext);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(body).setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(sContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(id, builder.build());
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences("PushNotifications", Context.MODE_PRIVATE);
    }

    private static Set<String> interests() {
        // Interests live only in local preferences; the SDK also registers them with the Beams
        // service.
        return new HashSet<>(prefs().getStringSet("interests", new HashSet<>()));
    }
}
