package com.ralnotec.android.data.server;

import com.ralnotec.android.data.Driver;

/**
 * The reply that carries a Driver.
 */
public class LoginTaxiResponse extends ServerReply<Driver> {
}
