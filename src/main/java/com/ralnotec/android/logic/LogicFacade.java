/*
 * Gathers the driver app's server calls behind one lazily created singleton. Each public method
 * checks connectivity, builds a HashMap of request parameters and hands it to ServerProxy as a GET
 * or POST, or sends a JSON location message through WebSocketManager. The map carries the endpoint
 * path, a method tag that names the reply to the caller's ResponseListener, the response type, the
 * caller's listener and the stored driver token as Auth-token. When offline, most methods report
 * RESPONSE_ERROR with a localized message, and cancel, delivered and logout also cache their
 * action in preferences. Login runs with the facade itself as listener; the caller's context and
 * listener are kept in fields that onResponse uses to finish login or to send a listPoints result.
 * New ride requests are stored and open NewRequestActivity, and a notification sound can be
 * played.
 */
package com.ralnotec.android.logic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralnotec.android.NewRequestActivity;
import com.ralnotec.android.R;
import com.ralnotec.android.data.Driver;
import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.data.PathData;
import com.ralnotec.android.data.server.AcceptResponse;
import com.ralnotec.android.data.server.CarInfoResponse;
import com.ralnotec.android.data.server.CurrentVersionResponse;
import com.ralnotec.android.data.server.DriverInfoResponse;
import com.ralnotec.android.data.server.IdentifyCarResponse;
import com.ralnotec.android.data.server.LoginTaxiResponse;
import com.ralnotec.android.data.server.NewRequestResponse;
import com.ralnotec.android.data.server.ServerResponse;
import com.ralnotec.android.listener.ResponseListener;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;
import com.ralnotec.android.proxy.ServerProxy;
import com.ralnotec.common.Tools;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements ResponseListener so it can receive replies to calls it routes through itself, and
 * RequestListener so new ride requests can be delivered to startNewRequest; the same instance is
 * handed to WebSocketManager as its listener.
 */
public class LogicFacade implements ResponseListener<Object, Object>, RequestListener {
    private static final String TAG = "LogicFacade";
    /**
     * Single shared facade; stays set until resetInstance clears it.
     */
    private static LogicFacade instance;
    /**
     * The context passed on the very first instance call; later calls with other contexts do not
     * replace it.
     */
    private Context context;
    /**
     * Preferences wrapper built once from the first context; it supplies driverToken for every
     * Auth-token value and stores the offline cache and recent request state.
     */
    PreferencesProxy prefs;
    /**
     * Elapsed trip time in whole seconds, computed by clientDelivered and read again by onResponse
     * when it sends the listPoints result.
     */
    private Long timeMoveTheDriver;
    //for handler type response
    private Context currentRegistrationContext;
    /**
     * Set by testLoginTaxi and clientDelivered, then read by onResponse; a later call overwrites
     * the values of an earlier one that has not yet finished.
     */
    private ResponseListener<Object, Object> currentRegistrationListener;

    /**
     * Player for the new-request sound, replaced on each startPlayMusic call.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Starts false and is returned by isLogout.
     */
    private boolean logout;
    /**
     * Chooses between the arrived and delivered endpoints in onResponse's listPoints branch;
     * clientDelivered clears it.
     */
    private boolean startArrived;


    private LogicFacade(Context ctx) {
        context = ctx;
        prefs = new PreferencesProxy(context);
    }

    /**
     * Lazy creation without synchronization, so the first caller's context becomes the facade's
     * context for the life of the instance.
     */
    public static LogicFacade instance(Context ctx) {
        if (instance == null) {
            instance = new LogicFacade(ctx);
        }

        return instance;
    }

    /**
     * After this, the next instance call builds a fresh facade with new preferences and a cleared
     * login, trip and player state.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, which carIdentify sends as udid.
     */
    protected String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * login with this facade handling the response before the given listener
     */
    public void testLoginTaxi(String idNumber, String licenceNumber, Context context, ResponseListener<Object, Object> listener) {

        // Both fields must be set before loginTaxi runs, because even the immediate offline error
        // path calls back into onResponse, which forwards to them. Offline trace: loginTaxi sees
        // no network, calls this.onResponse(RESPONSE_ERROR, "login-taxi", message), and onResponse
        // passes that message on to the stored listener.
        currentRegistrationContext = context;
        currentRegistrationListener = listener;
        loginTaxi(idNumber, licenceNumber, currentRegistrationContext, this);

    }

