/*
 * Downloads an update APK in the background and tracks whether it is ready to install, using
 * Constants.APK_UPDATE_FILE plus two preferences: updateReadyForInstall and lastCheckedVersion. A
 * caller passes the download address in the intent, and onHandleIntent copies it to the file as a
 * foreground service. Only after the copy completes does it set the flag and record the installed
 * version name. isNewVersionReadyToInstall first discards a download recorded under a different
 * installed version, then requires both the flag and the file, so the state read and the state
 * written stay in step.
 */
package com.ralnotec.android;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralnotec.android.constants.Constants;
import com.ralnotec.android.proxy.PreferencesProxy;
import com.ralnotec.common.Tools;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class AppUpdateService extends IntentService{

	private static final String TAG = AppUpdateService.class.getSimpleName();
	private static final int NOTIF_ID = 100;

	public static final String EXTRA_URL = "url";
	
	public AppUpdateService() {
		super("NewVersionDownload");
	}

	 /**
	 * Determines if a new version was downloaded and ready to install.
	 * 
	 * @return true if a new version was downloaded and ready to install and
	 *         false otherwise
	 */
	public static boolean isNewVersionReadyToInstall(Context context) {
		// Short-circuit order matters: stale updates are deleted first, and in that case false is
		// returned without checking the flag or the file.
		return !deleteDirtyUpdates(context) && isNewVersionDownloaded(context);
	}

	private static boolean deleteDirtyUpdates(Context context) {
		String lastCheckedVersion = (String) new PreferencesProxy(context).getValue("lastCheckedVersion",
				PreferencesProxy.TYPE_STRING);
		String currentVersion = Tools.getAppVersionName(context, "");
		// The recorded version is the app version at download time, so a change means an update
		// was installed since then. Example: "1.2" recorded while "1.3" now runs clears the file
		// and both preferences. An empty value means nothing was recorded, so nothing is deleted.
		boolean deleteUpdates = !lastCheckedVersion.equals("")
				&& !lastCheckedVersion.equals(currentVersion);
		if (deleteUpdates) {
			deleteUpdates(context);
		}
		return deleteUpdates;
	}

	private static boolean isNewVersionDownloaded(Context context) {
		// Unboxed from the generic getValue result; both the flag and a file on disk are required.
		boolean updateDownloaded = (Boolean) new PreferencesProxy(context).getValue("updateReadyForInstall",
				PreferencesProxy.TYPE_BOOLEAN);
		boolean fileExists = Constants.APK_UPDATE_FILE.exists();
		return updateDownloaded && fileExists;
	}
	

	private static void deleteUpdates(Context context) {
		PreferencesProxy preferences = new PreferencesProxy(context);
		// The result of delete is ignored; the preferences are reset either way.
		Constants.APK_UPDATE_FILE.delete();
		preferences.setValue("updateReadyForInstall", false);
		preferences.setValue("lastCheckedVersion", "");
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		// If a ready update already exists, the service returns without downloading again.
		boolean newVersionDownloaded = isNewVersionReadyToInstall(this);
		if (newVersionDownloaded)
			return;

		Notification notif = new NotificationCompat.Builder(this)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker(getResources().getString(R.string.app_name))
			.setContentTitle(getResources().getString(R.string.app_name))
			.setContentText(getResources().getString(R.string.downloading_new_version))
			.build();

		startForeground(NOTIF_ID, notif);

		String urlStr = intent.getStringExtra("url");

		try {
			Log.v(TAG, "Downloading updates");
			URL url = new URL(urlStr);
			// The flag is set only after this copy returns, so a download that fails partway never
			// reports as ready.
			FileUtils.copyURLToFile(url, Constants.APK_UPDATE_FILE);			
			PreferencesProxy preferences = new PreferencesProxy(this);
			preferences.setValue("updateReadyForInstall", true);
			preferences.setValue("lastCheckedVersion", Tools.getAppVersionName(this, ""));
			Log.v(TAG, "Updates were installed successfully");
		} catch (IOException e) {
			Log.e(TAG, "Error occured while downloading new version", e);
			// Removes any partly written file and resets both preferences, so the next check
			// starts clean.
			deleteUpdates(this);
		} finally {
			stopSelf();
		}
	}
}
