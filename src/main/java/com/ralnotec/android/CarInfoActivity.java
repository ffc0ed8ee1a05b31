/*
 * Shows the car that CarCodeActivity found, read from DataModelProxy, and lets the driver confirm
 * or cancel. Confirm calls LogicFacade.bindTaxi with the stored car code and waits for a
 * "bind-driver" response in onResponse. A successful bind clears the first-start flag, starts
 * LoginActivity in a fresh task and returns RESULT_OK to the caller, while a failed bind shows an
 * error dialog. For an inactive car, the error dialog gets this activity as its listener. Its OK
 * click then comes back as request "ok" and triggers logout.
 */
package com.ralnotec.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.ralnotec.android.data.CarInfo;
import com.ralnotec.android.listener.ResponseListener;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;

import org.apache.commons.lang3.StringUtils;

public class CarInfoActivity extends BaseActivity implements ResponseListener<Object, Object>
{
	private static final String TAG = CarInfoActivity.class.getSimpleName().toString();
	private MediaPlayer clickSound;
	private Button btnConfirm;
	private PreferencesProxy preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);			
												
		if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
			setContentView(R.layout.screen_car_info);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			setContentView(R.layout.screen_smartphone_car_info);
		}
		hideToolbar();
		preferences = new PreferencesProxy(this);
		init();
	}	
	
	@SuppressLint("NewApi")
	private void init()
	{		
		clickSound = MediaPlayer.create(this, R.raw.beep);
		Button btnCancel = (Button) findViewById(R.id.car_info_cancel);
		btnConfirm = (Button) findViewById(R.id.car_info_confirm);
		btnConfirm.setFocusableInTouchMode(true);
		
		if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
			try {
				btnConfirm.setPaddingRelative(40, 15, 40, 15);
			} catch (NoSuchMethodError e) {}
		}
		// Focus goes to the confirm button and the soft keyboard stays hidden, so no text field
		// opens the keyboard when the screen appears.
		btnConfirm.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
		
		CarInfo currentCarInfo = DataModelProxy.instance().getCurrentCarInfo(); 
										
		EditText carCode = (EditText) findViewById(R.id.car_info_car_code);
		EditText carModel = (EditText) findViewById(R.id.car_info_car_model);
		EditText carType = (EditText) findViewById(R.id.car_info_car_type);
		EditText carYear = (EditText) findViewById(R.id.car_info_year);
		EditText carColor = (EditText) findViewById(R.id.car_info_color);
		EditText carTaxiCompani = (EditText) findViewById(R.id.car_info_taxi_company);		
		
		// Without stored car info the fields keep the layout's contents; defaultString turns each
		// null value into an empty string.
		if (currentCarInfo != null)
		{
			carCode.setText(StringUtils.defaultString(currentCarInfo.getCode()));
			carModel.setText(StringUtils.defaultString(currentCarInfo.getModel()));
			carType.setText(StringUtils.defaultString(currentCarInfo.getType()));
			carYear.setText(StringUtils.defaultString(currentCarInfo.getYear()));
			carColor.setText(StringUtils.defaultString(currentCarInfo.getColor()));
			carTaxiCompani.setText(StringUtils.defaultString(currentCarInfo.getTaxi_company()));	
		}
		
		btnCancel.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) { 	   		        		
        		clickSound.start();
        		// Finishing without setResult returns RESULT_CANCELED, so CarCodeActivity stays
        		// open for another code.
        		finish();
			}
        });			
		
		btnConfirm.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
        	{ 
				clickSound.start();
				// spinning wheel
				showDialog(CarInfoActivity.this, DIALOG_SPINNING_WHEEL);	
				
				// Darkened while the request runs; onResponse restores the green drawable and the
				// padding.
				if (LogicFacade.instance(CarInfoActivity.this).getTypePhone(CarInfoActivity.this).equals("Tablet"))
					btnConfirm.setBackgroundColor(getResources().getColor(R.color.colorGreenDark));
				
				// The code is the stored car code, so edits made in the text fields are not sent.
				LogicFacade.instance(CarInfoActivity.this).bindTaxi(DataModelProxy.instance().getCarCode(CarInfoActivity.this), CarInfoActivity.this, CarInfoActivity.this);				
			}
        });	
	}	
	
	@SuppressLint("NewApi")
	@Override
	public void onResponse(int responseCode, final Object request, final Object responseObject)
	{
		if (((String)request).equals("ok")) {
			logout();
		}
		else if (request.equals("bind-driver"))
		{						
			if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet"))
			{
				btnConfirm.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green));				
				try {
					btnConfirm.setPaddingRelative(40, 15, 40, 15);
				} catch (NoSuchMethodError e) {}	
			}
				
							
			// The spinning wheel is hidden for both outcomes, before the error dialog or the next
			// screen appears.
			hideDialog();
			
			Intent intent = new Intent(CarInfoActivity.this, LoginActivity.class);
																		
			// RESPONSE_ERROR means the bind failed, and responseObject holds the server error constant.
			if (responseCode == RESPONSE_ERROR)
			{
				// OK dialog; for an inactive car its OK button leads to logout
				if (((String)responseObject).equals("DEVICE.CAR_NOT_ACTIVE"))
				{
					showDialog(this, DIALOG_OK, convertServerConstantsToString((String)responseObject), getResources().getString(R.string.error), this);
				}
				else
					showDialog(this, DIALOG_OK, convertServerConstantsToString((String)responseObject), getResources().getString(R.string.error));					
			}
			else
			{
				preferences.setFirstStart(false);
				
				// NEW_TASK together with CLEAR_TASK clears the existing task, so LoginActivity
				// starts as the root with no screens behind it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				
				// RESULT_OK makes CarCodeActivity finish in its onActivityResult, which checks
				// only the result and request codes and does not read the activity_close extra.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("activity_close", true);
				setResult(RESULT_OK, returnIntent);     
				finish();				
			}															
		}
		
	}				
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// MediaPlayer.create can return null, so release is guarded.
		if (clickSound != null)
			clickSound.release();
		super.onDestroy();
	}
}
