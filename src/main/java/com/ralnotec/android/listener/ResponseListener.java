/*
 * Callback that hands a requester an outcome code (one of the four constants), the result data and
 * the caller's attached object.
 */
package com.ralnotec.android.listener;

public interface ResponseListener<T,S> {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_ERROR = 1;
    public static final int RESPONSE_CANCEL = 2;
    public static final int RESPONSE_TRY_AGAIN = 3;


    public void onResponse(int ret, T data, S attachedObject);
}
