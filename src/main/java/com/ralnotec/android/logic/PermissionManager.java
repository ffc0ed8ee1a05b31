package com.ralnotec.android.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This singleton allows to verify permission and accessibility in different areas of the application
 * 
 */
public class PermissionManager{
    private static PermissionManager instance;
    
    private PermissionManager(){ 
    }
    
    public static PermissionManager instance() { 
        if (instance == null) { 
            instance = new PermissionManager(); 
        } 
        return instance; 
    }

    
    /**
     * Check if the device has network connection in the time of calling this method
     */
    public boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();
        
        return net != null && net.isAvailable() && net.isConnected();        
    }
    
}
