package com.ralnotec.android.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.ralnotec.android.R;
import com.ralnotec.android.constants.Constants;
import com.ralnotec.android.data.server.AcceptResponse;
import com.ralnotec.android.data.server.CarInfoResponse;
import com.ralnotec.android.data.server.CurrentVersionResponse;
import com.ralnotec.android.data.server.DriverInfoResponse;
import com.ralnotec.android.data.server.IdentifyCarResponse;
import com.ralnotec.android.data.server.LoginTaxiResponse;
import com.ralnotec.android.data.server.NewRequestResponse;
import com.ralnotec.android.data.server.ServerResponse;
import com.ralnotec.android.listener.ResponseListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Proxy class for communicating with the taxi backend server.<br/>
 * It uses an {@link AsyncTask} in order to send the request to the
 * server without blocking the UI.
 * 
 */
public class ServerProxy {

	private static final String TAG = ServerProxy.class.getSimpleName()
			.toString();

	/**
	 * static member for the singleton implementation
	 */
	private static ServerProxy instance;

	/**
	 * server url to be used.
	 */
	private static final String SERVER_URL = Constants.ExternalConfig.getServerUrl();

	/**
	 * key for indicating the response handler object for the current request
	 */
	public static final String RESPONSE_LISTENER = "RESPONSE_LISTENER";
	/**
	 * key for indicating the item that should be requested from the rest api
	 * for the current request
	 */
	public static final String REQUEST_ITEM = "REQUEST_ITEM";
	/**
	 * key for indicating the method for the current request
	 */
	public static final String REQUEST_TYPE = "requestType";
	/**
	 * key for indicating the class used for de-serializing the response from
	 * server for the current request
	 */
	public static final String RESPONSE_CLASS = "RESPONSE_CLASS";
	/**
	 * key for indicating the response id of the handler method of the response
	 * handler for the current request
	 */
	public static final String RESPONSE_METHOD = "RESPONSE_METHOD";

	/**
	 * Constant for Request method of "get"
	 */
	public static final String REQUEST_TYPE_GET = "get";

	/**
	 * Constant for Request method of "post"
	 */
	public static final String REQUEST_TYPE_POST = "post";

	/**
	 * Key for WSSE signature of single-use token
	 */
	public static final String HEADER_KEY_AUTH_TOKEN = "Auth-token";

	/**
	 * Key for WSSE signature of car code
	 */
	public static final String HEADER_KEY_AUTH_CAR_CODE = "Auth-car-code";

	/**
	 * Status for server response
	 */
	public static final String RESPONSE_OK = "ok";

	/**
	 * flag value for the requests that don't need the request id
	 */
	public static final String UNKNOWN_RESPONSE = "UNKNOWN_RESPONSE";
	// --------------------------------------------
	// ----------- urls
	// --------------------------------------------

	public static final String URL_CAR_INFO = "/car/info";

	public static final String URL_CURRENT_VERSION = "/service/current-version";

	public static final String URL_CAR_IDENTIFY = "/service/identify";

	public static final String URL_BIND_CAR = "/service/bind-car";

	public static final String URL_LOGIN_TAXI = "/service/login-taxi";

	public static final String URL_LOGOUT_TAXI = "/service/logout-taxi";

	public static final String URL_SEND_LOG = "/service/store-mobile-log";

	public static final String URL_DRIVER_EDIT_PHONE = "/driver/edit-phone";

	public static final String URL_DRIVER_INFO = "/driver/info";

	public static final String URL_REQUEST_ACCEPT = "/request/accept";

	public static final String URL_REQUEST_REJECT = "/request/reject";

	public static final String URL_REQUEST_CANCEL = "/request/cancel";

	public static final String URL_DRIVER_STATUS_ARRIVED = "/taxi/status/arrived";

	public static final String URL_DRIVER_STATUS_ON_BOARED = "/taxi/status/on-board";

	public static final String URL_DRIVER_STATUS_DELIVERED = "/taxi/status/delivered";

	public static final String URL_UPDATE_LOCATION = "/taxi/location";

	public static final String URL_DRIVER_CHANGE_STATUS = "/taxi/change-status";

	public static final String URL_GET_ACTIVE_REQUEST = "/taxi/get-active-request";

	public static final String URL_DRIVER_UPDATE_NOTIFICATION = "/service/update-notification-token";

	// ------------------------------------------------------------
	// --------------- request or response param keys
	// ------------------------------------------------------------
	public static final String PARAM_KEY_AUTH_DEVICE = "udid";

