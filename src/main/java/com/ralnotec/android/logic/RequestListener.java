package com.ralnotec.android.logic;

import android.content.Context;

import com.ralnotec.android.data.NewRequest;

/**
 * Implemented by LogicFacade, which opens the new request screen.
 */
public interface RequestListener {
    /**
     * This method will fire every time when new request is received 
     */
    public void startNewRequest(NewRequest newRequest, Context context);

}
