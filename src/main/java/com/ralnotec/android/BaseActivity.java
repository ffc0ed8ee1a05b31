/*
 * Shared activity base that wires the toolbar buttons (logout, invite a friend, settings), shows
 * one dialog at a time, and runs the logout sequence. The single dialog field is the only tracked
 * dialog, and each showDialog call dismisses the previous one on the UI thread before building the
 * next. The logout button only opens a yes/no dialog and raises showDialogLogout. The YES handler
 * reads that flag to decide whether to call logout, so other yes/no dialogs just close. Subclasses
 * pick the dialog kind with the DIALOG_ constants.
 */
package com.ralnotec.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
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
import com.ralnotec.common.NotificationTools;
import com.ralnotec.common.Tools;

/**
 * Base class for Activities, that uses Dialogs
 */
public class BaseActivity extends FlurryEnabledActivity {

	public static final int DIALOG_SPINNING_WHEEL_CANCEL_BUTTON = 4;
	public static final int DIALOG_SPINNING_WHEEL = 1;
	public static final int DIALOG_OK = 2;
	public static final int DIALOG_YES_NO = 3;
	/**
	 * 60 * 1000 = 60,000 ms.
	 */
	public static final int ONE_MINUTE = 60 * 1000;
	/**
	 * 60 * 250 = 15,000 ms, a quarter of ONE_MINUTE.
	 */
	public static final int QUARTER_MINUTE = 60 * 250;
	private Dialog dialog;
	/**
	 * Set true in onStart and false in onDestroy.
	 */
	boolean showDialogWarning = true;
	/**
	 * Raised only by the logout button, and cleared when YES acts on it.
	 */
	private boolean showDialogLogout = false;

	@Override
	protected void onStart() {
		super.onStart();
		showDialogWarning = true;
		// Layouts without a toolbar skip all button wiring.
		if(findViewById(R.id.toolbar)!=null){
			View btnTellFriend,btnSettings,btnLogaut ;
			// Tablet and phone layouts use different view classes for the same ids, so each cast
			// must match the layout in use. Holding them as View lets one setOnClickListener call
			// serve both.
			if(LogicFacade.instance(this).getTypePhone(this).equals("Tablet")){				
				btnTellFriend = (Button) findViewById(R.id.toolbar_tell_friend);
				btnSettings = (Button) findViewById(R.id.toolbar_settings);
				btnLogaut = (LinearLayout) findViewById(R.id.toolbar_logout);
			}else{
				btnTellFriend = (TextView) findViewById(R.id.toolbar_tell_friend);
				btnSettings = (TextView) findViewById(R.id.toolbar_settings);
				btnLogaut = (TextView) findViewById(R.id.toolbar_logout);
			}
			
			if(btnLogaut != null){
			((View) btnLogaut).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryLog.onUserLogout();
					// runOnUiThread runs the body at once when already on the UI thread. The flag
					// is therefore set before the user can press YES.
					showDialog(BaseActivity.this, DIALOG_YES_NO,	getResources().getString(R.string.logout_warning_text), getResources().getString(R.string.logout));			
					showDialogLogout = true;
				}
			});

