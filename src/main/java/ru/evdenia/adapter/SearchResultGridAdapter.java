/*
 * Builds one grid cell per SearchType value except the last one in declaration order, inflating
 * row_search_grid and filling its text and image from that type's resource ids. All cells are
 * created in the constructor and returned as-is by getView, which ignores convertView. A position
 * therefore indexes directly into SearchType.values(), and it doubles as the stable item id.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.evdenia.R;
import ru.evdenia.fragment.PageFilterAZS.SearchType;

public class SearchResultGridAdapter extends BaseAdapter {
	
	private ArrayList<View> views;
	
	public SearchResultGridAdapter(Context context) {
		super();
		
		SearchType[] types = SearchType.values();
		final int count = types.length - 1;
		views = new ArrayList<View>(count);
		LayoutInflater inflater = LayoutInflater.from(context);
		
		for(int i=0; i < count; i++) {
			SearchType type = types[i];
			View root = inflater.inflate(R.layout.row_search_grid, null);
			
			TextView text = (TextView)root.findViewById(R.id.rsg_text);
			text.setText(type.getTextId());
			ImageView img = (ImageView)root.findViewById(R.id.rsg_img);
			img.setImageResource(type.getImgId());
			
			views.add(root);
		}
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return views.get(position);
	}

}
