/*
 * Wraps three lookups (the device geocoder, Distance Matrix and Directions) and two map helpers.
 * The network lookups share get(), which prepends the maps URL from ExternalConfig and returns the
 * whole body as text, or null. Replies are then parsed, the route by walking the JSON tree and
 * decoding its polyline, and every failure on the way is logged and turned into null. The camera
 * and pixel helpers do no I/O.
 */
package com.ralnotec.android.map.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.maps.GeoPoint;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnotec.android.constants.Constants;
import com.ralnotec.android.data.ClearAddress;
import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.data.PathData;
import com.ralnotec.android.data.google.GeoDestination;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Addresses, distances and routes for the request screens. Every lookup blocks on I/O and returns
 * null when it fails.
 */
public class MapUtil {

	private static final String TAG = MapUtil.class.getSimpleName();
	/**
	 * Pixels of space kept between the two fitted points and the map edge.
	 */
	private static final int BOUNDS_PADDING = 60;
	private static final float SINGLE_POINT_ZOOM = 15;

	/**
	 * The address at the point, its lines joined by ", ".
	 */
	public ClearAddress geoCodeAddress(LatLng point, Context context) {
		try {
			// Blocks on the geocoder and asks for a single result, the best match only.
			List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(point.latitude, point.longitude, 1);
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}
			Address address = addresses.get(0);
			StringBuilder text = new StringBuilder();
			// getMaxAddressLineIndex is the index of the last line, hence <=; it is -1 for an
			// address with no lines, which leaves the text empty.
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(address.getAddressLine(i));
			}
			ClearAddress result = new ClearAddress();
			result.setFullAddress(text.toString());
			return result;
		} catch (Exception e) {
			Log.e(TAG, "", e);
			return null;
		}
	}

	/**
	 * Distance and driving time from origin to destination (Distance Matrix).
	 */
	public static GeoDestination getDistanceETA(LatLng origin, LatLng destination, Context context) {
		String json = get("/maps/api/distancematrix/json?origins=" + origin.latitude + "," + origin.longitude
				+ "&destinations=" + destination.latitude + "," + destination.longitude);
		try {
			return json == null ? null : new Gson().fromJson(json, GeoDestination.class);
		} catch (Exception e) {
			Log.e(TAG, "", e);
			return null;
		}
	}

	/**
	 * The driving route from the taxi to the point (Directions): its points, metres and seconds.
	 */
	public static PathData getPointToDraw(Location from, double latitude, double longitude) {
		String json = get("/maps/api/directions/json?origin=" + from.getLatitude() + "," + from.getLongitude()
				+ "&destination=" + latitude + "," + longitude);
		try {
			// A failed download passes null here; the parse then throws and the catch returns
			// null.
			JsonArray routes = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("routes");
			// An empty routes array means there is no route, and it is returned as null rather
			// than as an empty path.
			if (routes.size() == 0) {
				return null;
			}
			JsonObject route = routes.get(0).getAsJsonObject();
			int distance = 0;
			int duration = 0;
			// Totals over every leg: legs of 1200 m/180 s and 800 m/120 s give 2000 m and 300 s.
			for (JsonElement leg : route.getAsJsonArray("legs")) {
				distance += leg.getAsJsonObject().getAsJsonObject("distance").get("value").getAsInt();
				duration += leg.getAsJsonObject().getAsJsonObject("duration").get("value").getAsInt();
			}
			PathData path = new PathData();
			path.setPointToDraw(decodePolyline(route.getAsJsonObject("overview_polyline").get("points").getAsString()));
			path.setDistance(distance);
			path.setDuration(duration);
			return path;
		} catch (Exception e) {
			Log.e(TAG, "", e);
			return null;
		}
	}

	/**
	 * Moves the camera to show both the client and the taxi, or the client alone while the taxi's
	 * place is unknown.
	 */
	public static void zoomToSpanPlace(NewRequest client, Location taxi, GoogleMap map, GoogleMap.CancelableCallback callback) {
		LatLng clientPoint = new LatLng(client.getLatitude(), client.getLongitude());
		// Without the taxi's location the camera centres on the client at zoom 15.
		if (taxi == null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(clientPoint, SINGLE_POINT_ZOOM), callback);
			return;
		}
		LatLngBounds bounds = LatLngBounds.builder().include(clientPoint)
				.include(new LatLng(taxi.getLatitude(), taxi.getLongitude())).build();
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, BOUNDS_PADDING), callback);
	}

	/**
	 * Metres at the given latitude as pixels at the map's current zoom.
	 */
	public static int convertMetersToPixels(double latitude, double longitude, double meters, GoogleMap map) {
		// Metres per pixel shrink with the cosine of latitude and halve with each zoom step. At
		// latitude 0 and zoom 15 this is 156543.03392 / 32768, about 4.78, so 100 metres give 20
		// pixels after the cast truncates.
		double metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, map.getCameraPosition().zoom);
		return (int) (meters / metersPerPixel);
	}

	private static String get(String path) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(Constants.ExternalConfig.getMapsUrl() + path));
			// The whole body is read as UTF-8; any exception from the request or the read ends in
			// null.
			return IOUtils.toString(new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8")));
		} catch (Exception e) {
			Log.e(TAG, "", e);
			return null;
		}
	}

	/**
	 * Decodes an encoded polyline (five bits a chunk, zig-zag signed, 1e-5 degrees).
	 */
	private static List<GeoPoint> decodePolyline(String encoded) {
		// Each value is a run of 5-bit chunks, taken as the character code minus 63 with the low
		// bits first, while the 0x20 bit marks that another chunk follows; the low bit of the
		// result is the sign. Values are deltas from the previous point, so lat and lng
		// accumulate. For example, A is 65-63=2 with no continuation, giving +1, and @ is 1, which
		// is odd, giving ~0 = -1.
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			// Each point takes two values, latitude first; a string that ends inside a pair throws
			// at charAt, which getPointToDraw catches.
			for (int i = 0; i < 2; i++) {
				int shift = 0;
				int result = 0;
				int chunk;
				do {
					chunk = encoded.charAt(index++) - 63;
					result |= (chunk & 0x1f) << shift;
					shift += 5;
				} while (chunk >= 0x20);
				delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			// Multiplying by 10 turns units of 1e-5 degrees into the microdegrees GeoPoint takes.
			points.add(new GeoPoint(lat * 10, lng * 10));
		}
		return points;
	}
}
