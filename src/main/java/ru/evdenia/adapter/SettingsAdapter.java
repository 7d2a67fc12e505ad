/*
 * Backs a fixed fifteen-row settings list. The positions named by the ROW_ constants are tappable
 * rows built from row_settings, and the positions between them are RowDelim section headers or
 * spacers. The map-type rows act as a radio group whose checkmark follows currentMapType. That
 * value is loaded from PrefManager under "mapType" at construction, changed by setMapType, and
 * written back only by saveMapType. setFavorite and setPetrol store display text and trigger a
 * redraw.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

import ru.evdenia.R;
import ru.evdenia.manager.PrefManager;
import ru.evdenia.textcontains.TextViewBase;
import ru.evdenia.utils.ToolBox;
import ru.evdenia.view.RowDelim;

public class SettingsAdapter extends BaseAdapter {
	
	/**
	 * The constants are list positions, not ids; getItemViewType, setMapType and getView compare
	 * them directly with a row position.
	 */
	public static final int ROW_PETROL = 1;
	public static final int ROW_FAVORITE = 3;
	public static final int ROW_MAP_HYBRID = 5;
	public static final int ROW_MAP_NORMAL = 6;
	public static final int ROW_MAP_SATELLITE = 7;
	public static final int ROW_FAQ = 9;
	public static final int ROW_LICENSE = 11;
	public static final int ROW_ABOUT = 13;
	
	/**
	 * These are the view-type codes returned by getItemViewType; because getViewTypeCount returns
	 * 2, they must stay 0 and 1.
	 */
	private static final int DELIM = 0;
	private static final int MAIN = 1;
	
	private LayoutInflater inflater;
	private int currentMapType;
	private String favoriteAZC;
	private String petrolTypes;
	
	public SettingsAdapter() {
		currentMapType = PrefManager.INSTANCE.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
	}
	
	public void setFavorite(String favoriteName, boolean animate) {
		favoriteAZC = favoriteName;
		notifyDataSetChanged();
	}
	
	public void setPetrol(String types, boolean animate) {
		petrolTypes = types;
		notifyDataSetChanged();
	}
	
	public void setMapType(int item) {
		// Takes a row position, not a map type. ROW_MAP_HYBRID and ROW_MAP_SATELLITE map to their
		// own types, and any other value, ROW_MAP_NORMAL included, maps to MAP_TYPE_NORMAL.
		if (item == ROW_MAP_HYBRID) {
			currentMapType = GoogleMap.MAP_TYPE_HYBRID;
		} else if (item == ROW_MAP_SATELLITE) {
			currentMapType = GoogleMap.MAP_TYPE_SATELLITE;
		} else {
			currentMapType = GoogleMap.MAP_TYPE_NORMAL;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Persists the current choice under "mapType" and returns the same GoogleMap constant.
	 */
	public int saveMapType() {
		PrefManager.INSTANCE.setInt("mapType", currentMapType);
		return currentMapType;
	}
	
	@Override
	public int getCount() {
		// Covers positions 0 to 14: the eight ROW_ rows plus seven delimiters at 0, 2, 4, 8, 10,
		// 12 and 14.
		return 15;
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
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Positions 5 to 7 are matched as a range; a new row must be added here as well as in
		// getView, or it renders as a delimiter.
		if (position == ROW_PETROL || 
				(position >= ROW_MAP_HYBRID && position <= ROW_MAP_SATELLITE) ||
				position == ROW_ABOUT || position == ROW_FAVORITE || position == ROW_LICENSE
				|| position == ROW_FAQ) {
			return MAIN;
		} else {
			return DELIM;
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Delimiter rows cannot be selected or clicked.
		return getItemViewType(position) != DELIM;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext(); 
		int viewType = getItemViewType(position);
		
		if (convertView == null) {
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			// A DELIM row is a RowDelim built in code and carries no holder; only MAIN rows get a
			// RowHolder. Recycling stays per type because getItemViewType keeps the two kinds
			// apart.
			if (viewType == DELIM) {
				convertView = new RowDelim(context);
			} else {
				convertView = inflater.inflate(R.layout.row_settings, parent, false);
				convertView.setTag(new RowHolder(convertView));
			}
		}
		
		if (viewType == DELIM) {
			RowDelim rowDelim = (RowDelim)convertView;
			// Position 0 is the petrol title with no top line, since it is the first row; 2 is the
			// favorite title and 4 the map title. Positions 8, 10 and 12 are blank spacers with
			// both lines, and the last position, 14, is a blank footer with only the top line.
			if (position == 0) {
				rowDelim.setText(R.string.settings_petrol);
				rowDelim.showLineTop(false);
				rowDelim.showLineBot(true);
			} else if (position == 4) {
				rowDelim.setText(R.string.settings_map);
				rowDelim.showLineTop(true);
				rowDelim.showLineBot(true);
			} else if (position == 10) {
				rowDelim.setText("");
				rowDelim.showLineTop(true);
				rowDelim.showLineBot(true);
			} else if (position == 12) {
				rowDelim.setText("");
				rowDelim.showLineTop(true);
				rowDelim.showLineBot(true);
			} else if (position == 2) {
				rowDelim.setText(R.string.settings_favorite);
				rowDelim.showLineTop(true);
				rowDelim.showLineBot(true);
			} else if (position == 8) {
				rowDelim.setText("");
				rowDelim.showLineTop(true);
				rowDelim.showLineBot(true);
			} else {
				rowDelim.setText("");
				rowDelim.showLineTop(true);
				rowDelim.showLineBot(false);
			}
		} else {
			RowHolder holder = (RowHolder)convertView.getTag();
			// A recycled map row may have left the icon hidden
			holder.img.setVisibility(View.VISIBLE);
			if (position == ROW_FAQ) {
				holder.text.setText(R.string.faq_menu_row_name);
				holder.img.setImageResource(R.drawable.icn_arrow);
				holder.botLine.setVisibility(View.INVISIBLE);
			}
			else if (position == ROW_LICENSE) {
				holder.text.setText(R.string.license_agreement);
				holder.img.setImageResource(R.drawable.icn_arrow);
				holder.botLine.setVisibility(View.INVISIBLE);
			}
			else if (position == ROW_ABOUT) {
				holder.text.setText(R.string.settings_about);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.icn_arrow);
				holder.botLine.setVisibility(View.INVISIBLE);
			} else if (position == ROW_MAP_SATELLITE) {
				holder.text.setText(R.string.settings_map_satellite);
				holder.img.setImageResource(R.drawable.icn_checkmark);
				holder.botLine.setVisibility(View.INVISIBLE);
				if (currentMapType == GoogleMap.MAP_TYPE_SATELLITE) {
					holder.img.setVisibility(View.VISIBLE);
				} else {
					holder.img.setVisibility(View.INVISIBLE);
				}
			} else if (position == ROW_MAP_NORMAL) {
				holder.text.setText(R.string.settings_map_normal);
				holder.img.setImageResource(R.drawable.icn_checkmark);
				holder.botLine.setVisibility(View.VISIBLE);
				if (currentMapType == GoogleMap.MAP_TYPE_NORMAL) {
					holder.img.setVisibility(View.VISIBLE);
				} else {
					holder.img.setVisibility(View.INVISIBLE);
				}
			} else if (position == ROW_MAP_HYBRID) {
				holder.text.setText(R.string.settings_map_hybrid);
				holder.img.setImageResource(R.drawable.icn_checkmark);
				holder.botLine.setVisibility(View.VISIBLE);
				if (currentMapType == GoogleMap.MAP_TYPE_HYBRID) {
					holder.img.setVisibility(View.VISIBLE);
				} else {
					holder.img.setVisibility(View.INVISIBLE);
				}
			} else if (position == ROW_PETROL) {
				// When ToolBox.isEmpty reports the stored text as empty, the settings_not_selected
				// placeholder is shown instead.
				if (ToolBox.isEmpty(petrolTypes)) {
					holder.text.setText(R.string.settings_not_selected);
				} else {
					holder.text.setTransliterateText(petrolTypes);
				}
				holder.botLine.setVisibility(View.INVISIBLE);
				holder.img.setImageResource(R.drawable.icn_arrow);
			} else if (position == ROW_FAVORITE) {
				if (ToolBox.isEmpty(favoriteAZC)) {
					holder.text.setText(R.string.settings_not_selected);
				} else {
					holder.text.setTransliterateText(favoriteAZC);
				}
				holder.botLine.setVisibility(View.INVISIBLE);
				holder.img.setImageResource(R.drawable.icn_arrow);
			}
		}
		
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
