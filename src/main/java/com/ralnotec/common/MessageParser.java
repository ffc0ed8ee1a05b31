/*
 * Turns one JSON text from the server socket into an Android Bundle. A top-level "data" object
 * wins over "message" and "error". Inside it, a "new_request" type is checked and copied field by
 * field through a NewRequest, while any other type yields just its type. Both "message" and
 * "error" texts land under the "message" key. Parsing errors are logged, and whatever was already
 * put in the Bundle is returned, possibly nothing.
 */
package com.ralnotec.common;

import android.os.Bundle;
import android.util.Log;

import com.ralnotec.android.data.NewRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {

    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ERROR = "error";
    public static final String KEY_MESSAGE_ALREADY_AUTHORIZED = "UDID.ALREADY_AUTHORIZED";
    public static final String KEY_MESSAGE_AUTHENTICATE_SUCCESSFUL = "AUTHENTICATE.SUCCESSFUL";

    private static final String TAG = MessageParser.class.getSimpleName();

    public static Bundle parseJSONFromServerThroughSocket(String stringResponse) {

        Bundle result = new Bundle();

        try {
            JSONObject jsonObjectResponse = new JSONObject(stringResponse);
            if (jsonObjectResponse.has("data")) {
                JSONObject dataJsonObject = jsonObjectResponse.getJSONObject("data");
                if (dataJsonObject.has("type")) {

                    String jsonType = dataJsonObject.getString("type");

                    if (jsonType.equals("new_request")) {

                        //A specific json
                        String tmpLat = dataJsonObject.getString("latitude");
                        String tmpLon = dataJsonObject.getString("longitude");
                        NewRequest resultRequest = new NewRequest();
                        // Empty coordinates skip the whole block, so not even the type is stored
                        // and the Bundle comes back empty.
                        if (tmpLat != null && !tmpLat.equals("") &&
                                tmpLon != null && !tmpLon.equals("")) {

                            try {
                                resultRequest.latitude = Float.valueOf(tmpLat);
                                resultRequest.longitude = Float.valueOf(tmpLon);
                                // Name and phone are copied only when name is present, non-empty
                                // and not the text "null" in any letter case. Phone is then
                                // required, and if it is missing the exception goes to the inner
                                // catch.
                                if (dataJsonObject.has("name") && !StringUtils.isEmpty(dataJsonObject.getString("name")) && !StringUtils.defaultString(dataJsonObject.getString("name")).equalsIgnoreCase("null")) {
                                    resultRequest.setName(dataJsonObject.getString("name"));
                                    resultRequest.setPhone(dataJsonObject.getString("phone"));
                                }

                            } catch (Exception e) {
                                Log.e(TAG, "Error parse param");
                                Log.e(TAG, e.getMessage(), e);
                                // A bad number or a missing phone returns the still-empty Bundle,
                                // so callers see no type at all.
                                return result;
                            }


                            result.putString("type", jsonType);
                            result.putFloat("latitude", resultRequest.latitude);
                            result.putFloat("longitude", resultRequest.longitude);
                            result.putString("name", resultRequest.getName());
                            result.putString("phone", resultRequest.getPhone());
                            // id is read after the other fields are stored, so a missing id leaves
                            // a Bundle holding type, coordinates, name and phone but no id.
                            result.putString("id", dataJsonObject.getString("id"));
                        }
                    } else {

                        result.putString("type", jsonType);
                    }

                }
            } else if (jsonObjectResponse.has("message")) {
                String message = jsonObjectResponse.getString("message");
                result.putString("message", message);
            } else if (jsonObjectResponse.has("error")) {
                String message = jsonObjectResponse.getString("error");
                result.putString("message", message);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return result;
    }

}