    /**
     * Builds the parameters shared by accept, reject and cancel: the optional listener, the
     * current request's id (an empty string when there is no current request or its requestId is
     * null), the token, and ServerResponse as the default response type.
     */
    private HashMap<String, Object> resultRequest(Context context,
                                                  ResponseListener<Object, Object> listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (listener != null) {
            params.put("RESPONSE_LISTENER", listener);
        }
        String requestId = "";
        if (DataModelProxy.instance().getCurrentNewRequest(context) != null && DataModelProxy.instance().getCurrentNewRequest(context).requestId != null) {
            requestId = DataModelProxy.instance().getCurrentNewRequest(context).getRequestId();
        }
        params.put("id", requestId);
        params.put("Auth-token", prefs.getValue("driverToken", PreferencesProxy.TYPE_STRING));
        params.put("RESPONSE_CLASS", ServerResponse.class);
        return params;

    }

    /**
     * accept a request to service
     */
    public void acceptResponse(Context context, ResponseListener<Object, Object> listener) {
        // Offline, the listener has already been told and nothing is sent.
        if (checkAndSignalNetworkError(context, listener, "accept")) {
            return;
        }
        HashMap<String, Object> params = resultRequest(context, listener);
        params.put("REQUEST_ITEM", "/request/accept");
        params.put("RESPONSE_METHOD", "accept");
        // Replaces the default ServerResponse type, so accept replies are handled as
        // AcceptResponse.
        params.remove("RESPONSE_CLASS");
        params.put("RESPONSE_CLASS", AcceptResponse.class);
        ServerProxy.instance().sendPostRequest(params, context);

    }

    /**
     * reject a request
     */
    public void rejectResponse(String requestId, Context context,
                               ResponseListener<Object, Object> listener) {
        if (checkAndSignalNetworkError(context, listener, "reject")) {
            return;
        }

        HashMap<String, Object> params = resultRequest(context, listener);
        // Swaps the current request's id for the one given, so this overload can reject a request
        // that is not the stored current one. Unlike the other overload, it does not record a
        // recent request state.
        params.remove("id");
        params.put("id", requestId);
        params.put("REQUEST_ITEM", "/request/reject");
        params.put("RESPONSE_METHOD", "reject");
        ServerProxy.instance().sendPostRequest(params, context);
    }

    public void rejectResponse(Context context,
                               ResponseListener<Object, Object> listener) {
        if (checkAndSignalNetworkError(context, listener, "reject")) {
            return;
        }

        HashMap<String, Object> params = resultRequest(context, listener);
        params.put("REQUEST_ITEM", "/request/reject");
        params.put("RESPONSE_METHOD", "reject");
        ServerProxy.instance().sendPostRequest(params, context);
        // Recent request state 3 and its end time are written as soon as the request is handed to
        // ServerProxy, before and regardless of the server's answer.
        prefs.setRecentRequestState(3);
        prefs.setRecentRequestEndTime(System.currentTimeMillis());
    }

    /**
     * cancel the order from the side of the driver
     */
    public void cancelResponse(String keyReason, Context context,
                               ResponseListener<Object, Object> listener) {
        // Offline, the cancel is cached instead of sent. The "cach" key holds a single pending
        // action, so a later cached delivered or logout replaces this one. A current request must
        // exist here, since its id is read without a null check.
        if (!PermissionManager.instance().isNetworkAvailable(context)) {
            prefs.setValue("cach", "cacheCancel");
            prefs.setValue("cacheRequestId", DataModelProxy.instance().getCurrentNewRequest(context).getRequestId());
            prefs.setValue("cacheCancelReason", keyReason);
            Log.w(TAG, "Network connection is unavailable");
            if (listener != null) {
                // The listener still receives an error, even though the cancel has been cached.
                listener.onResponse(RESPONSE_ERROR, "cancel", context.getResources().getString(R.string.internet_problem));
            }
        } else {
            // Online, the reason key is sent as the "reason" field next to the current request's
            // id.
            HashMap<String, Object> params = resultRequest(context, listener);
            params.put("reason", keyReason);
            params.put("REQUEST_ITEM", "/request/cancel");
            params.put("RESPONSE_METHOD", "cancel");
            ServerProxy.instance().sendPostRequest(params, context);
        }
    }

