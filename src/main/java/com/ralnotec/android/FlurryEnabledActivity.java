/*
 * Ties each activity's visible lifetime to an analytics session: a Flurry session starts after the
 * base onStart and ends after the base onStop.
 */
package com.ralnotec.android;

import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;

public class FlurryEnabledActivity extends FragmentActivity

{

      @Override
      protected void onStart() {
              super.onStart();
              FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
      }

      @Override
      protected void onStop() {
              super.onStop();
              FlurryAgent.onEndSession(this);
      }
}
