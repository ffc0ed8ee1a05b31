/*
 * Filters incoming location fixes, stores the accepted ones and reports them through LogicFacade.
 * When a fix is rejected and the stored fix is stale, it runs a repeating GPS alert. A rejected
 * fix in locationChanged leads to prepareToSignalLocationProblem, which schedules a single shared
 * notifier on a static Handler. After two minutes the notifier either ends the cycle, if a fresh
 * fix has arrived, or re-posts itself, plays a sound, brings the app forward and broadcasts. The
 * static flags track whether a notifier is pending and whether the first sound has played in the
 * current cycle; shutdown cancels the cycle and stops the sounds.
 */
package com.ralnotec.android.logic;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.ralnotec.android.R;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.common.FlurryLog;
import com.ralnotec.common.Tools;

public class LocationFacade {
    private static String TAG = LocationFacade.class.getSimpleName();

    private static MediaPlayer mpGPSIssueFirst;
    private static MediaPlayer mpGPSIssueReminder;

    /**
     * Created when the class initialises, so it is bound to the looper of the thread that first
     * loads this class.
     */
    private static Handler handler = new Handler();
    private static Runnable timeNotifyGPSIssue = null;
    /**
     * Keeps scheduleGPSIssueNotification from posting the notifier a second time while one is
     * pending.
     */
    private static boolean isLowGPSNotificationScheduled = false;
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Set back to true by resetGPSIssueNotification, so each new alert cycle opens with the first
     * sound.
     */
    private static boolean isFirstTimeSignal = true;

    /**
     * Both players are created together, keyed on the first one being null. A failure is only
     * logged, and the callers skip any player that is still null.
     */
    private static void initSounds (Context ctx)
    {
        try
        {
            if (mpGPSIssueFirst == null)
            {
                mpGPSIssueFirst = MediaPlayer.create(ctx, R.raw.alarm_frenzy );
                mpGPSIssueReminder = MediaPlayer.create(ctx, R.raw.attention_seeker );
            }
        }catch(Exception ex) {
            Log.e(TAG, "Issue initializing media players", ex);
        }
    }

    public static void signalGPSIssueReminder (Context ctx)
    {
        initSounds (ctx);

        try
        {
            Tools.bringAppFront(ctx, "location error");

            // If the first player could not be created, every call plays the reminder, and the
            // flag stays true.
            if (isFirstTimeSignal && mpGPSIssueFirst != null)
            {
                mpGPSIssueFirst.start();
                isFirstTimeSignal = false;
            }
            else
            {
                if (mpGPSIssueReminder != null)
                    mpGPSIssueReminder.start();
            }
        }catch(Exception ex) {
            Log.e(TAG, "Issue playing GPSIssue Reminder", ex);
        }
    }

    /**
     * The do-while(false) lets each check break out with the current verdict. Lower getAccuracy
     * values mean a tighter fix.
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation, Context ctx) {
        boolean isBetter = false;

        do
        {
            // Zero coordinates and accuracies of zero or above 2000 m are rejected before any
            // comparison is made.
            if (location == null || location.getLongitude() == 0 || location.getLatitude() == 0 ||
                location.getAccuracy() > 2000 || location.getAccuracy() == 0) break; // bad location

            if (currentBestLocation == null) {
                // A new location is always better than no location
                isBetter = true;
                break;
            }

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // TWO_MINUTES is 120000 ms. For example, a fix taken 150 s after the stored one is
            // accepted whatever its accuracy, and one taken 150 s before it is rejected.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isBetter = true;
                break;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                break;
            }

            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

            // Example for a newer fix from the same provider: an accuracy of 150 against 20 (delta
            // 130) is accepted, while 250 against 20 (delta 230 > 200) is rejected.
            if (isMoreAccurate) {
                isBetter = true;
                break;
            } else if (isNewer && !isLessAccurate) {
                isBetter = true;
                break;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                isBetter = true;
            }
        }while (false);

        return isBetter;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private static void scheduleGPSIssueNotification(final Context ctx)
    {
        if (!isLowGPSNotificationScheduled)
        {
            // The first check comes two minutes after the rejected fix.
            handler.postDelayed(getGPSIssueNotifier(ctx), TWO_MINUTES);
            isLowGPSNotificationScheduled = true;
        }
    }

    /**
     * The Runnable is created once, so it keeps using the Context from the first call. Being the
     * same instance is what lets removeCallbacks cancel it.
     */
    private static synchronized Runnable getGPSIssueNotifier(final Context ctx)
    {
        if (timeNotifyGPSIssue == null)
        {
            timeNotifyGPSIssue = new Runnable(){
                @SuppressWarnings("ConstantConditions")
                @Override
                public void run() {
                    Location lastKnownLocation = DataModelProxy.instance().getCurrentLocation();

                    // A fix no older than 90 s ends the alert cycle. Otherwise the Runnable
                    // re-posts itself every two minutes, sounds the alert and broadcasts.
                    if (lastKnownLocation != null && ((System.currentTimeMillis() - lastKnownLocation.getTime()) <= 90 * 1000))
                    {
                        isLowGPSNotificationScheduled = false;
                    }
                    else
                    {
                        // Keep re-scheduling the GPS issue notification until a fresh location arrives
                        handler.postDelayed(timeNotifyGPSIssue, TWO_MINUTES);
                        isLowGPSNotificationScheduled = true;
                        signalGPSIssueReminder(ctx);
                        // The "location is not determined" extra is added only when the GPS
                        // provider itself is switched off.
                        Intent intentBroadcast = new Intent("com.eztoplan.android.chat.MESSAGE");
                        intentBroadcast.putExtra("location error", true);

                        if (!gpsLocationEnabled(ctx))
                            intentBroadcast.putExtra("location is not determined", true);

                        ctx.sendBroadcast(intentBroadcast);
                    }
                }
            };
        }

        return timeNotifyGPSIssue;
    }

