/*
 * Builds a fuel list from two text fields of a station JSON object: plain service names without a
 * price, and priced entries that carry a date. When priced entries exist, the list is sorted
 * newest date first, and a null marker goes in before each run of equal dates. Position 0 shows a
 * section header, and position p maps to entry p-1, which draws as a date row for a null marker
 * and as a fuel row otherwise.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.evdenia.R;
import ru.evdenia.textcontains.TextViewBase;
import ru.evdenia.utils.Formatters;
import ru.evdenia.utils.ToolBox;
import ru.evdenia.view.RowDelim;

public class GasInfoAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private LinkedList<PetrolInfo> petrolData;

	/**
	 * Orders by date descending, so unpriced names, which have date 0, sort below any positive
	 * date.
	 */
	private Comparator<PetrolInfo> comparator = new Comparator<GasInfoAdapter.PetrolInfo>() {

		@Override
		public int compare(PetrolInfo lhs, PetrolInfo rhs) {
			return Long.compare(rhs.date, lhs.date);
		}
	};

	/**
	 * One fuel row; an empty price and a date of 0 mark a name taken from serviceNames.
	 */
	private static final class PetrolInfo {
		String petrolType;

		String price;

		long date;
	}

	public GasInfoAdapter(Context context, JsonNode data) {

		this.inflater = LayoutInflater.from(context);

		petrolData = new LinkedList<PetrolInfo>();
		String fuelServiceNames = data.path("fuelServiceNames").asText();

		String serviceNames = data.path("serviceNames").asText();

		if (serviceNames != null && serviceNames.length() > 0) {
			// Names are split on ", " and a literal "null" item is skipped.
			String servises[] = serviceNames.split(", ");
			for (String s : servises) {
				if (s.equals("null"))
					continue;
				PetrolInfo petrolInfo = new PetrolInfo();
				petrolInfo.petrolType = s;
				petrolInfo.price = "";
				petrolInfo.date = 0;
				petrolData.add(petrolInfo);
			}
		}

		if (fuelServiceNames != null && fuelServiceNames.length() > 0) {

			// Each match has the form "type (price date)" with no spaces inside any of the three
			// parts: group 1 is the type, group 2 the price and group 3 the date text.
			Pattern pattern = Pattern.compile("([^ ]*) \\(([^ ]*) ([^ ]*)\\)");

			Matcher matcher = pattern.matcher(fuelServiceNames);

			while (matcher.find()) {

				long time = Formatters.parseDate(matcher.group(3), 3);

				PetrolInfo petrolInfo = new PetrolInfo();
				petrolInfo.petrolType = matcher.group(1);

				NumberFormat formatter = new DecimalFormat("#0.00");
				// Formats the price to two decimals, so 52.5 becomes "52.50", and the replace
				// turns a locale's decimal comma into a dot. A price that is not a number throws
				// NumberFormatException.
				String price = formatter.format(Double.parseDouble(matcher.group(2))).replace(",", ".");
				petrolInfo.price = price.concat(" ").concat(context.getString(R.string.rubles));
				petrolInfo.date = time;
				petrolData.add(petrolInfo);
			}

			// Sorting and the date markers only happen when fuelServiceNames is present; otherwise
			// the names keep their order and get no date rows.
			Collections.sort(petrolData, comparator);

			long time = -1;

			// null entries mark the date header before each group of equal dates
			for (int i = 0; i < petrolData.size(); i++) {
				PetrolInfo petrolInfo = petrolData.get(i);

				if (petrolInfo.date != time) {
					time = petrolInfo.date;
					// Inserts null at i, and the extra increment skips the entry that was pushed
					// forward, so dates [5,5,3] become [null,5,5,null,3].
					petrolData.add(i++, null);
				}
			}
		}

	}

	@Override
	public int getCount() {
		// One extra row for the header at position 0; an empty list shows nothing.
		return petrolData == null || petrolData.size() == 0 ? 0 : petrolData.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private static final int DELIM = 0;
	private static final int DATE = 1;
	private static final int PETROL = 2;

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return DELIM;
		} else {
			// Position p shows entry p-1.
			PetrolInfo petrolInfo = petrolData.get(position - 1);
			return petrolInfo == null ? DATE : PETROL;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
				case DELIM:
					convertView = new RowDelim(parent.getContext());
					break;
				case DATE:
					convertView = inflater.inflate(R.layout.row_date, parent, false);
					convertView.setTag(new DateHolder(convertView));
					break;
				case PETROL:
				default:
					convertView = inflater.inflate(R.layout.row_petrol, parent, false);
					convertView.setTag(new RowHolder(convertView));
					break;
			}
		}

		if (type == DELIM) {
			((RowDelim) convertView).setText(R.string.fuel);
		} else if (type == DATE) {
			// A date row at position p reads entry p, the first item after its null marker, to get
			// the date of its group.
			PetrolInfo petrolInfo = petrolData.get(position);
			DateHolder holder = (DateHolder) convertView.getTag();
			// Date 0 marks unpriced names, which show a dash instead of a date.
			if (petrolInfo.date == 0)
				holder.text.setText("---");
			else
				holder.text.setText(Formatters.formatDate(petrolInfo.date, 0));
			// The top line is hidden on the date row directly under the header.
			if (getItemViewType(position - 1) == DELIM)
				holder.topLine.setVisibility(View.INVISIBLE);
			else
				holder.topLine.setVisibility(View.VISIBLE);
		} else {
			PetrolInfo petrolInfo = petrolData.get(position - 1);
			RowHolder holder = (RowHolder) convertView.getTag();

			holder.text.setSmartTransliterateText(petrolInfo.petrolType);
			// With no price, the text spans the whole row. With a price, a copy of the layout
			// params gets width 0 and weight 1, so the text shares the row with the price.
			if (ToolBox.isEmpty(petrolInfo.price)) {
				holder.price.setVisibility(View.INVISIBLE);
				holder.textLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				holder.price.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(holder.textLayout.getLayoutParams());
				lp.width = 0;
				lp.weight = 1;
				holder.textLayout.setLayoutParams(lp);
			}
			holder.price.setVisibility(ToolBox.isEmpty(petrolInfo.price) ? View.INVISIBLE : View.VISIBLE);
			holder.price.setText(petrolInfo.price);

			// The bottom line shows only between two fuel rows; the end check keeps
			// getItemViewType from reading past the list.
			if (position != getCount() - 1 && getItemViewType(position + 1) == PETROL)
				holder.botLine.setVisibility(View.VISIBLE);
			else
				holder.botLine.setVisibility(View.INVISIBLE);

		}

		return convertView;
	}

	private static final class RowHolder {
		TextViewBase text;

		TextView price;

		View botLine;

		RelativeLayout textLayout;

		public RowHolder(View row) {
			this.text = (TextViewBase) row.findViewById(R.id.rp_text);
			this.price = (TextView) row.findViewById(R.id.rp_price);
			this.botLine = row.findViewById(R.id.rp_bot_line);
			this.textLayout = (RelativeLayout) row.findViewById(R.id.rp_text_layout);
		}
	}

	private static final class DateHolder {
		TextView text;

		View topLine;

		public DateHolder(View row) {
			this.text = (TextView) row.findViewById(R.id.rd_text);
			this.topLine = row.findViewById(R.id.rd_top_line);
		}
	}

}
