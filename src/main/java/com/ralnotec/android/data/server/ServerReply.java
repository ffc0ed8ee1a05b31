/*
 * Each subclass fixes T, so the type of response survives erasure and the mapper can build it;
 * code is 0 when the reply has none.
 */
package com.ralnotec.android.data.server;

/**
 * The shape of every server reply, {"response": ..., "code": N}, with the response typed by the
 * subclass that Gson maps the reply onto.
 */
public abstract class ServerReply<T> {
	private int code;
	private T response;

	public int getCode() {
		return code;
	}

	public T getResponse() {
		return response;
	}
}
