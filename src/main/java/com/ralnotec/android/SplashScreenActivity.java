/*
 * Runs the startup check. onStart either offers to install an update that is already downloaded,
 * shows a warning that exits when no network is available, or asks the server through LogicFacade
 * for a car identification or the current version. Replies come back to onResponse. A successful
 * identification stores the driver token and then requests the version. The version reply,
 * whatever its outcome, opens CarCodeActivity on first start or LoginActivity otherwise, starts
 * StateListeningService and the delayed cache sender, and closes the splash screen.
 */
package com.ralnotec.android;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotec.android.constants.Constants;
import com.ralnotec.android.data.CurrentVersion;
import com.ralnotec.android.data.server.IdentifyCar;
import com.ralnotec.android.listener.ResponseListener;
import com.ralnotec.android.logic.CacheManager;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.logic.PermissionManager;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;
import com.ralnotec.common.Tools;

import org.apache.commons.lang3.StringUtils;

public class SplashScreenActivity extends BaseActivity implements ResponseListener<Object, Object> {

    private static final String TAG = SplashScreenActivity.class.getSimpleName();
    private PreferencesProxy preferences;
    private Handler handler = new Handler();
    /**
     * Runnable made by CacheManager in onCreate; onResponse posts it once, and onDestroy removes
     * it from handler.
     */
    private Runnable sendCache = null;
    private InternetProblemWarning internetWarningDialog;

    /**
     * Non-cancelable error dialog shown when no network is available; its only button finishes the
     * hosting activity.
     */
    public static class InternetProblemWarning extends DialogFragment {

        public static final String TAG = InternetProblemWarning.class.getSimpleName();

        public static InternetProblemWarning newInstance() {
            InternetProblemWarning fragment = new InternetProblemWarning();
            return fragment;
        }

        /**
         * Adds the fragment only when it is not already added, so repeated onStart calls do not
         * stack copies. commitAllowingStateLoss lets the commit go through even after the activity
         * state has been saved, where a plain commit would throw.
         */
        public void showAllowingStateLoss(FragmentManager fragManager) {
            if (!isAdded()) {
                FragmentTransaction transaction = fragManager.beginTransaction();
                transaction.add(this, TAG);
                transaction.commitAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            // Tablet and phone use different layouts, and on phones the window background is made
            // transparent. Both layouts must contain titleDialog, textDialog and btnOk.
            if (LogicFacade.instance(getActivity()).getTypePhone(getActivity()).equals("Tablet")) {
                dialog.setContentView(R.layout.dialog_ok);
            } else {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.dialog_ok_smart);
            }

            ((TextView) dialog.findViewById(R.id.titleDialog)).setText(R.string.error);
            ((TextView) dialog.findViewById(R.id.textDialog)).setText(R.string.internet_problem);

            Button ok = (Button) dialog.findViewById(R.id.btnOk);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            return dialog;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_splash);
        LinearLayout background = (LinearLayout) findViewById(R.id.splash_background);
        if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            background.setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            background.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_background));
        }
        preferences = new PreferencesProxy(this);
        // Cleared on every create; only a successful current-version reply in onResponse sets it
        // again.
        DataModelProxy.instance().setCurrentVersion(null);
        sendCache = new CacheManager(this, handler);

        // One instance per activity, so that showAllowingStateLoss can use isAdded to tell whether
        // this same dialog is already shown.
        internetWarningDialog = InternetProblemWarning.newInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every onStart before any network call; while an update is ready to install,
        // no server request is made.
        boolean newVersionDownloaded = AppUpdateService.isNewVersionReadyToInstall(this);
        if (newVersionDownloaded) {
            showDialog(SplashScreenActivity.this, DIALOG_OK, getResources().getString(R.string.install_new_version_text),
                    getResources().getString(R.string.install_new_version_title), new ResponseListener<Object, Object>() {
                        @Override
                        public void onResponse(int responseCode, Object request, Object responseObject) {
                            // start install intent
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(Constants.APK_UPDATE_FILE), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            hideDialog();
                            finish();
                        }
                    });
        } else {
            if (PermissionManager.instance().isNetworkAvailable(this)) {
                // Identification is skipped only when all four hold: this is not the first start,
                // a driver token is stored, driverLogin is true, and DataModelProxy says the last
                // identification succeeded. If any one fails, carIdentify runs, and its reply
                // leads on to getCurrentVersion.
                if (!preferences.isFirstStart() && !StringUtils.isEmpty(preferences.getValue("driverToken", PreferencesProxy.TYPE_STRING).toString()) &&
                        (Boolean) preferences.getValue("driverLogin", PreferencesProxy.TYPE_BOOLEAN) &&
                        DataModelProxy.instance().isSendCorrectCarIdentify()) {
                    LogicFacade.instance(this).getCurrentVersion(this, this);
                } else {
                    LogicFacade.instance(this).carIdentify(this, this);
                }
            } else {
                internetWarningDialog.showAllowingStateLoss(getSupportFragmentManager());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes pending posts of sendCache from handler; any exception is caught, so
        // super.onDestroy always runs.
        try {
            if (handler != null) {
                handler.removeCallbacks(sendCache);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onResponse(int responseCode, Object request, Object responseObject) {
        if (request.equals("car-identify")) {
            // On an error the flag is cleared, so the next start identifies again. The error
            // dialog then leaves the splash screen open without moving on.
            if (responseCode == RESPONSE_ERROR) {
                DataModelProxy.instance().setSendCorrectCarIdentify(false);
                showDialog(SplashScreenActivity.this, DIALOG_OK, convertServerConstantsToString((String) responseObject), getResources().getString(R.string.error));
            } else {
                DataModelProxy.instance().setSendCorrectCarIdentify(true);
                // The token is saved before the version request and the token-ready signal are
                // sent.
                preferences.setValue("driverToken", ((IdentifyCar) responseObject).getToken());
                LogicFacade.instance(this).getCurrentVersion(this, this);
                Tools.signalDriverTokenReady(this);
            }
        } else if (request.equals("current-version")) {
            if (responseCode == RESPONSE_OK && responseObject != null) {
                CurrentVersion currentVersion = (CurrentVersion) responseObject;
                DataModelProxy.instance().setCurrentVersion(currentVersion);

                // A reported new version only starts AppUpdateService with its URL; no install is
                // offered from this reply.
                if (currentVersion != null && currentVersion.getNew_version()) {
                    Intent service = new Intent(this, AppUpdateService.class);
                    service.putExtra("url", currentVersion.getUrl());
                    startService(service);
                }
            }

            // Moves on after any current-version reply, including an error or a null body, so a
            // failed version check never keeps the app on the splash screen.
            Intent intent;
            if (preferences.isFirstStart()) {
                intent = new Intent(SplashScreenActivity.this, CarCodeActivity.class);
            } else {
                intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
            }
            startActivity(intent);
            Intent serviceIntent = new Intent(getApplicationContext(), StateListeningService.class);
            startService(serviceIntent);
            // Posted on a handler of its own: this screen finishes at once, and its onDestroy clears
            // the callbacks of handler.
            new Handler().postDelayed(sendCache, 2500);
            finish();
        }
    }
}
