/*
 * Main map screen with map control buttons and a route panel whose two buttons open the filter
 * page or the dual-route page. While resumed it listens to camera moves and to AzsManager; at zoom
 * 10 or more each move goes to AzsManager.mapMove, and the manager's callback redraws the petrol
 * markers, filtered by the selected brands when "filterState" is on. The camera position is saved
 * when the view is destroyed or the fragment is hidden, and it is restored when the view is
 * rebuilt or shown again.
 */
package ru.evdenia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import ru.evdenia.R;
import ru.evdenia.bean.BrendsBean;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.manager.AzsManager;
import ru.evdenia.manager.PrefManager;
import ru.evdenia.utils.ToolBox;

public class MainPageBasic extends OverMapBaseFragment implements View.OnClickListener, GoogleMap.OnCameraChangeListener, AzsManager.OnMapItemUpdateListener {

    public static final String TAG = "mainFragment";
	private static final float ZOOM_LIMIT = 10;
	/**
	 * Kept across onDestroyView, so the next onCreateView can restore it; while null, no camera
	 * animation runs.
	 */
	private CameraPosition savedCameraPos;
	private View routePanel;

	/**
	 * Starts at 0, so the clearing branch in onCameraChange runs only after the zoom has been at
	 * least 10.
	 */
	private float lastCameraZoom;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_main_anonym, container, false);
		
		initCompasBtn(root);
		initTrafficBtn(root);
		initHoldUserPositionBtn(root);
		initZoomInBtn(root);
		initZoomOutBtn(root);
		initMessages(root);
		routePanel = root.findViewById(R.id.pma_route_panel);
		root.findViewById(R.id.pma_route_panel_left).setOnClickListener(this);
		root.findViewById(R.id.pma_route_panel_right).setOnClickListener(this);
		TextView filterText = (TextView) root.findViewById(R.id.pma_route_single);
		// The filled icon shows only when filtering is on and saved filters or selected brands are
		// present; otherwise the empty icon shows.
		if(PrefManager.INSTANCE.getBool("filterState", false)) {
			if(PrefManager.INSTANCE.getString("selectedFilters", "").isEmpty() && ToolBox.isEmpty(DatabaseManager.INSTANCE.getSelectedBrend())) {
				filterText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_filter_, 0, 0, 0);
			} else {
				filterText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_filter_fill, 0, 0, 0);
			}
		} else {
			filterText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_filter_, 0, 0, 0);
		}
		
			
		// Restore previous position
		if(savedCameraPos != null) {
			getMap().animateCamera(CameraUpdateFactory.newCameraPosition(savedCameraPos));
		}
		
		return root;
	}

	@Override
	public void onDestroyView() {
		routePanel = null;
		clearMarkers();
		// The manager is cleared along with the markers, as onCameraChange does when the zoom
		// drops below the limit.
		AzsManager.INSTANCE.clear();
		// Saving current position
		savedCameraPos = getMap().getCameraPosition();
		super.onDestroyView();
	}

	protected void hideMapUI() {
		getIncreaseMessage().animate().alpha(0);
		getZoomInBtn().animate().alpha(0);
		getZoomOutBtn().animate().alpha(0);
		getTrafficBtn().animate().alpha(0);
		getCompasBtn().animate().alpha(0);
		getHoldUserPositionBtn().animate().alpha(0);
		routePanel.animate().alpha(0);
	}

	protected void showMapUI() {
		getIncreaseMessage().animate().alpha(1);
		getZoomInBtn().animate().alpha(1);
		getZoomOutBtn().animate().alpha(1);
		getTrafficBtn().animate().alpha(1);
		getCompasBtn().animate().alpha(1);
		getHoldUserPositionBtn().animate().alpha(1);
		routePanel.animate().alpha(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause removes both listeners, so callbacks reach this fragment only while it is
		// resumed.
		AzsManager.INSTANCE.setOnMapItemUpdateListener(this);
		GoogleMap map = getMap();
		map.setOnCameraChangeListener(this);
		// Called once directly so the markers and the zoom message match the current camera
		// without waiting for a move.
		onCameraChange(map.getCameraPosition());
	}

	@Override
	public void onPause() {
		super.onPause();
		AzsManager.INSTANCE.setOnMapItemUpdateListener(null);
		GoogleMap map = getMap();
		map.setOnMyLocationChangeListener(null);
		map.setOnCameraChangeListener(null);
	}

	@Override
	public void onClick(View v) {
		// Main routes
		switch(v.getId()) {
			case R.id.pma_route_panel_left: {
				addFragmentWithRemoveMain(PageFilterAZS.getInstance());
				break;
			}
			case R.id.pma_route_panel_right: {
				addFragmentWithRemoveMain(new PageDualRoute());
				break;
			}
			
		}
	}


	@Override
	public void onCameraChange(CameraPosition camera) {
		TextView increaseMessage = (TextView)getActivity().findViewById(R.id.increaseMessage);
		// Example: moving from zoom 12 to 9 clears the markers and shows the message; a later move
		// from 9 to 8 does nothing more.
		if (lastCameraZoom >= ZOOM_LIMIT && camera.zoom < ZOOM_LIMIT) {
			clearMarkers();
			AzsManager.INSTANCE.clear();
			increaseMessage.setVisibility(View.VISIBLE);
		}

		// update azs if Zoom is bigger than limit
		if(camera.zoom >= ZOOM_LIMIT) {
			// The camera centre is passed on, and markers arrive through onMapItemUpdate when
			// AzsManager calls its listener.
			AzsManager.INSTANCE.mapMove(camera.target);
			increaseMessage.setVisibility(View.GONE);
		}

		lastCameraZoom = camera.zoom;
	}

	@Override
	public void onMapItemUpdate(JsonNode markersData, LatLngBounds bounds) {
		// Each update replaces the whole marker set rather than merging into it.
		clearMarkers();
		List<BrendsBean> brands = DatabaseManager.INSTANCE.getSelectedBrend();
		List<String> brandNames = new ArrayList<String>();
		for(BrendsBean brandBean:brands) {
			brandNames.add(brandBean.getName());
		}
		

		for(JsonNode markerData : markersData) {
			// A marker is added when filtering is off, or when it is on and either no brand is
			// selected or the node's "brand" text matches a selected name; e.g. with filtering on
			// and brands [A], a node of brand B is skipped.
			if(((PrefManager.INSTANCE.getBool("filterState", false)) && ((ToolBox.isEmpty(brandNames) || brandNames.contains(markerData.get("brand").asText())))) || (!PrefManager.INSTANCE.getBool("filterState", false))) {
				addPetrol(markerData, true);
			}
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	    if(hidden) {
	    	// Saving here lets a later show animate back to the same camera.
	    	savedCameraPos = getMap().getCameraPosition();
	    } else {
	    	if(savedCameraPos != null) {
				getMap().animateCamera(CameraUpdateFactory.newCameraPosition(savedCameraPos));
			}
	    }
	}
	

}
