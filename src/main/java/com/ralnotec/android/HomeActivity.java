/*
 * Home screen for a signed-in driver. It shows the driver's name, phone, request and call counts,
 * time since login and today's date, and lets the driver switch between available and busy or call
 * the most recent passenger. onCreate picks a tablet or phone layout, binds the views and
 * registers a message receiver. onResume refreshes the texts, starts the 30-second clock,
 * registers the activity as the application's response listener, and may hand over to
 * ViewRequestActivity or show location warnings. Status changes go through changeStatus, which
 * locks the buttons until the server replies and retries once after cancelling a stale request. A
 * nested dialog fragment sends the user to the location settings when GPS is off.
 */
package com.ralnotec.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;
import com.ralnotec.android.data.Driver;
import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.listener.ResponseListener;
import com.ralnotec.android.logic.LocationFacade;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;
import com.ralnotec.common.FlurryLog;
import com.ralnotec.common.NotificationTools;
import com.ralnotec.common.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class HomeActivity extends BaseActivity implements View.OnClickListener, ResponseListener<Object, Object> {
    /**
     * Tag for log entries written by this activity and its message receiver.
     */
    private static final String TAG = HomeActivity.class.getSimpleName().toString();

    private Button btnAvailable;
    private Button btnBusy;
    private Button btnCallLastCustomer;

    private TextView driverName, driverLogingTime, driverNumberOfRequest, driverCurrentStatus, driverPhone, driverDate, driverNumberOfCallClients, textWarning, textHeader;


    /**
     * Bound only when the device type isn't "Tablet", together with textHeader and separator.
     * changeDesignWhenChangeStatus uses all three and is only called under that same condition.
     */
    private LinearLayout backgroundContext;

    /**
     * Loaded once in onCreate from DataModelProxy. After the server confirms a status change, its
     * status is updated and read back by the status display.
     */
    private Driver currentDriver = null;
    /**
     * Read and cleared when a "getLocation" error arrives in onResponse; the deactivation dialog
     * is shown only while it is true.
     */
    private boolean getLogout = false;
    /**
     * Status last requested through changeStatus. busyStatusMonitor compares against it, and the
     * response listener writes it to the data model once the server confirms it.
     */
    private String currentStatus;

    /**
     * Handler for the delayed screen tasks.
     */
    private Handler handler = new Handler();
    /**
     * Created in init, restarted on every click, released in onDestroy.
     */
    private MediaPlayer clickSound;
    private View separator;
    private LocationManager mLocationManager;
    /**
     * A single fragment instance that is reused on every resume; showAllowingStateLoss skips it
     * when it is already added, so repeated resumes with GPS off don't stack dialogs.
     */
    private GpsOffWarning mGpsOffWarning;

    /**
     * Runnable for updating the login time and date on the screen every 30s.
     */
    private final Runnable runChangeTime = new Runnable() {
        @Override
        public void run() {
            // The isFinishing check is what ends the loop: once the activity is finishing, no
            // further post is made.
            if (!isFinishing()) {
                try {
                    if (currentDriver.getLogingTime() != null) {
                        driverLogingTime.setText(generateUpdateTimeText(currentDriver.getLogingTime()));
                    }
                    Calendar currentCalendar = Calendar.getInstance();
                    Date currentDate = currentCalendar.getTime();
                    // Tablets get the default locale's short date-time format. Other devices get
                    // day / month / year in the stored UI language, so the fifth day of the third
                    // month shows as "5 / 3 / " followed by the four-digit year.
                    if (LogicFacade.instance(HomeActivity.this).getTypePhone(HomeActivity.this).equals("Tablet")) {
                        driverDate.setText(DateFormat.getInstance().format(currentDate));
                    } else {
                        // Format the date in the UI language
                        PreferencesProxy pref = new PreferencesProxy(HomeActivity.this);
                        driverDate.setText(new SimpleDateFormat("d / M / yyyy", new Locale((String) pref.getValue("language", PreferencesProxy.TYPE_STRING))).format(currentDate));
                    }
                } catch (Exception e) {
                    // Any exception is logged rather than thrown, so the repost below still runs
                    // and the clock keeps updating.
                    Log.d(TAG, e.getMessage(), e);
                }
                // Posting itself again makes a loop that runs every 30000 ms for as long as the
                // activity is not finishing.
                handler.postDelayed(runChangeTime, 30000L);//30 s
            }
        }
    };

    /**
     * Posted with a one-hour delay when the driver taps busy, and removed on every click and in
     * onDestroy. If the status is still "busy" when it runs, it goes through the same server call
     * and button locking as a tap on available.
     */
    private Runnable busyStatusMonitor = new Runnable() {

        @Override
        public void run() {
            // still busy after the delay: bring the app to front and switch back to available
            if ("busy".equals(currentStatus)) {
                Tools.bringAppFront(HomeActivity.this, null);
                changeStatus("available");
            }
        }
    };

    /**
     * Hides the call-last-passenger button. onResume schedules it for whatever is left of the
     * five-minute window after the last request ended.
     */
    private Runnable callLastCustomerTimeout = new Runnable() {
        @Override
        public void run() {
            btnCallLastCustomer.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_home);

        LogicFacade.instance(this).stopPlayMusic();

        // Must run before init, because init binds its views with findViewById on the layout
        // chosen here.
        setLayoutAndOrientation();

        // Must be loaded before init, which reads the name, surname, counts, phone and status from
        // it.
        currentDriver = DataModelProxy.instance().getCurrentDriver(this);
        init();

        // Used in onResume to test whether the GPS provider is enabled.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mGpsOffWarning = GpsOffWarning.newInstance();
        // Registered once, until onDestroy, so a broadcast is handled once, also under another screen.
        registerReceiver(onMessageIntentReceiver, new IntentFilter("com.eztoplan.android.chat.MESSAGE"));
    }

    private void checkForActiveRequests() {
        // If a request is stored with both a request id and a passenger id, and the stored view
        // status is not "statusCancel", the driver is sent back to ViewRequestActivity and this
        // screen finishes. StringUtils.isEmpty treats null as empty, so a missing id keeps the
        // driver here.
        NewRequest request = DataModelProxy.instance().getCurrentNewRequest(this);
        if (!DataModelProxy.instance().getCurrentStatusViewRequest(this).equals("statusCancel")) {
            if (!StringUtils.isEmpty(request.getRequestId()) && !StringUtils.isEmpty(request.getPassengerUdid())) {
                Intent intent = new Intent(this, ViewRequestActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    private void setLayoutAndOrientation() {
        // Sets the orientation and layout by device type: tablets are locked to landscape and
        // phones to portrait. The phone-only views are bound here; on tablets they stay null.
        if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.screen_home);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.screen_smartphone_home);
            backgroundContext = (LinearLayout) findViewById(R.id.home_background_context);
            textHeader = (TextView) findViewById(R.id.home_text_header);
            separator = (View) findViewById(R.id.home_separator);
        }
    }

    @SuppressLint("DefaultLocale")
    private void init() {
        btnBusy = (Button) findViewById(R.id.home_driver_busy);
        btnBusy.setOnClickListener(this);
        btnAvailable = (Button) findViewById(R.id.home_driver_available);
        btnAvailable.setOnClickListener(this);
        btnCallLastCustomer = (Button) findViewById(R.id.btn_call_passenger);
        btnCallLastCustomer.setOnClickListener(this);
        driverName = (TextView) findViewById(R.id.home_driver_name);
        driverDate = (TextView) findViewById(R.id.home_driver_date);
        textWarning = (TextView) findViewById(R.id.home_no_location);
        driverLogingTime = (TextView) findViewById(R.id.home_driver_loging_time);
        driverNumberOfRequest = (TextView) findViewById(R.id.home_driver_number_of_requests);
        driverCurrentStatus = (TextView) findViewById(R.id.home_driver_current_status);
        driverPhone = (TextView) findViewById(R.id.home_driver_phone);
        driverNumberOfCallClients = (TextView) findViewById(R.id.home_driver_call_clients);

        // The name is built from first name and surname, skipping each one when it is null or
        // empty. A first name alone gives that name followed by a trailing space.
        String name = "";
        clickSound = MediaPlayer.create(this, R.raw.beep);
        if (currentDriver.getName() != null && !currentDriver.getName().equals("")) {
            name += currentDriver.getName() + " ";
        }
        if (currentDriver.getSurname() != null && !currentDriver.getSurname().equals("")) {
            name += currentDriver.getSurname();
        }
        driverName.setText(name);
        if (currentDriver.getNumberOfRequest() != null) {
            driverNumberOfRequest.setText(currentDriver.getNumberOfRequest().toString());
        }
        if (currentDriver.getStatus() != null) {
            // Tablets show only a status text. Other devices also restyle the whole screen through
            // changeDesignWhenChangeStatus.
            if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
                if (currentDriver.getStatus().equals("busy")) {
                    driverCurrentStatus.setText(getResources().getString(R.string.driver_busy));
                } else {
                    driverCurrentStatus.setText(getResources().getString(R.string.driver_available));
                }
            } else {
                changeDesignWhenChangeStatus();
            }

        }
        if (currentDriver.getPhone() != null) {
            driverPhone.setText(currentDriver.getPhone());
        }
        if (currentDriver.getNumberOfCallClients() != null) {
            driverNumberOfCallClients.setText(currentDriver.getNumberOfCallClients().toString());
        }
        // Only the "Mobile" type gets unit words appended. A request count of 3 becomes "3 " plus
        // driver_requests_text_smart. When a count is null, the suffix is appended to whatever
        // text the layout already holds.
        if (LogicFacade.instance(this).getTypePhone(this).equals("Mobile")) {
            driverNumberOfRequest.setText(driverNumberOfRequest.getText() + " " + getResources().getString(R.string.driver_requests_text_smart));
            driverNumberOfCallClients.setText(driverNumberOfCallClients.getText() + " " + getResources().getString(R.string.call_clients_text_smart));
        }
    }

    /**
     * Builds the elapsed-time text from the given login date up to now; runChangeTime and onResume
     * both call it. Seconds and milliseconds of the period are dropped, so the text counts whole
     * minutes only.
     */
    public String generateUpdateTimeText(Date date) {
        String result = "";
        Calendar currentCalendar = Calendar.getInstance();
        Date currentDate = currentCalendar.getTime();
        // Period between login and now. Example: 1 day 2 h 5 min gives "1" + time_day + "2" +
        // time_hour + "5" on a tablet. On a phone it gives "1 <day> & 2 <hour> & 5 <minutes>".
        // Minutes are always appended, even when they are 0.
        // Weeks and years are left out of the period type, so they count as days and months.
        Period period = new Period(date.getTime(), currentDate.getTime(), PeriodType.yearMonthDayTime().withYearsRemoved());
        // Months get only the letter "m" on both layouts, with no separator. One month and two
        // days on a phone therefore reads as "1m2 <day> & ..." followed by hours and minutes.
        if (period.getMonths() > 0) {
            result += period.getMonths() + "m";
        }
        if (period.getDays() > 0) {
            result += period.getDays();
            if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
                result += getResources().getString(R.string.time_day);
            } else {
                result += " " + getResources().getString(R.string.time_day_smart) + " & ";
            }
        }
        if (period.getHours() > 0) {
            result += period.getHours();
            if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
                result += getResources().getString(R.string.time_hour);
            } else {
                result += " " + getResources().getString(R.string.time_hour_smart) + " & ";
            }
        }
        // Minutes are the only field appended without a positive check. A login time later than
        // now makes every field negative, so only a negative minute count such as -4 appears.
        result += period.getMinutes();
        if (LogicFacade.instance(this).getTypePhone(this).equals("Mobile")) {
            result += " " + getResources().getString(R.string.time_minutes);
        }
        return result;
    }


    /**
     * Unlocks UI after change driver status.
     */

    private void enableButtonsChangeStatus() {
        // Undoes the locking done by changeStatus. On tablets it restores the button drawables
        // that changeStatus darkened, then hides the spinner and re-enables both buttons. The
        // response listener calls it on success and on the final failure.
        if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
            btnAvailable.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green));
            btnBusy.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_red));
        }
        hideDialog();
        btnAvailable.setEnabled(true);
        btnBusy.setEnabled(true);
    }

    /**
     * On click response method.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onClick(View v) {
        clickSound.start();
        // Any tap cancels a pending one-hour revert. Only a tap on busy posts it again, so the
        // hour always counts from the latest busy tap.
        handler.removeCallbacks(busyStatusMonitor);
        if (v == btnAvailable) {
            FlurryLog.onUserAvailable();
            changeStatus("available");
        } else if (v == btnBusy) {
            FlurryLog.onUserBusy();
            changeStatus("busy");
            // 3600000 ms = 1 hour.
            handler.postDelayed(busyStatusMonitor, 3600000L);
        } else if (v == btnCallLastCustomer) {
            FlurryLog.onUserCallLastPassenger();
            String phone = new PreferencesProxy(getApplicationContext()).getRecentPassengerPhone();
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The stored number is prefixed with "tel:+", so a stored "441234567" dials
            // +441234567. ACTION_CALL places the call directly instead of opening the dialer.
            callIntent.setData(Uri.parse("tel:+" + phone));
            startActivity(callIntent);
        }
    }

    private void changeStatus(String status) {
        // The requested status is recorded first, so the listener and busyStatusMonitor both
        // compare against it. The buttons stay disabled behind the spinner until a reply arrives.
        currentStatus = status;
        btnAvailable.setEnabled(false);
        btnBusy.setEnabled(false);
        showDialog(HomeActivity.this, DIALOG_SPINNING_WHEEL);
        if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
            btnAvailable.setBackgroundColor(getResources().getColor(R.color.colorGreenDark));
            btnBusy.setBackgroundColor(getResources().getColor(R.color.colorRedDark));
        }
        LogicFacade.instance(this).changeStatus(currentStatus, HomeActivity.this, new ResponseListener<Object, Object>() {
            // Because the retry passes this same listener instance, the flag is shared by the
            // first attempt and the retry, which limits the retries to one.
            private boolean retried = false;

            @Override
            public void onResponse(int responseCode, Object request, Object responseObject) {
                if (responseCode == RESPONSE_OK) {
                    // Success is only acted on when the request tag is "changeStatus". The data
                    // model and currentDriver are updated before the display because the status
                    // texts read currentDriver.getStatus().
                    if (request.equals("changeStatus")) {
                        enableButtonsChangeStatus();
                        DataModelProxy.instance().setStatusCurrentDriver(currentStatus, HomeActivity.this);
                        currentDriver.setStatus(currentStatus);
                        // The view changes are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (LogicFacade.instance(HomeActivity.this).getTypePhone(HomeActivity.this).equals("Tablet")) {
                                    if (currentDriver.getStatus().equals("busy")) {
                                        driverCurrentStatus.setText(getResources().getString(R.string.driver_busy));
                                    } else {
                                        driverCurrentStatus.setText(getResources().getString(R.string.driver_available));
                                    }
                                } else {
                                    changeDesignWhenChangeStatus();
                                }
                            }
                        });
                    }
                } else {
                    // An inactive-car error passes this activity as the dialog's listener;
                    // onResponse below handles an "ok" request tag by logging out.
                    if (((String) responseObject).equals("DEVICE.CAR_NOT_ACTIVE")) {     //driver is not active
                        showDialog(HomeActivity.this, DIALOG_OK, convertServerConstantsToString((String) responseObject), getResources().getString(R.string.error), HomeActivity.this);
                    } else if (!retried && (
                    // logged driver has active request and request is not available
                            ((String) responseObject).equals("Request is not available") ||
                                    ((String) responseObject).equals("REQUEST.HAS_INVALID_STATUS") ||
                                    ((String) responseObject).equals("REQUEST.NOT_FOUND"))) {
                        // Cancel the request and retry the status change
                        LogicFacade.instance(HomeActivity.this).cancelResponse("request_cancel_by_driver", HomeActivity.this, null);

                        // Retry the status change once, with this same listener. The cancel is sent
                        // with a null listener and the retry follows at once, without waiting for
                        // the cancel's result. If the retry fails again, the last branch shows the
                        // error and unlocks the buttons.
                        retried = true;
                        LogicFacade.instance(HomeActivity.this).changeStatus(currentStatus, HomeActivity.this, this);
                    } else {
                        // Reached for any other error, and for a failed retry, because retried is
                        // then true. The buttons are unlocked and the server constant is turned
                        // into readable text.
                        enableButtonsChangeStatus();
                        showDialog(HomeActivity.this, DIALOG_OK, convertServerConstantsToString((String) responseObject), getResources().getString(R.string.error));
                    }
                }
            }
        });
    }

    private void changeDesignWhenChangeStatus() {
        // Restyles the phone layout. "busy" gets the busy background with blue text; any other
        // status gets the blue popup background with yellow text.
        if (currentDriver.getStatus().equals("busy")) {
            driverCurrentStatus.setText(getResources().getString(R.string.driver_busy_smart));
            backgroundContext.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_content_busy));
            separator.setBackgroundColor(getResources().getColor(R.color.colorTextBlue));
            textHeader.setTextColor(getResources().getColor(R.color.colorTextBlue));
            driverName.setTextColor(getResources().getColor(R.color.colorTextBlue));
            driverDate.setTextColor(getResources().getColor(R.color.colorTextBlue));
            driverLogingTime.setTextColor(getResources().getColor(R.color.colorTextBlue));
            driverNumberOfRequest.setTextColor(getResources().getColor(R.color.colorTextBlue));
            driverPhone.setTextColor(getResources().getColor(R.color.colorTextBlue));
            driverNumberOfCallClients.setTextColor(getResources().getColor(R.color.colorTextBlue));
            driverCurrentStatus.setTextColor(getResources().getColor(R.color.colorTextBlue));
        } else {
            driverCurrentStatus.setText(getResources().getString(R.string.driver_available_smart));
            backgroundContext.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_blue));
            separator.setBackgroundColor(getResources().getColor(R.color.color_yellow));
            textHeader.setTextColor(getResources().getColor(R.color.color_yellow));
            driverName.setTextColor(getResources().getColor(R.color.color_yellow));
            driverDate.setTextColor(getResources().getColor(R.color.color_yellow));
            driverLogingTime.setTextColor(getResources().getColor(R.color.color_yellow));
            driverNumberOfRequest.setTextColor(getResources().getColor(R.color.color_yellow));
            driverPhone.setTextColor(getResources().getColor(R.color.color_yellow));
            driverNumberOfCallClients.setTextColor(getResources().getColor(R.color.color_yellow));
            driverCurrentStatus.setTextColor(getResources().getColor(R.color.color_yellow));
        }
    }

    /**
     * Checks whether Google play services are available.
     *
     * @return true if Google Play services are available
     */
    private boolean servicesConnected() {
        // Check that Google Play services is available
        boolean result;
        // The result is SUCCESS only when Google Play services is present and usable. Any other
        // code leads to the resolution dialog below, when one exists.
        int resultCode = GooglePlayServicesUtil.
                isGooglePlayServicesAvailable(HomeActivity.this);

        if (resultCode == ConnectionResult.SUCCESS) {
            result = true;
        } else {
            result = false;
            // Get the error dialog from Google Play services
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, HomeActivity.this, 0);

            // If Google Play services can provide an error dialog
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
        return result;
    }

    /**
     * Calls when activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The ongoing notification follows the stored "driverLogin" flag: it shows "Logged In"
        // while the flag is set and clears the notifications otherwise.
        Tools.showHideAppChatHead(false, false, false, this);

        PreferencesProxy pref = new PreferencesProxy(this);
        if ((Boolean) pref.getValue("driverLogin", PreferencesProxy.TYPE_BOOLEAN)) {
            // set notification to 'LoggedIn'
            NotificationTools.showNotification(this, null, "Logged In");
        } else {
            // clear notifications when logged out
            NotificationTools.clearNotifications(this);
        }

        servicesConnected();
        // Runs the clock once straight away; it then repeats every 30 s.
        handler.post(runChangeTime);
        // Show the screen over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Dismiss the keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Turn the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        SmartTaxiApplication app = (SmartTaxiApplication) getApplicationContext();
        // Registered only while the screen is resumed and removed in onPause, so onResponse
        // receives application replies only while the screen is visible.
        app.registerResponseListener(this);

        // Init Google Maps
        MapsInitializer.initialize(this);

        // Stops any music LogicFacade is playing, as onCreate also does.
        LogicFacade.instance(this).stopPlayMusic();

        //Sets for proxy values
        DataModelProxy.instance().setOpenMyToolsScreen(false);
        // Resets the data-model flags each time the screen is shown. closeRequest is set back to
        // true only by the receiver below, when a "request_cancel" message arrives.
        DataModelProxy.instance().setCurrentShowScreen("HOME_SCREEN");
        DataModelProxy.instance().setChangeLanguage(false);
        DataModelProxy.instance().setCloseRequest(false);

        // Refreshes the login time and date straight away instead of waiting for the next clock
        // tick. The phone number is read again from DataModelProxy rather than from the cached
        // driver.
        if (currentDriver != null) {
            Calendar currentCalendar = Calendar.getInstance();
            Date currentDate = currentCalendar.getTime();
            if (currentDriver.getLogingTime() != null) {
                driverLogingTime.setText(generateUpdateTimeText(currentDriver.getLogingTime()));
            }
            if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
                driverDate.setText(DateFormat.getInstance().format(currentDate));
            } else {
                driverDate.setText(new SimpleDateFormat("d / M / yyyy", new Locale((String) pref.getValue("language", PreferencesProxy.TYPE_STRING))).format(currentDate));
            }
            if (currentDriver.getPhone() != null) {
                driverPhone.setText(DataModelProxy.instance().getCurrentDriver(this).getPhone());
            }

            //for chat head
            Intent intentBroadcast = new Intent("com.eztoplan.android.chat.MESSAGE_LOCATION_UPDATE");
            // Sends the driver's current status along with a location-update broadcast for the
            // chat head.
            intentBroadcast.putExtra("TaxiTypeStatus", currentDriver.getStatus());
            sendBroadcast(intentBroadcast);
        }
        // The launching intent's extras go through the same receiver logic, so flags such as
        // closeHomeScreen or autoLogout in the intent that opened the screen are handled without a
        // broadcast.
        if (getIntent().getExtras() != null)
            onMessageIntentReceiver.onReceive(this, getIntent());

        // May finish this screen and open ViewRequestActivity, so it runs after all the refreshing
        // above.
        checkForActiveRequests();

        // Two separate checks: LocationFacade's GPS test shows the inline warning text, while the
        // provider test below shows the settings dialog.
        if (!LocationFacade.gpsLocationEnabled(this)) {
            showLocationWarning();
        }

        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mGpsOffWarning.showAllowingStateLoss(getSupportFragmentManager());
        }
        Integer recentRequestState = pref.getRecentRequestState();
        // For stored state 2, the call button stays visible for the rest of the five minutes. A
        // request that ended 120000 ms ago leaves 180000 ms, so the button hides after three
        // minutes; past five minutes, nothing is scheduled. The removeCallbacks stops repeated
        // resumes from piling up timers.
        if (recentRequestState == 2) {
            // show the call button for the rest of the 5 minutes after the last request ended
            Long timeElapsed = System.currentTimeMillis() - pref.getRecentRequestEndTime();
            if (timeElapsed < 300000L) {
                Long timeRemaining = 300000L - timeElapsed;
                handler.removeCallbacks(callLastCustomerTimeout);
                handler.postDelayed(callLastCustomerTimeout, timeRemaining);
                btnCallLastCustomer.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Broadcast receiver for receiving messages from application.
     */
    BroadcastReceiver onMessageIntentReceiver = new BroadcastReceiver() {

        // Registered in onCreate and also called directly from onResume with the launching intent.
        // The first matching flag wins: closeHomeScreen, then autoLogout, then a lost connection,
        // then a location error.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Home Screen intent " + intent.getExtras());
            if (intent.getBooleanExtra("closeHomeScreen", false)) {
                finish();
            } else if (intent.getBooleanExtra("autoLogout", false) || (intent.getExtras() != null && intent.getStringExtra("type") != null && intent.getStringExtra("type").equals("autoLogout"))) {
                showDialog(HomeActivity.this, DIALOG_OK, getResources().getString(R.string.error_auto_logout), getResources().getString(R.string.error), HomeActivity.this);
            } else if (!intent.getBooleanExtra("INTERNET_CONNECT", true)) {
                showInternetWarning();
            } else if (intent.getBooleanExtra("location error", false)) {
                showLocationWarning();
            }
            // Checked separately from the chain above, so a "request_cancel" type sets the
            // closeRequest flag even when an earlier branch also matched.
            String typeRequest = intent.getStringExtra("type");
            if (typeRequest != null && typeRequest.equals("request_cancel")) {
                DataModelProxy.instance().setCloseRequest(true);
            }
        }
    };

    @Override
    public void onResponse(int responseCode, Object request, Object responseObject) {
        if (((String) request).equals("ok")) {
            logout();
        } else if (request.equals("getLocation")) {
            if (responseCode == RESPONSE_ERROR) {
                if (((String) responseObject).equals("location error")) {
                    if (getLogout) {
                        showDialog(HomeActivity.this, DIALOG_OK, getResources().getString(R.string.error_deactivate_driver), getResources().getString(R.string.error), HomeActivity.this);
                    }
                    // getLogout is cleared after any "location error", so a single deactivation
                    // dialog is shown per time it is set.
                    getLogout = false;
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A successful location reply is the only thing here that hides the
                        // warning text set by showInternetWarning or showLocationWarning.
                        textWarning.setVisibility(View.GONE);
                    }
                });
            }
        } else if (request.equals("login-taxi")) {
            if (responseCode == RESPONSE_ERROR) {
                try {
                    // Any exception while showing the dialog is swallowed, so a failure here never
                    // reaches the caller.
                    showDialog(HomeActivity.this, DIALOG_OK, getResources().getString(R.string.error_deactivate_driver), getResources().getString(R.string.error), HomeActivity.this);
                } catch (Exception e) {
                }
            }
        }
    }

    private void showInternetWarning() {
        // Shares textWarning with showLocationWarning, so whichever runs last decides the text
        // shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textWarning.getVisibility() == View.GONE) {
                    textWarning.setVisibility(View.VISIBLE);
                }
                textWarning.setText(R.string.internet_problem);
            }
        });
    }

    private void showLocationWarning() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textWarning.getVisibility() == View.GONE) {
                    textWarning.setVisibility(View.VISIBLE);
                }

                textWarning.setText(R.string.location_is_not_determined);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        SmartTaxiApplication app = (SmartTaxiApplication) getApplicationContext();
        // Matches the registration in onResume.
        app.unRegisterResponseListener(this);
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is removed here. The busy revert is cancelled so it
        // can't change the status after the screen is gone.
        unregisterReceiver(onMessageIntentReceiver);
        handler.removeCallbacks(busyStatusMonitor);
        if (clickSound != null) {
            clickSound.release();
        }
        super.onDestroy();
    }

    /**
     * Dialog fragment telling the driver that the location can't be determined, with a button that
     * opens the system location settings.
     */
    public static class GpsOffWarning extends DialogFragment {
        public static final String TAG = GpsOffWarning.class.getSimpleName();

        public static GpsOffWarning newInstance() {
            GpsOffWarning fragment = new GpsOffWarning();

            return fragment;
        }

        public void showAllowingStateLoss(FragmentManager fragManager) {
            // The isAdded guard keeps the same instance from being added twice.
            // commitAllowingStateLoss lets it be shown from onResume even after the state has been
            // saved.
            if (!isAdded()) {
                FragmentTransaction transaction = fragManager.beginTransaction();
                transaction.add(this, TAG);
                transaction.commitAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The layout follows the device type, as in the activity. Phones get a transparent
            // window background so that the dialog_ok_smart layout's own background shows through.
            if (LogicFacade.instance(getActivity()).getTypePhone(getActivity()).equals("Tablet")) {
                dialog.setContentView(R.layout.dialog_ok);
            } else {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.dialog_ok_smart);
            }

            TextView textDialog = (TextView) dialog.findViewById(R.id.titleDialog);
            textDialog.setText(R.string.error);
            textDialog = (TextView) dialog.findViewById(R.id.textDialog);
            textDialog.setText(R.string.location_is_not_determined);

            Button ok = ((Button) dialog.findViewById(R.id.btnOk));
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // open the location settings
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // After the driver returns from the settings, onResume checks the GPS provider
                    // again and shows this dialog again if it is still off.
                    startActivity(intent);

                    dismissAllowingStateLoss();
                }
            });

            return dialog;
        }
    }
}