    /**
     * the status is "come"
     */
    public void driverArrived(Long timeStart, Context context,
                              ResponseListener<Object, Object> listener) {
        if (checkAndSignalNetworkError(context, listener, "statusArrived")) {
            return;
        }

        // The timeStart argument is not added to these parameters; only the current request id and
        // token identify the arrival.
        HashMap<String, Object> params = changeStatus(context, listener);

        params.put("REQUEST_ITEM", "/taxi/status/arrived");
        params.put("RESPONSE_METHOD", "statusArrived");

        ServerProxy.instance().sendPostRequest(params, context);
    }

    /**
     * the status is "the client is on board"
     */
    public void clientOnBoard(Context context, ResponseListener<Object, Object> listener) {
        // The tag is spelled "statusOnBoared" both here and in RESPONSE_METHOD, and listeners
        // match against that exact text.
        if (checkAndSignalNetworkError(context, listener, "statusOnBoared")) {
            return;
        }

        HashMap<String, Object> params = changeStatus(context, listener);

        params.put("REQUEST_ITEM", "/taxi/status/on-board");
        params.put("RESPONSE_METHOD", "statusOnBoared");

        ServerProxy.instance().sendPostRequest(params, context);

    }

    /**
     * the status is "the client is delivered"; cached when offline
     */
    public void clientDelivered(Boolean type, Long timeStart, Context context, ResponseListener<Object, Object> listener) {
        // Computed before the network check so that both the offline cache and the online request
        // use it; timeStart is milliseconds and must not be null. Example: start 1,000,000 ms and
        // now 1,090,500 ms gives 90,500 / 1000 = 90 seconds, truncated.
        timeMoveTheDriver = (System.currentTimeMillis() - timeStart) / 1000;
        if (!PermissionManager.instance().isNetworkAvailable(context)) {
            // Offline, only the request id and elapsed seconds are cached; the recent request
            // state and end time are left unchanged.
            prefs.setValue("cach", "cacheDelivered");
            prefs.setValue("cacheRequestId", DataModelProxy.instance().getCurrentNewRequest(context).getRequestId());
            prefs.setValue("cacheTimeDelivered", timeMoveTheDriver);
            Log.w(TAG, "Network connection is unavailable");
            if (listener != null) {
                listener.onResponse(RESPONSE_ERROR, "statusDelivered", context.getResources().getString(R.string.internet_problem));
            }
        } else {
            // Clearing the flag and storing the caller's context and listener prepares onResponse,
            // whose listPoints branch then posts to the delivered endpoint with this call's
            // listener and the measured distance.
            startArrived = false;
            currentRegistrationContext = context;
            currentRegistrationListener = listener;
            HashMap<String, Object> params = changeStatus(context, listener);

            params.put("REQUEST_ITEM", "/taxi/status/delivered");
            params.put("RESPONSE_METHOD", "statusDelivered");
            // Distance is sent as 0 here; only the listPoints path in onResponse sends a measured
            // distance.
            params.put("distance", 0);
            // With type true the server gets elapsed seconds; with false it gets the raw timeStart
            // in milliseconds. Example: timeStart 1,000,000 sends 90 for true and 1000000 for
            // false. type is unboxed, so it must not be null.
            if (type) {
                params.put("time", timeMoveTheDriver);
            } else {
                params.put("time", timeStart);
            }
            ServerProxy.instance().sendPostRequest(params, context);
            prefs.setRecentRequestEndTime(System.currentTimeMillis());
            // State 1 marks a delivered trip, compared with 3 written by a reject; it is set right
            // after sending, whatever the reply.
            prefs.setRecentRequestState(1);
        }
    }

