/*
 * Checks the app-update flow end to end under Robolectric. A splash launch followed by the
 * car-code screen queues AppUpdateService. Handling that intent writes Constants.APK_UPDATE_FILE
 * and marks it ready to install. A later splash launch then offers the install in a dialog whose
 * OK opens a package-archive view intent. The second test plants a file and preferences that point
 * to version "1.0", and checks that isNewVersionReadyToInstall rejects that file and deletes it.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralnotec.android.constants.Constants;
import com.ralnotec.android.proxy.PreferencesProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aNewerVersionIsDownloadedAndTheNextStartOffersToInstallIt() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        StandIn.next(CarCodeActivity.class);
        // The download is only queued here; Robolectric does not run it. onHandleIntent is
        // therefore called by hand on the built service, so the download runs in the test thread
        // before the file is checked.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(AppUpdateService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(AppUpdateService.class, download).create().get().onHandleIntent(download);
        assertTrue(Constants.APK_UPDATE_FILE.exists());
        assertTrue(AppUpdateService.isNewVersionReadyToInstall(app));

        // The second splash launch reads the state the download left behind, so its dialog must be
        // the install prompt for the install steps to follow.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(app.getString(R.string.install_new_version_text), StandIn.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aDownloadForAnotherAppVersionIsDeleted() throws Exception {
        Constants.APK_UPDATE_FILE.getParentFile().mkdirs();
        Constants.APK_UPDATE_FILE.createNewFile();
        PreferencesProxy preferences = new PreferencesProxy(app);
        // The ready flag alone is not enough. With "lastCheckedVersion" set to "1.0", the check
        // returns false and, as the next assertion shows, removes the planted file.
        preferences.setValue("updateReadyForInstall", true);
        preferences.setValue("lastCheckedVersion", "1.0");
        assertFalse(AppUpdateService.isNewVersionReadyToInstall(app));
        assertFalse(Constants.APK_UPDATE_FILE.exists());
    }
}
