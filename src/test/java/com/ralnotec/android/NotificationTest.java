/*
 * Robolectric tests of the two screens that are reached from notifications. The first test posts
 * the logged-in notification, takes the intent inside its PendingIntent and builds that activity.
 * That activity must bring the splash screen forward with FLAG_ACTIVITY_RESET_TASK_IF_NEEDED and
 * then finish. The second test checks that the notification screen sets window flags to turn the
 * screen on over the lock screen and then finishes.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.ralnotec.common.NotificationTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // This is called for its reset of the app's singletons and its config file; the server it
        // returns is not kept.
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void tappingTheLoggedInNotificationBringsTheAppToFront() {
        NotificationTools.showNotification(app, null, "Logged In");
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Robolectric's shadow gives back the intent that the PendingIntent was built from.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FromNotificationActivity.class.getName(), tap.getComponent().getClassName());
        FromNotificationActivity activity = Robolectric.buildActivity(FromNotificationActivity.class, tap).setup().get();
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theNotificationScreenWakesTheDeviceAndCloses() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue(activity.isFinishing());
    }
}
