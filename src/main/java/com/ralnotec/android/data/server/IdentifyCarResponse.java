package com.ralnotec.android.data.server;

/**
 * The reply that carries an IdentifyCar.
 */
public class IdentifyCarResponse extends ServerReply<IdentifyCar> {
}
