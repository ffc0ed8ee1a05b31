/*
 * Shows and clears the app's single status-bar notification. Both methods use the fixed NOTIFY_ID,
 * so each showNotification call replaces the one already shown and clearNotifications removes it.
 */
package com.ralnotec.common;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ralnotec.android.FromNotificationActivity;
import com.ralnotec.android.R;

public class NotificationTools {

    private static final int NOTIFY_ID = 1;

    public static void showNotification(Context ctx, String title, String text) {

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // setOngoing keeps the notification from being swiped away, so it stays until
        // clearNotifications runs.
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(ctx)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true);

        // A null title falls back to the app name, overwriting the earlier setContentTitle(null).
        if (title == null) {
            mNotifyBuilder.setContentTitle(ctx.getString(R.string.app_name));
        }

        Intent actionIntent = new Intent(ctx, FromNotificationActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, so
        // tapping always opens FromNotificationActivity.
        PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyBuilder.setContentIntent(pIntent);

        // Pass the Notification to the NotificationManager:
        mNotificationManager.notify(NOTIFY_ID, mNotifyBuilder.build());
    }

    public static void clearNotifications(Context ctx) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
    }


}
