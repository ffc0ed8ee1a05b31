/*
 * Drives a driver's screen for one accepted ride request through the states accept, arrived, busy
 * (client on board) and then delivered or cancelled. changeStatus keeps the status in
 * DataModelProxy, so init and onResume can rebuild the buttons from it after a restart. Each
 * transition goes to the server through LogicFacade, and every answer comes back to onResponse
 * keyed by a request-name string such as "statusArrived". One Handler holds two timed tasks, a
 * no-show auto-cancel and a repeating reminder to press arrived; onResponse and the broadcast
 * receiver schedule them and onDestroy clears them. Location answers and a background ETA lookup
 * feed the current info fragment and decide whether the chat head shown over the navigator offers
 * an arrived button.
 */
package com.ralnotec.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ralnotec.android.data.Config;
import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.data.PathData;
import com.ralnotec.android.data.google.Elemants;
import com.ralnotec.android.data.google.GeoDestination;
import com.ralnotec.android.fragment.RequestStatusUpdate;
import com.ralnotec.android.fragment.ViewInfoRequestFragment;
import com.ralnotec.android.fragment.ViewMapRequestFragment;
import com.ralnotec.android.listener.ResponseListener;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.map.utils.MapUtil;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;
import com.ralnotec.common.FlurryLog;
import com.ralnotec.common.NotificationTools;
import com.ralnotec.common.Tools;

import java.util.Scanner;

/**
 * Serves as the click listener for the four state buttons, as the ResponseListener passed to every
 * LogicFacade call and most dialogs, and as the OnViewRequestButtonActions target that swaps the
 * panel in info_zone or opens the chat head.
 */
