/*
 * Wires the shared toolbar, shows the app's custom dialogs and carries out driver logout. onStart
 * looks up the toolbar entries, with widget types chosen by the device type, and attaches handlers
 * for logout, invite and settings. showDialog builds one of three dialog kinds on the UI thread
 * into the single dialog field, hiding the previous one first. The location warning uses its own
 * dialogGPS field instead. The logout button sets showDialogLogout alongside the yes/no prompt,
 * and the yes handler reads that flag to call logout, which signs out, clears stored login state
 * and finishes the activity.
 */
package com.ralnotec.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotec.android.constants.Constants;
import com.ralnotec.android.listener.ResponseListener;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;
import com.ralnotec.common.FlurryLog;
import com.ralnotec.common.Tools;

public class BaseMapActivity extends FlurryEnabledActivity {

	/**
	 * Dialog type codes passed to showDialog, which builds a dialog only for the wheel, OK and
	 * yes/no codes.
	 */
	public final static int DIALOG_SPINNING_WHEEL = 1;
	public final static int DIALOG_OK = 2;
	public final static int DIALOG_YES_NO = 3;
	public static final int	DIALOG_SPINNING_WHEEL_CANCEL_BUTTON = 4;
	
	/**
	 * Durations in milliseconds: 15000 and 60000.
	 */
	public final static int	QUARTER_MINUTE		= 1000 * 15;			
	public final static int	ONE_MINUTE		= 60 * 1000;
	
	/**
	 * Holds the one dialog that showDialog creates and hideDialog dismisses; each showDialog call
	 * replaces it.
	 */
	private Dialog dialog;	
	/**
	 * Kept apart from dialog, so showDialog and hideDialog leave the location warning open.
	 */
	private Dialog dialogGPS;
	/**
	 * Set true in each onStart and false in onDestroy, so it is true only between those callbacks.
	 */
	public boolean showDialogWarning = true;
	/**
	 * Set when the toolbar logout button opens the yes/no prompt; the yes button logs out only
	 * while it is set, then clears it.
	 */
	private boolean showDialogLogout = false;
		