	public static final String PARAM_KEY_AUTH_OS = "os";

	public static final String PARAM_KEY_VERSION = "version";

	public static final String PARAM_KEY_CAR_CODE = "car-code";

	public static final String PARAM_KEY_LICENSE_NUMBER = "driver-license";

	public static final String PARAM_KEY_ID = "id";

	public static final String PARAM_KEY_STATUS = "status";

	public static final String PARAM_KEY_LATITUDE = "latitude";

	public static final String PARAM_KEY_LONGITUDE = "longitude";

	public static final String PARAM_KEY_TIME = "time";

	public static final String PARAM_KEY_DISTANCE = "distance";

	public static final String PARAM_KEY_ACCURACY = "accuracy";
	
	public static final String PARAM_KEY_REASON = "reason";

	public static final String PARAM_KEY_USER_TYPE = "user-type";

	public static final String PARAM_KEY_PUSH_NOTIFICATION_TOKEN = "notificationToken";

	public static final String PARAM_KEY_PREV_PHONE = "prev-phone";

	public static final String PARAM_KEY_NEW_PHONE = "new-phone";

	public static final String PARAM_KEY_NUMBER = "driver-number";

	public static final String PARAM_VALUE_AUTH_OS = "android.gcm";

	public static final String PARAM_KEY_LOG = "log";

	/**
	 * Returns the singleton instance
	 * 
	 * @return instance
	 */
	public static ServerProxy instance() {
		// Created lazily on first call. AsyncTask.execute also has to run on the main thread, so
		// callers use this from there.
		if (instance == null) {
			instance = new ServerProxy();
		}
		return instance;
	}

	/**
	 * Private constructor.
	 */
	private ServerProxy() {

	}

