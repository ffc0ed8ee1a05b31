package com.ralnotec.android.data.server;

import com.ralnotec.android.data.CurrentVersion;

/**
 * The reply that carries a CurrentVersion.
 */
public class CurrentVersionResponse extends ServerReply<CurrentVersion> {
}
