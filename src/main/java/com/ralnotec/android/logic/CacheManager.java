/*
 * Replays one driver action that was cached in preferences, once the stored driver token is
 * non-empty. The Runnable is posted on the given Handler and re-posts itself every 15 seconds
 * while the token is empty. The "cach" key selects a cancel, a delivered or a logout replay, which
 * goes through LogicFacade, and the key is then cleared.
 */
package com.ralnotec.android.logic;

import android.content.Context;
import android.os.Handler;

import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;

public class CacheManager implements Runnable {
    PreferencesProxy preferences;
    private Context ctx;
    private Handler handler;
    private static final long UPDATE_INTERVAL = 15000;

	public CacheManager(Context ctxt, Handler handle){
		preferences = new PreferencesProxy(ctxt);
        handler = handle;
        ctx = ctxt;
	}
	
	public void run() {
        // Wait until the driver is logged in before replaying the cached action
        if (((String)preferences.getValue("driverToken", PreferencesProxy.TYPE_STRING)).equals(""))
        {
            // This is the only re-post, so once the token is set a run performs at most one replay
            // and stops.
            handler.postDelayed(this, UPDATE_INTERVAL);
        }
        else
        {
            NewRequest data;
            // Any value other than the three matched below, including an empty one, replays
            // nothing but still reaches the clearing step.
            String cacheType = (String)preferences.getValue("cach", PreferencesProxy.TYPE_STRING);
            if (cacheType.equals("cacheCancel"))
            {
                // An existing current request is reused, so only its id is replaced with the
                // cached one. Storing it back first lets the following LogicFacade call act on
                // that request id.
                if (DataModelProxy.instance().getCurrentNewRequest(ctx) != null)
                    data = DataModelProxy.instance().getCurrentNewRequest(ctx);
                else
                    data = new NewRequest();
                data.setRequestId((String)preferences.getValue("cacheRequestId", PreferencesProxy.TYPE_STRING));
                DataModelProxy.instance().setCurrentNewRequest(data, ctx);
                LogicFacade.instance(ctx).cancelResponse((String)preferences.getValue("cacheCancelReason", PreferencesProxy.TYPE_STRING), ctx, null);
            }
            else if (cacheType.equals("cacheDelivered"))
            {
                if (DataModelProxy.instance().getCurrentNewRequest(ctx) != null)
                    data = DataModelProxy.instance().getCurrentNewRequest(ctx);
                else
                    data = new NewRequest();
                data.setRequestId((String)preferences.getValue("cacheRequestId", PreferencesProxy.TYPE_STRING));
                DataModelProxy.instance().setCurrentNewRequest(data, ctx);
                // The cached delivery time is read as a Long, and a null listener is passed, so
                // the outcome is not reported back here.
                LogicFacade.instance(ctx).clientDelivered(false, (Long) preferences.getValue("cacheTimeDelivered", PreferencesProxy.TYPE_LONG), ctx, null);
            }
            else if(cacheType.equals("cacheLogout"))
            {
                LogicFacade.instance(ctx).logoutDriver(ctx, null);
            }

            // Clearing the key means the same cached action is not replayed on a later run.
            preferences.setValue("cach", "");
        }

	}
	
}
