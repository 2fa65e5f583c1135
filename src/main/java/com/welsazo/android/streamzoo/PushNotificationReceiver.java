/*
 * Handles the two C2DM broadcast actions. A REGISTRATION intent either logs the error code, or on
 * unregistering clears the stored id, announces that push is disabled and tells the server, or on
 * a new registration id stores it, announces that push is enabled and sends it to the server. A
 * RECEIVE intent becomes a status-bar notification whose tap opens Notifications with the message
 * type as a filter extra. Any other action is ignored.
 */
package com.welsazo.android.streamzoo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.StringUtil;

/**
 * Push notification receiver that handles C2DM Messages
 *
 */
//C2DM related
public class PushNotificationReceiver extends BroadcastReceiver {

    private static String preferenceName = "c2dmPref";
    private static String registrationKeyName = "registrationKey";

    /**
     * Holds the context of the most recent broadcast; it is overwritten on each onReceive.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        final String strRegistration = "com.google.android.c2dm.intent.REGISTRATION";
        final String strRecevie = "com.google.android.c2dm.intent.RECEIVE";

        if (intent.getAction().equals(strRegistration)) {
            String registration = intent.getStringExtra("registration_id");
            // The error extra is checked first, so a registration_id arriving alongside an error
            // is not stored.
            if (intent.getStringExtra("error") != null) {
                Logger.logError("registration failed");
                final String error = intent.getStringExtra("error");
                // Known error codes are logged by name; any other code gets only the generic
                // failure line above.
                if ("SERVICE_NOT_AVAILABLE".equals(error))
                {
                    Logger.logError("SERVICE_NOT_AVAILABLE");
                }
                else if ("ACCOUNT_MISSING".equals(error))
                {
                    Logger.logError("ACCOUNT_MISSING");
                }
                else if ("AUTHENTICATION_FAILED".equals(error))
                {
                    Logger.logError("AUTHENTICATION_FAILED");
                }
                else if ("TOO_MANY_REGISTRATIONS".equals(error))
                {
                    Logger.logError("TOO_MANY_REGISTRATIONS");
                }
                else if ("INVALID_SENDER".equals(error))
                {
                    Logger.logError("INVALID_SENDER");
                }
                else if ("PHONE_REGISTRATION_ERROR".equals(error))
                {
                    Logger.logError("PHONE_REGISTRATION_ERROR");
                }
            } else if (intent.getStringExtra("unregistered") != null) {
                // Clear our registration key
                AppState.setRegistrationId("");
                // Let other parts of the UI know that notifications are disabled
                Intent it = new Intent();
                it.setAction("com.welsazo.android.streamzoo.push.disabled");
                context.sendBroadcast(it);
                ServerApi.unregisterFromPush();
                PreferencesCache.removeUserPreferenceLocal("pushDeviceToken");
            } else if (registration != null) {
                // The enabled broadcast goes out after the new id is stored, and the same id is
                // both sent to the server and cached as pushDeviceToken.
                AppState.setRegistrationId(registration);
                //Let other parts of the UI know that notifications are enabled
                Intent it = new Intent();
                it.setAction("com.welsazo.android.streamzoo.push.enabled");
                context.sendBroadcast(it);
                // send the registration key to the server
                ServerApi.registerForPush(registration);
                PreferencesCache.setPreference("pushDeviceToken", registration);
            }
        } else if(intent.getAction().equals(strRecevie)) {

            // The "b" extra is passed unchanged to Notifications as its filter.
            String type = intent.getExtras().getString("b");
            String alert = intent.getExtras().getString("message");
            // A blank or absent message falls back to the generic alert text, so the ticker and
            // panel text are never empty.
            if (StringUtil.isBlank(alert)) {
                alert = context.getString(R.string.notification_generic_alert);
            }
            final String appName = context.getString(R.string.app_name);
            // Ticker is the app name, a colon and the alert, e.g. "App: New comment".
            final String ticker = appName + ": " + alert;
            final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final int icon = R.drawable.notification_status_bar_icon;
            final long when = System.currentTimeMillis();
            final Notification notification = new Notification(icon, ticker, when);
            // Set the info for the views that show in the notification panel.
            Intent launchIntent = new Intent(context, Notifications.class);
            // The extra key is the package name followed by "filter", which is how Notifications
            // must look it up.
            launchIntent.putExtra(context.getPackageName() + "filter", type);
            // FLAG_UPDATE_CURRENT with request code 0 means a pending intent already posted gets
            // this message's filter extra instead of the older one.
            notification.setLatestEventInfo(context, appName, alert, PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            // Every push uses the same notification id, so a new message replaces the previous
            // notification instead of adding another.
            mNotificationManager.notify(R.string.notification_generic_alert, notification);
        }
    }
}
