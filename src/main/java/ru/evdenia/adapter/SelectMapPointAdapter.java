/*
 * Drives a ViewPager of selected map points in one of two modes fixed at construction. A non-array
 * JSON node is a single address result with name, formatted_address and geometry.location, while
 * an array is a list of stations with brand, address, latitude and longitude. Pages are recycled
 * through a pool, and each page and its route button carry their position under R.id.item_pos.
 * Clicks are routed to the info or route listener by view id. The user location is captured once
 * in the constructor and used for every distance shown.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;

import ru.evdenia.R;
import ru.evdenia.manager.UserLocationManager;
import ru.evdenia.textcontains.TextViewBase;
import ru.evdenia.utils.ToolBox;

public class SelectMapPointAdapter extends PagerAdapter implements OnClickListener {
	
	private JsonNode data;
	private LinkedList<View> viewPool;
	private LayoutInflater inflater;
	private LatLng userLoc;
	private boolean addressType;
	private OnClickListener routeListener;
	private OnClickListener infoListener;

	public SelectMapPointAdapter(JsonNode data, Context context) {
		super();
		
		this.data = data;
		inflater = LayoutInflater.from(context);
		viewPool = new LinkedList<View>();
		userLoc = UserLocationManager.INSTANCE.getCurrentLocation();
		// addressType selects the single-address mode, in which getCount returns 1 and getItem
		// returns null.
		addressType = !data.isArray();
	}

	public void setRouteListener(OnClickListener routeListener) {
		this.routeListener = routeListener;
	}

	public void setInfoListener(OnClickListener infoListener) {
		this.infoListener = infoListener;
	}
	
	/**
	 * Only for the station list mode
	 */
	public JsonNode getItem(int position) {
		return addressType ? null : data.get(position);
	}

	@Override
	public int getCount() {
		return addressType ? 1 : data.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Takes the most recently destroyed page from the pool; a new page is inflated only when
		// the pool is empty.
		View v = viewPool.pollLast();
		if (v == null) {
			v = inflater.inflate(R.layout.row_map_point_selected, container, false);
			v.setTag(new ItemHandler(v));
		}
		ItemHandler handler = (ItemHandler)v.getTag();
		// The position is stored on both the page and its route button, so a listener receiving
		// either view can look up the item, for example with getLocation.
		handler.routeBtn.setTag(R.id.item_pos, position);
		handler.routeBtn.setOnClickListener(this);
		v.setTag(R.id.item_pos, position);
		v.setOnClickListener(this);
		
		if (addressType) {
			JsonNode item = data;
			handler.name.setTransliterateText(item.path("name").asText());
			handler.address.setTransliterateText(item.path("formatted_address").asText());
			// A distance is shown only when a location was known at construction; otherwise the
			// text view is hidden. The value is divided by 1000 before formatting, so 1500 shows
			// as 1.5.
			if (userLoc != UserLocationManager.UNDEFINED) {
				JsonNode location = item.path("geometry").path("location");
				LatLng loc = new LatLng(location.path("lat").asDouble(), location.path("lng").asDouble());
				float dist = ToolBox.distanceBetween(loc, userLoc);
				handler.dist.setText(container.getContext().getString(R.string.distance, dist/1000f));
			} else {
				handler.dist.setVisibility(View.GONE);
			}
		} else {
			JsonNode item = data.get(position);
			handler.name.setSmartTransliterateText(item.path("brand").asText());
			handler.address.setTransliterateText(item.path("address").asText());
			if (userLoc != UserLocationManager.UNDEFINED) {
				LatLng loc = new LatLng(item.path("latitude").asDouble(), item.path("longitude").asDouble());
				float dist = ToolBox.distanceBetween(loc, userLoc);
				handler.dist.setText(container.getContext().getString(R.string.distance, dist/1000f));
			} else {
				handler.dist.setVisibility(View.GONE);
			}
		}
		
		((ViewPager)container).addView(v);
		return v;
	}

	public LatLng getLocation(int position) {
		LatLng location;
		if (addressType) {
			JsonNode item = data.path("geometry").path("location");
			location = new LatLng(item.path("lat").asDouble(), item.path("lng").asDouble()); 
		} else {
			JsonNode item = data.get(position);
			location = new LatLng(item.path("latitude").asDouble(), item.path("longitude").asDouble()); 
		}
		return location;
	}
	
	public String getAddress(int position) {
		// In station mode this always returns an empty string.
		return addressType ? data.path("formatted_address").asText() : "";
	}
	
	/**
	 * Только для режима списка АЗС
	 */
	public int getPosition(String id) {
		// Ids are matched ignoring case; an unknown id and address mode both yield 0, the first
		// page.
		if (!addressType) {
			int count = data.size();
			for (int i = 0; i < count; i++) {
				if (id.equalsIgnoreCase(data.get(i).path("id").asText())) {
					return i;
				}
			}
			return 0;
		} else {
			return 0;
		}
	}
	
	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		View v = (View)view;
		// Destroyed pages go back into the pool for instantiateItem to reuse.
		viewPool.addLast(v);
		collection.removeView(v);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the ViewPager drop and recreate every page on notifyDataSetChanged,
		// so a data change redraws each page.
		return POSITION_NONE;
	}
	
	@Override
	public void onClick(View v) {
		// Clicks on the view with id rmps_main go to infoListener, and clicks on the route button
		// go to routeListener; when the matching listener is null the click does nothing.
		switch(v.getId()) {
		case R.id.rmps_main:
			if (infoListener != null) {
				infoListener.onClick(v);
			}
			break;
		case R.id.rmps_route_btn:
			if (routeListener != null) {
				routeListener.onClick(v);
			}
			break;
		}
	}

	private static final class ItemHandler {
		TextViewBase name;
		TextViewBase address;
		TextView dist;
		View routeBtn;
		
		public ItemHandler(View root) {
			name = (TextViewBase)root.findViewById(R.id.rmps_name);
			address = (TextViewBase)root.findViewById(R.id.rmps_address);
			dist = (TextView)root.findViewById(R.id.rmps_dist);
			routeBtn = root.findViewById(R.id.rmps_route_btn);
		}
	}
}