	/**
	 * Sends the request to the server using POST method
	 * 
	 * @param params
	 * @param context
	 */
	public void sendPostRequest(HashMap<String, Object> params,
			Context context) {
		// Each request keeps its own context, which onPostExecute reads.
		try {
			ServerRequestRunner serverRequestRunner = new ServerRequestRunner(context);
			// The type key is written into the caller's own map, and that same map is read later
			// on the background thread.
			params.put(REQUEST_TYPE, REQUEST_TYPE_POST);
			serverRequestRunner
					.execute(params);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Sends the request to the server using GET method
	 * 
	 * @param params
	 * @param context
	 */
	public void sendGetRequest(HashMap<String, Object> params,
			Context context) {
		ServerRequestRunner serverRequestRunner = new ServerRequestRunner(context);
		params.put(REQUEST_TYPE, REQUEST_TYPE_GET);
		serverRequestRunner
				.execute(params);
	}

	/**
	 * AsyncTask worker thread for communicating with the taxi backend server.
	 * Generates the request parameters and invokes and execute sending request
	 * to the server.
	 * 
	 */
	private class ServerRequestRunner extends
			AsyncTask<HashMap<String, Object>, Void, Object> {

		/**
		 * Context of the sender of the current request
		 */
		private final Context context;

		ServerRequestRunner(Context context) {
			this.context = context;
		}

		/**
		 * handler method for the current request
		 */
		private String responseMethod;

		/**
		 * response handler of the current request
		 */
		@SuppressWarnings("rawtypes")
		ResponseListener listener;

		/**
		 * Class used for de-serializing the response from server for the current
		 * request
		 */
		@SuppressWarnings("rawtypes")
		Class responseClass = null;

		/**
		 * Accepts the parameters from sender of request and generate and send
		 * the final request object using a background thread
		 * 
		 * @param params
		 *            request parameter map
		 */
		@Override
		protected Object doInBackground(HashMap<String, Object>... params) {
			// Without a parameter map no listener is known, so nothing is reported for such a
			// call.
			if (params != null && params.length >= 1) {
				HashMap<String, Object> hashMap = (HashMap<String, Object>) params[0];
				JSONObject jsonPostParams = new JSONObject();
				// variable used for GET type requests
				String getParamListStr = "?";
				String requestItem = null;
				String requestType = (String) hashMap.get(REQUEST_TYPE);
				String reqHeaderToken = null;
				String reqHeaderCarCode = null;
				// convert parameters to either JSON objects for POST request
				// type,
				// or URL parameters for GET request type
				for (String key : hashMap.keySet()) {
					// special keys
					if (RESPONSE_LISTENER.equalsIgnoreCase(key)) {
						// Each send creates a new runner, so these fields hold one request's
						// handler only.
						listener = (ResponseListener<String, Object>) hashMap
								.get(key);
						continue;
					} else if (RESPONSE_CLASS.equalsIgnoreCase(key)) {
						responseClass = (Class<Object>) hashMap.get(key);
						continue;
					} else if (RESPONSE_METHOD.equalsIgnoreCase(key)) {
						responseMethod = (String) hashMap.get(key);
						continue;
					} else if (REQUEST_ITEM.equalsIgnoreCase(key)) {
						requestItem = (String) hashMap.get(key);
						continue;
					} else if (REQUEST_TYPE.equalsIgnoreCase(key)) {
						continue;
					} else if (HEADER_KEY_AUTH_CAR_CODE.equalsIgnoreCase(key)) {
						reqHeaderCarCode = (String) hashMap.get(key);
						continue;
					} else if (HEADER_KEY_AUTH_TOKEN.equalsIgnoreCase(key)) {
						reqHeaderToken = (String) hashMap.get(key);
						continue;
					}
					// other keys
					else {
						Object value = (Object) hashMap.get(key);
						try {
							if (value != null) {
								// requestType is always set by sendPostRequest or sendGetRequest
								// before execute, so it is not null here.
								if (requestType.equals(REQUEST_TYPE_POST)) {
									jsonPostParams.put(key, value);
								} else {
									// for get requests
									getParamListStr = getParamListStr + key
											+ "=" + URLEncoder.encode(value.toString(), "UTF-8") + "&";
								}
							}
						} catch (Exception e) {
							Log.d(TAG, e.getMessage(), e);
						}
					}
				}
				// Drops the trailing '&'. For example, "?id=5&status=1&" becomes "?id=5&status=1".
				// With no parameters the string stays "?" (length 1), and a GET URL then ends in
				// "?".
				if (getParamListStr.length() > 2) {
					getParamListStr = getParamListStr.substring(0,
							getParamListStr.length() - 1);
				}
				// requestItem is a path such as URL_CAR_INFO. If REQUEST_ITEM is absent, the text
				// "null" is appended.
				String requestUrl = SERVER_URL + requestItem;
				Log.d(TAG, "Request Url =" + requestUrl);

				// launching the request to server
				Object responseObj = null;

				DefaultHttpClient httpClient = null;
				try {
					httpClient = new DefaultHttpClient();
					// Set the timeout in milliseconds until a connection is
					// established.
					int timeoutConnection = 20000;
					HttpConnectionParams.setConnectionTimeout(
							httpClient.getParams(), timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT)
					// in milliseconds which is the timeout for waiting for
					// data.
					int timeoutSocket = 30000;
					HttpConnectionParams.setSoTimeout(httpClient.getParams(),
							timeoutSocket);

					// disable "EXPECT: 100 continue" headers
					HttpProtocolParams.setUseExpectContinue(
							httpClient.getParams(), false);

					// Timeouts of 20 s to connect and 30 s per read apply to both GET and POST.
					HttpRequestBase requestBase = createHTTPRequest(
							jsonPostParams, getParamListStr, requestType,
							requestUrl);

					setAuthHeaders(reqHeaderToken, reqHeaderCarCode,
							requestBase);
					// execute request and get response
					HttpResponse response = httpClient.execute(requestBase);
					// The status code is stored first, so the listener gets it as an Integer
					// whenever no response class is given, the body is skipped below, or Gson
					// fails on an error status. An exception before this line, or a success
					// whose body Gson fails to map, leaves the result null, which is reported as
					// a connection error.
					responseObj = response.getStatusLine().getStatusCode();
					// The body is read as UTF-8 before any parsing so it can be logged in full.
					String responseStr = EntityUtils.toString(
							response.getEntity(), "UTF-8");
					Log.d(TAG,
							"StatusCode: "
									+ response.getStatusLine().getStatusCode()
									+ ", Response is: " + responseStr);

					// handling response
					if (responseClass != null) {
						try {
							// Empty bodies, and bodies starting with the empty "response" array or
							// the cancel-success array, are not mapped onto responseClass. The
							// Integer status from above is passed on in their place.
							if (responseStr != null
									&& !responseStr.equals("")
									&& (responseStr.indexOf("{\"response\":[],") != 0 && responseStr
											.indexOf("{\"response\":[\"Cancel successfully canceled\"],") != 0)) {
								Gson gson = new Gson();
								responseObj = gson.fromJson(responseStr,
										responseClass);
							}
						} catch (Exception ex) {
							Log.e(TAG, "", ex);
							if (responseObj.equals(HttpStatus.SC_OK)
									|| responseObj.equals(HttpStatus.SC_CREATED)) {
								responseObj = null;
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					// The connection manager is shut down after every request, whatever its
					// outcome.
					if (httpClient != null
							&& httpClient.getConnectionManager() != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
				return responseObj;
			}
			return null;
		}

		/**
		 * Build Http method for the given input parameter
		 * 
		 * @param jsonPostParams
		 *            request parameters for POST method
		 * @param getParamListStr
		 *            request parameters for GET method
		 * @param requestType
		 *            Request method
		 * @param requestUrl
		 *            request Url
		 * @return HttpRequestBase object
		 * @throws UnsupportedEncodingException
		 */
		private HttpRequestBase createHTTPRequest(JSONObject jsonPostParams,
				String getParamListStr, String requestType, String requestUrl)
				throws UnsupportedEncodingException {
			HttpRequestBase requestObj = null;
			if (requestType.equals(REQUEST_TYPE_POST)) {
				HttpPost httpPost = new HttpPost(requestUrl);
				String stringEntity = "";
				// A POST with no plain parameters is sent with no body at all, not with "{}".
				if (jsonPostParams.length() > 0) {
					stringEntity = jsonPostParams.toString();
				}
				// "UTF8" is the charset name passed to StringEntity for the JSON text.
				if (!stringEntity.equals("")) {
					httpPost.setEntity(new StringEntity(stringEntity, "UTF8"));
				}
				requestObj = httpPost;
			} else {
				// GET parameters are appended to the URL as built, "?" included.
				HttpGet httpGet = new HttpGet(requestUrl + getParamListStr);
				requestObj = httpGet;
			}

			Log.d(TAG, "Request Url =" + requestUrl + getParamListStr);
			return requestObj;
		}

		/**
		 * Set Authentication headers <br/>
		 * Set sign data in WSSE format if info is available
		 * 
		 * @param reqHeaderToken
		 *            single-use token
		 * @param reqHeaderCarCode
		 *            car-code
		 * @param requestBase
		 *            request object
		 */
		private void setAuthHeaders(String reqHeaderToken,
				String reqHeaderCarCode, HttpRequestBase requestBase) {
			// Each header is added only when its value was supplied; a null leaves it out.
			if (reqHeaderToken != null) {
				// set sign-token header
				requestBase.setHeader(HEADER_KEY_AUTH_TOKEN, reqHeaderToken);
			}
			if (reqHeaderCarCode != null) {
				// set header for wsse
				requestBase.setHeader(HEADER_KEY_AUTH_CAR_CODE,
						reqHeaderCarCode);
			}
		}

		/**
		 * handles the response from server
		 * 
		 * @param responseObj
		 *            de-serialized response
		 */
		@Override
		protected void onPostExecute(Object responseObj) {
			super.onPostExecute(responseObj);
			// With no listener the result is dropped, including errors.
			if (listener != null) {
				// response category: 1 for errors, 0 for success
				if (responseObj == null) {
					listener.onResponse(
							ResponseListener.RESPONSE_ERROR,
							responseMethod, context.getResources().getString(
									R.string.server_connection_error));
				} else {
					// A 200 or 201 status falls through to the success call with the Integer
					// itself as payload. Any other status reports the generic server error.
					if (responseObj instanceof Integer) {
						if ((Integer) responseObj == HttpStatus.SC_OK
								|| (Integer) responseObj == HttpStatus.SC_CREATED) {
							// do nothing
						} else {
						listener.onResponse(
							ResponseListener.RESPONSE_ERROR,
							responseMethod, context.getResources().getString(
									R.string.server_error));
							return;
						}
					} else if (responseObj instanceof ServerResponse) {
						ServerResponse response = (ServerResponse) responseObj;
						if (response.getCode() == HttpStatus.SC_OK
								|| response.getCode() == HttpStatus.SC_CREATED) {
							// do nothing
						} else {
							if ((((ServerResponse) responseObj).getResponse() != null)
									&& (((ServerResponse) responseObj)
											.getResponse().getMessage() != null)) {
								// On a WSSE authentication failure the listener is never called.
								// Only the re-identify broadcast is sent, and the method returns.
								if ("WSSE_AUTHENTICATION.FAILED"
										.equals(response.getResponse()
												.getMessage())) {
									Intent intent = new Intent(
											"com.ralnotec.android.ACTION_REIDENTIFY");
									context.sendBroadcast(intent);
								} else {
									listener.onResponse(
											ResponseListener.RESPONSE_ERROR,
											responseMethod, response
													.getResponse().getMessage());
								}
							} else {
								listener.onResponse(
										ResponseListener.RESPONSE_ERROR,
										responseMethod, context.getResources()
												.getString(R.string.server_error));
							}
							return;
						}
					} else if (responseObj instanceof IdentifyCarResponse) {
						IdentifyCarResponse response = (IdentifyCarResponse) responseObj;
						if (response.getCode() == HttpStatus.SC_OK
							|| response.getCode() == HttpStatus.SC_CREATED) {
						// Only the inner response is handed to the listener on success.
						responseObj = response.getResponse();
						} else {
							listener.onResponse(
								ResponseListener.RESPONSE_ERROR,
								responseMethod, context.getResources().getString(
										R.string.server_error));
							return;
						}
					} else if (responseObj instanceof CarInfoResponse) {
						CarInfoResponse response = (CarInfoResponse) responseObj;
						if (response.getCode() == HttpStatus.SC_OK
							|| response.getCode() == HttpStatus.SC_CREATED) {
						responseObj = response.getResponse();
						} else {
							// The server's message text is forwarded to the listener as the error, or
							// the generic server error when the reply has no inner response.
							listener.onResponse(
							ResponseListener.RESPONSE_ERROR,
							responseMethod, response.getResponse() != null ? response.getResponse().getMessage()
									: context.getResources().getString(R.string.server_error));
							return;
						}
					} else if (responseObj instanceof DriverInfoResponse) {
						DriverInfoResponse response = (DriverInfoResponse) responseObj;
						if (response.getCode() == HttpStatus.SC_OK
							|| response.getCode() == HttpStatus.SC_CREATED) {
						responseObj = response.getResponse();
						} else {
							listener.onResponse(
							ResponseListener.RESPONSE_ERROR,
							responseMethod, response.getResponse() != null ? response.getResponse().getMessage()
									: context.getResources().getString(R.string.server_error));
							return;
						}
					} else if (responseObj instanceof CurrentVersionResponse) {
						CurrentVersionResponse response = (CurrentVersionResponse) responseObj;
						if (response.getCode() == HttpStatus.SC_OK
							|| response.getCode() == HttpStatus.SC_CREATED) {
						responseObj = response.getResponse();
						} else {
							listener.onResponse(
							ResponseListener.RESPONSE_ERROR,
							responseMethod, response.getResponse() != null ? response.getResponse().getMessage()
									: context.getResources().getString(R.string.server_error));
							return;
						}
					} else if (responseObj instanceof NewRequestResponse) {
						NewRequestResponse response = (NewRequestResponse) responseObj;
						if (response.getCode() == HttpStatus.SC_OK
							|| response.getCode() == HttpStatus.SC_CREATED) {
						responseObj = response.getResponse();
						} else {
							// This error is reported with a null message, not a text.
							listener.onResponse(
							ResponseListener.RESPONSE_ERROR,
							responseMethod, null);
							return;
						}
					} else if (responseObj instanceof AcceptResponse) {
						AcceptResponse response = (AcceptResponse) responseObj;
						if (response.getCode() == HttpStatus.SC_OK
							|| response.getCode() == HttpStatus.SC_CREATED) {
						responseObj = response.getResponse();
						} else {
							listener.onResponse(
							ResponseListener.RESPONSE_ERROR,
							responseMethod, response.getResponse() != null ? response.getResponse().getMessage()
									: context.getResources().getString(R.string.server_error));
							return;
						}
					}
					
					else if (responseObj instanceof LoginTaxiResponse) {
						LoginTaxiResponse response = (LoginTaxiResponse) responseObj;
						if (response.getCode() == HttpStatus.SC_OK
							|| response.getCode() == HttpStatus.SC_CREATED) {
						responseObj = response.getResponse();
						} else {
							listener.onResponse(
							ResponseListener.RESPONSE_ERROR,
							responseMethod, response.getResponse() != null ? response.getResponse().getMessage()
									: context.getResources().getString(R.string.server_error));
							return;
						}
					}

					// report response
					listener.onResponse(
							ResponseListener.RESPONSE_OK,
							responseMethod, responseObj);
				}
			}
		}
	}/* End of Server Request Runner */
}
