/*
 * Shows a set of stations on the map, with a swipeable card pager kept in step with the markers.
 * The factory wraps the JSON in a serializable holder inside the arguments, and onCreate unwraps
 * it and finds the starting page from an item id. Tapping a marker turns the pager to that item,
 * and turning a page centres the camera on it at zoom 15. Card clicks reach onClick because
 * onCreate registers this page as the adapter's info and route listener; they open the item's info
 * page or replace this page with a route page that starts at the user's location.
 */
package ru.evdenia.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.adapter.SelectMapPointAdapter;
import ru.evdenia.db.JsonNodeUtils;
import ru.evdenia.manager.UserLocationManager;

/**
 * АЗС на карте.
 * 
 */
public class PageSelectMapPoint extends OverMapBaseFragment implements MainActivity.OnMarkerClickListener,
		ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Holds an item id despite the key text; onCreate turns that id into a pager index.
	 */
	public static final String KEY_CUR_ITEM_ID = "position";

	public static final String KEY_DATA = "data";

	public static PageSelectMapPoint getInstance(JsonNode data, String id) {
		Bundle args = new Bundle();
		args.putSerializable(KEY_DATA, new JsonNodeUtils.JsonNodeDB(data));
		args.putString(KEY_CUR_ITEM_ID, id);
		PageSelectMapPoint f = new PageSelectMapPoint();
		f.setArguments(args);
		return f;
	}

	private SelectMapPointAdapter adapter;
	private JsonNode data;

	private ViewPager pager;
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		data = ((JsonNodeUtils.JsonNodeDB) args.getSerializable(KEY_DATA)).node;
		adapter = new SelectMapPointAdapter(data, getActivity());
		adapter.setInfoListener(this);
		adapter.setRouteListener(this);
		// A missing id is looked up as an empty string.
		position = adapter.getPosition(args.getString(KEY_CUR_ITEM_ID, ""));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_select_map_point, container, false);

		initCompasBtn(root);
		initTrafficBtn(root);
		initZoomInBtn(root);
		initZoomOutBtn(root);

		LatLng user = UserLocationManager.INSTANCE.getCurrentLocation();
		addMarkerAB(true, user, getString(R.string.my_location));
		setOnMarkerClickListener(this);

		// A single item gets an end marker and a camera framing both it and the user with 50
		// pixels of padding; with several items, each one is added as a marker instead.
		if (adapter.getCount() == 1) {
			LatLng itemPos = adapter.getLocation(0);
			addMarkerAB(false, itemPos, adapter.getAddress(0));
			LatLngBounds.Builder builder = LatLngBounds.builder();
			builder.include(user);
			builder.include(itemPos);
			getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
		} else
			for (JsonNode item : data)
				addPetrol(item, true);

		pager = (ViewPager) root.findViewById(R.id.psmp_pager);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		pager.setCurrentItem(position);

		return root;
	}

	@Override
	public void onDestroyView() {
		// The current page is saved before the pager is dropped, so a recreated view reopens on
		// the same card.
		position = pager.getCurrentItem();
		setOnMarkerClickListener(null);
		pager = null;
		clearMarkers();
		super.onDestroyView();
	}

	@Override
	public void onMarkerClick(JsonNode item) {
		if (item != null) {
			int pos = adapter.getPosition(item.path("id").asText());
			pager.setCurrentItem(pos);
		}
	}

	@Override
	public void onPageSelected(int position) {
		getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(adapter.getLocation(position), 15));
	}

	@Override
	public void onPageScrollStateChanged(int status) {

	}

	@Override
	public void onPageScrolled(int pos, float offset, int offsetAbs) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rmps_main:
			// Each row carries its index in the item_pos tag.
			int pos = (Integer) v.getTag(R.id.item_pos);
			JsonNode itemData = adapter.getItem(pos);
			if (itemData != null)
				showInfoPage(itemData, false);
			break;
		case R.id.rmps_route_btn:
			pos = (Integer) v.getTag(R.id.item_pos);
			LatLng from = UserLocationManager.INSTANCE.getCurrentLocation();
			LatLng to = adapter.getLocation(pos);
			// This page is swapped for the route page on the back stack, so going back brings the
			// map cards back.
			getFragmentManager().beginTransaction().remove(this)
					.add(R.id.pm_main_frame, SelectAlternativeRoutePage.getInstance(from, to)).addToBackStack(null)
					.commit();
			break;
		}
	}
}
