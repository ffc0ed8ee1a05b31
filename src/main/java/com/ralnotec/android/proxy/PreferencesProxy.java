/*
 * Wraps one private SharedPreferences file with typed get and set helpers. setValue picks the put
 * method from the value's runtime type and commits immediately. getValue takes a TYPE code and
 * returns a boxed value, with a fixed default when the key is missing. A value must be read with
 * the type it was written as. A few fixed keys record first start and the most recent request.
 */
package com.ralnotec.android.proxy;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesProxy 
{
	
	public final static int TYPE_BOOLEAN = 0;
	public final static int TYPE_INTEGER = 1;
	public final static int TYPE_LONG = 2;
	public final static int TYPE_FLOAT = 3;
	public final static int TYPE_STRING = 4;
	
	/**
	 * Name of the preferences file that every instance opens.
	 */
	public final static String CASH = "com.ralnotec.android.proxy";
	private SharedPreferences settings;
	
	private SharedPreferences.Editor editor;
	
	private final static String FIRST_START = "first_start";
	
	
	/**
	 * The editor is created once per instance and reused by every setter on it.
	 */
	public PreferencesProxy(Context context) 
	{
		settings = context.getSharedPreferences(CASH,Context.MODE_PRIVATE);
		editor =  settings.edit();
	}
	
	public void setFirstStart(boolean value)
	{
		editor.putBoolean(FIRST_START, value);
		editor.commit();
	}
	
	public boolean isFirstStart()
	{
		// Returns true until setFirstStart(false) has been called.
		return settings.getBoolean(FIRST_START, true);
	}
	
	/**
	 * Missing keys give false, -1, -1L, -1f or an empty string, and unknown TYPE codes are read as
	 * strings. Reading a key stored under another type makes SharedPreferences throw
	 * ClassCastException.
	 */
	public Object getValue(String key, int TYPE) 
	{
		switch(TYPE)
		{
		case TYPE_BOOLEAN:
			return settings.getBoolean(key, false);
		case TYPE_INTEGER:
			return settings.getInt(key, -1);
		case TYPE_LONG:
			return settings.getLong(key, -1);
		case TYPE_FLOAT:
			return settings.getFloat(key, -1);
		case TYPE_STRING:
			return settings.getString(key, "");
		default:
			return settings.getString(key, "");
		
		}
	}
	
	public void setValue(String key, Object value)
	{
			
		// A Double is narrowed to float, so 0.1 loses precision. Any value not matched below is
		// cast to String, which throws for other types and passes null through.
		if(value instanceof Double || value instanceof Float)
			editor.putFloat(key, ((Number) value).floatValue());
		else
			if(value instanceof Long)
				editor.putLong(key, (Long) value);
			else
				if(value instanceof Integer)
					editor.putInt(key, (Integer) value);
				else
					if(value instanceof Boolean)
					editor.putBoolean(key, (Boolean) value);
				else
					editor.putString(key, (String) value);
		
		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}
	
	public void setRecentRequestEndTime(long recentRequestEndTime) {
		// The long is boxed to Long, so it is stored with putLong, matching the TYPE_LONG read in
		// getRecentRequestEndTime.
		setValue("recentRequestEndTime", recentRequestEndTime);
		
	}
	
	public void setRecentPassengerPhone(String recentPassengerPhone) {
		setValue("recentPassengerPhone", recentPassengerPhone);
		
	}
	
	public void setRecentRequestState(int recentRequestState) {
		setValue("recentRequestState", recentRequestState);
		
	}
	
	public int getRecentRequestState(){
		// Unboxes the stored value; this returns -1 when nothing was ever saved.
		return (Integer) getValue("recentRequestState", TYPE_INTEGER);
	}
	
	public long getRecentRequestEndTime(){
		return (Long) getValue("recentRequestEndTime", TYPE_LONG);
	}
	
	public String getRecentPassengerPhone(){
		return (String) getValue("recentPassengerPhone", TYPE_STRING);
	}

}
