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
 * setAZS must be called before the list is shown, because getCount dereferences mAZS. The list is
 * held by reference.
 */
public class ServicesAdapter extends BaseAdapter {
	
	private ArrayList<FuelBean> mAZS;
	private LayoutInflater inflater;
	
	@Override
	public int getCount() {
		return mAZS.size();
	}

	/**
	 * Toggles the flag on the shared FuelBean itself. The caller has to call notifyDataSetChanged
	 * to redraw.
	 */
	public void setFavorite(int position) {
		mAZS.get(position).setFavorite(!mAZS.get(position).isFavorite());
	}
	
	public void setAZS(ArrayList<FuelBean> azs) {
		mAZS = azs;
	}
	
	@Override
	public Object getItem(int position) {
		return mAZS.get(position);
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
		holder.botLine.setVisibility(View.VISIBLE);
		holder.img.setImageResource(R.drawable.icn_checkmark);
		// The checkmark is always set and only its visibility changes. INVISIBLE keeps its space,
		// so the text does not shift.
		if (mAZS.get(position).isFavorite()) {
			holder.img.setVisibility(View.VISIBLE);
		}
		else {
			holder.img.setVisibility(View.INVISIBLE);
		}
		holder.text.setTransliterateText(mAZS.get(position).getName());
		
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
