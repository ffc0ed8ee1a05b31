/*
 * Draws the route from the taxi's current position to the client on a Google map and keeps the
 * camera framing both, unless the user has moved the map. onStart does the one-time setup: it
 * binds the map and buttons, picks phone or tablet pins, reads the request and draws a first
 * route. Each later notifyLocationChange fetches the route again on an AsyncTask and redraws on
 * the UI thread. The camera listener, the zoom callback and the redraw share the autoChange and
 * manualPosition flags to tell programmatic camera moves from user gestures, so a user pan stops
 * auto-zoom until the locator button is pressed.
 */
package com.ralnotec.android.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;
import com.ralnotec.android.OnViewRequestButtonActions;
import com.ralnotec.android.R;
import com.ralnotec.android.SmartTaxiApplication;
import com.ralnotec.android.data.Config;
import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.data.PathData;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.map.utils.MapUtil;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.common.Tools;

import java.util.ArrayList;
import java.util.List;

public class ViewMapRequestFragment extends Fragment implements View.OnClickListener, RequestStatusUpdate{

	/**
	 * Starts as 30 and is overwritten in onCreateView with a millisecond value; being static, it
	 * is shared by every instance.
	 */
	private static int TIME_REFRESH_PATH = 30;
	private static String TAG = ViewMapRequestFragment.class.getSimpleName();
	private Button btnMap;
	private Button btnNavigator;
	private ImageButton locator;
	private GoogleMap mapView;
	private BitmapDrawable pinClient;
	private BitmapDrawable pinTaxi;
	
	/**
	 * Current request, read once in onStart; while it is null, drawTaxiClientPath draws nothing.
	 */
	private NewRequest client;
	/**
	 * Latest taxi fix from DataModelProxy; it can be null before any location has arrived.
	 */
	private Location taxiLocation;
	