public class ViewRequestActivity extends BaseMapActivity implements
		OnClickListener, ResponseListener<Object, Object>, OnViewRequestButtonActions {

    /**
     * No-show timeout of 12 * 60 * 1000 = 720000 ms, counted from the server confirming arrival or
     * from the latest "notify_wait" broadcast.
     */
    private static final int WAIT_INTERVAL = 12 * 60 * 1000;
    /**
     * Delay of 600000 ms (10 minutes) from the first zero-duration path to the first reminder to
     * press arrived.
     */
    private static final int TIME_ARRIVED_WARNING = 10 * 60 * 1000;

    /**
     * Static and rewritten on every onResume from the config value in seconds, converted to
     * milliseconds, so the initial 30 is replaced before the screen is shown.
     */
    private static int TIME_SEND_LOCATION = 30;

    private Button btnArrived;
    private Button btnCancel;
    private Button btnClientOnBoard;
    private Button btnDelivered;

    private MediaPlayer clickSound;
    /**
     * The fragment currently in info_zone, either infoFrmg or mapFrmg; status and location
     * notifications go only to it, so it must be set before changeStatus is first called.
     */
    private RequestStatusUpdate curInfoFragment;

    /**
     * Set in onPause and cleared in onResume; while true, location results are not pushed to the
     * fragment even though responses still arrive.
     */
    private boolean paused;
    private TextView phoneNumber;
    private TextView username;
    private Button callButton;
    private ViewGroup clientInfoHolder;

    /**
     * Shown by signalGPSIssue and hidden again by the next successful getLocation answer.
     */
    private TextView textNoLocation;

	private Location myLocation;
	/**
	 * Holds only the pickup coordinates copied in init; navigatorClick tests it for null, while
	 * getTripETA reads the stored request afresh each time.
	 */
	private NewRequest client;

	private static final String TAG = ViewRequestActivity.class.getSimpleName()
			.toString();

	private ProgressBar progressBar;

    private ViewInfoRequestFragment infoFrmg;
    private ViewMapRequestFragment mapFrmg;

    /**
     * In-memory copy of the persisted status, one of "accept", "arrived", "busy" or
     * "statusCancel"; changeStatus keeps the two in step.
     */
    private String currentStatus;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// The tablet and smartphone layouts differ, but both must provide every view id that init
		// and the dialogs look up, or the casts below return null.
		if (LogicFacade.instance(this).getTypePhone(this)
				.equals("Tablet")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.screen_view_request);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.screen_smartphone_view_request);
		}

		progressBar = (ProgressBar) findViewById(R.id.request_view_progressBar);

		init();

		// Registered once, until onDestroy, so a broadcast is handled once, also while the
		// navigator is in front.
		registerReceiver(onMessageIntentReceiver, new IntentFilter(
				"com.eztoplan.android.chat.MESSAGE"));

        // Starting the debounce clock at creation makes onClick ignore taps on the state buttons
        // during the first 5 seconds after the screen opens.
        lastClickAction = System.currentTimeMillis();
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	private void init() {
        clientInfoHolder = (ViewGroup) findViewById(R.id.client_info_holder);
        username = (TextView) findViewById(R.id.user_name);
        phoneNumber = (TextView) findViewById(R.id.phone_number);
        callButton = (Button) findViewById(R.id.call);

        btnCancel = (Button) findViewById(R.id.request_view_cancel);
		btnCancel.setOnClickListener(this);
		btnDelivered = (Button) findViewById(R.id.request_view_delivered);
		btnDelivered.setOnClickListener(this);
		btnArrived = (Button) findViewById(R.id.request_view_arrived);
		btnArrived.setOnClickListener(this);
		btnClientOnBoard = (Button) findViewById(R.id.request_view_on_board);
		btnClientOnBoard.setOnClickListener(this);
		textNoLocation = (TextView) findViewById(R.id.request_view_no_location); 		

		clickSound = MediaPlayer.create(this, R.raw.beep);

		// With no stored request there is nothing to drive, so the ride is cancelled on the server
		// with the generic driver reason and closeScreen sends the driver home.
		client = new NewRequest();
		
		if(DataModelProxy.instance().getCurrentNewRequest(this)!= null)
		{
			client.setLatitude(DataModelProxy.instance()
					.getCurrentNewRequest(this).getLatitude());
			client.setLongitude(DataModelProxy.instance()
					.getCurrentNewRequest(this).getLongitude());
		}
		else
		{
			LogicFacade.instance(this).cancelResponse("request_cancel_by_driver", this, null);
			closeScreen();
		}

		// Cancel stays hidden until a state method (accept or arrived) makes it visible again.
		btnCancel.setVisibility(View.GONE);

		infoFrmg = new ViewInfoRequestFragment();
		mapFrmg = new ViewMapRequestFragment();
		    	
	 	// The info panel is the starting fragment; curInfoFragment is set here because the status
	 	// replay below calls changeStatus, which notifies it.
	 	getSupportFragmentManager().beginTransaction().add(R.id.info_zone, infoFrmg).commit();
	 	curInfoFragment = infoFrmg;
	 	
	 	
	 	// Replays the stored status after a restart: "accept" goes to clickAcceptSmart, "arrived"
	 	// to clickArrivedSmart, "busy" to clickClientOnboard; empty, "available", "statusCancel"
	 	// or any other value leaves the fresh layout. The stored value must be non-null for these
	 	// equals calls.
	 	String refreshStatus = DataModelProxy.instance().getCurrentStatusViewRequest(this);
	 	
	 	if(!refreshStatus.equals("") && !refreshStatus.equals("available")  && !refreshStatus.equals("statusCancel"))
		{
			if(refreshStatus.equals("accept"))
			{
				clickAcceptSmart();
			}
			else
			if(refreshStatus.equals("arrived"))
			{
				clickArrivedSmart();
			}
			else
			if(refreshStatus.equals("busy"))
			{
				clickClientOnboard();
			}
		}
	 	
	}

	/**
	 * No-show task: cancels the ride with the client-did-not-show reason and tells the driver why.
	 * It is posted WAIT_INTERVAL after arrival or a wait request, and removed when the client
	 * boards, on an "ok" answer and in onDestroy.
	 */
	final Runnable cancelRequestBecauseOfPAssengerIsNotResponding = new Runnable() {
		public void run() {
			// The Handler can still fire while the activity is closing but before onDestroy
			// removes the callbacks, so a finishing screen does nothing.
			if(isFinishing())
				return;
			
			LogicFacade.instance(ViewRequestActivity.this).cancelResponse("request_cancel_by_driver_client_did_not_show", ViewRequestActivity.this, null);			
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(ViewRequestActivity.this, DIALOG_OK, getString(R.string.request_canceled_because_client_is_not_responding),
							getResources().getString(R.string.cancel_request), ViewRequestActivity.this);									
				}
			});
			
		}
	};

	/**
	 * Timestamp of the latest accept or on-board transition; it is passed to driverArrived and
	 * clientDelivered.
	 */
	private long currentTime = 0;
	/**
	 * True once a zero-duration path has started the reminder. It stops onResponse from scheduling
	 * it twice, keeps the reminder repeating, and is cleared by clickArrivedSmart.
	 */
	private boolean driverArrived = false;
	private Handler handler = new Handler();

	/**
	 * Plays music and shows a reminder dialog whose answer stops the music, then reposts itself
	 * every 2 * 60 * 1000 = 120000 ms while driverArrived holds. Example: path duration 0 at time
	 * t gives dialogs at t+10, t+12, t+14 minutes until arrival is confirmed.
	 */
	final Runnable showArrivedWarning = new Runnable() {
		public void run() {
			if(isFinishing())
				return;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogicFacade.instance(ViewRequestActivity.this).startPlayMusic(ViewRequestActivity.this);
					
					showDialog(ViewRequestActivity.this, DIALOG_OK, getString(R.string.warning_remember_arrived), null, new ResponseListener<Object, Object>() {
						
						@Override
						public void onResponse(int responseCode, Object request, Object responseObject) {
							LogicFacade.instance(ViewRequestActivity.this).stopPlayMusic();							
						}
					});
									
				}
			});

			// The flag is read after the dialog has been queued, so a clickArrivedSmart that ran
			// in between ends the chain here.
			if(driverArrived)
				handler.postDelayed(showArrivedWarning, 2 * 60 * 1000);
		}
	};

	/**
	 * Receives app broadcasts for connection or location problems, an arrived message, a passenger
	 * cancel and a passenger wait request; it is registered for the whole lifetime of the
	 * activity.
	 */
	BroadcastReceiver onMessageIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(isFinishing())
				return;
			
			// Because && binds tighter than ||, this reads as (INTERNET_CONNECT present and false)
			// or "location error" present; a missing INTERNET_CONNECT extra alone does not count
			// as offline.
			if (intent.hasExtra("INTERNET_CONNECT")
					&& !intent.getBooleanExtra("INTERNET_CONNECT", true)
					|| intent.hasExtra("location error")) {
                signalGPSIssue();

				if (intent.getBooleanExtra("location is not determined", false)) {
					showDialogNoDetermined();
				}
			} else if(intent.getBooleanExtra("arrived_msg", false)) {
				// Sends the same server call as the Arrived button, but without the 5-second
				// debounce or disabling the button; the answer still arrives as "statusArrived".
				LogicFacade.instance(ViewRequestActivity.this).driverArrived(currentTime, ViewRequestActivity.this, ViewRequestActivity.this);
			} 
			
			// The type extra is checked on its own, independent of the branches above, so one
			// intent can both report a problem and carry a cancel or wait type.
			String typeRequest = intent.getStringExtra("type");			
			if (typeRequest != null && typeRequest.equals("request_cancel")) 
			{
				
				// The request details are read for logging before the status changes;
				// getCurrentNewRequest must return a request here or these calls throw.
				String idClient = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).getPhone();
				String zone = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).extractArea();
				String distance = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).getDistance();
				String wt = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).getEta();
				FlurryLog.onCancelByPassenger(idClient, zone, distance, wt);
				
				LogicFacade.instance(ViewRequestActivity.this).startPlayMusic(ViewRequestActivity.this);
				
				// The passenger cancelled: the status is persisted, recent-request state 2 and the
				// end time are stored in preferences, the navigator is closed and the chat head
				// hidden.
				changeStatus("statusCancel");
                PreferencesProxy prefs = new PreferencesProxy(context);
                prefs.setRecentRequestState(2);
                prefs.setRecentRequestEndTime(System.currentTimeMillis());
    			Tools.stopNavigatorBringAppForward(ViewRequestActivity.this);
    			Tools.showHideAppChatHead(false, false, false, getBaseContext());
    			
    			// Clears the closeness flag so a later navigatorClick does not offer an arrived
    			// button for a cancelled ride.
    			driverCloseToClient = false;

				
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
                        LogicFacade.instance(ViewRequestActivity.this).startPlayMusic(ViewRequestActivity.this);
						showDialog(ViewRequestActivity.this, DIALOG_OK, getResources().getString(
								R.string.cancel_request_text), getResources().getString(
								R.string.cancel_request), ViewRequestActivity.this);					
					}
				});				
				
				
			}
			
			else if (typeRequest != null && typeRequest.equals("notify_wait")) 
			{
				// Restarts the no-show timer: removing any pending copy first means only one is
				// queued and the 12 minutes count from the latest wait request.
				showDialog(ViewRequestActivity.this, DIALOG_OK, context.getString(R.string.please_wait_for_the_client));
			
				handler.removeCallbacks(cancelRequestBecauseOfPAssengerIsNotResponding);
				handler.postDelayed(cancelRequestBecauseOfPAssengerIsNotResponding,
					WAIT_INTERVAL);
			}
		}
	};
	/**
	 * Time of the last accepted tap on Arrived, On board or Delivered; Cancel does not update it,
	 * so it is never debounced against them.
	 */
	private long lastClickAction = 0;
	/**
	 * Set only when the On board button is tapped in this instance; Delivered uses it to compute
	 * trip minutes.
	 */
	private long timeUserBoarded = 0;

	@Override
	public void onClick(View v) {

        // ability to click on any button once during the 5 seconds
        if (System.currentTimeMillis() - lastClickAction < 5000) {
            return;
        }

        if (clickSound != null) {
            clickSound.start();
        }

		// Disabling before the server call stops a second send; onResponse re-enables the button
		// if "statusArrived" fails so the driver can retry.
		if (v == btnArrived) {
            lastClickAction = System.currentTimeMillis();
			String distance = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).getDistance();
			String eta = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).getEta();
			FlurryLog.onUserArrived(distance, eta);
			btnArrived.setEnabled(false);
			if (LogicFacade.instance(this)
					.getTypePhone(this).equals("Tablet")) {
				btnArrived
						.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.button_lite_gray));
			}

			// The server's answer comes back to onResponse as "statusArrived".
			LogicFacade.instance(ViewRequestActivity.this).driverArrived(currentTime, this, this);
		} else if (v == btnClientOnBoard) {
            lastClickAction = System.currentTimeMillis();
			String distance = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).getDistance();
			String eta = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).getEta();
			FlurryLog.onUserOnBoard(distance, eta);
			// Start of the trip for the minutes logged at delivery.
			timeUserBoarded = System.currentTimeMillis();
			btnClientOnBoard.setEnabled(false);
			if (LogicFacade.instance(this)
					.getTypePhone(this).equals("Tablet")) {
				btnClientOnBoard.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.button_lite_gray));
			}

			// Answered in onResponse as "statusOnBoared", spelled as the code compares it.
			LogicFacade.instance(ViewRequestActivity.this).clientOnBoard(this, this);
			Tools.stopNavigatorBringAppForward(this);
		} else if (v == btnCancel) {

			// Cancel only logs and opens the reason dialog; nothing is sent to the server until a
			// reason button is tapped.
			String idClient = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).getPhone();
			String zone = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).extractArea();
			String distance = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).getDistance();
			String wt = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).getEta();
			FlurryLog.onUserCancel(idClient, zone, distance, wt);
			
			showCancelDialog();
			Tools.stopNavigatorBringAppForward(this);
		} else if (v == btnDelivered) {
            lastClickAction = System.currentTimeMillis();
			// Whole minutes by integer division, for example 754000 ms since boarding gives 754000
			// / 60000 = 12.
			int mins = (int) ((System.currentTimeMillis() - timeUserBoarded)/60000);
			FlurryLog.onUserDelivered(mins);
			btnDelivered.setEnabled(false);
			// Answered in onResponse as "statusDelivered"; on error the button is re-enabled
			// there.
			LogicFacade.instance(this).clientDelivered(true, currentTime, this, this);
			Tools.stopNavigatorBringAppForward(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;		
	}

	/**
	 * Shared exit for every ending path: the status becomes "statusCancel" (also notifying the
	 * fragment), HomeActivity is started and this screen finishes.
	 */
	private void closeScreen() {
		changeStatus("statusCancel");
				
		Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
		startActivity(intent);
		finish();	
	}

	/**
	 * Set when the server reports a missing role or an inactive car; the next "ok" answer then
	 * logs out instead of returning home.
	 */
	private boolean deactiveDriver = false;

	/**
	 * Single entry for LogicFacade answers and dialog answers. requestMethod is a String naming
	 * the call, and responseObject depends on it: PathData for "listPoints", Location for a
	 * successful "getLocation", and a String message on errors.
	 */
	@Override
	public void onResponse(int responseCode, Object requestMethod,
			Object responseObject) {
		if(isFinishing())
			return;
		
		String request = (String) requestMethod;
		if (responseCode == RESPONSE_OK) {

            if (request.equals("listPoints")) {
                if (responseObject != null) {
                    PathData pointToDraw = (PathData) responseObject;
                    // A path with duration 0 means the driver has reached the pickup; the
                    // driverArrived check makes the reminder start only once.
                    if (pointToDraw.getDuration() != null && pointToDraw.getDuration() == 0 && !driverArrived) {
                        driverArrived = true;
                        handler.postDelayed(showArrivedWarning, TIME_ARRIVED_WARNING);
                    }
                }
            } else if (request.equals("statusOnBoared")) {

                // The client boarded, so the no-show cancel must not fire.
                handler.removeCallbacks(cancelRequestBecauseOfPAssengerIsNotResponding);
                clickClientOnboard();

            } else if (request.equals("statusArrived")) {

                // Arrival confirmed: the no-show countdown starts and the arrived reminders stop.
                handler.postDelayed(cancelRequestBecauseOfPAssengerIsNotResponding,
                    WAIT_INTERVAL);

                handler.removeCallbacks(showArrivedWarning);

                clickArrivedSmart();

            } else if(request.equals("statusDelivered")) {

                // The ride counter is raised by one from the stored driver value, for example 7
                // becomes 8.
                closeScreen();
                DataModelProxy.instance().setNumberOfRequestCurrentDriver(
                            DataModelProxy.instance()
                                .getCurrentDriver(this)
                                .getNumberOfRequest() + 1, this);

            } else if(request.equals("ok")) {
                // A normal "ok" clears the no-show timer and leaves the screen. After a
                // deactivating error, the flag is reset first so the logout runs once.
                if (!deactiveDriver) {
                    try {
                        handler.removeCallbacks(cancelRequestBecauseOfPAssengerIsNotResponding);
                    } catch (Exception e) {

                    }
                    closeScreen();
                } else {
                    deactiveDriver = false;
                    changeStatus("statusCancel");
                    logout();
                }
            }
		} else if (responseCode == RESPONSE_ERROR) {

			// "getLocation" errors are handled by parseResponseFromMethodGetLocation below; every
			// other error needs a String message, and a null one is ignored.
			if (!request.equals("getLocation")) {
				if(responseObject == null)
					return;

                // Missing server role: dialog id 2 with this as listener, and deactiveDriver makes
                // the follow-up "ok" log out.
                if (((String)responseObject).equals("Token does not have the required roles.")) {
                    deactiveDriver = true;
                    showDialog(
                            ViewRequestActivity.this,
                            2,
                            getResources().getString(
                                    R.string.error_auto_logout),
                            getResources().getString(R.string.error), ViewRequestActivity.this);
                } else if (!request.equals("listPoints")) {
                    // errors of listPoints are not shown, the map just won't display a path
                    if (((String)responseObject).equals("DEVICE.CAR_NOT_ACTIVE")) {
                        // An inactive car also leads to logout once the dialog is answered.
                        deactiveDriver = true;
                        showDialog(ViewRequestActivity.this, DIALOG_OK, convertServerConstantsToString((String)responseObject),
                                getResources().getString(R.string.error), ViewRequestActivity.this);
                    } else if (((String)responseObject).equals("Request is not available")
                            || ((String)responseObject).equals("REQUEST.HAS_INVALID_STATUS")
                            || ((String)responseObject).equals("REQUEST.NOT_FOUND")) {
                        // The request no longer exists on the server, so the driver sees the same
                        // cancelled text as for a passenger cancel.
                        showDialog(ViewRequestActivity.this, DIALOG_OK, getResources().getString(
                                R.string.cancel_request_text), getResources().getString(
                                R.string.cancel_request), ViewRequestActivity.this);
                    } else if (((String)responseObject).equals("TAXI.INVALID_STATUS")) {
                        // taxi status is out of sync with the server
                        this.showDialog(this, DIALOG_OK, getResources().getString(
                                R.string.taxi_no_synchronized), getResources().getString(
                                R.string.cancel_request), this);
                    } else {
                        // Any other message is translated and shown without a listener, so
                        // answering it does not reach onResponse.
                        showDialog(ViewRequestActivity.this, DIALOG_OK, convertServerConstantsToString((String)responseObject),
                                getResources().getString(R.string.error));
                    }

                    // Reverts the button that onClick disabled so the failed transition can be
                    // retried; on tablets the dark drawable marks it active again.
                    if (request.equals("statusArrived")) {
                        btnArrived.setEnabled(true);
                        if (LogicFacade.instance(this).getTypePhone(this)
                                .equals("Tablet")) {
                            btnArrived
                                    .setBackgroundDrawable(getResources()
                                            .getDrawable(
                                                    R.drawable.button_dark_gray));
                        }
                    } else if (request.equals("statusOnBoared")) {
                        btnClientOnBoard.setEnabled(true);
                        if (LogicFacade.instance(this).getTypePhone(this)
                                .equals("Tablet")) {
                            btnClientOnBoard
                                    .setBackgroundDrawable(getResources()
                                            .getDrawable(
                                                    R.drawable.button_dark_gray));
                        }

                    } else if (request.equals("statusDelivered")) {
                        btnDelivered.setEnabled(true);
                    }
                }

            }

		}

		// Runs for both success and error: location is parsed, the ETA refreshed, and the fragment
		// updated unless paused. After an error myLocation keeps its previous value.
		if (request.equals("getLocation")) {
            parseResponseFromMethodGetLocation(responseCode, responseObject);
            getTripETA();
            if(!paused) {
                curInfoFragment.notifyLocationChange(myLocation);
            }
        }

	}

    /**
     * On error responseObject is a String message; on success it is the new Location stored in
     * myLocation.
     */
    private void parseResponseFromMethodGetLocation(int responseCode, Object responseObject) {
        if (responseCode == RESPONSE_ERROR) {
            signalGPSIssue();

            if (((String) responseObject)
                    .equals("location is not determined")) {
                showDialogNoDetermined();
            }
        } else {
            // Answers can arrive off the UI thread, so the view change is posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textNoLocation.setVisibility(View.GONE);
                }
            });
            myLocation = (Location) responseObject;
        }
    }

    /**
     * Shows the no-location banner on the UI thread; it is hidden again only by a successful
     * location answer.
     */
    private void signalGPSIssue() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textNoLocation.getVisibility() == View.GONE) {
                    textNoLocation
                            .setVisibility(View.VISIBLE);
                }
            }

        });
    }

	/**
	 * An empty body disables Back, so the screen is left only by cancelling, delivering or a
	 * server answer.
	 */
	@Override
	public void onBackPressed() {

	}

	// switches the screen to the accepted state
	public void clickAcceptSmart() {
		// Stamps the accept time used later by driverArrived.
		currentTime = System.currentTimeMillis();
		btnCancel.setVisibility(View.VISIBLE);
		changeStatus("accept");

		btnArrived.setVisibility(View.VISIBLE);

		// Tells listeners the taxi is in the accept state with booked time 2; checkIfCloseToClient
		// sends the same action with 1 when within 3 km.
		Intent intentBroadcast = new Intent(
				"com.eztoplan.android.chat.MESSAGE_LOCATION_UPDATE");
		intentBroadcast.putExtra("TaxiTypeStatus",
				"accept");
		intentBroadcast.putExtra("TaxiTypeBookedTime",
				2);
		sendBroadcast(intentBroadcast);
	}

	/**
	 * Updates the field, the persisted status and the current fragment, in that order;
	 * curInfoFragment must already be set.
	 */
	private void changeStatus(String nextStatus) {
		currentStatus = nextStatus;
		DataModelProxy.instance().setCurrentStatusViewRequest(currentStatus, this);

		curInfoFragment.notifyStatusChange(currentStatus);		
	}

	/**
	 * Tablets keep all buttons visible and show the state through enabled flags and light or dark
	 * drawables, while the smartphone methods hide and show buttons.
	 */
	private void arrivedTabletButtons() {
		btnDelivered.setVisibility(View.VISIBLE);
		btnDelivered.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_lite_gray));
		btnDelivered.setEnabled(false);

		btnClientOnBoard.setVisibility(View.VISIBLE);
		btnClientOnBoard.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_dark_gray));
		btnClientOnBoard.setEnabled(true);

		btnArrived.setEnabled(false);
		btnArrived.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_lite_gray));
	}

	/**
	 * Clearing driverArrived ends the reminder's self-reposting chain.
	 */
	public void clickArrivedSmart() {

        driverArrived = false;

		changeStatus("arrived");

		btnCancel.setVisibility(View.VISIBLE);

		arrivedSmartButtons();

		Intent intentBroadcast = new Intent(
				"com.eztoplan.android.chat.MESSAGE_LOCATION_UPDATE");
		intentBroadcast.putExtra("TaxiTypeStatus",
				"arrived");
		sendBroadcast(intentBroadcast);
	}

	/**
	 * Smartphone arrived layout: On board replaces Arrived.
	 */
	private void arrivedSmartButtons() {

        btnClientOnBoard.setVisibility(View.VISIBLE);
		btnClientOnBoard.setEnabled(true);

		btnArrived.setVisibility(View.GONE);
	}

	// client is on board
	public void clickClientOnboard() {
		// Stamps the boarding time later passed to clientDelivered.
		currentTime = System.currentTimeMillis();
		changeStatus("busy");

		showBtnClientOnBoard();

		Intent intentBroadcast = new Intent(
				"com.eztoplan.android.chat.MESSAGE_LOCATION_UPDATE");
		intentBroadcast.putExtra("TaxiTypeStatus",
				"busy");
		sendBroadcast(intentBroadcast);
	}

	/**
	 * Busy state: only Delivered stays active and Cancel is hidden; tablets gray out On board,
	 * smartphones hide it.
	 */
	private void showBtnClientOnBoard() {
		if (LogicFacade.instance(this)
				.getTypePhone(this).equals("Tablet")) {

			btnDelivered.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.button_dark_gray));
			btnClientOnBoard.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.button_lite_gray));

			btnDelivered.setEnabled(true);
			btnCancel.setVisibility(View.GONE);
			btnClientOnBoard.setEnabled(false);
		} else {

			btnDelivered.setVisibility(View.VISIBLE);
			btnDelivered.setEnabled(true);
			btnCancel.setVisibility(View.GONE);
			btnClientOnBoard.setVisibility(View.GONE);
		}
	}

	/**
	 * Lets onResume open the navigator only the first time the screen is shown.
	 */
	private boolean isFirstResume = true;

	@Override
	protected void onResume() {
		// clear all notifications if user want to view the current screen
		NotificationTools.clearNotifications(this);
		super.onResume();

		paused = false;

		// Marks this screen as current in the shared model and clears the tools-screen flag.
		DataModelProxy.instance().setCurrentShowScreen("VIEW_REQUEST_SCREEN");
        DataModelProxy.instance().setOpenMyToolsScreen(false);

		myLocation = DataModelProxy.instance().getCurrentLocation();

        // Rebuilds buttons from the persisted status. Every value other than "arrived" and "busy",
        // including "statusCancel", goes through displayAcceptedRequest, which rewrites the status
        // to "accept".
        currentStatus = DataModelProxy.instance().getCurrentStatusViewRequest(this);

        if (currentStatus.equals("arrived")) {
            if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
                arrivedTabletButtons();
            } else {
                arrivedSmartButtons();
            }
        } else if (currentStatus.equals("busy")) {
            showBtnClientOnBoard();
        } else {
            displayAcceptedRequest();
        }

		getTripETA();

		// Config seconds become milliseconds: "15" gives 15000. An unparsable value falls back to
		// the 0 set just above, so 0 * 1000 = 0 and the default of 10000 applies below.
		TIME_SEND_LOCATION = 0;

		Config config = DataModelProxy.instance().getConfig(this);
		TIME_SEND_LOCATION = Tools.parseInt(config.getUpdate_taxi_location_time(), TIME_SEND_LOCATION) * 1000;

		// 10 seconds by default
		if (TIME_SEND_LOCATION == 0) {
			TIME_SEND_LOCATION = 10000;
		}

		// Registered on every resume but removed only in onDestroy, so answers keep arriving while
		// paused and the paused flag guards the fragment.
		SmartTaxiApplication app = (SmartTaxiApplication) getApplicationContext();
		app.registerResponseListener(this);

		Tools.showHideAppChatHead(false, false, false, this);

        if (isFirstResume) {
            // Automatically launch navigator for the first populating of the screen
            navigatorClick();
            isFirstResume = false;
        }
	}

	@Override
	protected void onDestroy() {
        // Music started by the reminder or a passenger cancel must not outlive the screen.
        LogicFacade.instance(this).stopPlayMusic(); LogicFacade.instance(this).stopPlayMusic();
       
		SmartTaxiApplication app = (SmartTaxiApplication) getApplicationContext();
		app.unRegisterResponseListener(this);

		// Pending timers are removed before teardown so none run against a destroyed activity.
		handler.removeCallbacks(cancelRequestBecauseOfPAssengerIsNotResponding);
		handler.removeCallbacks(showArrivedWarning);

		// Pairs with the registration in onCreate.
		unregisterReceiver(onMessageIntentReceiver);
		if (clickSound != null)
			clickSound.release();
		super.onDestroy();
	}

	/**
	 * Each reason button closes the dialog, cancels the ride on the server with its own reason
	 * string and leaves the screen. Dismissing with Back sends nothing and keeps the ride active.
	 * Both dialog layouts must hold all five button ids.
	 */
	private void showCancelDialog() { 
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (LogicFacade.instance(this).getTypePhone(this)
				.equals("Tablet")) {
			dialog.setContentView(R.layout.dialog_cancel);
		} else {
			dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			dialog.setContentView(R.layout.dialog_cancel_smart);
		}

		dialog.setCancelable(true);

		Button btnCancelTooMushTraffic = (Button) dialog
				.findViewById(R.id.btnCancelTooMushTraffic);
		btnCancelTooMushTraffic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				LogicFacade.instance(ViewRequestActivity.this)
						.cancelResponse("request_cancel_by_driver_too_much_traffic",
								ViewRequestActivity.this, null);
				closeScreen();
			}
		});

		Button btnCancelRoadBlocked = (Button) dialog
				.findViewById(R.id.btnCancelRoadBlocked);
		btnCancelRoadBlocked.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				LogicFacade.instance(ViewRequestActivity.this)
						.cancelResponse("request_cancel_by_driver_road_blocked",
								ViewRequestActivity.this, null);
				closeScreen();
			}
		});

		Button btnCancelTookDifferentClient = (Button) dialog
				.findViewById(R.id.btnCancelTookDifferentClient);
		btnCancelTookDifferentClient.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				LogicFacade
						.instance(ViewRequestActivity.this)
						.cancelResponse(
								"request_cancel_by_driver_took_different_client",
								ViewRequestActivity.this, null);
				closeScreen();
			}
		});

		Button btnCancelClientNoShow = (Button) dialog
				.findViewById(R.id.btnCancelClientNoShow);
		btnCancelClientNoShow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				LogicFacade
						.instance(ViewRequestActivity.this)
						.cancelResponse(
								"request_cancel_by_driver_client_did_not_show", ViewRequestActivity.this, null);
				closeScreen();
				
			}
		});

		Button btnCancelOther = (Button) dialog
				.findViewById(R.id.btnCancelOther);
		btnCancelOther.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();				
				LogicFacade.instance(ViewRequestActivity.this)
						.cancelResponse("request_cancel_by_driver", ViewRequestActivity.this, null);				
				closeScreen();

			}
		});
		dialog.show();
	}
	
	/**
	 * Fills the client panel and enters the accept state. A known name hides the phone text, a
	 * known phone shows the panel and a Call button only on devices with telephony, and the panel
	 * is hidden when neither is known.
	 */
	public void displayAcceptedRequest() {
        final NewRequest newRequest = DataModelProxy.instance().getCurrentNewRequest(this);
        boolean displayClientInfo = false;
        // set client name
        if (newRequest.getName() != null && newRequest.getName().length() > 0) {
            username.setText(newRequest.getName());
            username.setVisibility(View.VISIBLE);
            phoneNumber.setVisibility(View.GONE);
            displayClientInfo = true;
        } else {
            username.setVisibility(View.INVISIBLE);
        }

        // display phone if driver can call
        if (newRequest.getPhone() != null && newRequest.getPhone().length() > 0) {
            displayClientInfo = true;
            // display Call button
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // On a device without a phone radio the panel stays visible but the Call button is
            // hidden.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                callButton.setVisibility(View.INVISIBLE);
                clientInfoHolder.setVisibility(View.VISIBLE);
            }else {
                callButton.setVisibility(View.VISIBLE);
                clientInfoHolder.setVisibility(View.VISIBLE);
                callButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String distance = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this).getDistance();
                        FlurryLog.onUserCallPassenger(distance);

                        // ACTION_CALL dials at once rather than opening the dialer, which needs
                        // the call-phone permission.
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // the stored number is dialed with a leading +
                        callIntent.setData(Uri.parse("tel:+" + newRequest.getPhone()));
                        startActivity(callIntent);
                    }
                });
            }
        } else {
            phoneNumber.setVisibility(android.view.View.INVISIBLE);
        }


        if (!displayClientInfo) {
            clientInfoHolder.setVisibility(View.GONE);
        }

		// Moves to the accept state only after the panel is filled.
		clickAcceptSmart();

		// Sends the latest known location to the server, with latitude and longitude narrowed to
		// float.
		if (DataModelProxy.instance().getCurrentLocation() != null) {
			Location lc = DataModelProxy.instance().getCurrentLocation();

			LogicFacade.instance(ViewRequestActivity.this)
					.updateMyLocation((float) lc.getLatitude(),
							(float) lc.getLongitude(), lc.getAccuracy(), ViewRequestActivity.this);
		}
	}

	/**
	 * Looks up distance and duration from the driver to the pickup on a background thread, then
	 * handles closeness and the fragment update on the UI thread. Nothing changes if there is no
	 * location or the answer has no row or element.
	 */
	private void getTripETA() {
		AsyncTask<Void, Void, Void> tsk = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				NewRequest client = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this);
                Location driverLocation = DataModelProxy.instance().getCurrentLocation();

                if (driverLocation != null) {
                    GeoDestination gd = MapUtil.getDistanceETA(
                            new LatLng(driverLocation.getLatitude(), driverLocation.getLongitude()),
                            new LatLng(client.getLatitude(), client.getLongitude()),
                            ViewRequestActivity.this);

                    if (gd != null && gd.getRows().size() != 0
                            && gd.getRows().get(0).getElements().size() != 0) {
                        Elemants elm = gd.getRows().get(0).getElements().get(0);

                        // Re-reads the stored request under the singleton's lock so the write-back
                        // edits the newest copy rather than the one read before the network call.
                        synchronized (DataModelProxy.instance()) {
                            client = DataModelProxy.instance().getCurrentNewRequest(
                                    ViewRequestActivity.this);
                            if (client != null && elm.getDuration() != null
                                    && elm.getDistance() != null) {
                                client.setEta(elm.getDuration().getText());
                                client.setDistance(elm.getDistance().getText());
                                DataModelProxy.instance().setCurrentNewRequest(client,
                                        ViewRequestActivity.this);
                            }
                        }
                    }
                }

				return null;
			}

			@Override
			protected void onPostExecute(Void v) {

				NewRequest client = DataModelProxy.instance().getCurrentNewRequest(ViewRequestActivity.this);

				// Distance stays null until a lookup has succeeded, so no closeness check runs
				// before that.
				if (client.getDistance() != null) {
					checkIfCloseToClient();
				}

				if (!paused) {
					curInfoFragment.notifyLocationChange(myLocation);
				}

				super.onPostExecute(v);
			}

		};

		tsk.execute();

	}
	
	/**
	 * True within 2 km of the pickup; cleared within 2 to 3 km and on a passenger cancel, and left
	 * unchanged beyond 3 km.
	 */
	private boolean driverCloseToClient = false;
	/**
	 * Once the chat head has offered an arrived button, showArrivedOnTopOfNavigator does nothing
	 * more.
	 */
	private boolean isNotifiedCloseToClient = false;
	
	/**
	 * Reads the leading number of the distance text and converts it to metres: "1.4 km" gives
	 * 1400, within 2 km, so close; "1.5 mi" gives 1.5 * 1600 = 2400, so the 3 km broadcast is
	 * sent; "850 m" stays 850. The km checks (including either escaped unit string) come before
	 * "mi"; text without a leading number does nothing.
	 */
	@SuppressLint("DefaultLocale")
	private void checkIfCloseToClient() {
		
		NewRequest client = DataModelProxy.instance().getCurrentNewRequest(this);
		
		String distString = client.getDistance();
		if (distString != null) {
			distString = distString.toLowerCase();
			
			Scanner s = new Scanner(distString);
			if (s.hasNextDouble()) {
				double distance = s.nextDouble();
				// convert the distance to meters
				if(distString.contains("km") || distString.contains("\u0643\u0644\u0645") || distString.contains("\u0643\u0645"))
					distance *= 1000;
				else if(distString.contains("mi"))
					distance *=  1.6 * 1000;
			
					// Zero or negative distances match neither band.
					if (distance > 0 && distance <= 2*1000) {
						driverCloseToClient = true;
						showArrivedOnTopOfNavigator(distance);
					} else if (distance > 0 && distance <= 3*1000) {
						
						Intent intentBroadcast = new Intent(
								"com.eztoplan.android.chat.MESSAGE_LOCATION_UPDATE");
						intentBroadcast
								.putExtra(
										"TaxiTypeStatus",
										"accept");
						intentBroadcast
								.putExtra(
										"TaxiTypeBookedTime",
										1);
						sendBroadcast(intentBroadcast);
						
						driverCloseToClient = false;

					}
				}				
			} 
	}

	/**
	 * Offers the chat head only while the maps app package named here is in the foreground. The
	 * notified flag is set only if the arrived button was included, so a showing without it can be
	 * repeated.
	 */
	private void showArrivedOnTopOfNavigator(double dist) {
		
		if (!isNotifiedCloseToClient)
		{
			if(Tools.isAppInForeground(this, "com.google.android.apps.maps"))
			{	
				boolean btArrived = driverCloseToClient && !currentStatus.equals("arrived") && !currentStatus.equals("busy");
						
				Tools.showHideAppChatHead(true, btArrived, true, this);
				isNotifiedCloseToClient = btArrived;
			}
		}
	}
	
	
	/**
	 * Swaps in the map panel; later status and location notifications go to it.
	 */
	@Override
	public void viewMapClick(){
		getSupportFragmentManager().beginTransaction().replace(R.id.info_zone, mapFrmg).commit();
		curInfoFragment = mapFrmg;
	}
	
	/**
	 * Opens the chat head over the navigator with an arrived button when close and not yet arrived
	 * or busy, and a call option when the Call button is visible; it does nothing without a pickup
	 * or a known location.
	 */
	@Override
	public void navigatorClick(){
		if(client != null && myLocation != null)
		{
			Tools.showHideAppChatHead(true, driverCloseToClient && !currentStatus.equals("arrived") && !currentStatus.equals("busy"), callButton.getVisibility() == View.VISIBLE ? true : false, this);
		}
	}
	
	/**
	 * Swaps back to the info panel, which then receives the notifications.
	 */
	@Override
	public void infoClick(){
		getSupportFragmentManager().beginTransaction().replace(R.id.info_zone, infoFrmg).commit();
		curInfoFragment = infoFrmg;
	}

}
