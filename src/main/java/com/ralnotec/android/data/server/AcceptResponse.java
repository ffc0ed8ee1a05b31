package com.ralnotec.android.data.server;

import com.ralnotec.android.data.AcceptRequest;

/**
 * The reply that carries an AcceptRequest.
 */
public class AcceptResponse extends ServerReply<AcceptRequest> {
}
