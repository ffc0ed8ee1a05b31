/*
 * Shows the current request's client address, area, distance and ETA, and passes map and navigator
 * button taps on to the hosting activity. The activity is kept as the listener in onAttach.
 * onStart binds views from the activity's layout and fills them from the request held by
 * DataModelProxy. After that, notifyLocationChange refreshes only the distance and ETA text.
 */
package com.ralnotec.android.fragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralnotec.android.OnViewRequestButtonActions;
import com.ralnotec.android.R;
import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.common.FlurryLog;

public class ViewInfoRequestFragment extends Fragment implements RequestStatusUpdate{

	private static String TAG = ViewInfoRequestFragment.class.getSimpleName();
	private Button btnMap;
	private Button btnNavigator;
	private TextView eta;
	private TextView distance;
	private TextView clientAddress;
	private TextView clientArea;
	
	/**
	 * Host activity, cast in onAttach; both button handlers delegate to it.
	 */
	private OnViewRequestButtonActions parentListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.active_request_info, container,false);
	}
	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the host activity does not implement
		// OnViewRequestButtonActions.
		this.parentListener = (OnViewRequestButtonActions) activity;
		super.onAttach(activity);
	}
	@Override
	public void onStart() {
		// Views are looked up through the activity rather than this fragment's own view, so these
		// ids must exist in the activity's hierarchy when onStart runs.
		btnMap = (Button) getActivity().findViewById(R.id.map_info_btn);
		btnNavigator = (Button) getActivity().findViewById(R.id.navigator_btn);
		eta = (TextView) getActivity().findViewById(R.id.eta);
		distance = (TextView) getActivity().findViewById(R.id.distance);
		clientAddress = (TextView) getActivity().findViewById(R.id.address);
		clientArea = (TextView) getActivity().findViewById(R.id.area);
		TextView promoCode = (TextView) getActivity().findViewById(R.id.promo_code);
		promoCode.setText(Html.fromHtml(getResources().getString(R.string.discount)));
		
		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentListener.viewMapClick();
			}
		});
		
		btnNavigator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The navigator tap is recorded through FlurryLog before the activity handles it;
				// the map tap is not recorded.
				FlurryLog.onUserNavigator();
				parentListener.navigatorClick();
			}
		});
		
		// Both fill methods write to the TextView fields assigned above, so they must run after
		// the lookups.
		fillClientLocation();
		fillDistETA();
		
		super.onStart();
	}
	
	
	/**
	 * Splits the address at its last comma. For "12 Main St, Springfield, Downtown" the address
	 * line gets "12 Main St, Springfield" and the area gets " Downtown", with the leading space
	 * kept. Without a comma the whole string becomes the address and the area is cleared. A null
	 * address leaves both views as they were.
	 */
	private void fillClientLocation() {
		NewRequest client = DataModelProxy.instance().getCurrentNewRequest(getActivity());
		if(client.getAddress()!=null){
			String addr = client.getAddress();
			if(addr.indexOf(",")!=-1){
				clientAddress.setText(Html.fromHtml(String.format(getResources().getString(R.string.address), addr.substring(0, addr.lastIndexOf(",")))));
				clientArea.setText(Html.fromHtml(String.format(getResources().getString(R.string.area), addr.substring(addr.lastIndexOf(",")+1))));
			}
			else{
				clientAddress.setText(Html.fromHtml(String.format(getResources().getString(R.string.address), addr)));
				clientArea.setText("");	
			}
		}
	}
	@Override
	public void notifyStatusChange(String newStatus) {
	}
	@Override
	public void notifyLocationChange(Location lc) {
		fillDistETA();
	}
	
	/**
	 * Only the distance decides the branch. When it is null both fields are blanked; otherwise the
	 * ETA is copied alongside it without its own check.
	 */
	private void fillDistETA(){
		NewRequest client = DataModelProxy.instance().getCurrentNewRequest(getActivity());
		if(client.getDistance()!=null){
			distance.setText(client.getDistance());
			eta.setText(client.getEta());
		}
		else{
			distance.setText("");
			eta.setText("");
		}
		 
					
	}
	
	

}
