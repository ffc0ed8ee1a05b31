package com.ralnotec.android.data.server;

import com.ralnotec.android.data.CarInfo;

/**
 * The reply that carries a CarInfo.
 */
public class CarInfoResponse extends ServerReply<CarInfo> {
}
