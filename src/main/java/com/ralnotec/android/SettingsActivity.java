/*
 * Shows the driver's settings screen: a phone field sent to the server through LogicFacade, a
 * language spinner, and buttons that open InfoActivity in help or about mode. The layout and
 * orientation depend on whether LogicFacade reports a tablet. A language change is stored in
 * PreferencesProxy and flagged in DataModelProxy, and setLocale then restarts this activity so the
 * new strings load. Server replies arrive in onResponse, because this activity passes itself as
 * the listener to editPhone. firstStart must be set before init, so that the spinner's first
 * automatic selection is ignored.
 */
package com.ralnotec.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnotec.android.listener.ResponseListener;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;

import java.util.Locale;

public class SettingsActivity extends BaseActivity implements ResponseListener<Object, Object> {

    private static final String TAG = SettingsActivity.class.getSimpleName().toString();
    private EditText phone;
    /**
     * True from onCreate until the spinner's first onItemSelected call. That call comes from the
     * setSelection in init, not from the user, so while this is true a selection changes no
     * language.
     */
    private boolean firstStart;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.screen_settings);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.screen_smartphone_settings);
        }
        DataModelProxy.instance().setOpenMyToolsScreen(true);
        Log.d(TAG, "Start SettingsActivity");
        firstStart = true;
        init();
    }

    /**
     * Makes lang the process default locale and applies it to this activity's resources. It then
     * starts a new SettingsActivity and finishes this one, so every view is inflated again with
     * strings for the new locale.
     */
    public void setLocale(final String lang) {
        Locale.setDefault(new Locale(lang));
        Configuration config = new Configuration();
        config.locale = Locale.getDefault();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        Intent intent = new Intent(this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Needs the layout chosen in onCreate to contain every id looked up here. The phone field
     * starts with the current driver's phone taken from DataModelProxy.
     */
    private void init() {
        final PreferencesProxy pref = new PreferencesProxy(this);

        Button btnAbout = (Button) findViewById(R.id.settings_about);
        Button btnHelp = (Button) findViewById(R.id.settings_help);
        Spinner btnLanguage = (Spinner) findViewById(R.id.settings_language);
        TextView btnUpdate = (TextView) findViewById(R.id.settings_update);

        if (LogicFacade.instance(this).getTypePhone(this).equals("Tablet")) {
            // On tablets only, the update label's string resource is rendered as HTML.
            btnUpdate.setText(Html.fromHtml(getString(R.string.settings_update)));
        }

        phone = (EditText) findViewById(R.id.settings_phone);
        phone.setText(DataModelProxy.instance().getCurrentDriver(this).getPhone());

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone.clearFocus();
                // The spinning-wheel dialog stays up until onResponse gets the editPhone reply and
                // calls hideDialog.
                showDialog(SettingsActivity.this, DIALOG_SPINNING_WHEEL);
                LogicFacade.instance(SettingsActivity.this).editPhone(phone.getText().toString(), SettingsActivity.this, SettingsActivity.this);
            }
        });
        phone.clearFocus();

        // Position 0 of the languages array is handled as SmartTaxiApplication.EN and position 1
        // as SmartTaxiApplication.AR in onItemSelected, so the array order must match.
        String[] languages = getResources().getStringArray(R.array.languages);
        ArrayAdapter<String> adapterType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, languages);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        btnLanguage.setAdapter(adapterType);

        btnLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Restyles the spinner's shown view (child 0) on every selection, with colour, size,
            // icon and font depending on the device type.
            public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) {
                if (LogicFacade.instance(SettingsActivity.this).getTypePhone(SettingsActivity.this).equals("Tablet")) {
                    ((TextView) parentView.getChildAt(0)).setTextColor(Color.BLACK);
                    ((TextView) parentView.getChildAt(0)).setTextSize(25f);
                } else {
                    ((TextView) parentView.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorTextBlue));
                    ((TextView) parentView.getChildAt(0))
                            .setTextSize(16f);
                    ((TextView) parentView.getChildAt(0)).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.dropdown_icon), null);
                    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/helveticaneuebold.ttf");
                    ((TextView) parentView.getChildAt(0)).setTypeface(tf);
                }

                // The chosen position is compared with the stored language, so picking the current
                // language again does nothing. For example, position 1 with "en" stored writes
                // "ar", sets the change flag and restarts through setLocale, while position 0 with
                // "en" stored leaves everything as it is.
                String language = (String) pref.getValue("language", PreferencesProxy.TYPE_STRING);
                phone.clearFocus();
                if (!firstStart) {
                    if (position == 0 && !language.equals(SmartTaxiApplication.EN)) {
                        pref.setValue("language", SmartTaxiApplication.EN);
                        DataModelProxy.instance().setChangeLanguage(true);
                        setLocale(SmartTaxiApplication.EN);
                    } else if (position == 1 && !language.equals(SmartTaxiApplication.AR)) {
                        pref.setValue("language", SmartTaxiApplication.AR);
                        DataModelProxy.instance().setChangeLanguage(true);
                        setLocale(SmartTaxiApplication.AR);
                    }
                } else {
                    // Uses up the first callback, the one caused by the setSelection below,
                    // without changing any language.
                    firstStart = false;
                }
            }

            public void onNothingSelected(final AdapterView<?> parentView) {
            }
        });
        btnLanguage.setPrompt(getResources().getString(R.string.settings_language));
        // Shows the stored language in the spinner. An empty or English value is saved as English
        // and selects position 0; any other value selects position 1.
        String language = (String) pref.getValue("language", PreferencesProxy.TYPE_STRING);
        if (language.equals("") || language.equals(SmartTaxiApplication.EN)) {
            pref.setValue("language", SmartTaxiApplication.EN);
            btnLanguage.setSelection(0);
        } else {
            btnLanguage.setSelection(1);
        }

        // Help and About open the same InfoActivity; only the typeInfoScreen extra differs.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, InfoActivity.class);
                intent.putExtra("typeInfoScreen", "helpScreen");
                startActivity(intent);
            }
        });
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, InfoActivity.class);
                intent.putExtra("typeInfoScreen", "aboutScreen");
                startActivity(intent);
            }
        });
    }

    /**
     * A request of "ok" logs out. For "editPhone" the wheel is hidden first. An error then shows
     * the server message passed through convertServerConstantsToString, while a reply with a
     * non-null body saves the phone from the field through DataModelProxy and confirms it.
     */
    @Override
    public void onResponse(int responseCode, Object request, Object responseObject) {
        if (((String) request).equals("ok")) {
            logout();
        } else if (request.equals("editPhone")) {
            hideDialog();
            if (responseCode == RESPONSE_ERROR) {
                showDialog(this, DIALOG_OK, convertServerConstantsToString((String) responseObject), getResources().getString(R.string.error));
            } else if (responseObject != null) {
                DataModelProxy.instance().saveDriverPhone(phone.getText().toString(), this);
                showDialog(this, DIALOG_OK, getResources().getString(R.string.phone_changed), getResources().getString(R.string.settings_your_phone));
            }
        }
    }

    /**
     * Goes back to the screen DataModelProxy records as shown, compared ignoring case: HOME_SCREEN
     * opens HomeActivity and NEW_REQUEST opens NewRequestActivity. Any other value starts nothing,
     * and this activity finishes in every case.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "close Settings Screen");
        Intent intent;
        if (DataModelProxy.instance().getCurrentShowScreen().equalsIgnoreCase("HOME_SCREEN")) {
            intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
        } else if (DataModelProxy.instance().getCurrentShowScreen().equalsIgnoreCase("NEW_REQUEST")) {
            intent = new Intent(getApplicationContext(), NewRequestActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
