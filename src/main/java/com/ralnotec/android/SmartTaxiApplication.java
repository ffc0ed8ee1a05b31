/*
 * Application class that starts crash reporting through ACRA and loads an optional external
 * configuration. It applies the language stored in PreferencesProxy to the app's resources at
 * start and again after every configuration change, and schedules the automatic login. It also
 * keeps one process-wide list of ResponseListener objects that callers register, unregister and
 * notify; all three methods lock the list itself.
 */
package com.ralnotec.android;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

import com.ralnotec.android.constants.Constants;
import com.ralnotec.android.listener.ResponseListener;
import com.ralnotec.android.proxy.PreferencesProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * added automatic crashes reports via bugsense
 *
 */

@ReportsCrashes(
        formKey = "",
        formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY")
public class SmartTaxiApplication extends Application {

    public static final String EN = "en";
    public static final String AR = "ar";
    private static final String TAG = SmartTaxiApplication.class.getSimpleName();
    /**
     * Static, so one list serves the whole process; a listener appears in it at most once, checked
     * by reference.
     */
    private static List<ResponseListener<Object, Object>> responseListeners = new ArrayList<ResponseListener<Object, Object>>();
    private PreferencesProxy pref;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised before the rest of startup, so crashes in the steps below are already
        // reported.
        ACRA.init(this);

        pref = new PreferencesProxy(this);

        String language = getLanguage();

        // load returns whether an external config file was read; only then are the toast shown and
        // the config dumped to the log.
        boolean loaded = Constants.ExternalConfig.load();
        if (loaded) {
            Toast.makeText(this, "External config file was loaded!", Toast.LENGTH_LONG).show();
            Log.d(TAG, Constants.ExternalConfig.dump());
        }

        Configuration config = new Configuration();
        config.locale = new Locale(language);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        // schedule the automatic login
        AutoLoginListener.scheduleAutologinAt(this, Constants.ExternalConfig.getAutoLoginFixedHours(), Constants.ExternalConfig.getAutoLoginFixedMinutes());
    }

    /**
     * An empty stored value falls back to Locale.ENGLISH's language code.
     */
    private String getLanguage() {
        String language = (String) pref.getValue("language", PreferencesProxy.TYPE_STRING);
        if (language.equals("")) {
            language = Locale.ENGLISH.getLanguage();
        }
        return language;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration config = new Configuration(newConfig);
        String language = getLanguage();
        config.locale = new Locale(language);
        Locale.setDefault(config.locale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * A listener already in the list, compared by reference, is not added again, so registering
     * twice still gives one callback per notify.
     */
    public void registerResponseListener(final ResponseListener<Object, Object> listener) {
        synchronized (responseListeners) {
            boolean found = false;
            for (ResponseListener<Object, Object> tmp : responseListeners) {
                if (tmp == listener) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                responseListeners.add(listener);
            }
        }
    }

    public void unRegisterResponseListener(final ResponseListener<Object, Object> listener) {
        synchronized (responseListeners) {
            responseListeners.remove(listener);
        }
    }

    /**
     * Calls each listener in list order on the calling thread while holding the lock, so register
     * and unregister on other threads wait until all callbacks return.
     */
    public void notifyResponseListeners(final int responseCode, final Object request, final Object responseObject) {
        synchronized (responseListeners) {
            for (ResponseListener<Object, Object> tmp : responseListeners) {
                tmp.onResponse(responseCode, request, responseObject);
            }
        }
    }
}
