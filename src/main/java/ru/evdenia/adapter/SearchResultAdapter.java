/*
 * Feeds a ListView with search results in one of two modes chosen by setObjects. A node holding a
 * "predictions" array is listed as-is, and each of its rows shows only its "description". Any
 * other node is treated as a list of stations: each is tagged with its distance from the current
 * user location and the list is sorted nearest first. getView inflates a different row layout per
 * mode and caches a RowHolder in the row's tag. The mode flag covers the whole list, so
 * getItemViewType keeps recycled rows of the two layouts apart.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.evdenia.R;
import ru.evdenia.manager.UserLocationManager;
import ru.evdenia.textcontains.TextViewBase;
import ru.evdenia.utils.ToolBox;

public class SearchResultAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Holds the JSON nodes themselves, so the "dist" and "distText" fields written later are put
	 * into the caller's nodes.
	 */
	private ArrayList<JsonNode> data;
	private boolean nearbySearch;
	private LatLng userPos;
	
	public SearchResultAdapter() {
		data = new ArrayList<JsonNode>();
	}
	
	public void setObjects(JsonNode data) {
		this.data.clear();
		if (data != null) {
			if (data.has("predictions")) {
				initData(data.path("predictions"), false);
				nearbySearch = false;
			} else {
				// The location is read once per call and reused for every item in initData, so it
				// has to be set before that call.
				userPos = UserLocationManager.INSTANCE.getCurrentLocation();
				initData(data, true);
				Collections.sort(this.data, comparator);
				nearbySearch = true;
			}
		}
		
		// Сообщить об этом списку
		notifyDataSetChanged();
	}
	
	private void initData(JsonNode data, boolean setDist) {
		for(JsonNode item : data) {
			if (setDist) {
				// The distance is stored on the node as "dist" so the comparator and getView can
				// read it back; each item must be a JSON object for the cast to ObjectNode to
				// succeed.
				float dist = ToolBox.distanceBetween(userPos, 
						new LatLng(item.path("latitude").asDouble(), item.path("longitude").asDouble()));
				((ObjectNode)item).put("dist", dist);
			}
			
			this.data.add(item);
		}
	}
	
	private Comparator<JsonNode> comparator = new Comparator<JsonNode>() {
		@Override
		public int compare(JsonNode lhs, JsonNode rhs) {
			double ldist = lhs.get("dist").asDouble();
			double rdist = rhs.get("dist").asDouble();
			return Double.compare(ldist, rdist);
		}
	};

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public JsonNode getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Every row has the same type for a given data set: 0 marks station rows and 1 prediction
		// rows, matching the two layouts.
		return nearbySearch ? 0 : 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
		}
		
		if (convertView == null) {
			if (nearbySearch) {
				convertView = inflater.inflate(R.layout.row_search, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.row_search_google, parent, false);
			}
			convertView.setTag(new RowHolder(convertView));
		}
		
		JsonNode item = getItem(position);
		RowHolder holder = (RowHolder)convertView.getTag();
	
		if (nearbySearch) {
			holder.mainText.setSmartTransliterateText(item.path("brand").asText());
			holder.subText.setTransliterateText(item.path("address").asText());
			JsonNode distNode = item.path("distText");
			// distText is formatted once and cached on the node, then reused on later redraws;
			// dist is divided by 1000 first, so 2500 is passed to R.string.distance as 2.5.
			if (!distNode.isTextual()) {
				double dist = item.get("dist").asDouble();
				((ObjectNode)item).put("distText", context.getString(R.string.distance, dist/1000d));
			}
			holder.distance.setTransliterateText(item.get("distText").asText());
		} else {
			holder.subText.setTransliterateText(item.path("description").asText());
		}
		
		// Even positions get a transparent background and odd ones the bg_cell colour; both
		// branches set it because recycled rows keep their old background.
		if (position % 2 == 0) {
			holder.bg.setBackgroundColor(Color.TRANSPARENT);
		} else {
			holder.bg.setBackgroundColor(context.getResources().getColor(R.color.bg_cell));
		}
		
		return convertView;
	}
	
	static private final class RowHolder {
		TextViewBase mainText;
		TextViewBase subText;
		TextViewBase distance;
		ImageView bg;
		
		RowHolder(View row) {
			mainText = (TextViewBase)row.findViewById(R.id.rs_main_text);
			subText = (TextViewBase)row.findViewById(R.id.rs_sub_text);
			distance = (TextViewBase)row.findViewById(R.id.rs_distance);
			bg = (ImageView)row.findViewById(R.id.rs_bg);
		}
	}

}
