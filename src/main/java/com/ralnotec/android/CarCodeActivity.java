/*
 * Asks the driver for a car code and looks it up through LogicFacade.getCarInfo, with this
 * activity as the response listener. A click shows a spinning wheel and disables the go button
 * until the "car-info" response arrives. On success the returned CarInfo is stored in
 * DataModelProxy and CarInfoActivity is started for a result. When that activity returns RESULT_OK
 * for request code 0, this screen finishes too.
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

import com.ralnotec.android.data.CarInfo;
import com.ralnotec.android.listener.ResponseListener;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.proxy.DataModelProxy;

public class CarCodeActivity extends BaseActivity implements ResponseListener<Object, Object>
{
	/**
	 * Request code used with startActivityForResult; onActivityResult closes this screen when that
	 * request returns RESULT_OK.
	 */
	public static final int CLOSE_SCREEN = 0;	
	private static final String TAG = CarCodeActivity.class.getSimpleName();
	private MediaPlayer clickSound;
	private Button btnGo;
	private EditText carCode;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);   
										
		if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
			setContentView(R.layout.screen_car_code);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			setContentView(R.layout.screen_smartphone_car_code);
		}
		hideToolbar();			
		init();			

	}	
	
	@SuppressLint("NewApi")
	private void init()
	{		
		btnGo = (Button) findViewById(R.id.car_code_btn_go);		
		
		clickSound = MediaPlayer.create(this, R.raw.beep);		
															
		// setPaddingRelative exists only from API level 17; on older systems the NoSuchMethodError
		// is caught and the padding is skipped.
		if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
			try {
				btnGo.setPaddingRelative(80, 15, 80, 15);				
			} catch (NoSuchMethodError e) {}
		}
		
		
		carCode = (EditText) findViewById(R.id.driver_car_code);		
		
		btnGo.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{ 
        		// spinning wheel
        		showDialog(CarCodeActivity.this, DIALOG_SPINNING_WHEEL);
        		clickSound.start();
        														 
				// An empty code shows the review dialog, which replaces the spinning wheel because
				// showDialog hides the current dialog first; the button stays enabled.
				if (carCode.getText().toString().equals("")) { 
					// OK dialog
					showDialog(CarCodeActivity.this, DIALOG_OK, getResources().getString(R.string.review_your_entry_text), getResources().getString(R.string.review_your_entry));					
					return;
				}	
								
        		// Stays disabled until onResponse, so repeated clicks cannot send a second lookup
        		// while one is pending.
        		btnGo.setEnabled(false);		        		
        		
        		if (LogicFacade.instance(CarCodeActivity.this).getTypePhone(CarCodeActivity.this).equals("Tablet"))
        			btnGo.setBackgroundColor(getResources().getColor(R.color.colorBlueDark));	
        		        			        	
				LogicFacade.instance(CarCodeActivity.this).getCarInfo(carCode.getText().toString(), CarCodeActivity.this, CarCodeActivity.this);				
			}
        });					
	}	
	
	@SuppressLint("NewApi")
	@Override
	public void onResponse(int responseCode, final Object request, final Object responseObject)
	{		
		// Only "car-info" responses are handled. RESPONSE_ERROR means an error, with responseObject
		// holding a server constant string or null.
		if (request.equals("car-info"))
		{
			if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet"))
			{
				// Restores the normal blue background that the click darkened, then sets the
				// padding again after the background change.
				btnGo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_blue));
				try {
					btnGo.setPaddingRelative(80, 15, 80, 15);
				} catch (NoSuchMethodError e) {}
			}
			
			// Re-enabled for both success and error, so the driver can try again.
			btnGo.setEnabled(true);  		
			
			if (responseCode == RESPONSE_ERROR)
			{
				if (responseObject != null)
					showDialog(this, DIALOG_OK, convertServerConstantsToString((String)responseObject), getResources().getString(R.string.error));	
				else
					showDialog(this, DIALOG_OK, getResources().getString(R.string.server_login_driver_error), getResources().getString(R.string.error));
			}
			else
			{
				// On success, responseObject is a CarInfo. It is stored so CarInfoActivity can read it in
				// init.
				DataModelProxy.instance().setCurrentCarInfo((CarInfo)responseObject, this);					
	    		// The spinning wheel is hidden before the next screen opens.
	    		hideDialog();
	    		
				Intent intent = new Intent(CarCodeActivity.this, CarInfoActivity.class);
		    	startActivityForResult(intent, 0);
			}
		}			
	}			
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
        switch (resultCode)
        {
            case RESULT_OK:
            	// CarInfoActivity sets RESULT_OK after a successful bind, so this screen closes
            	// along with it.
            	if(requestCode == CLOSE_SCREEN)
                	finish();
                break;
            default:
                break;
        }
    }	
	
	
	public void onBackPressed()
	{
		stopService();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// MediaPlayer.create can return null, so release is guarded; release frees the player's
		// resources.
		if (clickSound != null)
			clickSound.release();
		super.onDestroy();
	}
	

	
}
