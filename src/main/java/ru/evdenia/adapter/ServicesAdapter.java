/*
 * Shows a checklist of fuels, one row_settings row per FuelBean, with a checkmark visible only on
 * the fuels marked favorite. toggleFavorite flips the flag in the shared list but does not call
 * notifyDataSetChanged, so the caller must trigger the redraw.
 */
package ru.evdenia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import ru.evdenia.R;
import ru.evdenia.bean.FuelBean;
import ru.evdenia.textcontains.TextViewBase;

/**
 * setFuels must be called before the list is shown, because getCount dereferences mFuels. The list is
 * held by reference.
 */
public class ServicesAdapter extends BaseAdapter {
	
	private ArrayList<FuelBean> mFuels;
	private LayoutInflater inflater;
	
	@Override
	public int getCount() {
		return mFuels.size();
	}

	/**
	 * Changes the same FuelBean objects the caller passed to setFuels, so anyone holding that list
	 * sees the change.
	 */
	public void toggleFavorite(int position) {
		mFuels.get(position).setFavorite(!mFuels.get(position).isFavorite());
	}
	
	public void setFuels(ArrayList<FuelBean> fuels) {
		mFuels = fuels;
	}
	
	@Override
	public Object getItem(int position) {
		return mFuels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if (inflater == null) {
				inflater = LayoutInflater.from(parent.getContext());
			}
			convertView = inflater.inflate(R.layout.row_settings, parent, false);
			convertView.setTag(new RowHolder(convertView));
		}
		
		RowHolder holder = (RowHolder)convertView.getTag();
		// Every field is reset on each bind because rows are recycled; INVISIBLE rather than GONE
		// keeps the row layout the same whether or not the row is checked.
		holder.botLine.setVisibility(View.VISIBLE);
		holder.img.setImageResource(R.drawable.icn_checkmark);
		if (mFuels.get(position).isFavorite()) {
			holder.img.setVisibility(View.VISIBLE);
		}
		else {
			holder.img.setVisibility(View.INVISIBLE);
		}
		holder.text.setTransliterateText(mFuels.get(position).getName());
		
		return convertView;
	}
	
	static private final class RowHolder {
		TextViewBase text;
		ImageView img;
		View botLine;
		
		public RowHolder(View root) {
			text = (TextViewBase)root.findViewById(R.id.rset_text);
			img = (ImageView)root.findViewById(R.id.rset_img);
			botLine = root.findViewById(R.id.rset_bom_line);
		}
	}

}