			btnTellFriend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FlurryLog.onUserInvite();
					Intent intent = new Intent(BaseActivity.this, InviteFriendActivity.class);
					startActivity(intent);
				}
			});

			btnSettings.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Settings opens only when isOpenMyToolsScreen is false. finish then removes
					// the current screen from the stack.
					if(!DataModelProxy.instance().isOpenMyToolsScreen()){
						FlurryLog.onUserTools();
						Intent intent = new Intent(BaseActivity.this, SettingsActivity.class);
						startActivity(intent);
						finish();
					}
				}
			});
		}
			
		}
		
		}

	public String convertServerConstantsToString(String str) {

		return Tools.convertServerConstantsToString(str, this);
	}
	
	public void hideToolbar(){
		((LinearLayout) findViewById(R.id.toolbar)).setVisibility(View.GONE);
	}
	
	
	/**
	 * Turns Wi-Fi on directly through WifiManager; no dialog is shown.
	 */
	public void enableWifiDialog() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		showDialogWarning = false;
		super.onDestroy();
	}

	/**
	 * Stops StateListeningService and clears this app's notifications through NotificationTools.
	 */
	public void stopService() {
		stopService(new Intent(this, StateListeningService.class));
		NotificationTools.clearNotifications(this);
	}

	/**
	 * The overloads fill the missing title and listener with null and all end in the five-argument
	 * version.
	 */
	public void showDialog(Context context, int typeDialog) {
		showDialog(context, typeDialog, null);
	}

	public void showDialog(Context context, int typeDialog, String msgText) {
		showDialog(context, typeDialog, msgText, null, null);

	}

	public void showDialog(Context context, int typeDialog, String msgText, String titleTextDialog) {
		showDialog(context, typeDialog, msgText, titleTextDialog, null);
	}

	/**
	 * Steps in order: ask the other screens to close, log the driver out, and clear the stored
	 * token and login flag. Then schedule a delayed automatic login from the external config and
	 * clear the status request. Last, stop the music and the service, and reset LogicFacade. The
	 * reset comes after every instance(this) call, because a later call would create a fresh
	 * instance.
	 */
	public void logout() {

		// trying to close all activities
		Intent intentBroadcast = new Intent("com.eztoplan.android.chat.MESSAGE");
		intentBroadcast.putExtra("closeHomeScreen", true);
		sendBroadcast(intentBroadcast);

		// clean login information
		LogicFacade.instance(this).logoutDriver(this, null);

		PreferencesProxy preferences = new PreferencesProxy(this);
		preferences.setValue("driverToken", "");
		preferences.setValue("driverLogin", false);

		AutoLoginListener.scheduleAutoLoginAfter(this,
			Constants.ExternalConfig.getAutoLoginDelayedHours(),
			Constants.ExternalConfig.getAutoLoginDelayedMinutes());
		DataModelProxy.instance().setCurrentStatusViewRequest("", this);

		LogicFacade.instance(this).stopPlayMusic();
		stopService();
		LogicFacade.resetInstance();
		
		finish();
	}

	/**
	 * context is cast to Activity, and exceptions both outside and inside the posted Runnable are
	 * swallowed. A failure therefore shows nothing and reports nothing.
	 */
	public void showDialog(Context context, final int type, final String msgText, final String titleTextDialog,
			final ResponseListener<Object, Object> listener) {
		try {

			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {
						// Dismisses the tracked dialog before dialog is reassigned, so one is
						// never left showing untracked.
						hideDialog();
						switch (type) {

						case DIALOG_YES_NO:

							dialog = new Dialog(context);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							if(LogicFacade.instance(BaseActivity.this).getTypePhone(BaseActivity.this).equals("Tablet")){			
								dialog.setContentView(R.layout.dialog_yes_no);
							}else{
								dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
								dialog.setContentView(R.layout.dialog_yes_no_smart);
							}
							dialog.setCancelable(false);
							TextView titleDialog = (TextView) dialog.findViewById(R.id.titleDialog);
							TextView textDialog = (TextView) dialog.findViewById(R.id.textDialog);
							// An empty title keeps the layout's default title here, whereas the OK
							// dialog hides the title view.
							if (titleTextDialog != null && titleTextDialog.length() != 0) {
								titleDialog.setText(titleTextDialog);
							}
							textDialog.setText(msgText);
							Button btnNO = (Button) dialog.findViewById(R.id.btnNO);
							btnNO.setText(getResources().getString(R.string.btn_no));
							btnNO.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.cancel();
								}
							});

							Button btnYES = (Button) dialog.findViewById(R.id.btnYES);
							btnYES.setText(getResources().getString(R.string.btn_yes));
							btnYES.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The flag is cleared before logout runs, so only the dialog
									// opened by the logout button logs out, and only once.
									if (showDialogLogout) {
										showDialogLogout = false;
										logout();
									}
									dialog.cancel();
								}
							});

							dialog.show();
							break;

						case DIALOG_OK:

							dialog = new Dialog(context);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
							if(LogicFacade.instance(BaseActivity.this).getTypePhone(BaseActivity.this).equals("Tablet"))
								dialog.setContentView(R.layout.dialog_ok);					
							else{
								dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
								dialog.setContentView(R.layout.dialog_ok_smart);
							}
							dialog.setCancelable(false);
							TextView titleDialogOk = (TextView) dialog.findViewById(R.id.titleDialog);
							if (titleTextDialog != null && titleTextDialog.length() != 0) {
								titleDialogOk.setText(titleTextDialog);
							} else {
								titleDialogOk.setVisibility(View.GONE);
							}

							TextView textDialogOk = (TextView) dialog.findViewById(R.id.textDialog);
							if (msgText != null && msgText.length() != 0) {
								textDialogOk.setText(msgText);
							} else {
								textDialogOk.setVisibility(View.GONE);
							}

							Button ok = (Button) dialog.findViewById(R.id.btnOk);
							ok.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The dialog is cancelled first, then the optional listener is
									// told RESPONSE_OK.
									dialog.cancel();
									if (listener != null) {
										listener.onResponse(ResponseListener.RESPONSE_OK, "ok", "Click OK");
									}
								}
							});
							if (type == DIALOG_OK) {
								dialog.show();
							}

							break;

						case DIALOG_SPINNING_WHEEL:
							// A translucent, non-cancelable wait wheel that stays up until
							// hideDialog or another showDialog replaces it.
							// DIALOG_SPINNING_WHEEL_CANCEL_BUTTON matches no case, so that type
							// only hides the previous dialog.
							dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
							dialog.setContentView(R.layout.dialog_wheel_please_wait);
							dialog.setCancelable(false);
							dialog.show();
							break;
						}
					} catch (Exception ex) {
					}
				}
			});
		} catch (Exception ex) {
		}
	}

	public boolean isDialogShown() {
		// false when no dialog has been created yet.
		return dialog == null ? false : dialog.isShowing();
	}
	
	public void hideDialog() {
		// Dismissal errors are ignored, so callers may call this at any time.
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

}
