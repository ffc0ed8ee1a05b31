package com.ralnotec.android.data.server;

import com.ralnotec.android.data.DriverInfo;

/**
 * The reply that carries a DriverInfo.
 */
public class DriverInfoResponse extends ServerReply<DriverInfo> {
}
