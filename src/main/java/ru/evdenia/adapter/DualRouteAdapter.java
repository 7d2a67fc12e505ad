/*
 * Lists route alternatives from a JSON object, one row per entry of its routes array, showing the
 * first leg's duration and distance along with the route summary. setObjects swaps in new data and
 * redraws the list; until it is called, the list is empty.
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

import ru.evdenia.R;
import ru.evdenia.textcontains.TextViewBase;

public class DualRouteAdapter extends BaseAdapter {

	private JsonNode data;

	private LayoutInflater inflater;

	@Override
	public int getCount() {
		return data == null ? 0 : data.path("routes").size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		// The inflater is created lazily from the parent's context, because no constructor
		// receives a context.
		if (inflater == null)
			inflater = LayoutInflater.from(context);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_search, parent, false);
			convertView.setTag(new RowHolder(convertView));
		}

		// getView is only called for positions below getCount, so get returns a route node here.
		JsonNode item = data.path("routes").get(position);

		RowHolder holder = (RowHolder) convertView.getTag();

		// Only the first leg is read; path gives empty text when legs or any of its fields are
		// missing.
		holder.mainText.setTransliterateText(item.path("legs").path(0).path("duration").path("text").asText());
		holder.subText.setTransliterateText(item.path("summary").asText());
		holder.distance.setTransliterateText(item.path("legs").path(0).path("distance").path("text").asText());

		// Backgrounds alternate: even rows are transparent and odd rows use bg_cell.
		if (position % 2 == 0) {
			holder.bg.setBackgroundColor(Color.TRANSPARENT);
		} else {
			holder.bg.setBackgroundColor(context.getResources().getColor(R.color.bg_cell));
		}

		return convertView;
	}

	private static final class RowHolder {
		TextViewBase mainText;

		TextViewBase subText;

		TextViewBase distance;

		ImageView bg;

		RowHolder(View row) {

			mainText = (TextViewBase) row.findViewById(R.id.rs_main_text);

			subText = (TextViewBase) row.findViewById(R.id.rs_sub_text);

			distance = (TextViewBase) row.findViewById(R.id.rs_distance);

			bg = (ImageView) row.findViewById(R.id.rs_bg);
		}
	}

	/**
	 * Replaces the data and tells the list to redraw.
	 */
	public void setObjects(JsonNode data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public JsonNode getData() {
		return data;
	}
}
