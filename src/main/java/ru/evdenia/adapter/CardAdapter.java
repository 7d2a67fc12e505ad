/*
 * Shows one card's details from a JSON object as an expandable list whose groups act as section
 * headers and whose children are the rows. The constructor copies and sorts the per-service limits
 * and fixes the order of section codes in groupsHeader. Group and child positions are mapped
 * through that list to pick a row layout and fill it from the JSON. getGroupCount can drop the
 * work time section from groupsHeader, and one extra group past the list's end draws only a
 * delimiter strip with no rows. getGroupView expands each group as it is drawn, so every section
 * shows its rows.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import ru.evdenia.R;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.textcontains.TextViewBase;
import ru.evdenia.utils.Formatters;
import ru.evdenia.utils.ToolBox;
import ru.evdenia.view.RowDelim;

public class CardAdapter extends BaseExpandableListAdapter {

	/**
	 * Card JSON read by every row; getGroupCount treats null as an empty list, while the
	 * constructor reads it directly.
	 */
	private JsonNode data;

	/**
	 * Group view types: position 0 and the extra last group draw a plain delimiter image, all
	 * other groups draw a RowDelim header.
	 */
	private static final int TYPE_GR_FIRST_LAST = 0;
	private static final int TYPE_GR_OTHER = 1;

	/**
	 * Child view types; with getChildTypeCount returning 4, a recycled row only comes back for a
	 * child of the same type, so the holder in its tag can be cast safely.
	 */
	private static final int TYPE_CH_FIRST = 0;
	private static final int TYPE_CH_LIMIT = 1;
	private static final int TYPE_CH_SIMPLE = 2;
	private static final int TYPE_CH_WORKTIME = 3;

	private Context context;

	private LayoutInflater inflater;

	/**
	 * Section codes in display order: group position n shows section groupsHeader.get(n). It holds
	 * GR_* values, not view types.
	 */
	private LinkedList<Integer> groupsHeader;

	private static final int GR_MAIN = 0;
	private static final int GR_LIMIT = 1;
	private static final int GR_WORK_TIME = 2;
	private static final int GR_PHONE = 3;
	private static final int GR_DRIVER = 4;
	private static final int GR_DEPARTMENT = 5;
	private static final int GR_AUTO = 6;

	/**
	 * Entries of onlLimOnService sorted by serviceId; child k of the limit section, for k of 1 or
	 * more, shows entry k-1.
	 */
	private List<JsonNode> services;
	
	private User user;
	/**
	 * Localized text for an unlimited limit, compared against what ToolBox.getLimit returns.
	 */
	private String UNLIM;

	public CardAdapter(Context context, JsonNode data) {
		this.context = context;
		this.UNLIM = context.getString(R.string.unlim);
		this.inflater = LayoutInflater.from(context);
		this.data = data;

		services = new ArrayList<JsonNode>();
		for (JsonNode s : data.path("onlLimOnService"))
			services.add(s);

		// Sorts ascending by serviceId: for ids 7 and 3, compare returns 1, so 3 comes first.
		// Equal ids keep their JSON order because Collections.sort is stable.
		Collections.sort(services, new Comparator<JsonNode>() {
			@Override
			public int compare(JsonNode lhs, JsonNode rhs) {
				return lhs.path("serviceId").asInt() > rhs.path("serviceId").asInt() ? 1 : lhs.path("serviceId").asInt() < rhs.path("serviceId").asInt() ? -1 : 0;
			}
		});

		// User is read once here for the driver row; the main row reads it again from
		// DatabaseManager each time it is bound.
		user = DatabaseManager.INSTANCE.getUser();

		// Until getGroupCount removes GR_WORK_TIME, each code's value equals its group position.
		groupsHeader = new LinkedList<Integer>();
		groupsHeader.add(GR_MAIN);
		groupsHeader.add(GR_LIMIT);
		groupsHeader.add(GR_WORK_TIME);
		groupsHeader.add(GR_PHONE);
		groupsHeader.add(GR_DRIVER);
		groupsHeader.add(GR_DEPARTMENT);
		groupsHeader.add(GR_AUTO);

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The extra group past groupsHeader has no rows; checking it first also keeps
		// groupsHeader.get from going out of range.
		if (groupPosition == getGroupCount() - 1)
			return 0;
		int grHeaderType = groupsHeader.get(groupPosition);
		if (grHeaderType == GR_LIMIT) {
			// One header row plus one row per service, so three services give four children.
			return data.path("onlLimOnService").size() + 1;
		} else if (grHeaderType == GR_WORK_TIME) {
			// One row for the days and one for the hours.
			return 2;
		} else {
			return 1;
		}
	}

	@Override
	public int getChildTypeCount() {
		return 4;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// The type depends only on the section. GR_MAIN rows use TYPE_CH_FIRST, which getChildView
		// inflates as the card summary row.
		int groupType = groupsHeader.get(groupPosition);
		switch (groupType) {
			case (GR_MAIN): {
				return TYPE_CH_FIRST;
			}
			case (GR_LIMIT): {
				return TYPE_CH_LIMIT;
			}
			case (GR_WORK_TIME): {
				return TYPE_CH_WORKTIME;
			}
			default:
				return TYPE_CH_SIMPLE;
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		int childType = getChildType(groupPosition, childPosition);

		// Layout and holder are created only for a fresh row; a recycled row already carries the
		// holder for its child type, so the casts below match.
		if (convertView == null) {
			if (childType == TYPE_CH_SIMPLE) {
				convertView = inflater.inflate(R.layout.row_simple, parent, false);
				convertView.setTag(new SimpleHolder(convertView));
			} else if (childType == TYPE_CH_LIMIT) {
				convertView = inflater.inflate(R.layout.row_petrol, parent, false);
				convertView.setTag(new LimitHolder(convertView));
			} else if (childType == TYPE_CH_WORKTIME) {
				convertView = inflater.inflate(R.layout.row_worktime, parent, false);
				convertView.setTag(new WorktimeHolder(convertView));
			} else {
				convertView = inflater.inflate(R.layout.row_menu_card, parent, false);
				convertView.setTag(new CardHolder(convertView));
			}
		}

		int grType = groupsHeader.get(groupPosition);
		if (grType == GR_PHONE) {
			SimpleHolder holder = (SimpleHolder) convertView.getTag();
			String phoneText = data.path("phone").asText();
			// Jackson's asText returns the literal "null" for a JSON null, so that text and an
			// empty value both show the not available string.
			if (phoneText == null || phoneText.equals("null") || phoneText.equals("")) {
				holder.text.setText(context.getString(R.string.not_available));
			} else {
				holder.text.setText(phoneText);
			}

		} else if (grType == GR_DRIVER) {
			SimpleHolder holder = (SimpleHolder) convertView.getTag();
			// not_available is passed to ToolBox.asDefaultText as the default text.
			holder.text.setTransliterateText(ToolBox.asDefaultText(user.getHolderName(), context.getString(R.string.not_available)));
		} else if (grType == GR_AUTO) {
			SimpleHolder holder = (SimpleHolder) convertView.getTag();
			holder.text.setSmartTransliterateText(ToolBox.asDefaultText(data.path("carModel").asText(), context.getString(R.string.not_available)));
		} else if (grType == GR_DEPARTMENT) {
			SimpleHolder holder = (SimpleHolder) convertView.getTag();
			holder.text.setTransliterateText(ToolBox.asDefaultText(data.path("department").asText(), context.getString(R.string.not_available)));
		} else if (grType == GR_LIMIT) {
			LimitHolder holder = (LimitHolder) convertView.getTag();

			// first child is the table header, the rest map to services
			int serviceIndex = childPosition - 1;
			// Header row with the column titles. The background is cleared because a recycled
			// service row may still carry the highlight colour set below.
			if (serviceIndex == -1) {
				holder.text.setText(R.string.card_limit_service);
				holder.limit.setVisibility(View.VISIBLE);
				holder.limit.setText(R.string.card_limit_limit);
				holder.balance.setVisibility(View.VISIBLE);
				holder.balance.setText(R.string.card_limit_balance);
				holder.balance.setBackgroundResource(0);
			} else {
				// services is sorted, so rows follow serviceId order rather than JSON order.
				JsonNode service = services.get(serviceIndex);
				holder.text.setTransliterateText(service.path("serviceName").asText());

				String typeLim = service.path("typeLim").asText();
				String serviceLimit = ToolBox.getLimit(context, typeLim, service.path("serviceUnit"), false);

				holder.balance.setVisibility(View.VISIBLE);
				holder.limit.setVisibility(View.VISIBLE);
				// When the unit text equals UNLIM, both columns show it and no amounts are
				// written.
				if (serviceLimit.equals(UNLIM)) {
					holder.limit.setText(UNLIM);
					holder.balance.setText(UNLIM);
				} else {
					// The limit amount and the unit text are joined with a space, so a limit of
					// 100 with unit text U shows "100 U".
					holder.limit.setTransliterateText(service.path("limit").asText().concat(" ").concat(serviceLimit));
					String limitType = ToolBox.getLimit(context, null, service.path("serviceUnit"), true);
					// The balance column stays empty when the service has no balance or when
					// balances are hidden.
					if (service.path("balance").asText().isEmpty()
							|| data.path("hideBalance").asBoolean()) {
						holder.balance.setText("");
					} else {
						holder.balance.setTransliterateText(service.path("balance").asText().concat(" ").concat(limitType));
					}
				}

				holder.balance.setBackgroundColor(context.getResources().getColor(R.color._fff2c3));
				// This check runs after the branches above, so with hideBalance set the balance
				// column ends up showing not_available whatever was written before.
				if (data.path("hideBalance").asBoolean()) {
					holder.balance.setText(R.string.not_available);
				}
			}
			// The separator line under the last row of the section is hidden.
			if (isLastChild)
				holder.botLine.setVisibility(View.INVISIBLE);
			else
				holder.botLine.setVisibility(View.VISIBLE);

		} else if (grType == GR_WORK_TIME) {
			WorktimeHolder holder = (WorktimeHolder) convertView.getTag();
			// Cleared first because a recycled row may hold the other row's text, and both
			// branches below can leave it unset.
			holder.text.setText("");

			if (childPosition == 0) {

				holder.title.setText(R.string.work_days);
				String daysSchedule = data.path("daysSchedule").asText();
				// daysSchedule is taken as seven flags, one per entry of R.array.days. For
				// example, "1100000" lists only the first two names. Any other length leaves the
				// text empty.
				if (daysSchedule.length() == 7) {
					String[] daysArray = parent.getContext().getResources().getStringArray(R.array.days);
					StringBuilder days = new StringBuilder();

					for (int i = 0; i < 7; i++) {
						char c = daysSchedule.charAt(i);
						// Only the character '1' counts; any other character skips that day.
						if (c == '1') days.append(daysArray[i]).append(", ");
					}
					if (days.length() > 2) days.delete(days.length() - 2, days.length() - 1);
					holder.text.setText(days.toString());
				}
				// The line shows under the days row and is hidden under the hours row, which ends
				// the section.
				holder.botLine.setVisibility(View.VISIBLE);
			} else {
				holder.title.setText(R.string.work_hours);
				// isTextual guards the read, so a missing or non-text worktime leaves the text
				// empty and data.get returns a node.
				if (data.path("worktime").isTextual()) {
					String worktime = data.get("worktime").asText();
					// Splits at the first '-'. For example, "08:00-20:00" becomes "<from> 08:00
					// <to> 20:00". Without a '-', the text stays empty.
					int delim = worktime.indexOf('-');
					if (delim > -1) {
						String fromText = context.getString(R.string.from).concat(" ").concat(worktime.substring(0, delim));
						String toText = " ".concat(context.getString(R.string.to)).concat(" ").concat(worktime.substring(delim + 1, worktime.length()));
						holder.text.setText(fromText.concat(toText));
					}
				}
				holder.botLine.setVisibility(View.INVISIBLE);
			}

		} else if (grType == GR_MAIN) {
			CardHolder holder = (CardHolder) convertView.getTag();

			String productName = data.path("productName").asText();

			// An empty product name or the literal "null" falls back to the generic fuel card
			// title.
			if (ToolBox.isEmpty(productName) || productName.equals("null")) {
				holder.name.setTransliterateText(context.getString(R.string.fuel_card));
				holder.name.setVisibility(View.VISIBLE);
			} else {
				holder.name.setTransliterateText(productName);
				holder.name.setVisibility(View.VISIBLE);
			}

			String login = DatabaseManager.INSTANCE.getUser().getLogin();
			// Splits off the last six characters with a space, so the login "1234567890" shows as
			// "1234 567890".
			login = login.substring(0, login.length() - 6) + " " + login.substring(login.length() - 6, login.length());

			holder.number.setText(login);

			String bonusCount = data.path("bonus").asText();
			// A missing bonus shows 0.
			if (!ToolBox.isEmpty(bonusCount)) {
				holder.bonus.setText(bonusCount);
			} else {
				holder.bonus.setText("0");
			}

			int cardStateId = data.path("stateId").asInt();
			// Only stateId 1 counts as working. Any other value, including a missing one (asInt
			// gives 0), shows blocked in red.
			if (cardStateId == 1) {
				holder.cardStateId.setText(context.getString(R.string.card_in_works));
			} else {
				holder.cardStateId.setTextColor(Color.RED);
				holder.cardStateId.setText(context.getString(R.string.card_blocked));
			}

			// Only the first onlLimOnSum entry is used. path returns a missing node when the array
			// is empty, so the reads below give empty text instead of throwing.
			JsonNode onlLinOnSum = data.path("onlLimOnSum").path(0);

			if (onlLinOnSum.path("balance").asText().isEmpty() || data.path("hideBalance").asBoolean()) {
				holder.balance.setText("");
			} else {
				// Keeps only the whole part of the balance, so "1500.75" becomes "1500", then
				// appends the limit unit text.
				holder.balance.setTransliterateText(onlLinOnSum.path("balance").asText().split("\\.")[0].concat(" ").concat(ToolBox.getLimit(context, onlLinOnSum.path("typeLim").asText(), onlLinOnSum.path("serviceUnit"), false)));
			}

			// The period and availability labels show only when lastDayLimit is a long or a
			// string. Otherwise both are hidden but keep their space.
			if (onlLinOnSum.path("lastDayLimit").isLong() || onlLinOnSum.path("lastDayLimit").isTextual()) {
				String date = Formatters.formatDate(ToolBox.getTimeFromJsonNode(onlLinOnSum, "lastDayLimit", 2), 0);
				holder.limitPeriod.setText(context.getString(R.string.to).concat(" ").concat(date));
				holder.limitPeriod.setVisibility(View.VISIBLE);
				holder.availible.setVisibility(View.VISIBLE);
			} else {
				holder.limitPeriod.setVisibility(View.INVISIBLE);
				holder.availible.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// Null data gives an empty list, so no other callback reads it.
		if (data == null)
			return 0;
		else {
			// hide the work time group when there is no schedule
			if (!data.path("daysSchedule").isTextual() && !data.path("worktime").isTextual()) {
				// Removing by value leaves the list unchanged when the code is already gone, so
				// repeated calls are harmless. Later sections shift down one position.
				groupsHeader.remove(Integer.valueOf(GR_WORK_TIME));
			}
			// One extra group for the closing delimiter strip.
			return groupsHeader.size() + 1;
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public int getGroupTypeCount() {
		return 2;
	}

	@Override
	public int getGroupType(int groupPosition) {
		// The first group and the extra last group both use the plain image strip and get no
		// header text.
		if ((groupPosition == 0) || (groupPosition == getGroupCount() - 1))
			return TYPE_GR_FIRST_LAST;
		else
			return TYPE_GR_OTHER;
	}

	/**
	 * Expands the group each time it is drawn, so sections never stay collapsed, then builds or
	 * reuses a strip or header view for the group's type.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		((ExpandableListView) parent).expandGroup(groupPosition);

		int groupType = getGroupType(groupPosition);
		if (convertView == null) {
			Context context = parent.getContext();
			if (groupType == TYPE_GR_FIRST_LAST) {
				ImageView imageView = new ImageView(context);
				// The strip is full width, with its height taken from delim_size.
				int h = context.getResources().getDimensionPixelSize(R.dimen.delim_size);
				imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
				imageView.setBackgroundColor(context.getResources().getColor(R.color.delim));

				convertView = imageView;
			} else {
				convertView = new RowDelim(context);
			}
		}

		if (groupType == TYPE_GR_OTHER) {
			RowDelim row = (RowDelim) convertView;
			row.setClickable(false);
			// GR_MAIN never reaches this switch, because position 0 always takes the strip type.
			switch (groupsHeader.get(groupPosition)) {
				case GR_LIMIT:
					row.setText(R.string.card_limit);
					break;
				case GR_WORK_TIME:
					row.setText(R.string.work_time_header);
					break;
				case GR_PHONE:
					row.setText(R.string.phone);
					break;
				case GR_AUTO:
					row.setText(R.string.auto);
					break;
				case GR_DRIVER:
					row.setText(R.string.drivers);
					break;
				case GR_DEPARTMENT:
					row.setText(R.string.department);
					break;
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// No row reacts to selection.
		return false;
	}

	/**
	 * Caches the summary row's views. The constructor also turns the row white and hides its arrow
	 * and image, once per inflated row.
	 */
	private static final class CardHolder {

		TextViewBase name;

		TextViewBase number;

		TextViewBase balance;

		TextView limitPeriod;

		TextViewBase bonus;

		TextViewBase availible;

		TextViewBase cardStateId;

		public CardHolder(View row) {
			row.setBackgroundColor(Color.WHITE);
			row.findViewById(R.id.rmc_arrow).setVisibility(View.INVISIBLE);
			row.findViewById(R.id.rmc_img).setVisibility(View.GONE);

			this.name = (TextViewBase) row.findViewById(R.id.rmc_name);
			this.number = (TextViewBase) row.findViewById(R.id.rmc_number);
			this.limitPeriod = (TextView) row.findViewById(R.id.rmc_limit_period);
			this.balance = (TextViewBase) row.findViewById(R.id.rmc_balance);
			this.bonus = (TextViewBase) row.findViewById(R.id.rmc_bonus_count);
			this.availible = (TextViewBase) row.findViewById(R.id.rmc_availible_text);
			this.cardStateId = (TextViewBase) row.findViewById(R.id.rmc_card_status);

		}
	}

	/**
	 * The balance field is bound to the rp_price view and the limit field to rp_balance, matching
	 * how getChildView fills the two columns.
	 */
	private static final class LimitHolder {
		public LimitHolder(View row) {
			this.text = (TextViewBase) row.findViewById(R.id.rp_text);
			this.balance = (TextViewBase) row.findViewById(R.id.rp_price);
			this.limit = (TextViewBase) row.findViewById(R.id.rp_balance);
			this.botLine = row.findViewById(R.id.rp_bot_line);
		}

		TextViewBase text;

		TextViewBase balance;

		TextViewBase limit;

		View botLine;
	}

	/**
	 * Caches the title, text and bottom line of a work time row.
	 */
	private static final class WorktimeHolder {

		TextView title;
		TextView text;
		View botLine;

		public WorktimeHolder(View row) {

			this.title = (TextView) row.findViewById(R.id.rw_title);
			this.text = (TextView) row.findViewById(R.id.rw_text);
			this.botLine = row.findViewById(R.id.rw_bot_line);

		}
	}

	/**
	 * Caches the single text view of a phone, driver, department or auto row.
	 */
	private static final class SimpleHolder {
		public SimpleHolder(View row) {
			this.text = (TextViewBase) row.findViewById(R.id.rsimpl_text);
		}

		TextViewBase text;
	}

}