    /**
     * common parameters of a status change for the current request
     */
    private HashMap<String, Object> changeStatus(Context context,
                                                 ResponseListener<Object, Object> listener) {
        // Builds the same parameters as resultRequest. It is an overload of the public
        // changeStatus(String, ...), and Java picks between them by argument types.
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (listener != null) {
            params.put("RESPONSE_LISTENER", listener);
        }
        String id = "";
        if (DataModelProxy.instance().getCurrentNewRequest(context) != null && DataModelProxy.instance().getCurrentNewRequest(context).requestId != null) {
            id = DataModelProxy.instance().getCurrentNewRequest(context).getRequestId();
        }
        params.put("id", id);
        params.put("Auth-token", prefs.getValue("driverToken", PreferencesProxy.TYPE_STRING));
        params.put("RESPONSE_CLASS", ServerResponse.class);
        return params;
    }

    /**
     * identify the device with the server
     */
    public void carIdentify(Context context,
                            ResponseListener<Object, Object> listener) {
        if (checkAndSignalNetworkError(context, listener, "car-identify")) {
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (listener != null) {
            params.put("RESPONSE_LISTENER", listener);
        }

        // The push notification token comes from the "gcmRegistrId" preference and the device id
        // from ANDROID_ID. No Auth-token is added, unlike the calls that follow login.
        params.put("notificationToken", prefs.getValue("gcmRegistrId", PreferencesProxy.TYPE_STRING));
        params.put("udid", getDeviceId(context));
        params.put("os", "android.gcm");
        params.put("REQUEST_ITEM", "/service/identify");
        params.put("RESPONSE_METHOD", "car-identify");
        params.put("RESPONSE_CLASS", IdentifyCarResponse.class);
        ServerProxy.instance().sendPostRequest(params, context);
    }

    /**
     * check Internet connection
     */
    private boolean checkAndSignalNetworkError(Context context, ResponseListener<Object, Object> listener, String request) {
        // Returns true when offline, after telling the listener RESPONSE_ERROR with the caller's
        // tag and the localized message. Every caller then returns at once, so nothing is sent or
        // cached.
        boolean networkError = false;
        if (!PermissionManager.instance().isNetworkAvailable(context)) {
            Log.w(TAG, "Network connection is unavailable");
            if (listener != null) {
                listener.onResponse(RESPONSE_ERROR, request, context.getResources().getString(R.string.internet_problem));
            }
            networkError = true;
        }
        return networkError;
    }

    /**
     * logout from the work shift of the driver
     */
    public void logoutDriver(Context context,
                             ResponseListener<Object, Object> listener) {
        if (!PermissionManager.instance().isNetworkAvailable(context)) {
            Log.w(TAG, "Network connection is unavailable");
            // Offline, only the marker is cached. It shares the "cach" key with cancel and
            // delivered, so it replaces any pending one.
            prefs.setValue("cach", "cacheLogout");
            if (listener != null) {
                listener.onResponse(RESPONSE_ERROR, "taxi-logout", context.getResources().getString(R.string.internet_problem));
            }
        } else {
            // Online, logout sends only the token; there is no request id.
            HashMap<String, Object> params = new HashMap<String, Object>();
            if (listener != null) {
                params.put("RESPONSE_LISTENER", listener);
            }

            params.put("Auth-token", prefs.getValue("driverToken", PreferencesProxy.TYPE_STRING));
            params.put("REQUEST_ITEM", "/service/logout-taxi");
            params.put("RESPONSE_METHOD", "taxi-logout");
            params.put("RESPONSE_CLASS", ServerResponse.class);

            ServerProxy.instance().sendPostRequest(params, context);
        }
    }

    /**
     * login as the driver
     */
    private void loginTaxi(String idNumber, String licenceNumber, Context context,
                           ResponseListener<Object, Object> listener) {
        // Reached only through testLoginTaxi, where the listener is the facade itself.
        if (checkAndSignalNetworkError(context, listener, "login-taxi")) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (listener != null) {
            params.put("RESPONSE_LISTENER", listener);
        }

        params.put("driver-number", idNumber);
        params.put("driver-license", licenceNumber);
        params.put("Auth-token", prefs.getValue("driverToken", PreferencesProxy.TYPE_STRING));
        params.put("REQUEST_ITEM", "/service/login-taxi");
        params.put("RESPONSE_METHOD", "login-taxi");
        params.put("RESPONSE_CLASS", LoginTaxiResponse.class);
        ServerProxy.instance().sendPostRequest(params, context);

    }

    /**
     * receive details about the current driver
     */
    public void driverInfo(String idNumber, String licenceNumber, Context context,
                           ResponseListener<Object, Object> listener) {
        if (checkAndSignalNetworkError(context, listener, "driver-info")) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (listener != null) {
            params.put("RESPONSE_LISTENER", listener);
        }

        params.put("driver-number", idNumber);
        params.put("driver-license", licenceNumber);
        params.put("Auth-token", prefs.getValue("driverToken", PreferencesProxy.TYPE_STRING));
        params.put("REQUEST_ITEM", "/driver/info");
        params.put("RESPONSE_METHOD", "driver-info");
        params.put("RESPONSE_CLASS", DriverInfoResponse.class);
        // Driver details are fetched with GET, unlike the status and login calls, which use POST.
        ServerProxy.instance().sendGetRequest(params, context);

    }

    /**
     * get the current app version from the server
     */
    public void getCurrentVersion(Context context,
                                  ResponseListener<Object, Object> listener) {
        if (checkAndSignalNetworkError(context, listener, "current-version")) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (listener != null) {
            params.put("RESPONSE_LISTENER", listener);
        }

        params.put("user-type", "DRIVER");
        try {
            // If the package cannot be found, the error is logged, the "version" key is left out
            // and the request is still sent.
            params.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        params.put("Auth-token", prefs.getValue("driverToken", PreferencesProxy.TYPE_STRING));
        params.put("REQUEST_ITEM", "/service/current-version");
        params.put("RESPONSE_METHOD", "current-version");
        params.put("RESPONSE_CLASS", CurrentVersionResponse.class);

        ServerProxy.instance().sendGetRequest(params, context);
    }

    /**
     * get the request currently active for the driver
     */
    public void getActiveRequest(Context context,
                                 ResponseListener<Object, Object> listener) {
        if (checkAndSignalNetworkError(context, listener, "getActiveRequest")) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (listener != null) {
            params.put("RESPONSE_LISTENER", listener);
        }

        params.put("Auth-token", prefs.getValue("driverToken", PreferencesProxy.TYPE_STRING));
        params.put("REQUEST_ITEM", "/taxi/get-active-request");
        params.put("RESPONSE_METHOD", "getActiveRequest");
        // The reply to this GET is handled as NewRequestResponse, the type used for an incoming
        // ride request.
        params.put("RESPONSE_CLASS", NewRequestResponse.class);
        ServerProxy.instance().sendGetRequest(params, context);

    }

    /* information about the car */
    public void getCarInfo(String carCode, Context context,
                           ResponseListener<Object, Object> listener) {
        if (checkAndSignalNetworkError(context, listener, "car-info")) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (listener != null) {
            params.put("RESPONSE_LISTENER", listener);
        }

        // The same car code is sent by getCarInfo to look a car up and by bindTaxi to attach the
        // driver to it.
        params.put("car-code", carCode);
        params.put("Auth-token", prefs.getValue("driverToken", PreferencesProxy.TYPE_STRING));
        params.put("REQUEST_ITEM", "/car/info");
        params.put("RESPONSE_METHOD", "car-info");
        params.put("RESPONSE_CLASS", CarInfoResponse.class);
        ServerProxy.instance().sendGetRequest(params, context);

    }

    /* bind the driver to the car */
    public void bindTaxi(String carCode, Context context,
                         ResponseListener<Object, Object> listener) {
        if (checkAndSignalNetworkError(context, listener, "bind-driver")) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (listener != null) {
            params.put("RESPONSE_LISTENER", listener);
        }

        params.put("car-code", carCode);
        params.put("Auth-token", prefs.getValue("driverToken", PreferencesProxy.TYPE_STRING));
        params.put("REQUEST_ITEM", "/service/bind-car");
        params.put("RESPONSE_METHOD", "bind-driver");
        params.put("RESPONSE_CLASS", ServerResponse.class);
        ServerProxy.instance().sendPostRequest(params, context);

    }

    /**
     * Offline, the fix is only logged. No listener is told and nothing is cached, so the location
     * is dropped.
     */
    public void updateMyLocation(float latitude, float longitude, float accuracy, Context context) {
        if (!PermissionManager.instance().isNetworkAvailable(context)) {
            Log.w(TAG, "Network connection is unavailable");
        } else {
            String udid = "";
            // refreshStatus must not be null. In the statuses "", "available" and "statusCancel"
            // no passenger is linked, so an empty udid is sent. In any other status the current
            // request's passenger udid is used, and that request must exist.
            String refreshStatus = DataModelProxy.instance().getCurrentStatusViewRequest(context);
            if (refreshStatus.equals("") || refreshStatus.equals("available") || refreshStatus.equals("statusCancel")) {
                udid = "";
            } else {
                udid = DataModelProxy.instance().getCurrentNewRequest(context).getPassengerUdid();
            }
            String dId = Tools.generateJSONID(context);
            // Built by string concatenation. Example: latitude 1.5f, longitude 2.25f, accuracy
            // 10.0f give "location":{"latitude":1.5,"longitude":2.25,"accuracy":10.0}. dId is
            // appended right after the closing quote of passengerUdid, so it must be empty or
            // start with a comma for the text to stay valid JSON.
            String tmp = "{\"action\":\"setLocation\",\"data\":{\"location\":{\"latitude\":" + latitude + ",\"longitude\":" + longitude + ",\"accuracy\":" + accuracy + "},\"passengerUdid\": \"" + udid + "\"" + dId + "}}";
            WebSocketManager.instance(context, this).sendMessage(tmp);
        }
    }

    /**
     * Public overload that sets the driver's own status value at /taxi/change-status; unlike the
     * private overload, it sends no request id.
     */
    public void changeStatus(String status, Context context,
                             ResponseListener<Object, Object> listener) {
        if (checkAndSignalNetworkError(context, listener, "changeStatus")) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (listener != null) {
            params.put("RESPONSE_LISTENER", listener);
        }

        params.put("status", status);
        params.put("Auth-token", prefs.getValue("driverToken", PreferencesProxy.TYPE_STRING));
        params.put("REQUEST_ITEM", "/taxi/change-status");
        params.put("RESPONSE_METHOD", "changeStatus");
        params.put("RESPONSE_CLASS", ServerResponse.class);
        ServerProxy.instance().sendPostRequest(params, context);

    }

    public void editPhone(String newPhone, Context context,
                          ResponseListener<Object, Object> listener) {
        if (checkAndSignalNetworkError(context, listener, "editPhone")) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (listener != null) {
            params.put("RESPONSE_LISTENER", listener);
        }

        // The current driver's stored phone goes as prev-phone, so a driver must already be set,
        // which happens after a successful login.
        params.put("prev-phone", DataModelProxy.instance().getCurrentDriver(context).getPhone());
        params.put("new-phone", newPhone);
        params.put("Auth-token", prefs.getValue("driverToken", PreferencesProxy.TYPE_STRING));
        params.put("REQUEST_ITEM", "/driver/edit-phone");
        params.put("RESPONSE_METHOD", "editPhone");
        params.put("RESPONSE_CLASS", ServerResponse.class);
        ServerProxy.instance().sendPostRequest(params, context);

    }

    /**
     * implementing the listener
     */
    @Override
    public void onResponse(int responseCode, Object request,
                           Object responseObject) {
        // request must not be null. For listPoints, the distance defaults to 0 when the reply is
        // not OK, is null, has a null distance, or is not PathData; the cast failure is caught and
        // ignored.
        if (request.equals("listPoints")) {
            int distanse = 0;
            if (responseCode == RESPONSE_OK && responseObject != null) {
                try {
                    if (((PathData) responseObject).getDistance() != null) {
                        distanse = ((PathData) responseObject).getDistance();
                    }
                } catch (Exception e) {
                }
            }

            // Uses the context, listener and elapsed seconds stored by an earlier clientDelivered
            // or testLoginTaxi; their order of calls decides which listener gets the status reply.
            HashMap<String, Object> params = changeStatus(currentRegistrationContext, currentRegistrationListener);
            if (startArrived) {
                params.put("REQUEST_ITEM", "/taxi/status/arrived");
                params.put("RESPONSE_METHOD", "statusArrived");
            } else {
                params.put("REQUEST_ITEM", "/taxi/status/delivered");
                params.put("RESPONSE_METHOD", "statusDelivered");
            }
            params.put("distance", distanse);
            params.put("time", timeMoveTheDriver);
            ServerProxy.instance().sendPostRequest(params, currentRegistrationContext);

        } else {
            if (responseCode == RESPONSE_OK) {
                // An OK reply with another tag, or with a null object, is ignored here.
                if (request.equals("login-taxi") && responseObject != null) {
                    Driver currentDriver = (Driver) responseObject;

                    Calendar currentCalendar = Calendar.getInstance();
                    Date currentDate = currentCalendar.getTime();
                    // Stamps the login time and resets both counters to 0 before the driver is
                    // stored, so startNewRequest counts calls from zero for this shift.
                    currentDriver.setLogingTime(currentDate);
                    currentDriver.setNumberOfRequest(0);
                    currentDriver.setNumberOfCallClients(0);
                    DataModelProxy.instance().setCurrentDriver(currentDriver, currentRegistrationContext);

                    currentRegistrationListener.onResponse(RESPONSE_OK, "login-taxi", responseObject);
                }
            } else {
                // Any non-OK reply other than listPoints is forwarded with the tag "login-taxi",
                // whatever tag it came with, including the offline error from loginTaxi.
                currentRegistrationListener.onResponse(RESPONSE_ERROR, "login-taxi", responseObject);
            }
        }
    }

    public void socketConnect(String authToken, Context context, boolean isReadyToConnect) {
        // Obtaining the manager registers this facade with it even when no reconnect follows.
        WebSocketManager wsMgr = WebSocketManager.instance(context, this);
        if (isReadyToConnect) {
            wsMgr.reconnect();
        }
    }

    public void stopSocket(Context context) {
        WebSocketManager wsMgr = WebSocketManager.instance(context, this);
        wsMgr.disconnect();
    }

    /**
     * process the receipt of a new request
     */
    @Override
    public void startNewRequest(NewRequest newRequest, Context context) {
        Log.d(TAG, "startNewRequest");
        // Only a non-null request with an id different from the current one is handled, so
        // repeated deliveries are ignored. Example: with current id "A", a new "A" is skipped and
        // a new "B" proceeds.
        if (newRequest != null && newRequest.getRequestId() != null &&
                (DataModelProxy.instance().getCurrentNewRequest(context) == null ||
                        !newRequest.requestId.equals(DataModelProxy.instance().getCurrentNewRequest(context).getRequestId())
                )
                ) {
            DataModelProxy.instance().setCloseRequest(false);
            Intent intentBroadcast = new Intent("com.eztoplan.android.chat.MESSAGE");
            Log.d(TAG, "CLOSE HOME SCREEN");
            // Broadcasts a closeHomeScreen extra for any receiver registered for this action
            // before the new request screen opens.
            intentBroadcast.putExtra("closeHomeScreen", true);
            context.sendBroadcast(intentBroadcast);
            // Stored before the activity starts, so the new screen opens with this request already
            // current.
            DataModelProxy.instance().setCurrentNewRequest(newRequest, context);
            Log.d(TAG, "Start New request screen latitude=" + newRequest.latitude + ", longitude=" + newRequest.longitude + ", requestId=" + newRequest.requestId);
            // Increments the current driver's call-client count by one; a current driver must
            // exist here.
            DataModelProxy.instance().setNumberOfCallClients(DataModelProxy.instance().getCurrentDriver(context).getNumberOfCallClients() + 1, context);
            Intent intentStartNewRequest = new Intent(context, NewRequestActivity.class);
            // NEW_TASK allows starting an activity from a non-activity context; CLEAR_TASK removes
            // the activities already in that task.
            intentStartNewRequest.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intentStartNewRequest);

        }

    }

    /**
     * Stops the sound but keeps the player; startPlayMusic releases it when it next runs.
     */
    public void stopPlayMusic() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }
    }

    public void startPlayMusic(Context context) {
        try {
            // The previous player is stopped if it is still playing, and released. create may
            // return null, in which case nothing plays.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(context, R.raw.new_request_notification);
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } catch (Exception e) {
            // Any failure while replacing or starting the player is swallowed after trying to stop
            // whatever player is in the field.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        }
    }

    public boolean isLogout() {
        return logout;
    }

    public String getTypePhone(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        // Devices that report PHONE_TYPE_NONE are labelled "Tablet"; any other phone type is
        // labelled "Mobile".
        return manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? "Tablet":"Mobile";
    }

}
