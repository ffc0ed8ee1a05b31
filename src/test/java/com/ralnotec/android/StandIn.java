/*
 * Test helper that runs a DispatchStandIn on two local ports and writes a config file on external
 * storage that points the app's server, socket, maps and landmarks URLs at them. It also resets
 * the app's static singletons by reflection, so each test that calls start() begins from the same
 * state. The screen helpers build on each other: carCodeScreen, carInfoScreen, loginScreen,
 * loggedIn, newRequestScreen and requestScreen each drive the previous one through real clicks,
 * then use next() to wait for the activity the app starts. await() is what lets replies from the
 * local server reach the main looper while a test waits.
 */
package com.ralnotec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnotec.android.constants.Constants;
import com.ralnotec.android.logic.LocationFacade;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.logic.WebSocketManager;
import com.ralnotec.android.proxy.DataModelProxy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.DispatchStandIn;

/**
 * Test helper: the dispatch stand-in on local ports, named in the external config file, and a
 * fresh start of the app's singletons for each test.
 */
public final class StandIn {
    /** The device's ANDROID_ID, which the stand-in knows it by. */
    public static final String DEVICE_ID = "device-1";
    /** A passenger's ride request, 1.5 km from the taxi's fix in {@link #newRequestScreen}. */
    public static final String RIDE_NEAR_THE_TAXI = "{\"latitude\":31.96,\"longitude\":35.90,\"name\":\"Sara\",\"phone\":\"962791111111\"}";
    /**
     * This is kept across tests so start() can stop the previous server; bareErrors and the screen
     * helpers use the latest one.
     */
    private static DispatchStandIn server;
    /**
     * Both ports are picked on the first start() and reused afterwards, so every config file
     * written names the same ports.
     */
    private static int httpPort;
    private static int socketPort;

    private StandIn() {
    }

