/*
 * Fetches landmarks near a coordinate from a place-search HTTP endpoint and parses the JSON body
 * into LandMarks with Gson. The request runs synchronously on the calling thread. Any failure
 * along the way is logged, and null is returned in that case.
 */
package com.ralnotec.android.logic;

import android.util.Log;

import com.google.gson.Gson;
import com.ralnotec.android.constants.Constants;
import com.ralnotec.android.data.landmarks.LandMarks;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LandMarksFacade {

    private static String TAG = LandMarksFacade.class.getSimpleName();

    public static LandMarks getLandMarks (double clientLatitude, double clientLongitude, String language, int radius)
    {
        LandMarks result = null;

        HttpClient httpClient = new DefaultHttpClient();
        try {
            // Asks for the first page of up to 50 results in JSON, restricted by the radius passed
            // as the distance parameter.
            String url = Constants.ExternalConfig.getLandmarksUrl() + "/?key="+getKey()+"&function=place.search&q=&lat="+clientLatitude+"&lon="+clientLongitude+"&format=json&pack=&language="+language+"&data_blocks=main%2Cphotos%2Ctranslate%2C&page=1&count=50&category=&categories_or=&categories_and=&distance="+radius;

            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);

            HttpEntity entity = response.getEntity();

            // The body is decoded as UTF-8 whatever charset the response declares.
            String jsonText = IOUtils.toString(new BufferedReader(new InputStreamReader(entity.getContent(), "utf-8"),512));

            Gson gson = new Gson();

            result = gson.fromJson(jsonText, LandMarks.class);
        } catch (Exception e) {
            // Network, I/O and parse errors all end here, leaving result null for the caller.
            Log.e(TAG, "", e);
        } finally {
            // Closes the connection, and with it the response stream, whatever the outcome.
            httpClient.getConnectionManager().shutdown();
        }

        return result;

    }

    /**
     * Supplies the key that is appended to every request URL.
     */
    private static String getKey()
    {
        return "YOUR_WIKIMAPIA_API_KEY";
    }
}