	private OnViewRequestButtonActions parentListener;
	/**
	 * Kept across onCreateView calls and returned again instead of inflating a new layout.
	 */
	View rootView = null;
	/**
	 * True after a camera move this code did not start; while it is true, route results skip
	 * clearing, drawing and zooming the map.
	 */
	boolean manualPosition = false;
	/**
	 * Set just before a programmatic camera move so that the next camera-change callback is taken
	 * as this code's own and consumed.
	 */
	boolean autoChange = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Config config = DataModelProxy.instance().getConfig(getActivity());
		// The config value is treated as seconds and stored as milliseconds, with the previous
		// value passed to Tools.parseInt as the fallback: "20" gives 20000. A result of 0 is
		// replaced by 30000.
		ViewMapRequestFragment.TIME_REFRESH_PATH = ( Tools.parseInt(config.getUpdate_taxi_road_time(), ViewMapRequestFragment.TIME_REFRESH_PATH) * 1000 ); 
		if(ViewMapRequestFragment.TIME_REFRESH_PATH==0)
			ViewMapRequestFragment.TIME_REFRESH_PATH=30000;
		
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.view_request_map_layout, container, false);
		} 
		else {
			// A reused view may still be attached to its old container, so it is detached first;
			// Android refuses to add a view that already has a parent.
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}
	@Override
	public void onAttach(Activity activity) {
		this.parentListener = (OnViewRequestButtonActions) activity;
		super.onAttach(activity);
	}
	@Override
	public void onStart() {
		// locator doubles as a run-once guard: onStart runs on every return to the foreground, but
		// listeners, pins and the first draw are set up only the first time.
		if(locator==null){
			locator = (ImageButton) getActivity().findViewById(R.id.myLocator);
			locator.setOnClickListener(this);
			SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.request_view_map);
			mapView = mapFragment.getMap();
			mapView.getUiSettings().setZoomControlsEnabled(false);
			initChangeListener();
			
			// Only the exact string "Tablet" selects the plain drawables; any other value gets the
			// _smart set.
			String type = LogicFacade.instance(getActivity()).getTypePhone(getActivity());
			if(type.equals("Tablet")){
				pinClient = (BitmapDrawable) getResources().getDrawable(R.drawable.pin_client);
				pinTaxi = (BitmapDrawable) getResources().getDrawable(R.drawable.pin_available);
			}
			else{
				pinClient = (BitmapDrawable) getResources().getDrawable(R.drawable.pin_client_smart);
				pinTaxi = (BitmapDrawable) getResources().getDrawable(R.drawable.pin_available_smart);
			}
			
			client = DataModelProxy.instance().getCurrentNewRequest(getActivity());
			// Draws the first route now instead of waiting for a location update; it depends on
			// client being read just above.
			this.taxiLocationChanged();
			
			btnMap = (Button) getActivity().findViewById(R.id.map_info_btn);
			btnNavigator = (Button) getActivity().findViewById(R.id.navigator_btn);
			
			// In this fragment the shared map_info_btn switches back to the info view, so its
			// label is changed to the info text.
			btnMap.setText(getActivity().getString(R.string.info_btn));
			btnMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parentListener.infoClick();
				}
			});
			
			btnNavigator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parentListener.navigatorClick();
				}
			});
		}
		
		super.onStart();
	}
	@Override
	public void onClick(View v) {
		
		// The locator re-frames the map: with a request it spans client and taxi, otherwise it
		// centres on the taxi at zoom 15. autoChange is set first so the resulting camera callback
		// is not counted as a user move. finishCallback then clears manualPosition, which turns
		// auto-follow back on.
		if(v == locator ){
			if(this.client!=null ){
				autoChange = true;
				MapUtil.zoomToSpanPlace(client, taxiLocation, mapView,finishCallback);
			}
			else{
				if(this.taxiLocation!=null){
					autoChange = true;
					mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(taxiLocation.getLatitude(),taxiLocation.getLongitude()), 15), finishCallback);
				}
			}
		}
				
	}
	
	/**
	 * Only a finished animation restores auto-follow; a cancelled one leaves manualPosition as it
	 * was.
	 */
	final GoogleMap.CancelableCallback finishCallback = new GoogleMap.CancelableCallback() {
		
		@Override
		public void onFinish() {
			manualPosition = false;
		}
		
		@Override
		public void onCancel() {	
		}
	};

	private void initChangeListener(){
		// Each camera change consumes one pending autoChange. Any change that arrives without one
		// is treated as the user's and sets manualPosition.
		GoogleMap.OnCameraChangeListener  mapViewListener = new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition position) {
				if(!autoChange){
					manualPosition = true;
				}
				else {
					autoChange = false;
				}
			}
		};
		// Follow mode is on whenever the listener is installed.
		manualPosition = false;
		mapView.setOnCameraChangeListener(mapViewListener);
	}
	
	
	/**
	 * Maps the stored request status to the taxi pin, and on phones "accept" reuses the available
	 * pin. A status that matches none of the four leaves pinTaxi as it was, which at first is the
	 * available pin chosen in onStart.
	 */
	private void pickupTaxiPin(){
		
		String status = DataModelProxy.instance().getCurrentStatusViewRequest(getActivity());
		
		String type = LogicFacade.instance(getActivity()).getTypePhone(getActivity());
		if(type.equals("Tablet")){
			if(status.equals("available"))
				pinTaxi = (BitmapDrawable) getResources().getDrawable(R.drawable.pin_available);
			else {
				if(status.equals("accept"))
					pinTaxi = (BitmapDrawable) getResources().getDrawable(R.drawable.pin_free);
				else{
					if(status.equals("arrived"))
						pinTaxi = (BitmapDrawable) getResources().getDrawable(R.drawable.pin_arrived);
					else{
						if(status.equals("busy"))
							pinTaxi = (BitmapDrawable) getResources().getDrawable(R.drawable.pin_busy);
					}
				}
				
			}
		}
		else{
			if(status.equals("available"))
				pinTaxi = (BitmapDrawable) getResources().getDrawable(R.drawable.pin_available_smart);
			else {
				if(status.equals("accept"))
					pinTaxi = (BitmapDrawable) getResources().getDrawable(R.drawable.pin_available_smart);
				else{
					if(status.equals("arrived"))
						pinTaxi = (BitmapDrawable) getResources().getDrawable(R.drawable.pin_arrived_smart);
					else{
						if(status.equals("busy"))
							pinTaxi = (BitmapDrawable) getResources().getDrawable(R.drawable.pin_busy_smart);
					}
				}
				
			}
		}
		
	}
	
	
	/**
	 * Adds the route polyline, then treats the first point as the taxi: that point gets an
	 * accuracy circle and the taxi marker. The client marker goes at the request's own
	 * coordinates. The list must hold at least one point, because points.get(0) is read. GeoPoint
	 * stores microdegrees, so 40416775 becomes 40.416775.
	 */
	protected void drawRoad(List<GeoPoint> pointList) {
		  PolylineOptions lineOptions = new PolylineOptions();
		  ArrayList<LatLng> points = new ArrayList<LatLng>();
		  for (int i = 0; i < pointList.size(); i++) {
		   LatLng position = new LatLng(pointList.get(i).getLatitudeE6() / 1E6, pointList.get(i).getLongitudeE6() / 1E6);
		   points.add(position);
		  }
		  lineOptions.addAll(points);
		  lineOptions.width(6);
		  lineOptions.color(Color.GREEN);
		  mapView.addPolyline(lineOptions);
		  
		  // Add circle at point of accuracy
	        int radius = MapUtil.convertMetersToPixels(points.get(0).latitude, points.get(0).longitude, taxiLocation.getAccuracy(),mapView);
	        CircleOptions co = new CircleOptions();
	        co.center(points.get(0));
	        co.radius(radius);
	        // The fill uses the stroke's RGB with a much lower alpha byte, so the area stays
	        // see-through under its outline.
	        co.fillColor(0x154D2EFF);
	        co.strokeColor(0xEE4D2EFF);
	        co.strokeWidth(2.0f);
	        mapView.addCircle(co);
			
	        Projection projection = mapView.getProjection();
			projection.toScreenLocation(points.get(0));
			
			// The pin is chosen again on every redraw, so it follows status changes even though
			// notifyStatusChange does nothing.
			pickupTaxiPin();
			MarkerOptions taxiOptions= new MarkerOptions();
			taxiOptions.position(points.get(0));
			taxiOptions.icon(BitmapDescriptorFactory.fromBitmap(pinTaxi.getBitmap()));
			mapView.addMarker(taxiOptions);
			
			LatLng latLng = new LatLng(client.getLatitude(),client.getLongitude());
			MarkerOptions options= new MarkerOptions();
			options.position(latLng);
			options.icon(BitmapDescriptorFactory.fromBitmap(pinClient.getBitmap()));
			mapView.addMarker(options);
			
	}

	@Override
	public void notifyStatusChange(String newStatus) {
		
	}
	@Override
	public void notifyLocationChange(Location lc) {
		this.taxiLocationChanged();
	}

	
	/**
	 * Shared entry point for the first draw from onStart and for every location update.
	 */
	private void taxiLocationChanged(){
		this.taxiLocation = DataModelProxy.instance().getCurrentLocation();
		drawTaxiClientPath();
	}
	
	private void drawTaxiClientPath(){
		this.taxiLocation   = DataModelProxy.instance().getCurrentLocation();
		// Nothing is drawn until a taxi location exists and onStart has read the request.
		if(this.taxiLocation!=null && client!=null){
			
			// The route lookup runs in doInBackground off the UI thread, and onPostExecute then
			// changes the map on the UI thread. Each location update starts a new task, and a null
			// result draws nothing.
			new AsyncTask<Void, Void, PathData>() {
				@Override
				protected PathData doInBackground(Void... params) {
						return MapUtil.getPointToDraw(taxiLocation, client.getLatitude(), client.getLongitude());
				}
				@Override
				protected void onPostExecute(PathData pointToDraw) {
					if(pointToDraw!=null){
							List<GeoPoint> pointPathToClient= pointToDraw.getPointToDraw();
							// The route's duration tells the request screen when the taxi is at the client.
							if (getActivity() != null)
								((SmartTaxiApplication) getActivity().getApplication()).notifyResponseListeners(0, "listPoints", pointToDraw);
							// While the user has moved the map, the route is neither redrawn nor
							// re-zoomed; only the application listeners above are told.
							if(!manualPosition){
	        					try{
	    				        	autoChange = true;
	                				// clear removes the previous polyline, circle and markers, so
	                				// each update shows a single route instead of stacking them.
	                				mapView.clear();
	            					// draw road
	                    			drawRoad(pointPathToClient);
	    	        					// Zoom map
	        							MapUtil.zoomToSpanPlace(client, taxiLocation, mapView,finishCallback);
	    	        					
	    	        				}catch (Exception e) {
	    	        					// Any failure while drawing or zooming is logged, and the
	    	        					// map is left as far as drawing got.
	    	        					Log.e(TAG, e.getMessage(), e);
	    	        				}
						
							}
					}
					super.onPostExecute(pointToDraw);
				}
			}.execute();
        	// Set as soon as the task is queued, before its result arrives, so the next camera
        	// change is treated as programmatic.
        	autoChange = true;
	        }
		}

}
