/*
 * Handles GCM messages passed on by GcmBroadcastReceiver. A regular message needs both
 * "notificationId" and a non-empty "badge". For such a message the service stores the badge count
 * in ApplicationController, refreshes the badge view, and posts a notification with the "alert"
 * text that opens AppInitializeActivity. It also broadcasts a Sony launcher badge update.
 * Send-error and deleted messages are ignored. The notification id is shared with sendNotification
 * through a static field, and the receiver's wake lock is released once handling ends.
 */
package com.lanvetix.landabex.service.intent;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.service.receiver.GcmBroadcastReceiver;
import com.lanvetix.landabex.util.AppHelper;
import com.lanvetix.landabex.view.activity.AppInitializeActivity;

public class GcmIntentService extends IntentService {

    /**
     * Written in onHandleIntent before sendNotification reads it. IntentService handles one intent
     * at a time on a single worker thread, so the value read belongs to the current message. A
     * message without "notificationId" resets it to null.
     */
    private static String pushNotificationId = null;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips all handling and goes straight to releasing the wake lock.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Ignore send errors and
             * deleted messages; only regular GCM messages are handled.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                    pushNotificationId = extras.getString("notificationId");
                    String badgeNumber = extras.getString("badge");

                    // Example: notificationId "42" with badge "3" passes. Badge "" or a missing id
                    // skips the count update, the notification and the Sony broadcast.
                    if(pushNotificationId != null && badgeNumber != null && !badgeNumber.isEmpty()){

                        //update notification number
                        ApplicationController.getInstance().setNumberOfUnreadNotifications(""+extras.getString("badge"));

                        //update notification view
                        AppHelper.updateBadgeViewWithNumberOfNotification(extras.getString("badge"));

                        //show notification with the alert text
                        if(extras.getString("alert") != null && extras.getString("alert").toString() != null){
                            // This runs only when "alert" is present. Without it, the badge count
                            // and the Sony broadcast are still updated but no notification
                            // appears.
                            sendNotification(extras.getString("alert").toString());
                        }

                        //update launcher badge(for SONY ERICSSON)
                        Intent intentForSonyEricssonDevices = new Intent();
                        intentForSonyEricssonDevices.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
                        intentForSonyEricssonDevices.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", AppInitializeActivity.class.getName());
                        intentForSonyEricssonDevices.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
                        // Carries the raw badge string, for example "3", exactly as received.
                        intentForSonyEricssonDevices.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", extras.getString("badge"));
                        intentForSonyEricssonDevices.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", "com.lanvetix.landabex");
                        sendBroadcast(intentForSonyEricssonDevices);
                    }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds a notification whose tap opens AppInitializeActivity with action
     * "OPEN_NOTIFICATION_VIEW_ACTIVITY" and the current pushNotificationId.
     */
    private void sendNotification(String msg) {
        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, AppInitializeActivity.class);
        notificationIntent.setAction("OPEN_NOTIFICATION_VIEW_ACTIVITY");
        notificationIntent.putExtra("pushNotificationId", pushNotificationId);
        // CLEAR_TOP with SINGLE_TOP reuses a running AppInitializeActivity at the top of the task
        // instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0. The tap then
        // delivers the newest pushNotificationId, and an older notification's intent no longer
        // works.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);

        if(pushNotificationId != null){
            // The fixed id 0 means each new notification replaces the previous one instead of
            // adding another.
            mNotificationManager.notify(0, mBuilder.build());
        }
    }

}