    /**
     * Checks only the GPS provider; the network provider is not considered.
     */
    public static boolean gpsLocationEnabled (Context ctx)
    {
        LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }

    /**
     * Returns true when the fix was accepted. A rejected fix returns false and may start the alert
     * cycle.
     */
    public static boolean locationChanged (Location location, Context ctx)
    {
        boolean isLocationUpdated = true;
        if (isBetterLocation(location, DataModelProxy.instance().getCurrentLocation(), ctx))
        {
            Log.i("location", "2- inside better location / provider = " + location.getProvider());
            FlurryLog.onGpsAccuracy(location.getAccuracy(), Tools.getBatteryLevel(ctx), Tools.isWifiEnabled(ctx));
            LogicFacade.instance(ctx).updateMyLocation((float) location.getLatitude(), (float) location.getLongitude(), location.getAccuracy(), ctx);
            // Stored after the update call, so this fix becomes the reference for the next
            // isBetterLocation comparison.
            DataModelProxy.instance().setCurrentLocation(location);
            // An accepted fix cancels any pending alert and re-arms the first sound.
            resetGPSIssueNotification(ctx);
        }
        else
        {
            prepareToSignalLocationProblem (ctx);
            isLocationUpdated = false;
        }

        return isLocationUpdated;
    }

    public static void prepareToSignalLocationProblem (Context ctx)
    {
        // A stored fix that is still fresh (at most 90 s old) cancels the alert even though the
        // new fix was rejected. A stale or missing fix schedules the alert instead.
        Location curLocation = DataModelProxy.instance().getCurrentLocation();
        if (curLocation != null && ((System.currentTimeMillis() - curLocation.getTime()) <= 90 * 1000))
            resetGPSIssueNotification(ctx);
        else
            scheduleGPSIssueNotification(ctx);
    }

    /**
     * The callback is removed only when one is pending. The flags are reset either way, so the
     * next cycle starts clean.
     */
    private static void resetGPSIssueNotification (Context ctx)
    {
        isFirstTimeSignal = true;

        if (isLowGPSNotificationScheduled)
            handler.removeCallbacks(getGPSIssueNotifier(ctx));

        isLowGPSNotificationScheduled = false;
    }

    /**
     * Cancels any pending alert and stops whichever sound is currently playing. A stopped sound is
     * paused and rewound, so the player can start it again.
     */
    public static void shutdown (Context ctx)
    {
        resetGPSIssueNotification(ctx);

        if (mpGPSIssueFirst != null && mpGPSIssueFirst.isPlaying()) {
            mpGPSIssueFirst.pause();
            mpGPSIssueFirst.seekTo(0);
        }

        if (mpGPSIssueReminder != null && mpGPSIssueReminder.isPlaying()) {
            mpGPSIssueReminder.pause();
            mpGPSIssueReminder.seekTo(0);
        }
    }
}
