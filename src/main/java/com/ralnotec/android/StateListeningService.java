/*
 * Runs as a sticky background service that keeps the driver's socket connection, location updates
 * and floating on-screen buttons alive. On creation it builds the cache runnable, registers in-app
 * receivers, prepares a high-accuracy location request and builds a location client without
 * connecting it. Each start schedules a once-a-minute location check and reconnects the socket
 * with the stored driver token. Taxi-status broadcasts retune the update interval and connect the
 * client if needed, and connectivity broadcasts start or stop the cache runnable. Location and
 * socket results are forwarded to the application's response listeners through onResponse, and
 * onDestroy undoes the setup.
 */
package com.ralnotec.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ralnotec.android.data.Config;
import com.ralnotec.android.data.Driver;
import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.data.server.IdentifyCar;
import com.ralnotec.android.listener.ResponseListener;
import com.ralnotec.android.logic.CacheManager;
import com.ralnotec.android.logic.LocationFacade;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;
import com.ralnotec.common.FlurryLog;
import com.ralnotec.common.Tools;

import org.apache.commons.lang3.StringUtils;

public class StateListeningService extends Service implements ResponseListener<Object, Object>, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Action whose boolean extras decide whether the overlay buttons are shown or all removed.
     */
    public static final String ON_SHOW_CHAT_HEAD = "com.smarttaxi.SHOW_CHAT_HEAD";
    /**
     * The service both listens on this action and sends it (connectivity state, arrived click,
     * autoLogout); its own sends carry no "reLogin" type and no connect_ws flag, so they come back
     * to broadcastReceiver without triggering anything.
     */
    public static final String ON_MESSAGE = "com.eztoplan.android.chat.MESSAGE";

    public static final String ACTION_REIDENTIFY = "com.ralnotec.android.ACTION_REIDENTIFY";
    public static final String ON_MESSAGE_LOCATION_UPDATE = "com.eztoplan.android.chat.MESSAGE_LOCATION_UPDATE";

    /**
     * Values of the "TaxiTypeStatus" extra that onMessageLocationUpdate matches to pick an update
     * interval.
     */
    public static final String KEY_TAXI_STATUS_AVAILABLE = "available";
    public static final String KEY_TAXI_STATUS_BUSY = "busy";
    public static final String KEY_TAXI_STATUS_ACCEPT = "accept";
    public static final String KEY_TAXI_STATUS_ARRIVED = "arrived";

    /**
     * Current location interval in milliseconds, starting at 30 s and overwritten by each status
     * broadcast; the request is compared against it to decide whether updates must be
     * re-requested.
     */
    public int UPDATE_LOCATION_INTERVAL = 30 * 1000;
    /**
     * Lower bound on delivery rate, so other location requests on the device can push updates to
     * this service no faster than every 5 s.
     */
    private final static int FASTEST_UPDATE_LOCATION_INTERVAL = 5000;
    /**
     * Created with the service, so it is bound to the main thread and every posted runnable runs
     * there.
     */
    private Handler handler = new Handler();
    /**
     * Posted one second after connectivity returns and removed when it is lost or the service is
     * destroyed.
     */
    private Runnable sendCache = null;
    private WindowManager windowManager;
    /**
     * Overlay views; a null field means that view is not attached to the window manager, which
     * both showChatHeads and hideChatHeads rely on.
     */
    private View arrivedChatHead;
    private View callChatHead;
    private ImageView appChatHead;
    private GoogleApiClient gplsLocationClient;
    LocationRequest gplsLocationRequest = null;
    PreferencesProxy preferences;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // Start work runs through the legacy onStart, which never reads the intent, so a null
        // intent on a sticky restart is harmless.
        onStart(intent, startId);
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache runnable gets this handler but is not posted until a connectivity broadcast
        // reports a connection.
        sendCache = new CacheManager(this, handler);
        preferences = new PreferencesProxy(this);
        // The same broadcastReceiver instance is registered for four actions and dispatches on
        // intent.getAction(); both receivers are unregistered in onDestroy.
        registerAppReceiver(onMessageLocationUpdate, new IntentFilter(ON_MESSAGE_LOCATION_UPDATE));
        registerAppReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerAppReceiver(broadcastReceiver, new IntentFilter(ON_MESSAGE));
        registerAppReceiver(broadcastReceiver, new IntentFilter(ON_SHOW_CHAT_HEAD));
        registerAppReceiver(broadcastReceiver, new IntentFilter(ACTION_REIDENTIFY));

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Initial request uses the 30 s default; status broadcasts change it later.
        gplsLocationRequest = new LocationRequest();
        gplsLocationRequest.setInterval(UPDATE_LOCATION_INTERVAL);
        gplsLocationRequest.setFastestInterval(FASTEST_UPDATE_LOCATION_INTERVAL);
        gplsLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The client is only built here; the first connect happens when a status broadcast arrives
        // while it is disconnected, so no updates flow before that.
        buildGoogleApiClient();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 a runtime receiver must declare whether it is exported; not exporting
        // means only this app's broadcasts and system broadcasts such as connectivity changes
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Registers this service as both the connection and failure callback, so onConnected,
     * onConnectionSuspended and onConnectionFailed receive the client's events.
     */
    protected synchronized void buildGoogleApiClient() {
        gplsLocationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startid) {
        // First location check runs one minute after start; the job then reschedules itself.
        handler.postDelayed(checkLocationJob, 60000);
        String token = (String) preferences.getValue("driverToken", PreferencesProxy.TYPE_STRING);
        // Reconnects the socket with the stored token and this service as listener, so socket
        // responses arrive in onResponse.
        LogicFacade.instance(this).socketConnect(token, StateListeningService.this, true);
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreate and onStart: receivers, overlays, pending runnables, location
        // updates, socket and location facade.
        unregisterReceiver(onMessageLocationUpdate);
        unregisterReceiver(broadcastReceiver);
        hideChatHeads();
        handler.removeCallbacks(sendCache);
        // Removing updates needs a connected client, so it is skipped when the client never
        // connected.
        if (gplsLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(gplsLocationClient, this);
        }
        gplsLocationClient.disconnect();
        handler.removeCallbacks(checkLocationJob);
        LogicFacade.instance(this).stopSocket(this);
        LocationFacade.shutdown(this);
    }

    /**
     * Every 60 s, while the stored login flag is true, asks LocationFacade to prepare a
     * location-problem signal.
     */
    private Runnable checkLocationJob = new Runnable() {
        public void run() {
            boolean driverLoggedIn = (Boolean) preferences.getValue("driverLogin", PreferencesProxy.TYPE_BOOLEAN);
            if (driverLoggedIn) {
                LocationFacade.prepareToSignalLocationProblem(StateListeningService.this);
            }
            // Reposts itself unconditionally, so the loop only stops when onDestroy removes the
            // callback.
            handler.postDelayed(this, 60000);
        }
    };

    BroadcastReceiver onMessageLocationUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // here where we change the UPDATE_LOCATION_INTERVAL time
            Config config = DataModelProxy.instance().getConfig(StateListeningService.this);
            // Example: status "available" with a configured value of "45" gives 45 × 1000 = 45000
            // ms; 60 is the fallback passed to Tools.parseInt.
            String typeStatus = intent.getStringExtra("TaxiTypeStatus");
            if (typeStatus.equals(KEY_TAXI_STATUS_AVAILABLE)) {
                UPDATE_LOCATION_INTERVAL = 1000 * Tools.parseInt(config.getUpdate_taxi_location_time_available(),60);
            } else if (typeStatus.equals(KEY_TAXI_STATUS_BUSY)) {
                UPDATE_LOCATION_INTERVAL = 1000 * Tools.parseInt(config.getUpdate_taxi_location_time_busy(), 60);
            } else if (typeStatus.equals(KEY_TAXI_STATUS_ACCEPT)) {
                // Booked-time bucket defaults to 3 when the extra is absent; 1 and 2 select the
                // shorter intervals, and any other value leaves the interval unchanged.
                int bookedTime = intent.getIntExtra("TaxiTypeBookedTime", 3);
                switch (bookedTime) {
                    case 1:
                        UPDATE_LOCATION_INTERVAL = 1000 * Tools.parseInt(config.getUpdate_taxi_location_time_booked_less_1(), 5);
                        break;
                    case 2:
                        UPDATE_LOCATION_INTERVAL = 1000 * Tools.parseInt(config.getUpdate_taxi_location_time_booked_less_2(), 20);
                        break;
                    case 3:
                        UPDATE_LOCATION_INTERVAL = 1000 * Tools.parseInt(config.getUpdate_taxi_location_time_booked(), 30);
                        break;
                	default:
						break;
                }
            } else if (typeStatus.equals(KEY_TAXI_STATUS_ARRIVED)) {
                UPDATE_LOCATION_INTERVAL = 1000 * Tools.parseInt(config.getUpdate_taxi_location_time_arrived(), 30);
            }
            // Re-requests only when connected and the interval really changed; calling
            // requestLocationUpdates again with the same listener replaces the earlier request.
            // Example: 30000 to 5000 ms triggers it, 30000 to 30000 does nothing.
            if (gplsLocationClient.isConnected() && gplsLocationRequest.getInterval() != UPDATE_LOCATION_INTERVAL){
                Log.i("location","old internval = "+gplsLocationRequest.getInterval()+" new internval = "+UPDATE_LOCATION_INTERVAL);
                gplsLocationRequest.setInterval(UPDATE_LOCATION_INTERVAL);
                LocationServices.FusedLocationApi.requestLocationUpdates(gplsLocationClient, gplsLocationRequest, StateListeningService.this);
            } else if (!gplsLocationClient.isConnected()) {
                gplsLocationRequest.setInterval(UPDATE_LOCATION_INTERVAL);
                gplsLocationClient.connect();
            }
        }
    };

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ON_MESSAGE either triggers a re-login check or, when connect_ws is true, a socket
            // reconnect with the stored token.
            if (intent.getAction().equals(ON_MESSAGE)) {
                if (intent.getExtras() != null && intent.getStringExtra("type") != null
                        && intent.getStringExtra("type").equals("reLogin")) {
                    attemptRelogIn();
                } else if (intent.getBooleanExtra("connect_ws", false)) {
                    LogicFacade.instance(StateListeningService.this).socketConnect(
                            (String) preferences.getValue("driverToken", PreferencesProxy.TYPE_STRING),
                            StateListeningService.this, true);
                }
            } else if (intent.getAction().equals(StateListeningService.ON_SHOW_CHAT_HEAD)) {
                // The app button is the master switch: when show_chat_head_app is false every
                // overlay is removed regardless of the other flags.
                if (intent.getBooleanExtra("show_chat_head_app", false)) {
                    boolean showArrivedChatHead = intent.getBooleanExtra("show_chat_head_arrived", false);
                    boolean showCallChatHead = intent.getBooleanExtra("show_chat_head_call", false);
                    showChatHeads(showArrivedChatHead, showCallChatHead);
                } else {
                    hideChatHeads();
                }
            } else if (intent.getAction().equals(StateListeningService.ACTION_REIDENTIFY)) {
                // On any non-error response, stores the returned token, marks the identify as sent
                // and restarts from the splash screen.
                LogicFacade.instance(context).carIdentify(context,
                        new ResponseListener<Object, Object>() {
                            @Override
                            public void onResponse(int responseCode,
                                                   Object requestObject, Object responseData) {
                                if (responseCode != RESPONSE_ERROR) {
                                    DataModelProxy.instance().setSendCorrectCarIdentify(true);
                                    IdentifyCar carIdentify = (IdentifyCar) responseData;
                                    preferences.setValue(
                                            "driverToken",
                                            carIdentify.getToken());
                                    Intent goMain = new Intent(getApplicationContext(),SplashScreenActivity.class);
                                    // A service has no activity task, so starting an activity from
                                    // it needs FLAG_ACTIVITY_NEW_TASK.
                                    goMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(goMain);
                                }
                            }
                        });
            } else {
                // Any other action reaching this receiver is treated as a connectivity change;
                // EXTRA_NO_CONNECTIVITY true means the network was lost.
                Intent intentBroadcast = new Intent(StateListeningService.ON_MESSAGE);
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    handler.removeCallbacks(sendCache);
                    intentBroadcast.putExtra("INTERNET_CONNECT", false);
                    FlurryLog.onInternetConnectivity(false);
                } else {
                    // Delayed one second after connectivity returns before the cache runnable
                    // runs.
                    handler.postDelayed(sendCache, 1000);
                    intentBroadcast.putExtra("INTERNET_CONNECT", true);
                    FlurryLog.onInternetConnectivity(true);
                }
                // Re-announces the state to the app as INTERNET_CONNECT on ON_MESSAGE.
                sendBroadcast(intentBroadcast);
            }
        }
    };

    @Override
    public void onResponse(int responseCode, Object requestObject, Object responseData) {
        // Requires the application object to be SmartTaxiApplication; the cast throws otherwise.
        SmartTaxiApplication app = (SmartTaxiApplication)getApplicationContext();
        app.notifyResponseListeners(responseCode, requestObject, responseData);
    }

    private void showChatHeads(boolean showArrivedChatHead, boolean showCallChatHead) {
        NewRequest client = DataModelProxy.instance().getCurrentNewRequest(StateListeningService.this);
        // Reopens navigation to the current request's coordinates whenever the maps app package
        // named here is not in the foreground.
        if (!Tools.isAppInForeground(getBaseContext(), "com.google.android.apps.maps")) {
            Tools.showNavigator(getBaseContext(), client.getLatitude(), client.getLongitude());
        }
        // Each overlay is added only while its field is null, so repeated show broadcasts never
        // stack duplicate views.
        if (appChatHead == null) {
            appChatHead = new ImageView(this);

            appChatHead.setImageResource(R.drawable.ic_launcher);
            // NOT_FOCUSABLE with NOT_TOUCH_MODAL lets touches outside the button and keyboard
            // input pass to the app underneath.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

            // Anchored to the bottom-right corner, offset 5 px from the right and 230 px from the
            // bottom.
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params.x = 5;
            params.y = 230;
            // Tapping the app button brings the app forward and removes all overlays.
            appChatHead.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryLog.onNavigatorHome();
                    Tools.stopNavigatorBringAppForward(getBaseContext());
                    hideChatHeads();
                }
            });
            windowManager.addView(appChatHead, params);
        }
        if (showArrivedChatHead && arrivedChatHead == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            arrivedChatHead = inflater.inflate(R.layout.chat_heads_buttons, null);
            View arr = arrivedChatHead.findViewById(R.id.request_view_arrived);
            arr.setVisibility(View.VISIBLE);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            // Anchored top-left, while the call button uses top-right at the same offsets, so the
            // two never overlap.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 5;
            params.y = 220;
            arr.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryLog.onNavigatorArrived();
                    Intent intentBroadcast = new Intent(StateListeningService.ON_MESSAGE);
                    // Tells the app through ON_MESSAGE that the driver pressed arrived, then
                    // returns to the app and clears the overlays.
                    intentBroadcast.putExtra("arrived_msg", true);
                    sendBroadcast(intentBroadcast);
                    Tools.stopNavigatorBringAppForward(getBaseContext());
                    hideChatHeads();
                }
            });
            windowManager.addView(arrivedChatHead, params);
        }
        
        final NewRequest curRequest = DataModelProxy.instance().getCurrentNewRequest(StateListeningService.this);
        // The call button is only created when the current request has a non-empty phone number.
        if (showCallChatHead && callChatHead == null && curRequest.getPhone() != null && curRequest.getPhone().length() > 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            callChatHead = inflater.inflate(R.layout.chat_heads_buttons, null);
            View call = callChatHead.findViewById(R.id.call);
            call.setVisibility(View.VISIBLE);

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.x = 5;
            params.y = 220;
            call.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String distanceTillOrigin = DataModelProxy.instance().getCurrentNewRequest(
                            StateListeningService.this).getDistance();
                    FlurryLog.onNavigatorCall(distanceTillOrigin);
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Example: a stored phone of "15551234567" becomes "tel:+15551234567";
                    // ACTION_CALL dials directly rather than opening the dialer.
                    String sPhone = "tel:+" + curRequest.getPhone();
                    callIntent.setData(Uri.parse(sPhone));
                    startActivity(callIntent);
                }
            });

            windowManager.addView(callChatHead, params);
        }
    }

    /**
     * Removes only the views that are attached and nulls each field, so the call is harmless when
     * nothing is shown and showChatHeads can add them again.
     */
    public void hideChatHeads() {
        if (appChatHead != null) {
            windowManager.removeView(appChatHead);
            appChatHead = null;
        }
        if (callChatHead != null) {
            windowManager.removeView(callChatHead);
            callChatHead = null;
        }
        if (arrivedChatHead != null) {
            windowManager.removeView(arrivedChatHead);
            arrivedChatHead = null;
        }
    }

    /**
     * Re-checks the stored credentials only when the login flag is set and both license number and
     * number id are non-empty; an error response brings the app forward and broadcasts autoLogout.
     */
    private void attemptRelogIn() {
        Driver driver = DataModelProxy.instance().getCurrentDriver(this);
        boolean loggedIn = (Boolean) preferences.getValue("driverLogin", PreferencesProxy.TYPE_BOOLEAN);
        if (loggedIn && StringUtils.isNotEmpty(driver.getLicenseNumber())
                && StringUtils.isNotEmpty(driver.getNumberId())) {
            LogicFacade.instance(this).testLoginTaxi(driver.getNumberId(), driver.getLicenseNumber(), this,
                    new ResponseListener<Object, Object>() {
                        @Override
                        public void onResponse(int responseCode, Object requestObject, Object responseData) {
                            if (responseCode == RESPONSE_ERROR) {
                                Tools.bringAppFront(StateListeningService.this, "autoLogout");
                                Intent i = new Intent(ON_MESSAGE);
                                i.putExtra("type", "autoLogout");
                                sendBroadcast(i);
                            }
                        }
                    });
        }
    }

    @Override
    public void onLocationChanged(Location bestLocation) {
        Log.i("location", "1a- inside onLocationChanged");
        // Forwards the fix to the application listeners only when LocationFacade.locationChanged
        // accepts it.
        if (LocationFacade.locationChanged(bestLocation, this))
            onResponse(RESPONSE_OK, "getLocation", bestLocation);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("location", "1b- inside onConnectionFailed");
        // A failed connection is reported both as a location problem and as a "getLocation" error
        // to the listeners.
        LocationFacade.prepareToSignalLocationProblem(this);
        onResponse(RESPONSE_ERROR,
                "getLocation", "location error");
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("location", "1c- inside onConnected");
        // Uses the shared request, whose interval was set before connect, so updates start at the
        // latest status interval.
        LocationServices.FusedLocationApi.requestLocationUpdates(gplsLocationClient, gplsLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("location", "1d- inside onConnectionSuspended");
        // Reconnects at once; the next onConnected re-requests updates.
        gplsLocationClient.connect();
        onResponse(RESPONSE_ERROR,
                "getLocation", "location error");
        LocationFacade.prepareToSignalLocationProblem(this);
    }
}
