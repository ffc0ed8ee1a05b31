/*
 * Drives driver sign-in from an ID number and licence, first by a "driver-info" request and then
 * by a "login-taxi" request, and opens the home screen on success. The device type string "Tablet"
 * picks the layout, orientation and the button styling. init wires the Go button and onResume
 * fills the fields from the stored driver, then retries login with those stored values. onResponse
 * is the single callback for every request and branches on the request tag. The Go button is
 * disabled while a request is pending and re-enabled when "driver-info" answers.
 */
package com.ralnotec.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.ralnotec.android.data.Driver;
import com.ralnotec.android.data.DriverInfo;
import com.ralnotec.android.listener.ResponseListener;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;
import com.ralnotec.common.FlurryLog;
import com.ralnotec.common.Tools;

import org.apache.commons.lang3.StringUtils;

/**
 * LoginActivity
 * Allows the driver to register via identification number and license
 */
@SuppressLint("NewApi")
public class LoginActivity extends BaseActivity implements ResponseListener<Object, Object> {

	private static final String TAG = LoginActivity.class.getSimpleName().toString();
	private PreferencesProxy preferences;
	private Button btnGo;
	private EditText idNumber;
	private EditText licenceNumber;
	private MediaPlayer clickSound;
	public static final int CLOSE_SCREEN = 0;
	
	/**
	 * Initializes and sets the activity.
	 * 
	 * @param savedInstanceState Bundle containing activity data previously stored
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tablets get the landscape layout; every other device type gets the portrait smartphone
		// layout.
		if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.screen_login);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.screen_smartphone_login);
		}
		hideToolbar();
		enableWifiDialog();
		
		// init must follow setContentView, because its findViewById calls need the chosen layout
		// to be inflated.
		init();
	}
	
	/**
	 * Initializes the variables 
	 */
	private void init() {		

		preferences = new PreferencesProxy(this);
		
		btnGo = (Button) this.findViewById(R.id.login_btn_go);
		btnGo.setEnabled(true);
		clickSound = MediaPlayer.create(this, R.raw.beep);
		
		if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
			setBtnGoRelativePadding();
		}
				
		idNumber = (EditText)this.findViewById(R.id.login_id_number);
		licenceNumber = (EditText)this.findViewById(R.id.login_licence_number);
		
		btnGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				FlurryLog.onUserLogin();
				clickSound.start();
				// Both fields must be non-empty, and nothing is trimmed, so a single space counts
				// as an entry.
				if(!idNumber.getText().toString().equals("") && !licenceNumber.getText().toString().equals("")){
					// Disabled so that a second tap cannot send a second request; the
					// "driver-info" branch of onResponse enables it again.
					btnGo.setEnabled(false);
					showDialog(LoginActivity.this, DIALOG_SPINNING_WHEEL);
					if (LogicFacade.instance(LoginActivity.this).getTypePhone(LoginActivity.this).equals("Tablet")) {
						btnGo.setBackgroundColor(getResources().getColor(R.color.colorBlueDark));
						// Changing the background can reset the view's padding, so the padding is
						// applied again.
						setBtnGoRelativePadding();
					}
					// The activity is passed as both context and listener, so the result returns
					// to onResponse tagged "driver-info".
					LogicFacade.instance(LoginActivity.this).driverInfo(idNumber.getText().toString(), 
							licenceNumber.getText().toString(), 
							LoginActivity.this, LoginActivity.this);
				}else{
					showDialog(LoginActivity.this, DIALOG_OK, getResources().getString(R.string.review_your_entry_text), getResources().getString(R.string.review_your_entry));
				}
			}
		});
	}
	
	/** 
	 * This method load the credentials of the driver if any stored
	 * You execute the method AttemptAutoLogin
	 * 
	 */
	@Override
	protected void onResume() {
		// This runs on every resume, so each return to this screen with stored credentials starts
		// a new login request.
		prefillCredentials();
		attemptAutoLogin();
		super.onResume();
	}

	/**
	 * This method load the credentials of the driver if any stored
	 */
	private void prefillCredentials() {
		Driver driver = DataModelProxy.instance().getCurrentDriver(this);
		// Both stored values must be non-empty; a partly stored driver leaves the fields as typed.
		if( 
			StringUtils.isNotEmpty(driver.getLicenseNumber()) && 
			StringUtils.isNotEmpty(driver.getNumberId()) 
		) {
			licenceNumber.setText(driver.getLicenseNumber());
			idNumber.setText(driver.getNumberId());
		}
	}
	
	/**
	 * Try the credentials of the driver automatically save
	 */
	private void attemptAutoLogin() {
		Driver driver = DataModelProxy
				.instance()
				.getCurrentDriver(this);
		if(
			StringUtils.isNotEmpty(driver.getLicenseNumber()) &&
			StringUtils.isNotEmpty(driver.getNumberId())
		) {
			showDialog(this, DIALOG_SPINNING_WHEEL);
			// This path uses the stored values rather than the text fields and does not disable
			// the Go button.
			LogicFacade
				.instance(this)
				.driverInfo(
					driver.getNumberId(), 
					driver.getLicenseNumber(),
					this, 
					this
				);
		}
	}

	/**
	 * Padding is in pixels, 80 at start and end and 15 at top and bottom; on platforms without
	 * setPaddingRelative the NoSuchMethodError is swallowed and the default padding stays.
	 */
	private void setBtnGoRelativePadding() {
		try {
		    btnGo.setPaddingRelative(80, 15, 80, 15);
		} catch(NoSuchMethodError e) {
		}
	}
	
	@Override
	public void onResponse(int responseCode, Object request, Object responseObject) {
		// The request tag is always cast to String; the tags handled are "ok", "driver-info" and
		// "login-taxi".
		if(((String)request).equals("ok")) {
			stopService();
			finish();
		}
		else if(request.equals("driver-info")) {			
			if (LogicFacade.instance(LoginActivity.this).getTypePhone(LoginActivity.this).equals("Tablet")) {
				btnGo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_blue));
				setBtnGoRelativePadding();
			}
			// Re-enabled whatever the outcome, so the driver can try again after an error.
			btnGo.setEnabled(true);
			if(responseCode == RESPONSE_ERROR) {
				if(((String)responseObject).equals("DEVICE.CAR_NOT_ACTIVE")) {
					// Only this case passes the activity as the dialog's listener.
					showDialog(LoginActivity.this, DIALOG_OK, convertServerConstantsToString((String)responseObject) ,getResources().getString(R.string.error), this);
				}
				else if(((String)responseObject).equals("DEVICE.CAR_NOT_EXIST")) {
					// A missing car shows a fixed message instead of the converted server
					// constant.
					showDialog(LoginActivity.this, DIALOG_OK, getResources().getString(R.string.delete_car), getResources().getString(R.string.error));
				}else {
					showDialog(LoginActivity.this, DIALOG_OK, convertServerConstantsToString((String)responseObject), getResources().getString(R.string.error));
				}
			}
			else {
				// A success that carries a null object changes nothing further.
				if(responseObject != null) {
					DriverInfo currentDriverInfo = (DriverInfo)responseObject;
					DataModelProxy.instance().setCurrentDriverInfo(currentDriverInfo);
					// The second step uses the number and licence returned by the server, and its
					// answer comes back tagged "login-taxi".
					LogicFacade.instance(this).testLoginTaxi(currentDriverInfo.getNumber(), currentDriverInfo.getLicense(), this, this);
				}
			}
		}else if(request.equals("login-taxi")) {
			
			Intent intent = new Intent(this, HomeActivity.class);
			if(responseCode == RESPONSE_ERROR) {
				hideDialog();
				if(((String)responseObject).equals("DEVICE.CAR_NOT_ACTIVE")) {
					showDialog(LoginActivity.this, DIALOG_OK, convertServerConstantsToString((String)responseObject) ,getResources().getString(R.string.error), this);
				}
				else if(((String)responseObject).equals("DEVICE.CAR_NOT_EXIST")) {
					showDialog(LoginActivity.this, DIALOG_OK, getResources().getString(R.string.delete_car), getResources().getString(R.string.error));
				}else {
					showDialog(LoginActivity.this, DIALOG_OK, convertServerConstantsToString((String)responseObject), getResources().getString(R.string.error));
				}
			}
			else {
				// The stored location is cleared before the home screen starts.
				DataModelProxy.instance().setCurrentLocation(null);
				DataModelProxy.instance().saveDriverInfo(this);
				hideDialog();
				// NEW_TASK together with CLEAR_TASK makes HomeActivity the root of a fresh task,
				// so Back cannot return to this login screen.
				intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
				startActivity(intent);				
				preferences.setValue("driverLogin", true);
				/* 
				 * Signal that the driver token is ready
				 */
				Tools.signalDriverTokenReady(this);
				finish();
				// finish() only schedules teardown, so this line still runs; for example, car code
				// "C12" and licence "L34" give the user ID "C12.L34".
				String userId = DataModelProxy.instance().getCarCode(this) + "." + DataModelProxy.instance().getCurrentDriverInfo().getLicense();
				FlurryAgent.setUserId(userId);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The service is stopped before the default back handling closes the screen.
		stopService();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Releases the player created in init; the null check covers a failed create.
		if (clickSound != null)
			clickSound.release();
		super.onDestroy();
	}
}
