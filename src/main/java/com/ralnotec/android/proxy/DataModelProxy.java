/*
 * Holds the driver app's shared state in one lazily created instance. Some values live only in
 * memory: location, driver info, car info, version, and screen and connection flags. The current
 * request, driver, refresh config and car code are written to shared preferences through
 * PreferencesProxy and rebuilt from there. Each persisting method opens its own PreferencesProxy
 * on the given Context, and each key is committed as it is written. Anything never saved reads
 * back as the store's defaults, so strings come back empty and numbers as -1.
 */
package com.ralnotec.android.proxy;

import android.content.Context;
import android.location.Location;

import com.ralnotec.android.data.CarInfo;
import com.ralnotec.android.data.Config;
import com.ralnotec.android.data.CurrentVersion;
import com.ralnotec.android.data.Driver;
import com.ralnotec.android.data.DriverInfo;
import com.ralnotec.android.data.NewRequest;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DataModelProxy {
	/**
	 * Preference keys; each key must be read back with the same TYPE it was written as, or the
	 * read fails with a ClassCastException.
	 */
	public static final String PREFERENCE_DRIVER_NAME = "driverName";
	public static final String PREFERENCE_DRIVER_SURNAME = "driverSurname";
	public static final String PREFERENCE_DRIVER_NUMBER_OF_REQUEST = "driverNumberOfRequest";
	public static final String PREFERENCE_DRIVER_NUMBER_OF_CALL_CLIENTS = "driverNumberOfCallClients";
	public static final String PREFERENCE_DRIVER_STATUS = "driverStatus";
	public static final String PREFERENCE_DRIVER_DATE = "driverDate";
	public static final String PREFERENCE_DRIVER_NUMBER_ID = "driverNumberId";
	public static final String PREFERENCE_DRIVER_LICENSE_NUMBER = "driverLicenseNumber";
	public static final String PREFERENCE_DRIVER_PHONE = "driverPhone";
	public static final String PREFERENCE_REFRESH_LOCATION_TIME = "refreslocationTime";
	public static final String PREFERENCE_REFRESH_ROAD_TIME = "refreshRoadTime";
	public static final String PREFERENCE_REFRESH_TIME_AVAILABLE = "refreshTimeAvailable";
	public static final String PREFERENCE_REFRESH_TIME_BUSY = "refreshTimeBusy";
	public static final String PREFERENCE_REFRESH_TIME_BOOKED = "refreshTimeBooked";
	public static final String PREFERENCE_REFRESH_TIME_BOOKED_LESS_2 = "refreshTimeBookedLess2";
	public static final String PREFERENCE_REFRESH_TIME_BOOKED_LESS_1 = "refreshTimeBookedLess1";
	public static final String PREFERENCE_REFRESH_TIME_ARRIVED = "refreshTimeArrived";
	public static final String PREFERENCE_CAR_CODE = "carCode";
	public static final String PREFERENCE_REQUEST_ID = "requestId";
	public static final String PREFERENCE_REQUEST_STATUS = "requestStatus";
	public static final String PREFERENCE_REQUEST_LATITUDE = "requestLatitude";
	public static final String PREFERENCE_REQUEST_LONGITUDE = "requestLongitude";
	public static final String PREFERENCE_REQUEST_CLIENT_UDID = "clientUdid";
	public static final String PREFERENCE_REQUEST_CLIENT_NAME = "PREFERENCE_REQUEST_CLIENT_NAME";
	public static final String PREFERENCE_REQUEST_CLIENT_PHONE = "PREFERENCE_REQUEST_CLIENT_PHONE";
	private static final String PREFERENCE_REQUEST_CLIENT_ADDRESS = "clientAddress";
	private static final String PREFERENCE_REQUEST_DISTANCE = "destDistance";
	private static final String PREFERENCE_REQUEST_ETA = "destETA";
	private static final String PREFERENCES_REQUEST_LANDMARKS = "rqstLandMark";
	/**
	 * Written after every landmark, including the last; a landmark that itself contains this text
	 * would come back as more than one entry.
	 */
	private static final String LND_SEPARATOR = "~~\n";

	
	/**
	 * Created on the first call to instance() and reused afterwards; the null check has no locking
	 * around it.
	 */
	private static DataModelProxy instance = null;
	public static DataModelProxy instance() {
		
		if (instance == null) {
			instance = new DataModelProxy();
		}
		return instance;
	}
	/**
	 * Fields from here down are held only in memory; the car code from currentCarInfo is the one
	 * value that setCurrentCarInfo also persists.
	 */
	private Location currentLocation = null;
	private DriverInfo currentDriverInfo = null;  
	private CarInfo currentCarInfo = null;
	private CurrentVersion CurrentVersion;
	//true - driver susbmitted correct car identify else - false
	private boolean sendCorrectCarIdentify;
	/**
	 * These flags start false and are never persisted, so each new process starts with them
	 * cleared.
	 */
	private boolean networkConnection;
	private boolean closeRequest;
	private boolean requestDoNotShow;
	private boolean socketWork;
	private boolean openMyToolsScreen;
	private String currentShowScreen;
	private boolean changeLanguage;
	
	/**
	 * Private so that instance() is the only way to obtain the object.
	 */
	private DataModelProxy(){
		this.sendCorrectCarIdentify = false;
		this.networkConnection = false;
		this.closeRequest = false;
		this.changeLanguage=false;
	}
	
	/**
	 * Rebuilds the request from preferences and never returns null; unset strings come back empty
	 * and unset coordinates as -1.
	 */
	public NewRequest getCurrentNewRequest(Context context){	
		NewRequest rqst = new NewRequest();
		PreferencesProxy pref = new PreferencesProxy(context);
		
		rqst.setRequestId((String) pref.getValue(PREFERENCE_REQUEST_ID, PreferencesProxy.TYPE_STRING));
		rqst.setLatitude((Float) pref.getValue(PREFERENCE_REQUEST_LATITUDE, PreferencesProxy.TYPE_FLOAT));
		rqst.setLongitude((Float) pref.getValue(PREFERENCE_REQUEST_LONGITUDE, PreferencesProxy.TYPE_FLOAT));
		
		rqst.setPassengerUdid((String) pref.getValue(PREFERENCE_REQUEST_CLIENT_UDID, PreferencesProxy.TYPE_STRING));
		rqst.setPhone((String) pref.getValue(PREFERENCE_REQUEST_CLIENT_PHONE, PreferencesProxy.TYPE_STRING));
		rqst.setName((String) pref.getValue(PREFERENCE_REQUEST_CLIENT_NAME, PreferencesProxy.TYPE_STRING));
		
		String tmp = (String) pref.getValue(PREFERENCE_REQUEST_CLIENT_ADDRESS, PreferencesProxy.TYPE_STRING);
		// The address branch sets ETA and distance, and the ETA check below sets them again
		// whenever ETA is non-empty. This restores them even when no address was saved.
		if (tmp.length() != 0){
			rqst.setAddress(tmp);
			rqst.setEta((String) pref.getValue(PREFERENCE_REQUEST_ETA, PreferencesProxy.TYPE_STRING));
			rqst.setDistance((String) pref.getValue(PREFERENCE_REQUEST_DISTANCE, PreferencesProxy.TYPE_STRING));
		}
		
		tmp = (String) pref.getValue(PREFERENCE_REQUEST_ETA, PreferencesProxy.TYPE_STRING);
		if (tmp.length() != 0){ 
			rqst.setEta((String) pref.getValue(PREFERENCE_REQUEST_ETA, PreferencesProxy.TYPE_STRING));
			rqst.setDistance((String) pref.getValue(PREFERENCE_REQUEST_DISTANCE, PreferencesProxy.TYPE_STRING));
		}
		
		tmp = (String) pref.getValue(PREFERENCES_REQUEST_LANDMARKS, PreferencesProxy.TYPE_STRING);
		if (tmp.length() != 0){ 
			// String.split drops the trailing empty entry left by the final separator, so the
			// stored text A, separator, B, separator yields [A, B]. Arrays.asList returns a
			// fixed-size list.
			String[] lstLandMarks = tmp.split(LND_SEPARATOR);
			rqst.setLandMarks(Arrays.asList(lstLandMarks));
		}
		
		return rqst;
		
	}
	
	/**
	 * Writes every request key on each call. A missing address, landmark list or UDID is written
	 * as an empty string, overwriting the previous request's value. A null coordinate, phone or
	 * name is not a number, so setValue sends it down its String branch.
	 */
	public void setCurrentNewRequest(NewRequest rqst, Context context){
		PreferencesProxy pref = new PreferencesProxy(context);
		pref.setValue(PREFERENCE_REQUEST_ID, rqst.getRequestId());
		pref.setValue(PREFERENCE_REQUEST_LATITUDE, rqst.getLatitude());
		pref.setValue(PREFERENCE_REQUEST_LONGITUDE, rqst.getLongitude());
		
		
		if (rqst.getAddress() != null){
			pref.setValue(PREFERENCE_REQUEST_CLIENT_ADDRESS, rqst.getAddress());
			pref.setValue(PREFERENCE_REQUEST_DISTANCE, rqst.getDistance());
			pref.setValue(PREFERENCE_REQUEST_ETA, rqst.getEta());
		}
		else{
			pref.setValue(PREFERENCE_REQUEST_CLIENT_ADDRESS, "");
			pref.setValue(PREFERENCE_REQUEST_DISTANCE, rqst.getDistance());
			pref.setValue(PREFERENCE_REQUEST_ETA, rqst.getEta());			
		}
		
		// A null or empty list stores an empty string, which getCurrentNewRequest treats as having
		// no landmarks.
		if (rqst.getLandMarks() != null && rqst.getLandMarks().size() != 0){
			
			StringBuilder sb = new StringBuilder();
			for (String lndMark : rqst.getLandMarks()) {
				sb.append(lndMark).append(LND_SEPARATOR);
				}
			pref.setValue(PREFERENCES_REQUEST_LANDMARKS, sb.toString());
		}
		else 
			pref.setValue(PREFERENCES_REQUEST_LANDMARKS, "");
		
		
		if (rqst.getPassengerUdid() != null){
			pref.setValue(PREFERENCE_REQUEST_CLIENT_UDID, rqst.getPassengerUdid());
		}
		else pref.setValue(PREFERENCE_REQUEST_CLIENT_UDID,"");	
		
		pref.setValue(PREFERENCE_REQUEST_CLIENT_PHONE, rqst.getPhone());
		pref.setValue(PREFERENCE_REQUEST_CLIENT_NAME, rqst.getName());		
	}
	
	public void setCurrentStatusViewRequest(String status,Context context){
		PreferencesProxy pref = new PreferencesProxy(context);
		pref.setValue(PREFERENCE_REQUEST_STATUS, status);
		// Both statuses mean there is no active request, so the stored request is overwritten with
		// a blank NewRequest. status must not be null, because equals is called on it after it has
		// been saved.
		if(status.equals("statusCancel")||status.equals("available")){
			this.setCurrentNewRequest(new NewRequest(), context);
		}
	}
	
	public String getCurrentStatusViewRequest(Context context){
		PreferencesProxy pref = new PreferencesProxy(context);
		return (String) pref.getValue(PREFERENCE_REQUEST_STATUS, PreferencesProxy.TYPE_STRING);
	}
	
	
	/**
	 * Builds a Config from the eight stored refresh values, all kept as strings; keys never
	 * written give empty strings.
	 */
	public Config getConfig(Context context){
		Config config = new Config();
		PreferencesProxy preferences = new PreferencesProxy(context);
		config.setUpdate_taxi_location_time((String) preferences.getValue(PREFERENCE_REFRESH_LOCATION_TIME, PreferencesProxy.TYPE_STRING));
		config.setUpdate_taxi_road_time((String) preferences.getValue(PREFERENCE_REFRESH_ROAD_TIME, PreferencesProxy.TYPE_STRING));
		config.setUpdate_taxi_location_time_available((String) preferences.getValue(PREFERENCE_REFRESH_TIME_AVAILABLE, PreferencesProxy.TYPE_STRING));
		config.setUpdate_taxi_location_time_busy((String) preferences.getValue(PREFERENCE_REFRESH_TIME_BUSY, PreferencesProxy.TYPE_STRING));
		config.setUpdate_taxi_location_time_booked((String) preferences.getValue(PREFERENCE_REFRESH_TIME_BOOKED, PreferencesProxy.TYPE_STRING));
		config.setUpdate_taxi_location_time_booked_less_2((String) preferences.getValue(PREFERENCE_REFRESH_TIME_BOOKED_LESS_2, PreferencesProxy.TYPE_STRING));
		config.setUpdate_taxi_location_time_booked_less_1((String) preferences.getValue(PREFERENCE_REFRESH_TIME_BOOKED_LESS_1, PreferencesProxy.TYPE_STRING));
		config.setUpdate_taxi_location_time_arrived((String) preferences.getValue(PREFERENCE_REFRESH_TIME_ARRIVED, PreferencesProxy.TYPE_STRING));
		return config;
	}
	
	public Driver getCurrentDriver(Context context)
	{
		Driver driver = new Driver();
		PreferencesProxy preferences = new PreferencesProxy(context);
		
		driver.setName((String)preferences.getValue((PREFERENCE_DRIVER_NAME),PreferencesProxy.TYPE_STRING));
		driver.setSurname((String)preferences.getValue(PREFERENCE_DRIVER_SURNAME ,PreferencesProxy.TYPE_STRING));
		driver.setStatus((String)preferences.getValue(PREFERENCE_DRIVER_STATUS ,PreferencesProxy.TYPE_STRING));
		// Read as TYPE_LONG because setCurrentDriver stores getTime() as a long. If it was never
		// saved the value is -1, giving a Date one millisecond before the epoch.
		Long date = (Long)preferences.getValue(PREFERENCE_DRIVER_DATE ,PreferencesProxy.TYPE_LONG);
		driver.setNumberId((String)preferences.getValue(PREFERENCE_DRIVER_NUMBER_ID,PreferencesProxy.TYPE_STRING));
		driver.setLicenseNumber((String)preferences.getValue(PREFERENCE_DRIVER_LICENSE_NUMBER, PreferencesProxy.TYPE_STRING));
		driver.setPhone((String)preferences.getValue(PREFERENCE_DRIVER_PHONE, PreferencesProxy.TYPE_STRING));
		
		driver.setLogingTime(new Date(date));
		// Both counters are -1 when they were never saved.
		driver.setNumberOfRequest((Integer)preferences.getValue(PREFERENCE_DRIVER_NUMBER_OF_REQUEST ,PreferencesProxy.TYPE_INTEGER));
		driver.setNumberOfCallClients((Integer)preferences.getValue(PREFERENCE_DRIVER_NUMBER_OF_CALL_CLIENTS ,PreferencesProxy.TYPE_INTEGER));
		return driver;
	}
	
	/**
	 * Reads from the singleton's driver info rather than a parameter, so setCurrentDriverInfo must
	 * have been called with a non-null value first.
	 */
	public void saveDriverInfo(Context context) {
		PreferencesProxy preferences = new PreferencesProxy(context);
		
		preferences.setValue(PREFERENCE_DRIVER_NUMBER_ID,DataModelProxy.instance().getCurrentDriverInfo().getNumber());
		preferences.setValue(PREFERENCE_DRIVER_LICENSE_NUMBER,DataModelProxy.instance().getCurrentDriverInfo().getLicense());
		preferences.setValue(PREFERENCE_DRIVER_PHONE,DataModelProxy.instance().getCurrentDriverInfo().getPhone());
		
	}

	public void saveDriverPhone(String phoneNumber, Context context) {
		PreferencesProxy preferences = new PreferencesProxy(context);
		preferences.setValue(PREFERENCE_DRIVER_PHONE,phoneNumber);
		
	}

	/**
	 * Persists the driver and its refresh config. getLogingTime must be non-null, since its time
	 * is stored as a long.
	 */
	public void setCurrentDriver(Driver currentDriver,Context context){
		PreferencesProxy preferences = new PreferencesProxy(context);
				
		preferences.setValue(PREFERENCE_DRIVER_NAME, currentDriver.getName()) ;
		preferences.setValue(PREFERENCE_DRIVER_SURNAME, currentDriver.getSurname()) ;
		preferences.setValue(PREFERENCE_DRIVER_DATE, currentDriver.getLogingTime().getTime()) ;
		preferences.setValue(PREFERENCE_DRIVER_NUMBER_OF_REQUEST, currentDriver.getNumberOfRequest()) ;
		preferences.setValue(PREFERENCE_DRIVER_NUMBER_OF_CALL_CLIENTS, currentDriver.getNumberOfCallClients()) ;
		preferences.setValue(PREFERENCE_DRIVER_STATUS, currentDriver.getStatus()) ;
		// When the location or road time is missing it is written as an empty string, so an older
		// value does not survive.
		if (currentDriver.getConfig()!=null){
			if (currentDriver.getConfig().getUpdate_taxi_location_time() != null)
				preferences.setValue(PREFERENCE_REFRESH_LOCATION_TIME, currentDriver.getConfig().getUpdate_taxi_location_time());
			else preferences.setValue(PREFERENCE_REFRESH_LOCATION_TIME, "");
			if (currentDriver.getConfig().getUpdate_taxi_road_time() != null)
				preferences.setValue(PREFERENCE_REFRESH_ROAD_TIME, currentDriver.getConfig().getUpdate_taxi_road_time());
			else preferences.setValue(PREFERENCE_REFRESH_ROAD_TIME, "");
		}
		else {
			preferences.setValue(PREFERENCE_REFRESH_LOCATION_TIME, "");
			preferences.setValue(PREFERENCE_REFRESH_ROAD_TIME, "");
		}
		// With no config, a new Config is used so that the six status-specific keys are still
		// rewritten; defaultString turns each null into an empty string.
		Config config = currentDriver.getConfig() != null ? currentDriver.getConfig() : new Config();
		preferences.setValue(PREFERENCE_REFRESH_TIME_AVAILABLE, StringUtils.defaultString(config.getUpdate_taxi_location_time_available()));
		preferences.setValue(PREFERENCE_REFRESH_TIME_BUSY, StringUtils.defaultString(config.getUpdate_taxi_location_time_busy()));
		preferences.setValue(PREFERENCE_REFRESH_TIME_BOOKED, StringUtils.defaultString(config.getUpdate_taxi_location_time_booked()));
		preferences.setValue(PREFERENCE_REFRESH_TIME_BOOKED_LESS_2, StringUtils.defaultString(config.getUpdate_taxi_location_time_booked_less_2()));
		preferences.setValue(PREFERENCE_REFRESH_TIME_BOOKED_LESS_1, StringUtils.defaultString(config.getUpdate_taxi_location_time_booked_less_1()));
		preferences.setValue(PREFERENCE_REFRESH_TIME_ARRIVED, StringUtils.defaultString(config.getUpdate_taxi_location_time_arrived()));
	} 
	/**
	 * An Integer goes through setValue's int branch, matching the TYPE_INTEGER read in
	 * getCurrentDriver.
	 */
	public void setNumberOfRequestCurrentDriver(Integer numberOfRequest,Context context){
		PreferencesProxy preferences = new PreferencesProxy(context);
		preferences.setValue(PREFERENCE_DRIVER_NUMBER_OF_REQUEST, numberOfRequest);
	}
	
	public void setNumberOfCallClients(Integer number,Context context){
		PreferencesProxy preferences = new PreferencesProxy(context);
		preferences.setValue(PREFERENCE_DRIVER_NUMBER_OF_CALL_CLIENTS, number);
	}
	
	public void setStatusCurrentDriver(String status,Context context){
		PreferencesProxy preferences = new PreferencesProxy(context);
		preferences.setValue(PREFERENCE_DRIVER_STATUS, status);
	}
	
	public CarInfo getCurrentCarInfo() {
		return currentCarInfo;
	}
	/**
	 * Keeps the object in memory and persists only its code, which getCarCode can still read in a
	 * later process. currentCarInfo must not be null.
	 */
	public void setCurrentCarInfo(CarInfo currentCarInfo, Context ctx) {
		this.currentCarInfo = currentCarInfo;
		PreferencesProxy preferences = new PreferencesProxy(ctx);
		preferences.setValue(PREFERENCE_CAR_CODE, currentCarInfo.getCode());		
	}
	
	/**
	 * Returns an empty string when no car code was ever saved.
	 */
	public String getCarCode(Context ctx) {
		PreferencesProxy preferences = new PreferencesProxy(ctx);
		String carCode = (String)preferences.getValue(PREFERENCE_CAR_CODE, PreferencesProxy.TYPE_STRING);
		return carCode;
	}	
	
	/**
	 * Memory only; null until setCurrentLocation is called.
	 */
	public Location getCurrentLocation() {
		return currentLocation;
	}
	public void setCurrentLocation(Location newCurrentLocation) {
		currentLocation = newCurrentLocation;
	}
	
	public DriverInfo getCurrentDriverInfo() {
		return currentDriverInfo;
	}

	public void setCurrentDriverInfo(DriverInfo currentDriverInfo) {
		this.currentDriverInfo = currentDriverInfo;
	}

	public boolean isSendCorrectCarIdentify() {
		return sendCorrectCarIdentify;
	}

	public void setSendCorrectCarIdentify(boolean sendCorrectCarIdentify) {
		this.sendCorrectCarIdentify = sendCorrectCarIdentify;
	}

	public boolean isNetworkConnection() {
		return networkConnection;
	}

	public void setNetworkConnection(boolean networkConnection) {
		this.networkConnection = networkConnection;
	}

	public boolean isCloseRequest() {
		return closeRequest;
	}

	public void setCloseRequest(boolean closeRequest) {
		this.closeRequest = closeRequest;
	}

	public CurrentVersion getCurrentVersion() {
		return CurrentVersion;
	}

	public void setCurrentVersion(CurrentVersion currentVersion) {
		CurrentVersion = currentVersion;
	}

	public boolean isOpenMyToolsScreen() {
		return openMyToolsScreen;
	}

	public void setOpenMyToolsScreen(boolean openMyToolsScreen) {
		this.openMyToolsScreen = openMyToolsScreen;
	}

	public String getCurrentShowScreen() {
		return currentShowScreen;
	}

	public void setCurrentShowScreen(String currentShowScreen) {
		this.currentShowScreen = currentShowScreen;
	}

	public boolean isChangeLanguage() {
		return changeLanguage;
	}

	public void setChangeLanguage(boolean changeLanguage) {
		this.changeLanguage = changeLanguage;
	}
}
