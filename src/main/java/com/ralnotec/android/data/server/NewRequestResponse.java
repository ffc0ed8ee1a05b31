package com.ralnotec.android.data.server;

import com.ralnotec.android.data.NewRequest;

/**
 * The reply that carries a NewRequest.
 */
public class NewRequestResponse extends ServerReply<NewRequest> {
}
