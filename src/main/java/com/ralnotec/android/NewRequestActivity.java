/*
 * Presents an incoming ride request with a looping alert, over the lock screen, and lets the
 * driver accept or reject it. onCreate starts the alert, picks the layout, posts a 45 s timeout
 * and calls init, which wires the buttons and starts background address and ETA lookups. Those
 * lookups write into the current NewRequest held by DataModelProxy and then fill the views. An
 * accepted response copies the passenger details into that request and opens ViewRequestActivity.
 * Reject, Back, the timeout and a failed accept all send rejectResponse and return home through
 * closeScreen. A chat broadcast or a pending close flag shows a cancellation dialog.
 */
package com.ralnotec.android;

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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ralnotec.android.data.AcceptRequest;
import com.ralnotec.android.data.ClearAddress;
import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.data.google.Elemants;
import com.ralnotec.android.data.google.GeoDestination;
import com.ralnotec.android.data.google.Row;
import com.ralnotec.android.listener.ResponseListener;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.map.utils.MapUtil;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;
import com.ralnotec.common.FlurryLog;
import com.ralnotec.common.Tools;

import org.apache.commons.lang3.StringUtils;

public class NewRequestActivity extends BaseActivity implements ResponseListener<Object, Object> {
	private static final String TAG = NewRequestActivity.class.getSimpleName().toString();
	private MapUtil mapUtil;
	private MediaPlayer clickSound;
    private TextView eta;
    private TextView distance;
    private TextView clientAddress;
    private TextView clientArea;
    /**
     * Created on the main thread when the activity is built, so the posted timeout runs on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private ViewGroup clientInfoHolder;
    private TextView username;
    private TextView phoneNumber;
    private Button callButton;
    /**
     * When true, an "ok" response logs the driver out instead of returning to the home screen.
     */
    private boolean deactiveDriver;
    /**
     * Gathers phone, area, distance and ETA for the analytics calls; each field stays null until
     * its lookup or display step sets it.
     */
    private FlurryParams params = new FlurryParams();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mapUtil = new MapUtil();
			// The alert starts before the layout is set; closeScreen, both buttons and onDestroy
			// all stop it.
			LogicFacade.instance(this).startPlayMusic(this);
			// These flags let the screen show over the lock screen, dismiss the keyguard and
			// switch the display on.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		deactiveDriver = false;
		
		if (LogicFacade.instance(NewRequestActivity.this).getTypePhone(NewRequestActivity.this).equals("Tablet")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.screen_new_request);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.screen_smartphone_new_request);
		}
		// 45000 ms is 45 seconds. The callback is removed once an "accept" response arrives or
		// the screen closes.
		handler.postDelayed(timerDialogWarning, 45000);
		init();
		// Chat broadcasts are watched, from here until onDestroy, so a passenger cancellation can
		// be shown while the request is open.
		registerReceiver(onMessageIntentReceiver, new IntentFilter("com.eztoplan.android.chat.MESSAGE"));
	}

	private void init() {
		final Button btnReject = (Button) this.findViewById(R.id.request_view_reject);
		final Button btnRequestAccept = (Button) this.findViewById(R.id.request_view_accept);
		eta = (TextView) this.findViewById(R.id.eta);
		distance = (TextView) this.findViewById(R.id.distance);
		clientAddress = (TextView) this.findViewById(R.id.address);
		clientArea = (TextView) this.findViewById(R.id.area);
		TextView promo = (TextView) this.findViewById(R.id.promo_code);
		promo.setText(Html.fromHtml(getResources().getString(R.string.discount)));
		findViewById(R.id.info_btn).setVisibility(View.GONE);
		// The lookups touch views only in onPostExecute, on the main thread, which runs after init
		// has found every view.
		getClientLocation();
		getTripETA();
		clickSound = MediaPlayer.create(this, R.raw.beep);
		
		if(DataModelProxy.instance().isCloseRequest()) {
			// The flag is cleared here so the cancellation dialog is shown only once.
			DataModelProxy.instance().setCloseRequest(false);
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(NewRequestActivity.this, DIALOG_OK, 
							NewRequestActivity.this.getResources().getString(R.string.cancel_request_text), 
							NewRequestActivity.this.getResources().getString(R.string.cancel_request), 
							NewRequestActivity.this);
				}
			});
		}
							
		btnRequestAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryLog.onUserAccept(params.phone, params.area, params.distance, params.eta);
				startClickSound();
				// Only Reject is disabled, so the driver cannot reject after accepting; the accept
				// result arrives in onResponse tagged "accept".
				btnReject.setEnabled(false);
				LogicFacade.instance(NewRequestActivity.this).stopPlayMusic();
				LogicFacade.instance(NewRequestActivity.this)
					.acceptResponse(NewRequestActivity.this, NewRequestActivity.this);
				
				
				NewRequest newRequest = DataModelProxy
					.instance()
					.getCurrentNewRequest(NewRequestActivity.this.getApplicationContext());
				PreferencesProxy pref = new PreferencesProxy(NewRequestActivity.this.getApplicationContext());