    /** A geocoder that finds one address, of the lines a test gives, as a device's would. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * This is static and shared by every shadow instance; tests set it in setUp, and if it is
         * left null, getFromLocation throws a NullPointerException.
         */
        static String[] lines;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            for (int i = 0; i < lines.length; i++) {
                address.setAddressLine(i, lines[i]);
            }
            return Collections.singletonList(address);
        }
    }

    /** Starts a fresh stand-in, writes the config file and resets what one test leaves behind. */
    public static DispatchStandIn start() throws Exception {
        // Only the first call picks ports; later calls stop the old server first, so the new one
        // can bind the same ports.
        if (server == null) {
            httpPort = freePort();
            socketPort = freePort();
        } else {
            server.stop();
        }
        server = new DispatchStandIn(Paths.get("stubs/backend/data.json"));
        server.start(httpPort, socketPort);
        // The try block closes the file before load() runs, so the load sees all five lines.
        File file = new File(Environment.getExternalStorageDirectory(), Constants.ExternalConfig.CONFIG_FILE_NAME);
        try (FileWriter out = new FileWriter(file)) {
            out.write("server.url=http://127.0.0.1:" + httpPort + "\n");
            out.write("socket.url=ws://127.0.0.1:" + socketPort + "\n");
            out.write("maps.url=http://127.0.0.1:" + httpPort + "\n");
            out.write("landmarks.url=http://127.0.0.1:" + httpPort + "/landmarks\n");
            out.write("environment=test\n");
        }
        Constants.ExternalConfig.load();
        // The app's ANDROID_ID is set to DEVICE_ID, the key under which tests read the server's
        // taxi record.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        LogicFacade.resetInstance();
        // The old socket manager is disconnected before its static field is cleared, since
        // afterwards nothing in this class holds it.
        WebSocketManager old = (WebSocketManager) staticField(WebSocketManager.class, "instance").get(null);
        if (old != null) {
            old.disconnect();
        }
        staticField(WebSocketManager.class, "instance").set(null, null);
        staticField(DataModelProxy.class, "instance").set(null, null);
        ((List<?>) staticField(SmartTaxiApplication.class, "responseListeners").get(null)).clear();
        // LocationFacade's static handler is replaced with one on the current main looper, and its
        // GPS-warning state goes back to its first-signal values.
        staticField(LocationFacade.class, "handler").set(null, new Handler(Looper.getMainLooper()));
        staticField(LocationFacade.class, "timeNotifyGPSIssue").set(null, null);
        staticField(LocationFacade.class, "isLowGPSNotificationScheduled").set(null, false);
        staticField(LocationFacade.class, "isFirstTimeSignal").set(null, true);
        staticField(LocationFacade.class, "mpGPSIssueFirst").set(null, null);
        // Every data source is given media info, 100 ms long with no preparation delay, so
        // ShadowMediaPlayer can prepare whatever sound the app sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        return server;
    }

    /**
     * Stops the stand-in and, on its port, answers every call with the status code alone, with no
     * inner response, as a failing server may. The test stops the server that this returns.
     */
    public static HttpServer bareErrors(int code) throws Exception {
        // Example: bareErrors(500) answers every path with status 500 and the 12-byte body
        // {"code":500}.
        server.stop();
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        bare.createContext("/", exchange -> {
            byte[] body = ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        return bare;
    }

    /** Runs the main looper until the condition holds, as answers arrive from the stand-in. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // This sets a 10-second real-time limit; the condition is checked after each idle, so a
        // condition that already holds returns at once.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping 20 ms gives other threads time to post work, which the next idle then runs.
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity that the app starts, then builds it from that intent. */
    public static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        return nextController(type).get();
    }

    /** The same, with the controller that drives the activity's lifecycle. */
    public static <T extends Activity> ActivityController<T> nextController(Class<T> type) throws InterruptedException {
        // A one-slot array is used because the lambda can only assign through an effectively final
        // holder.
        Intent[] started = new Intent[1];
        // Each poll removes one intent from Robolectric's queue, so starts of other activity types
        // that come before the wanted one are dropped for good.
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && type.getName().equals(started[0].getComponent().getClassName()));
        // setup() takes the activity through create, start, resume and becoming visible, using the
        // intent the app sent.
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** Identifies the device through the splash screen, which opens the car code screen. */
    public static CarCodeActivity carCodeScreen() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return next(CarCodeActivity.class);
    }

    /** Opens the car info screen of the car with the code. */
    public static CarInfoActivity carInfoScreen(String code) throws Exception {
        CarCodeActivity carCode = carCodeScreen();
        ((EditText) carCode.findViewById(R.id.driver_car_code)).setText(code);
        carCode.findViewById(R.id.car_code_btn_go).performClick();
        return next(CarInfoActivity.class);
    }

    /** Pairs the device with car TX100; the login screen opens. */
    public static LoginActivity loginScreen() throws Exception {
        carInfoScreen("TX100").findViewById(R.id.car_info_confirm).performClick();
        return next(LoginActivity.class);
    }

    /** Logs a driver in on the login screen. */
    public static void logIn(LoginActivity login, String idNumber, String licence) {
        ((EditText) login.findViewById(R.id.login_id_number)).setText(idNumber);
        ((EditText) login.findViewById(R.id.login_licence_number)).setText(licence);
        login.findViewById(R.id.login_btn_go).performClick();
    }

    /** Pairs the device with car TX100 and logs driver 9001234567 in, through the app's screens. */
    public static HomeActivity loggedIn() throws Exception {
        logIn(loginScreen(), "9001234567", "L-1001");
        return next(HomeActivity.class);
    }

    /** Logs in with the service running and the taxi at a fix, then has a passenger ask for a ride. */
    public static NewRequestActivity newRequestScreen(DispatchStandIn server) throws Exception {
        loggedIn();
        // startCommand passes flags 0 and start id 1 to the created service; the server's taxi
        // gets a socket once it connects, which the next wait checks.
        Robolectric.buildService(StateListeningService.class).create().startCommand(0, 1);
        DispatchStandIn.Taxi taxi = server.taxi(DEVICE_ID);
        await(() -> taxi.socket != null);
        // The fix is stamped with the current time and 10 m accuracy and stored in the model
        // before the passenger asks, so the request's distance is measured from it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.95);
        fix.setLongitude(35.91);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        DataModelProxy.instance().setCurrentLocation(fix);
        passenger("/passenger/request", RIDE_NEAR_THE_TAXI);
        return next(NewRequestActivity.class);
    }

    /** Accepts the ride of the new request screen; the request screen opens. */
    public static ViewRequestActivity requestScreen(DispatchStandIn server) throws Exception {
        newRequestScreen(server).findViewById(R.id.request_view_accept).performClick();
        return next(ViewRequestActivity.class);
    }

    /** Makes the device a tablet: no telephony. */
    public static void tablet() {
        TelephonyManager manager = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(manager).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    }

    /** How many of the dialogs that the screen has shown so far have the text. */
    public static long dialogsShown(Activity screen, String text) {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> {
            Context context = dialog.getContext();
            // A dialog's context may wrap the activity in layers of ContextWrapper, so it is
            // unwrapped until it is the screen or wraps nothing more.
            while (context != screen && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            TextView view = (TextView) dialog.findViewById(R.id.textDialog);
            // Dialogs without a textDialog view, or that belong to another screen, are not
            // counted.
            return context == screen && view != null && text.equals(view.getText().toString());
        }).count();
    }

    /** The text of the dialog shown last, or null when it has none. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.textDialog);
        return text == null ? null : text.getText().toString();
    }

    /** A call of the passenger side of the stand-in; returns its reply. */
    public static String passenger(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws an IOException here when the reply status is an error, so a
        // refused call fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Clicks a button of the request screen, whose clicks count once every 5 s of real time. */
    public static void clickAfterGuard(ViewRequestActivity activity, int id) throws Exception {
        Field last = ViewRequestActivity.class.getDeclaredField("lastClickAction");
        last.setAccessible(true);
        // Zero makes the last click look far in the past, so the 5-second guard lets this click
        // through.
        last.setLong(activity, 0);
        activity.findViewById(id).performClick();
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // This lets tests read and write private static fields of the app's classes.
        field.setAccessible(true);
        return field;
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for a free port; the socket is closed on return, leaving the port
        // unbound for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
