/*
 * Used where a call's reply has only a message; getResponse() is null if the reply has no response
 * member.
 */
package com.ralnotec.android.data.server;

/**
 * A reply that carries no data, only a message on failure.
 */
public class ServerResponse extends ServerReply<ServerResponse.Response> {

	public static class Response {
		private String message;

		public String getMessage() {
			return message;
		}
	}
}