// Saving recent request to preferences
				pref.setRecentRequestEndTime(-1L);
				pref.setRecentPassengerPhone(newRequest.getPhone());
				pref.setRecentRequestState(0);
			}
		});

		btnReject.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryLog.onUserReject(params.phone, params.area, params.distance, params.eta);
				startClickSound();
				LogicFacade.instance(NewRequestActivity.this).stopPlayMusic();
				LogicFacade.instance(NewRequestActivity.this)
					.rejectResponse(NewRequestActivity.this, null);
				closeScreen();
			}
		});
		
		clientInfoHolder = (ViewGroup) findViewById(R.id.client_info_holder);
		username = (TextView) findViewById(R.id.user_name);
		phoneNumber = (TextView) findViewById(R.id.phone_number);
		callButton = (Button) findViewById(R.id.call);
	}
	
	private void startClickSound() {
		if (clickSound != null)
			clickSound.start();
	}

	@Override
	public void onBackPressed() {
		// Back counts as a rejection.
		LogicFacade.instance(this).rejectResponse(this, null);
		closeScreen();
	}
	
	/**
	 * Every exit path returns to HomeActivity, stops the alert sound and drops the 45 s timer.
	 */
	private void closeScreen() {
		handler.removeCallbacks(timerDialogWarning);
		Intent intent = new Intent(getApplicationContext(),	HomeActivity.class);
		startActivity(intent);
		LogicFacade.instance(this).stopPlayMusic();
		finish();
	}
	
	/**
	 * Only its Runnable matters: the Thread is posted to the handler and runs on the main thread,
	 * never as a started thread, and it acts only while showDialogWarning is true.
	 */
	private Thread timerDialogWarning = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				if(showDialogWarning) {
					FlurryLog.onRequestTimeOut();
					LogicFacade.instance(NewRequestActivity.this)
						.rejectResponse(NewRequestActivity.this, null);
					closeScreen();
				}
			} catch (Exception e) {
				// Any exception is only logged, and the screen stays open.
				Log.d(TAG, e.getMessage(), e);
			}
		}
	});
	
	@Override
	public void onResponse(int responseCode, Object request, Object responseObject) {
		// The dialog is hidden first, and responses that arrive after finishing has begun are
		// ignored.
		hideDialog();
		if(!isFinishing()) {
			if(request.equals("accept")) {
				// Any accept response removes the timeout, so a late timer cannot reject a request
				// that has been answered.
				handler.removeCallbacks(timerDialogWarning);
				if(responseCode == RESPONSE_OK) {
					// The passenger UDID, phone and name from the server are copied into the
					// stored request before the next screen opens.
					if(responseObject != null && responseObject instanceof AcceptRequest) {
						NewRequest newRequest = DataModelProxy.instance().getCurrentNewRequest(NewRequestActivity.this);
						AcceptRequest requestObject = (AcceptRequest)responseObject;
						newRequest.setPassengerUdid(requestObject.getPassengerUdid());
						newRequest.setPhone(requestObject.getPhone());
						newRequest.setName(requestObject.getName());
						DataModelProxy
							.instance()
							.setCurrentNewRequest(newRequest, NewRequestActivity.this);
						
						Intent intent = new Intent(NewRequestActivity.this, ViewRequestActivity.class);
						startActivity(intent);
						finish();
					}
				}
				else {	
					// A failed accept is turned into a rejection.
					LogicFacade
						.instance(NewRequestActivity.this)
						.rejectResponse(NewRequestActivity.this, null);
					closeScreen();
				}
			}else if(responseCode == RESPONSE_OK) {
				if(request.equals("ok")) {
					if(!deactiveDriver){
						closeScreen();
					}else{
						deactiveDriver = false;
						logout();
					}
				}
				if(request.equals("changeStatus")) {
					// "changeStatus" marks the driver as "busy" locally and then closes.
					DataModelProxy.instance().setStatusCurrentDriver("busy", this);
					closeScreen();
				}				
			}else {
				showDialog(NewRequestActivity.this, DIALOG_OK, 
						convertServerConstantsToString((String)responseObject), 
						getResources().getString(R.string.error), this);
			}
		}
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// Hides the chat head and records "NEW_REQUEST" as the current screen while this request
    	// is visible.
    	Tools.showHideAppChatHead(false, false, false, this);
        DataModelProxy.instance().setCurrentShowScreen("NEW_REQUEST");
        DataModelProxy.instance().setOpenMyToolsScreen(false);
    	// Runs on every resume, so a phone copied in later appears after the next resume.
    	displayClientInfo();
    }

    private void displayClientInfo() {
    	boolean displayClientInfo = false;
		NewRequest newRequest = DataModelProxy
				.instance()
				.getCurrentNewRequest(NewRequestActivity.this);
		// The phone is shown only when non-empty; a device with PHONE_TYPE_NONE keeps the info
		// holder but hides the call button.
		if (newRequest.getPhone() != null && newRequest.getPhone().length() > 0) {
			phoneNumber.setText(newRequest.getPhone());
			phoneNumber.setVisibility(View.VISIBLE);
			params.phone = phoneNumber.getText().toString();
			displayClientInfo = true;
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	    	if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
	    		callButton.setVisibility(View.INVISIBLE);
	    		clientInfoHolder.setVisibility(View.VISIBLE);
	    	}else{
	    		callButton.setVisibility(View.VISIBLE);
	    		clientInfoHolder.setVisibility(View.VISIBLE);
				callButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FlurryLog.onUserCallPassenger(distance.getText().toString());
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						// The number is dialled with a leading "+", so "123" becomes "tel:+123";
						// ACTION_CALL starts the call directly and needs the CALL_PHONE
						// permission.
						callIntent.setData(Uri.parse("tel:+" + newRequest.getPhone()));
					    startActivity(callIntent);
					}
				});	    		
	    	}
		} else {
			phoneNumber.setVisibility(View.INVISIBLE);
		}
		// With no phone, the whole holder is removed from the layout rather than only hidden.
		if (!displayClientInfo) {
			clientInfoHolder.setVisibility(View.GONE);
		}
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(onMessageIntentReceiver);
 		LogicFacade.instance(this).stopPlayMusic();
		if (clickSound != null)
			clickSound.release();
	}

    @Override
    protected void onPause() {
		super.onPause();
	}
	
	BroadcastReceiver onMessageIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
        	Log.d(TAG, "NewRequest intent " + intent.getExtras().toString());
			String typeRequest = intent.getStringExtra("type");
			// Only a "type" extra equal to "request_cancel" reacts; other chat messages are only
			// logged.
			if (typeRequest!=null && typeRequest.equals("request_cancel")) {
				NewRequestActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialog(NewRequestActivity.this, DIALOG_OK, 
								NewRequestActivity.this.getResources().getString(R.string.cancel_request_text), 
								NewRequestActivity.this.getResources().getString(R.string.cancel_request), 
								NewRequestActivity.this);
					}
				});				
			}
		}	
    };
    
    private void getTripETA() {
    	new AsyncTask<Void, Void, Void>() {
    	    @Override
    	    protected Void doInBackground(Void... params) {
    	    	NewRequest client = DataModelProxy.instance().getCurrentNewRequest(NewRequestActivity.this);
    	    	Location driverLocation = DataModelProxy.instance().getCurrentLocation();
    	    	// The distance lookup runs only when the ETA is empty and a driver location is
    	    	// known, and only the first element of the first row is used.
    	    	if(StringUtils.isEmpty(client.getEta())) {
    	    		if(driverLocation != null) {
						GeoDestination gd = MapUtil.getDistanceETA(
							new LatLng(driverLocation.getLatitude(), driverLocation.getLongitude()), 
							new LatLng(client.getLatitude(), client.getLongitude()), NewRequestActivity.this);
	    	    		if(gd != null) {
	    	    			if (gd.getRows().size() != 0) {
								if (gd.getRows().get(0).getElements().size() != 0 ) {
		        	    			Elemants elm = gd.getRows().get(0).getElements().get(0);
		        	    			// The request is read again under the singleton's lock, which
		        	    			// the address task also holds, so neither task writes back a
		        	    			// stale copy over the other's field.
		        	    			synchronized(DataModelProxy.instance()) {
		        	    				client = DataModelProxy.instance().getCurrentNewRequest(NewRequestActivity.this);
		        	    				client.setEta(elm.getDuration().getText());
		        	    				client.setDistance(elm.getDistance().getText());
		        	    				DataModelProxy.instance().setCurrentNewRequest(client, NewRequestActivity.this);
		        	    			}
								}
	    	    			}
	    	    		}
    	    		}
    	    	}
    	     	return null;
    	    }

    	    @Override
    	    protected void onPostExecute(Void v) {   	    	
   	    		NewRequest client = DataModelProxy.instance().getCurrentNewRequest(NewRequestActivity.this); 
    	    	// Only the distance is checked; when it is set, the ETA is shown and recorded with
    	    	// it.
    	    	if(client.getDistance() != null) {
    	    		distance.setText(client.getDistance());
    	    		eta.setText(client.getEta());
    	    		params.distance = client.getDistance();
    	    		params.eta = client.getEta();
    	    	}
    	    	else {
    	    		distance.setText("");
    	    		eta.setText("");
    	    	}
	    		super.onPostExecute(v);
    	    }
    	}.execute();
    			
    }
    
    private void getClientLocation() {
    	new AsyncTask<Void, Void, Void>() {
    	    @Override
    	    protected Void doInBackground(Void... params) {
    	    	NewRequest client = DataModelProxy.instance().getCurrentNewRequest(NewRequestActivity.this);
    	    	// Reverse geocoding runs only when the request has no address yet.
    	    	if(StringUtils.isEmpty(client.getAddress())) {
    	    		ClearAddress addrs = mapUtil.geoCodeAddress(new LatLng(client.getLatitude(), client.getLongitude()), NewRequestActivity.this);
	    	    	if(addrs != null) {
        				synchronized(DataModelProxy.instance()) {
        					client = DataModelProxy.instance().getCurrentNewRequest(NewRequestActivity.this);
        					client.setAddress(addrs.getFullAddress());
        					DataModelProxy.instance().setCurrentNewRequest(client, NewRequestActivity.this);
        				}
	    	    	}
    	    	}
    	     	return null;
    	    }

    	    @Override
    	    protected void onPostExecute(Void v) {
    	    	NewRequest client = DataModelProxy.instance().getCurrentNewRequest(NewRequestActivity.this);
    	    	if(client.getAddress() != null) {
	    	    	String addr = client.getAddress();
    	    		// The address is split at the last comma, so "12 Main St, Springfield, North"
    	    		// shows "12 Main St, Springfield" as the address and " North", with its
    	    		// leading space, as the area.
    	    		if(addr.indexOf(",") != -1) {
	    	    		clientAddress.setText(Html.fromHtml(String.format(getResources().getString(R.string.address), addr.substring(0, addr.lastIndexOf(",")))));
	    	    		clientArea.setText(Html.fromHtml(String.format(getResources().getString(R.string.area), addr.substring(addr.lastIndexOf(",")+1))));
	    	    		params.area = clientArea.getText().toString();
	    	    	}
    	    		else {
	    	    		clientAddress.setText(Html.fromHtml(String.format(getResources().getString(R.string.address), addr)));
    	    			clientArea.setText("");
	    	    	}
    			}
    			else {
    				clientAddress.setText("");
    				clientArea.setText("");
    			}
	    		super.onPostExecute(v);
    	    }
    	}.execute();
    }
    
    /**
     * A plain holder; the outer class reads and writes its private fields directly.
     */
    private class FlurryParams {
    	private String phone;
    	private String area;
    	private String distance;
    	private String eta;
    }
}
