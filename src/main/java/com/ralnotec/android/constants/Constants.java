/*
 * Holds the APK download location and ExternalConfig, a process-wide settings store read from a
 * properties file on external storage. Every getter reads the current Properties object, which
 * starts as an empty set backed by the built-in defaults. Values are therefore usable before
 * load() runs, and any key the file omits keeps its default. load() replaces that object only
 * after a complete successful read, and the hour and minute getters parse their text with a
 * fallback to the default.
 */
package com.ralnotec.android.constants;

import android.os.Environment;
import android.util.Log;

import com.ralnotec.common.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * App-wide constants, and the settings that an external config file can change.
 */
public class Constants {

	/**
	 * Where AppUpdateService keeps the downloaded APK until it is installed.
	 */
	public static final File APK_UPDATE_FILE = new File(Environment.getExternalStorageDirectory(), "SmartTaxi/update.apk");

	/**
	 * Settings read from the properties file CONFIG_FILE_NAME at the root of the external storage,
	 * each key falling back to its default. load() may be called again once the file was written.
	 */
	public static class ExternalConfig {

		public static final String CONFIG_FILE_NAME = "smarttaxi.properties";
		private static final String TAG = ExternalConfig.class.getSimpleName();

		private static final String SERVER_URL = "server.url";
		private static final String SOCKET_URL = "socket.url";
		private static final String MAPS_URL = "maps.url";
		private static final String LANDMARKS_URL = "landmarks.url";
		private static final String ENVIRONMENT = "environment";
		private static final String AUTOLOGIN_FIXED_HOURS = "autologin.fixed.hours";
		private static final String AUTOLOGIN_FIXED_MINUTES = "autologin.fixed.minutes";
		private static final String AUTOLOGIN_DELAYED_HOURS = "autologin.delayed.hours";
		private static final String AUTOLOGIN_DELAYED_MINUTES = "autologin.delayed.minutes";

		private static final Properties DEFAULTS = new Properties();
		static {
			DEFAULTS.setProperty(SERVER_URL, "http://localhost:8080");
			DEFAULTS.setProperty(SOCKET_URL, "ws://localhost:8081");
			DEFAULTS.setProperty(MAPS_URL, "http://localhost:8080");
			DEFAULTS.setProperty(LANDMARKS_URL, "http://localhost:8080/landmarks");
			DEFAULTS.setProperty(ENVIRONMENT, "prod");
			DEFAULTS.setProperty(AUTOLOGIN_FIXED_HOURS, "6");
			DEFAULTS.setProperty(AUTOLOGIN_FIXED_MINUTES, "0");
			DEFAULTS.setProperty(AUTOLOGIN_DELAYED_HOURS, "8");
			DEFAULTS.setProperty(AUTOLOGIN_DELAYED_MINUTES, "0");
		}

		/**
		 * Starts empty with DEFAULTS as its fallback list; load() swaps in a new object rather
		 * than changing this one, so a reader never sees a half-loaded file.
		 */
		private static Properties settings = new Properties(DEFAULTS);

		/**
		 * @return true when the file was found and read
		 */
		public static boolean load() {
			File file = new File(Environment.getExternalStorageDirectory(), CONFIG_FILE_NAME);
			if (!file.isFile()) {
				return false;
			}
			// A fresh object, so keys that were in the old file but are absent from the new one
			// fall back to defaults instead of lingering.
			Properties loaded = new Properties(DEFAULTS);
			try {
				InputStream in = new FileInputStream(file);
				try {
					loaded.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Cannot read " + file, e);
				// On a read error settings keeps whatever it held before, the defaults or the last
				// good file.
				return false;
			}
			settings = loaded;
			return true;
		}

		public static String dump() {
			StringBuilder text = new StringBuilder("External config:");
			// stringPropertyNames also returns keys that exist only in DEFAULTS, so the dump lists
			// all nine settings plus any extra keys from the file, in no fixed order.
			for (String key : settings.stringPropertyNames()) {
				text.append('\n').append(key).append(" = ").append(settings.getProperty(key));
			}
			return text.toString();
		}

		public static String getServerUrl() {
			return settings.getProperty(SERVER_URL);
		}

		public static String getSocketUrl() {
			return settings.getProperty(SOCKET_URL);
		}

		public static String getMapsUrl() {
			return settings.getProperty(MAPS_URL);
		}

		public static String getLandmarksUrl() {
			return settings.getProperty(LANDMARKS_URL);
		}

		public static String getEnvironment() {
			return settings.getProperty(ENVIRONMENT);
		}

		public static int getAutoLoginFixedHours() {
			return getInt(AUTOLOGIN_FIXED_HOURS);
		}

		public static int getAutoLoginFixedMinutes() {
			return getInt(AUTOLOGIN_FIXED_MINUTES);
		}

		public static int getAutoLoginDelayedHours() {
			return getInt(AUTOLOGIN_DELAYED_HOURS);
		}

		public static int getAutoLoginDelayedMinutes() {
			return getInt(AUTOLOGIN_DELAYED_MINUTES);
		}

		private static int getInt(String key) {
			// A value that is missing or not a whole number falls back to the built-in default:
			// with autologin.delayed.hours = 8.5 in the file, parseInt fails and 8 is returned.
			return Tools.parseInt(settings.getProperty(key), Integer.parseInt(DEFAULTS.getProperty(key)));
		}
	}
}
