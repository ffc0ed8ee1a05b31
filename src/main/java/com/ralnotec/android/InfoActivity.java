/*
 * Shows either a help screen or an about screen, chosen by the typeInfoScreen intent extra. The
 * layout and fixed orientation depend on whether the device type is "Tablet". Only the smartphone
 * about layout is filled in at runtime, with a version label and a contact text rendered from
 * HTML.
 */
package com.ralnotec.android;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.ralnotec.android.constants.Constants;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.common.Tools;

public class InfoActivity extends BaseActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		// Defaults to "" when there are no extras or no such key, so the equals checks below cannot
		// fail. Any value other than "helpScreen" shows the about screen.
		String typeInfoScreen = "";
		try {
			typeInfoScreen = getIntent().getExtras().getString("typeInfoScreen", "");	
		} catch (Exception e) {}
		
		if (LogicFacade.instance(InfoActivity.this).getTypePhone(InfoActivity.this).equals("Tablet"))
        {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
        	if (typeInfoScreen.equals("helpScreen"))
        	{
        		setContentView(R.layout.screen_help);
    		}
        	else
        	{
        		setContentView(R.layout.screen_about);
    		}
        }
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
        	if (typeInfoScreen.equals("helpScreen"))
        	{
        		setContentView(R.layout.screen_smartphone_help);
    		}
        	else
        	{
        		setContentView(R.layout.screen_smartphone_about);
        		
        		TextView versionInfo = (TextView) findViewById(R.id.versionInfo);
    			String version = "";
    			// versionName is used only when package info is available.
    			PackageInfo pInfo = Tools.getPackageInfo(this);
    	        if (pInfo != null)	
    	        	version = pInfo.versionName;    	            	        
    	                	           
    	        // Outside the "prod" environment the environment name is appended; for example,
    	        // version 2.1 in environment "test" shows "Smart Taxi V 2.1-test".
    	        if (!Constants.ExternalConfig.getEnvironment().equals("prod"))
    	        	version = version + "-" + Constants.ExternalConfig.getEnvironment();
    	        
    	        versionInfo.setText("Smart Taxi V " + version);
    	        
    	        String text = getString(R.string.about_contact_us_text_mail);
    	        TextView textContactUs = (TextView) findViewById(R.id.text_contact_us);
    	        // The string resource is parsed as HTML, so its markup shows as styled text.
    	        textContactUs.setText(Html.fromHtml(text));    	        
    		}
		}			
	}

	
	@Override
	protected void onResume() 
	{
	     super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{			
			super.onDestroy();			
			
	}

}