	@Override
	protected void onStart() {
		super.onStart();
		showDialogWarning = true;
		
		View btnTellFriend;
		View btnSettings;
		View btnLogaut ;	
		
		
		// Tablet and phone layouts use different widget types for these toolbar entries, and the
		// casts fail if a layout uses other types.
		if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet"))
		{
			btnTellFriend = (Button) findViewById(R.id.toolbar_tell_friend);
			btnSettings = (Button) findViewById(R.id.toolbar_settings);
			btnLogaut = (LinearLayout) findViewById(R.id.toolbar_logout);			
		}	
		else
		{
			btnTellFriend = (TextView) findViewById(R.id.toolbar_tell_friend);
			btnSettings = (TextView) findViewById(R.id.toolbar_settings);
			btnLogaut = (TextView) findViewById(R.id.toolbar_logout);
		}
		
		// All three listeners are attached only when the logout view exists, which skips layouts
		// without these toolbar entries; the invite and settings views are then expected to exist
		// as well.
		if(btnLogaut != null)
		{			
			btnLogaut.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					FlurryLog.onUserLogout();
					// On the UI thread showDialog builds the prompt at once and the flag is set
					// right after; the flag is read only when yes is clicked.
					showDialog(BaseMapActivity.this, DIALOG_YES_NO, getResources().getString(R.string.logout_warning_text), getResources().getString(R.string.logout));
					showDialogLogout = true;
				}
			});
			
			btnTellFriend.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(BaseMapActivity.this, InviteFriendActivity.class);
					startActivity(intent);
				}
			});
			
			btnSettings.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// Settings opens only while the data model reports that the tools screen is
					// not open.
					if (!DataModelProxy.instance().isOpenMyToolsScreen()) {
						Intent intent = new Intent(BaseMapActivity.this, SettingsActivity.class);
						startActivity(intent);
					}
				}
			});
		}		
	}
	
	public String convertServerConstantsToString(String serverConstant)
	{
		return Tools.convertServerConstantsToString(serverConstant, this);
		
	}
	
	public void showDialogNoDetermined()
	{
		// No dialog is built once the activity is finishing.
		if (!isFinishing())
		{
			// Posted to the UI thread, so callers on other threads can use this method.
			runOnUiThread(new Runnable()
			{
				public void run()
				{		
					try {
						// The previous location dialog is dismissed before a new one replaces it, so
						// only the newest is visible.
						if (dialogGPS != null)
							dialogGPS.dismiss();
							
						dialogGPS = new Dialog(BaseMapActivity.this);
						dialogGPS.requestWindowFeature(Window.FEATURE_NO_TITLE);
						if (LogicFacade.instance(BaseMapActivity.this).getTypePhone(BaseMapActivity.this).equals("Tablet"))
							dialogGPS.setContentView(R.layout.dialog_ok);
						else
						{
							dialogGPS.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
							dialogGPS.setContentView(R.layout.dialog_ok_smart);
						}
						dialogGPS.setCancelable(false);
						
						TextView titleDialog = (TextView) dialogGPS.findViewById(R.id.titleDialog);			
						titleDialog.setText(getResources().getString(R.string.attention));
						
						TextView textDialog = (TextView) dialogGPS.findViewById(R.id.textDialog);			
						textDialog.setText(getResources().getString(R.string.location_is_not_determined));
						
						Button ok = (Button) dialogGPS.findViewById(R.id.btnOk);	
						ok.setOnClickListener(new View.OnClickListener() 
				        {
				        	public void onClick(View v) { 
				        		// The dialog is cancelled before the system location settings
				        		// screen opens.
				        		dialogGPS.cancel();
				        		 
				        		startActivity(new Intent( android.provider.Settings. ACTION_LOCATION_SOURCE_SETTINGS));
							}
				        });	
						dialogGPS.show();
					} catch (Exception e) {
					}
				}
			});		
		}
	}
	

	/**
	 * Expects a LinearLayout with id toolbar in the current layout; without one, findViewById
	 * returns null.
	 */
	public void hideToolbar(){
		LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.GONE);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{		
		showDialogWarning = false;		
		super.onDestroy();
	}	
	
	/**
	 * Stops StateListeningService; this no-argument method overloads Context.stopService(Intent).
	 */
	public void stopService()
	{
		stopService(new Intent(this, StateListeningService.class));
	}		
	
	/**
	 * The shorter overloads forward to the five-argument form, passing null for the missing
	 * message, title and listener.
	 */
	public void showDialog(Context contextClient, int dialogTyp) {
		showDialog(contextClient, dialogTyp, null);
	}
	
	
	public void showDialog(Context contextClient, int dialogTyp, String msg) {
		showDialog(contextClient, dialogTyp, msg, null, null);
	}	
	
	public void showDialog(final Context contextClient, final int dialogTyp, final String msg, final String title)
	{
		showDialog(contextClient, dialogTyp, msg, title, null);		
	}
	
	public void showDialog(final Context contextClient, final int dialogTyp, final String msg, final String title, final ResponseListener<Object, Object> mListener)
	{
		// The current dialog is dismissed first, so a new call replaces it; for example, an OK
		// dialog replaces a spinning wheel.
		hideDialog();

		// contextClient must be an Activity; a failed cast is caught here, and any error while
		// building is also ignored, so nothing is shown.
		try 
		{
			((Activity)contextClient).runOnUiThread(new Runnable() 
			{
		        public void run() 
		        {
		        	try 
		        	{
		        		switch (dialogTyp)
		        		{
			        		case DIALOG_SPINNING_WHEEL:
			        		{						        			
			        			// A translucent dialog with no title bar that cannot be cancelled,
			        			// so only hideDialog or another showDialog call removes it.
			        			dialog = new Dialog(contextClient, android.R.style.Theme_Translucent_NoTitleBar);
			        			dialog.setContentView(R.layout.dialog_wheel_please_wait);
			        			dialog.setCancelable(false);											
			        								        		
			        			dialog.show();					
			        			break;
			        		}
			        			
			        		case DIALOG_OK:
			        		{						        			
								dialog = new Dialog(contextClient);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								if (LogicFacade.instance(BaseMapActivity.this).getTypePhone(BaseMapActivity.this).equals("Tablet"))
									dialog.setContentView(R.layout.dialog_ok);
								else
								{
									dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
									dialog.setContentView(R.layout.dialog_ok_smart);
								}
								dialog.setCancelable(false);									

								TextView titleDialog = (TextView) dialog.findViewById(R.id.titleDialog);				
								// A null or empty title or message hides that view instead of
								// showing blank text.
								if (title == null || title.length() == 0)
									titleDialog.setVisibility(View.GONE);
								else
									titleDialog.setText(title);			        								
																
								TextView textDialog = (TextView) dialog.findViewById(R.id.textDialog);			
								if (msg == null || msg.length() == 0)
									textDialog.setVisibility(View.GONE);	
								else
									textDialog.setText(msg);
								
								Button ok = (Button) dialog.findViewById(R.id.btnOk);	
								ok.setOnClickListener(new View.OnClickListener() 
								{
									public void onClick(View v) 
									{  
										dialog.cancel(); 
										// After cancelling, the listener receives RESPONSE_OK with
										// request "ok"; CarInfoActivity uses this to log out.
										if (mListener != null)
											mListener.onResponse(ResponseListener.RESPONSE_OK, "ok", "Click OK");														
									}
								});
			        			
								dialog.show();
									
			        			break;
			        		}
			        			
			        		case DIALOG_YES_NO:
			        		{
			        			dialog = new Dialog(contextClient);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);								
			        			if (LogicFacade.instance(BaseMapActivity.this).getTypePhone(BaseMapActivity.this).equals("Tablet"))
									dialog.setContentView(R.layout.dialog_yes_no);
			        			else
			        			{
			        				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			        				dialog.setContentView(R.layout.dialog_yes_no_smart);
			        			}
			        			dialog.setCancelable(false);
			        			
			        			TextView titleDialog = (TextView) dialog.findViewById(R.id.titleDialog);
			        			// Unlike the OK dialog, a null or empty title keeps the layout's
			        			// own text, and msg is set as given.
			        			if (title != null && title.length() != 0)			        				
			        				titleDialog.setText(title);
			        								        			
			        			TextView textDialog = (TextView) dialog.findViewById(R.id.textDialog);			
			        			
			        			textDialog.setText(msg);							
				        		
				        		Button no = (Button) dialog.findViewById(R.id.btnNO);		
				        		no.setText(getResources().getString(R.string.btn_no));
				        		no.setOnClickListener(new View.OnClickListener() 
				        		{
									public void onClick(View v) 
									{  
										dialog.cancel();
									}
								});
				        		
				        		Button yes = (Button) dialog.findViewById(R.id.btnYES);
				        		yes.setText(getResources().getString(R.string.btn_yes));
				        		yes.setOnClickListener(new View.OnClickListener() 
				        		{
				        			public void onClick(View v) 
				        			{        				
				        				// Yes logs out only for the logout prompt; for any other
				        				// yes/no dialog it just closes the dialog.
				        				if (showDialogLogout)
				        				{
				        					showDialogLogout = false;
				    						logout();
				        				}
				    					dialog.cancel();
				        			}
								});								
								
								dialog.show();
			        			
			        			break;
			        		}
		        		}
		        		
		        	}
		        	catch (Exception e) {
		        	}
		        }
		    });
		} catch (final Exception e) {}	}	
	
	public void logout()
	{
		// The steps run in order: server logout, clearing the stored token and login flag,
		// scheduling auto-login, clearing the status view request, stopping music and the service,
		// then finishing.
		LogicFacade.instance(this).logoutDriver(this, null);		
		PreferencesProxy preferences = new PreferencesProxy(this);
		preferences.setValue("driverToken", "");
		preferences.setValue("driverLogin", false);						
		AutoLoginListener.scheduleAutoLoginAfter(this, Constants.ExternalConfig.getAutoLoginDelayedHours(), Constants.ExternalConfig.getAutoLoginDelayedMinutes());
		DataModelProxy.instance().setCurrentStatusViewRequest("", this);
		LogicFacade.instance(this).stopPlayMusic();
		stopService();
		finish();		
		// Reset comes last because the earlier steps still call LogicFacade.instance.
		LogicFacade.resetInstance();
	}	
	
	public boolean isDialogShown() {
		// Returns false when no dialog has been created yet.
		return dialog == null? false : dialog.isShowing();
	}
	
	public void hideDialog() {
		try {
			// Affects only the tracked dialog, not dialogGPS; any exception while dismissing is
			// ignored.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();	
			}
		} catch(Exception e) { }
	}

}
