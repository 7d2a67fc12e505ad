/*
 * Binds a JSON array of coupons or fuel transactions to list rows. The row layout comes from the
 * adapter's type and, for transactions, from the current user's authorization kind. getView
 * inflates a layout and tags it with a MenuAdapter holder only when no recycled view is given. It
 * then fills that holder from the JSON element at the position. Coupon rows show fields parsed
 * from the coupon body and an expiry label, fuel rows show cost and litres, and LNR rows also open
 * a detail page when tapped.
 */
package ru.evdenia.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import ru.evdenia.R;
import ru.evdenia.Transliterator;
import ru.evdenia.bean.Coupon;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.fragment.PageLnrTransaction;
import ru.evdenia.utils.Formatters;
import ru.evdenia.utils.ToolBox;

public class TransactionsCouponsListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Row kind, one of MenuAdapter's ROW_MENU_ constants; it picks both the layout inflated and
	 * the binding branch in getView, and the tag is cast to the matching holder without a check.
	 */
	private int type;
	/**
	 * JSON array of rows; getCount returns its size and getView reads the element at each
	 * position.
	 */
	private JsonNode data;
	/**
	 * Used for string resources and, on LNR rows, cast to Activity to reach the fragment manager,
	 * so it must be an Activity there.
	 */
	private Context context;

	public TransactionsCouponsListAdapter(Context contex, JsonNode data,
			int type) {
		inflater = LayoutInflater.from(contex);

		this.data = data;
		this.type = type;
		context = contex;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return null;
	}

	/**
	 * Only coupon, card and the two show-more kinds report rows as enabled; transaction rows
	 * report disabled, and LNR rows set their own click listener in getView instead.
	 */
	public boolean isEnabled(int position) {
		return (type == MenuAdapter.ROW_MENU_COUPONS
				|| type == MenuAdapter.ROW_MENU_CARD
				|| type == MenuAdapter.ROW_MENU_SHOW_MORE_COUPONS
				|| type == MenuAdapter.ROW_MENU_SHOW_MORE_TRANSACTIONS);
	}

	public long getItemId(int position) {
		return 0;
	}

	public int getCouponId(int position) {
		// Reads the numeric id field of the coupon at the position; other kinds give 0, and a
		// missing id also gives 0 because path returns a missing node whose asInt is 0.
		return (type == MenuAdapter.ROW_MENU_COUPONS ? data.get(position)
				.path("id").asInt() : 0);
	}
 
	// type 4 - купоны, type 5 - транзакции
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Read on each call; it selects both the transaction layout and the transaction binding
		// branch below.
		User.AuthType at = DatabaseManager.INSTANCE.getUser().getType();
		if (convertView == null) {
			switch (type) {
			case MenuAdapter.ROW_MENU_COUPONS:
				convertView = inflater.inflate(R.layout.row_menu_coupons, parent,
						false);
				convertView.setTag(new MenuAdapter.CouponHolder(convertView));
				break;
			case MenuAdapter.ROW_MENU_TRANSACTION:
				if (at == User.AuthType.FUEL_AUTHORIZED) {
					convertView = inflater.inflate(R.layout.row_menu_transaction, parent,
							false);
					convertView.setTag(new MenuAdapter.TransactionHolder(convertView));
				} else if (at == User.AuthType.LNR_AUTHORIZED) {
					convertView = inflater.inflate(R.layout.row_menu_lnr_transaction, parent,
							false);
					convertView.setTag(new MenuAdapter.LnrTransactionHolder(convertView));
				}
				break;
			}
		}
		if (type == MenuAdapter.ROW_MENU_COUPONS) {
			MenuAdapter.CouponHolder holder = (MenuAdapter.CouponHolder) convertView.getTag();
			// parseBody gives five regex groups, with "GMT+4" appended to index 3, or null when
			// the body is empty or does not match; on null no field is set.
			String[] coupon = Coupon.parseBody(data.get(position).path("body")
					.asText());

			if (coupon != null) {
				holder.type.setTransliterateText(coupon[1]);
				holder.total.setTransliterateText(coupon[2]);
				// Index 3 is the expiry date text; the current time comes from ToolBox's GMT+4
				// clock, matching the zone suffix parseBody added.
				long validDate = Formatters.parseDate(coupon[3], 5);
				long curTime = ToolBox.getTimeMillisGMT4();
				// купон действует до конца указанного дня
				if (validDate + DateUtils.DAY_IN_MILLIS < curTime) {
					// Example: with the expiry parsed to T, at T + 23h the sum T + 24h is not
					// below now, so the date is shown; at T + 25h it is below, and the time-out
					// text appears.
					holder.limitPeriod.setText(R.string.time_out);
				} else {
					String to = context.getString(R.string.to2);
					String after = Formatters.formatDate(validDate, 0);
					// Shown as the "to" label, a space and the expiry date formatted with style 0.
					holder.limitPeriod.setText(to + " " + after);
				}
			}
		} else if (type == MenuAdapter.ROW_MENU_TRANSACTION) {
			JsonNode curr = data.get(position);
			if (at == User.AuthType.FUEL_AUTHORIZED) {
				MenuAdapter.TransactionHolder holder = (MenuAdapter.TransactionHolder) convertView.getTag();
				holder.name.setTransliterateText(curr.path("trnTypeName").asText());
				// Transaction time comes from the date field; single spaces in the formatted
				// string are then doubled for display.
				long time = ToolBox.getTimeFromJsonNode(curr, "date", 1);
				String date = Formatters.formatDate(time, 4);
				holder.date.setText(date.replace(" ", "  "));
				holder.serviceName.setTransliterateText(curr.path("serviceName").asText());

				String currency = ToolBox.getCurrency(curr.path("currencyName"));

				// DecimalFormat follows the default locale and may print a comma separator, which
				// is then swapped for a dot, so 1234.5 shows as 1234.50 either way; cost must be
				// numeric text or parseDouble throws.
				NumberFormat numFormat = new DecimalFormat("#0.00");
				String cost = numFormat.format(Double.parseDouble(curr.path(
						"cost").asText()));
				holder.total.setText(cost.replace(",", ".").concat(" ").concat(currency));
				holder.cardNumber.setText(curr.path("cardNumber").asText());
				// Details read like "40 <litre label> * 45.10 <currency>", built from amount and
				// price exactly as sent, without reformatting.
				String details = curr.path("amount").asText().concat(" ")
								.concat(context.getString(R.string.liter)).concat(" * ")
								.concat(curr.path("price").asText()).concat(" ").concat(currency);

				holder.details.setTransliterateText(details);
			} else if (at == User.AuthType.LNR_AUTHORIZED) {
				final MenuAdapter.LnrTransactionHolder holder = (MenuAdapter.LnrTransactionHolder) convertView.getTag();

				final String date = Formatters.formatDate(ToolBox.getTimeFromJsonNode(curr,
						"date", 1),
						4);
				holder.date.setText(date.replace(" ", "  "));
				NumberFormat numFormat = new DecimalFormat("#0.00");
				// Values are captured into finals at bind time so the click listener below shows
				// this row's data.
				final int schemeId = MenuAdapter.getShemeId();
				final String serviceName = Transliterator.INSTANCE.smartTransliterate(curr.path("serviceName").asText());
				final String amount = curr.path("amount").asText();
				final String discount = curr.path("discount").asText();
				// Both prices must be numeric text for parseDouble; they get the same two-decimal,
				// dot-separated form as fuel costs.
				final String priceWithoutDiscount = numFormat.format(Double.parseDouble(curr
						.path("fullCost").asText())).replace(",", ".");
				final String discountedPrice = numFormat.format(Double.parseDouble(curr
						.path("costWithDiscount").asText())).replace(",", ".");
				final String discountType = curr.path("discountType").asText();
				final String bonus = curr.path("bonus").asText();

				holder.serviceName.setTransliterateText(serviceName);
				holder.amount.setText(amount + " " + context.getString(R.string.liter));

				// The listener is replaced on each bind, so a recycled view opens the row now at
				// this position and not the one it showed before.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PageLnrTransaction plt = new PageLnrTransaction();
						plt.setSchemeId(schemeId);
						plt.setDate(date);
						plt.setServiceName(serviceName);
						plt.setAmount(amount + " " + context.getString(R.string.liter));
						plt.setDiscount(discount + " %");
						plt.setDiscountType(discountType);
						plt.setPriceWithoutDiscount(priceWithoutDiscount + " "
								+ context.getString(R.string.rubles));
						plt.setDiscountedPrice(discountedPrice + " "
								+ context.getString(R.string.rubles));
						plt.setBonus(bonus);
						// The detail page replaces the content of pm_main_frame and goes onto the
						// back stack, so Back returns to this list.
						FragmentManager fm = ((Activity) context).getFragmentManager();
						fm.beginTransaction().replace(R.id.pm_main_frame, plt).addToBackStack(null)
								.commit();
					}
				});
			}
		}

		return convertView;
	}
}
