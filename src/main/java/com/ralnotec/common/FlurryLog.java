/*
 * Turns user and app events into analytics events sent through FlurryAgent. Each public method
 * pairs a fixed event name with an optional parameter map, built by toMap from alternating key and
 * value arguments. Every call funnels through the logEvent overloads into FlurryAgent.logEvent as
 * an untimed event. No state is held beyond the constant names, so the methods can be called in
 * any order.
 */
package com.ralnotec.common;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryLog {

    private static final String TAG = FlurryLog.class.getSimpleName();
    /**
     * Event names sent as the Flurry event id; the USER_ and APP_ prefixes match the two groups of
     * public methods below.
     */
    private static final String USER_LOGIN = "USER_LOGIN";
    private static final String USER_LOGOUT = "USER_LOGOUT";
    private static final String USER_BUSY = "USER_BUSY";
    private static final String USER_AVAILABLE = "USER_AVAILABLE";
    private static final String USER_ACCEPT = "USER_ACCEPT";
    private static final String USER_REJECT = "USER_REJECT";
    private static final String USER_ARRIVED = "USER_ARRIVED";
    private static final String USER_ON_BOARD = "USER_ON_BOARD";
    private static final String USER_NAVIGATOR = "USER_NAVIGATOR";
    private static final String USER_DELIVERED = "USER_DELIVERED";
    private static final String USER_CANCEL = "USER_CANCEL";
    private static final String USER_CALL_LAST_PASSENGER = "USER_CALL_LAST_PASSENGER";
    private static final String USER_CALL_PASSENGER = "USER_CALL_PASSENGER";
    private static final String USER_NAVIGATOR_CALL = "USER_NAVIGATOR_CALL";
    private static final String USER_NAVIGATOR_HOME = "USER_NAVIGATOR_HOME";
    private static final String USER_NAVIGATOR_ARRIVED = "USER_NAVIGATOR_ARRIVED";
    private static final String USER_INVITE = "USER_INVITE";
    private static final String USER_INVITE_CONFIRM = "USER_INVITE_CONFIRM";
    private static final String USER_TOOLS = "USER_TOOLS";
    private static final String APP_AUTO_LOGOUT = "APP_AUTO_LOGOUT";
    private static final String APP_BACKGROUND = "APP_BACKGROUND";
    private static final String APP_CANCEL_BY_PASSENGER = "APP_CANCEL_BY_PASSENGER";
    private static final String APP_REQUEST_TIME_OUT = "APP_REQUEST_TIME_OUT";
    private static final String APP_GPS_ACCURACY = "APP_GPS_ACCURACY";
    private static final String APP_INTERNET_CONNECTIVITY = "APP_INTERNET_CONNECTIVITY";

    /**
     * Parameter keys; addToMap converts every value stored under them to a string.
     */
    private static final String EXTRA_PHONE = "phone";
    private static final String EXTRA_AREA = "area";
    private static final String EXTRA_DISTANCE = "distance";
    private static final String EXTRA_ETA = "eta";
    private static final String EXTRA_MINUTES = "minutes";
    private static final String EXTRA_ACCURACY = "accuracy";
    private static final String EXTRA_BATTERY = "battery";
    private static final String EXTRA_WIFISTATE = "wifistate";
    private static final String EXTRA_AVAILABLE = "available";

    // User events

    public static void onUserLogin() {
        logEvent(USER_LOGIN);
    }

    public static void onUserLogout() {
        logEvent(USER_LOGOUT);
    }

    public static void onUserBusy() {
        logEvent(USER_BUSY);
    }

    public static void onUserAvailable() {
        logEvent(USER_AVAILABLE);
    }

    /**
     * Accept, reject, cancel and cancel-by-passenger all send the same four keys, so their events
     * can be compared by phone, area, distance and eta.
     */
    public static void onUserAccept(String phone, String area, String distance, String eta) {
        logEvent(USER_ACCEPT, toMap(
                EXTRA_PHONE, phone,
                EXTRA_AREA, area,
                EXTRA_DISTANCE, distance,
                EXTRA_ETA, eta));
    }

    public static void onUserReject(String phone, String area, String distance, String eta) {
        logEvent(USER_REJECT, toMap(
                EXTRA_PHONE, phone,
                EXTRA_AREA, area,
                EXTRA_DISTANCE, distance,
                EXTRA_ETA, eta));
    }

    /**
     * Arrival and on-board events carry only distance and eta, passed through as the caller
     * formatted them.
     */
    public static void onUserArrived(String distance, String eta) {
        logEvent(USER_ARRIVED, toMap(
                EXTRA_DISTANCE, distance,
                EXTRA_ETA, eta));
    }

    public static void onUserOnBoard(String distance, String eta) {
        logEvent(USER_ON_BOARD, toMap(
                EXTRA_DISTANCE, distance,
                EXTRA_ETA, eta));
    }

    public static void onUserNavigator() {
        logEvent(USER_NAVIGATOR);
    }

    /**
     * The int is sent as its decimal text, so 12 becomes "12".
     */
    public static void onUserDelivered(int minutesAfterOnBoard) {
        logEvent(USER_DELIVERED, toMap(EXTRA_MINUTES, minutesAfterOnBoard));
    }

    public static void onUserCancel(String phone, String area, String distance, String eta) {
        logEvent(USER_CANCEL, toMap(
                EXTRA_PHONE, phone,
                EXTRA_AREA, area,
                EXTRA_DISTANCE, distance,
                EXTRA_ETA, eta));
    }

    public static void onUserCallLastPassenger() {
        logEvent(USER_CALL_LAST_PASSENGER);
    }

    public static void onUserCallPassenger(String distance) {
        logEvent(USER_CALL_PASSENGER, toMap(EXTRA_DISTANCE, distance));
    }

    /**
     * Logged under USER_NAVIGATOR_CALL even though the method name drops the USER prefix.
     */
    public static void onNavigatorCall(String distance) {
        logEvent(USER_NAVIGATOR_CALL, toMap(EXTRA_DISTANCE, distance));
    }

    public static void onNavigatorHome() {
        logEvent(USER_NAVIGATOR_HOME);
    }

    public static void onNavigatorArrived() {
        logEvent(USER_NAVIGATOR_ARRIVED);
    }

    public static void onUserInvite() {
        logEvent(USER_INVITE);
    }

    public static void onUserInviteConfirm() {
        logEvent(USER_INVITE_CONFIRM);
    }

    public static void onUserTools() {
        logEvent(USER_TOOLS);
    }


    // App events

    public static void onRequestTimeOut() {
        logEvent(APP_REQUEST_TIME_OUT);
    }

    public static void onCancelByPassenger(String phone, String area, String distance, String eta) {
        logEvent(APP_CANCEL_BY_PASSENGER, toMap(
                EXTRA_PHONE, phone,
                EXTRA_AREA, area,
                EXTRA_DISTANCE, distance,
                EXTRA_ETA, eta));
    }

    public static void onAppInBackground() {
        logEvent(APP_BACKGROUND);
    }

    /**
     * Floats become their Java text form, so 5.0f becomes "5.0", and a null wifiState is sent as
     * the text "null" rather than being dropped.
     */
    public static void onGpsAccuracy(float accuracy, float battery, Boolean wifiState) {
        logEvent(APP_GPS_ACCURACY, toMap(
                EXTRA_ACCURACY, accuracy,
                EXTRA_BATTERY, battery,
                EXTRA_WIFISTATE, wifiState));
    }

    public static void onInternetConnectivity(boolean available) {
        // The boolean is sent as "true" or "false".
        logEvent(APP_INTERNET_CONNECTIVITY, toMap(EXTRA_AVAILABLE, available));
    }


    /**
     * Starts from an empty HashMap on each call, so no parameters carry over between events.
     */
    private static Map<String, String> toMap(Object... args) {
        return addToMap(new HashMap<String, String>(), args);
    }

    /**
     * Reads args as key, value, key, value. The bound args.length - 1 stops before a lone trailing
     * key, so five arguments yield two entries and the fifth is ignored. Keys and values go
     * through string concatenation, so null becomes "null", and a repeated key keeps its last
     * value. A null array returns the map unchanged.
     */
    private static Map<String, String> addToMap(Map<String, String> map, Object... args) {
        if( args != null ) {
            for (int i = 0; i < args.length - 1; i += 2) {
                final String key = args[i]+"";
                final String value = args[i + 1]+"";
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Overload chain for events without parameters; it ends in the three-argument form with a null
     * map and timed set to false, so every public method reaches FlurryAgent untimed.
     */
    private static void logEvent(String eventId) {
        logEvent(eventId, false);
    }

    private static void logEvent(String eventId, boolean timed) {
        logEvent(eventId, null, timed);
    }

    private static void logEvent(String eventId, Map<String, String> params) {
        logEvent(eventId, params, false);
    }

    private static void logEvent(String eventId, Map<String, String> params, boolean timed) {
        // A null map is swapped for an empty one, so FlurryAgent always receives a map.
        FlurryAgent.logEvent(eventId, params == null ? new HashMap<String, String>() : params, timed);
    }

    private static void endTimedEvent(String eventId, Map<String, String> params) {
        FlurryAgent.endTimedEvent(eventId, params == null ? new HashMap<String, String>() : params);
    }

}
