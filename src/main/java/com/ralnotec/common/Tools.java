/*
 * Static helpers with no shared state; most build an Intent and then either start it or broadcast
 * it. Messages for StateListeningService travel as broadcasts on its ON_MESSAGE and
 * ON_SHOW_CHAT_HEAD actions, with flags in extras. Screens are reached through startActivity with
 * the flags a non-activity caller needs. The remaining helpers read device state: package info,
 * running processes, battery and Wi-Fi.
 */
package com.ralnotec.common;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.util.Log;

import com.ralnotec.android.HomeActivity;
import com.ralnotec.android.StateListeningService;

import java.util.List;
import java.util.UUID;

/**
 * Helpers shared by the screens and the background service.
 */
public class Tools {

    private static final String TAG = Tools.class.getSimpleName();
    private static final String MAPS_PACKAGE = "com.google.android.apps.maps";

    /**
     * A server constant such as DEVICE.CAR_NOT_ACTIVE names the string server_device_car_not_active;
     * any other text, such as an error already put into words, is returned as given.
     */
    public static String convertServerConstantsToString(String str, Context context) {
        if (str == null) {
            return null;
        }
        // Lower-cases the text and turns every character outside a-z and 0-9 into an underscore,
        // then adds the server_ prefix: DEVICE.CAR_NOT_ACTIVE becomes device.car_not_active, then
        // device_car_not_active.
        String name = "server_" + str.toLowerCase().replaceAll("[^a-z0-9]", "_");
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no such string exists, so unknown text passes through
        // unchanged.
        return id == 0 ? str : context.getString(id);
    }

    /**
     * Tells StateListeningService that a driver token is stored, so it connects the socket.
     */
    public static void signalDriverTokenReady(Context context) {
        Intent intent = new Intent(StateListeningService.ON_MESSAGE);
        // Uses the same action as socket events, but is told apart by the connect_ws extra instead
        // of a type.
        intent.putExtra("connect_ws", true);
        context.sendBroadcast(intent);
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static String getAppVersionName(Context context, String defaultVersion) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? defaultVersion : info.versionName;
    }

    /**
     * Brings the app's task forward. With a type, the home screen is started with the extras its
     * receiver reads: "type" and a boolean named by the type.
     */
    public static void bringAppFront(Context context, String type) {
        Intent intent;
        // Without a type, the launcher intent with RESET_TASK_IF_NEEDED brings the existing task
        // forward as it was. With a type, CLEAR_TOP drops any activities above a running
        // HomeActivity so that it receives the extras. NEW_TASK is set in both cases because the
        // context may be a service.
        if (type == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        } else {
            intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type", type);
            // The type doubles as an extra key: type X gives type = X and X = true.
            intent.putExtra(type, true);
        }
        context.startActivity(intent);
    }

    /**
     * Asks StateListeningService to show or hide the chat heads drawn over the navigator.
     */
    public static void showHideAppChatHead(boolean app, boolean arrived, boolean call, Context context) {
        // All three flags go in every broadcast, so a caller must pass the wanted state of each
        // head, not only the one it changes.
        Intent intent = new Intent(StateListeningService.ON_SHOW_CHAT_HEAD);
        intent.putExtra("show_chat_head_app", app);
        intent.putExtra("show_chat_head_arrived", arrived);
        intent.putExtra("show_chat_head_call", call);
        context.sendBroadcast(intent);
    }

    public static boolean isAppInForeground(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matches on process name, which is the package name unless the manifest sets
                // another; a null list counts as not in front.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && packageName.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts turn-by-turn navigation to the point in the maps app.
     */
    public static void showNavigator(Context context, double latitude, double longitude) {
        // The google.navigation scheme with latitude,longitude starts guidance straight away, and
        // setPackage keeps the intent to the maps app alone.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
        intent.setPackage(MAPS_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No navigator installed", e);
        }
    }

    /**
     * Leaves the navigator: the app comes back in front of it.
     */
    public static void stopNavigatorBringAppForward(Context context) {
        bringAppFront(context, null);
    }

    public static int parseInt(String text, int defaultValue) {
        try {
            // trim allows padding, so ' 8 ' gives 8; null, empty or 8.5 throw and give the
            // default.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * A JSON member, comma first, that gives a socket message its own id.
     */
    public static String generateJSONID(Context context) {
        // The leading comma means it must follow an existing member; each call gives a new random
        // UUID, so no two messages share an id.
        return ",\"id\":\"" + UUID.randomUUID() + "\"";
    }

    /**
     * @return the battery charge in percent, or -1 when it is unknown
     */
    public static float getBatteryLevel(Context context) {
        // ACTION_BATTERY_CHANGED is sticky, so registering with a null receiver just returns the
        // last battery intent without starting to listen.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The charge is level over scale as a percent: level 45 of scale 100 gives 45.0, and level
        // 3 of 5 gives 60.0; a missing extra or a zero scale gives -1.
        return level < 0 || scale <= 0 ? -1 : 100f * level / scale;
    }

    /**
     * @return whether Wi-Fi is on, or null when it cannot be told
     */
    public static Boolean isWifiEnabled(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.isWifiEnabled();
    }
}
