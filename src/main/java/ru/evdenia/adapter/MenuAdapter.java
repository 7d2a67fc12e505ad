/*
 * Builds a three-section list of cards, coupons and transactions from three JSON nodes and renders
 * each row by its type. setObjects hands the nodes to processAll, which walks the sections in
 * order and records each row's type under its list position in typesStructure. It also records the
 * position of each section header. getView reads the type back, inflates or reuses a view holder,
 * and turns a list position into a JSON array index by subtracting the section's header position
 * plus one. On every call the user's auth type, read from DatabaseManager, chooses between the
 * fuel and the Lnr layouts for card and transaction rows.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.evdenia.R;
import ru.evdenia.Transliterator;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.bean.Coupon;
import ru.evdenia.bean.EntityBean;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.fragment.PageLnrTransaction;
import ru.evdenia.textcontains.TextViewBase;
import ru.evdenia.utils.Formatters;
import ru.evdenia.utils.ToolBox;

public class MenuAdapter extends BaseAdapter {

    private Context    context;
    private LayoutInflater inflater;
    /**
     * The three section nodes, taken by processAll from list indexes 2, 0 and 1 of the setObjects
     * argument, in that field order.
     */
    private JsonNode transactions;
    private JsonNode cards;
    private JsonNode coupons;
    /**
     * Total number of rows. While processAll runs it is also the next free position, which each
     * section appends at and then advances.
     */
    private int count;
    /**
     * Maps each position from 0 to count-1 to one of the ROW_MENU_ types below. It is rebuilt from
     * scratch on every processAll.
     */
    private SparseIntArray typesStructure;
    /**
     * Coupon and transaction sections show at most this many items before a show-more row.
     */
    private static final int NUMBER_OF_VISIBLE_ITEMS_IN_TYPE = 2;

    /**
     * The row type values run from 0 to 11 and must stay below the 12 that getViewTypeCount
     * returns, because ListView expects types in the range 0 to count-1.
     */
    public static final int ROW_MENU_DELIM_CARDS             = 0;
    public static final int ROW_MENU_DELIM_COUPONS           = 1;
    public static final int ROW_MENU_DELIM_TRANSACTIONS      = 2;
    public static final int ROW_MENU_CARD                    = 3;
    public static final int ROW_MENU_COUPONS                 = 4;
    public static final int ROW_MENU_TRANSACTION             = 5;
    public static final int ROW_MENU_SHOW_MORE_CARDS         = 6;
    public static final int ROW_MENU_SHOW_MORE_COUPONS       = 7;
    public static final int ROW_MENU_SHOW_MORE_TRANSACTIONS  = 8;
    public static final int ROW_MENU_EMPTY_SECTION_CARDS     = 9;
    public static final int ROW_MENU_EMPTY_SECTION_COUPONS   = 10;
    public static final int ROW_MENU_EMPTY_SECTION_TRANSACTIONS = 11;

    /**
     * Static, so it is shared by every adapter instance. It is written when an Lnr card row is
     * bound and read by getShemeId. The Lnr transaction click listener reads it at click time, not
     * at bind time.
     */
    private static int schemeId;

    /**
     * List positions of the three section headers. Item n of a section sits at its header position
     * + 1 + n.
     */
    private int cardsHeaderPos;
    private int couponsHeaderPos;
    private int transactionsHeaderPos;

    /**
     * count starts at 0, so the list asks for no rows until setObjects is called.
     */
    public MenuAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public static int getShemeId() {
        return schemeId;
    }

    /**
     * Expects the list in the order cards, coupons, transactions. A null list leaves count at 0
     * and the list empty.
     */
    public void setObjects(ArrayList<JsonNode> objects) {
        processAll(objects);
        notifyDataSetChanged();
    }

    /**
     * Each header position is saved before its section is appended, so it equals the header row's
     * own position. Example: 3 cards, 5 coupons and no transactions. The card header goes at 0 and
     * the card at 1. The coupon header goes at 2, items at 3 and 4, and the show-more row at 5.
     * The transaction header goes at 6 and the empty row at 7, so count ends at 8.
     */
    private void processAll(ArrayList<JsonNode> objects){
        count = 0;
        typesStructure = new SparseIntArray();
        if (objects != null) {
            cards = objects.get(0);
            coupons = objects.get(1);
            transactions = objects.get(2);

            cardsHeaderPos = count;
            processCardToGetOnlyFirst();
            couponsHeaderPos = count;
            process(coupons, ROW_MENU_DELIM_COUPONS, ROW_MENU_COUPONS, ROW_MENU_SHOW_MORE_COUPONS, ROW_MENU_EMPTY_SECTION_COUPONS);
            transactionsHeaderPos = count;
            process(transactions, ROW_MENU_DELIM_TRANSACTIONS, ROW_MENU_TRANSACTION, ROW_MENU_SHOW_MORE_TRANSACTIONS, ROW_MENU_EMPTY_SECTION_TRANSACTIONS);
        }
    }

    public JsonNode getCoupons() {
        return coupons;
    }

    public JsonNode getTransactions() {
        return transactions;
    }

    /**
     * At most one card row is shown, whatever the number of cards. Because this runs first after
     * count is reset, the header is at 0 and count is 1 when the card row is added, so the fixed
     * key 1 equals count here.
     */
    private void processCardToGetOnlyFirst(){
        typesStructure.append(count, ROW_MENU_DELIM_CARDS);
        count++;
        if(ToolBox.isEmpty(cards)){
            typesStructure.append(count, ROW_MENU_EMPTY_SECTION_CARDS);
            count++;
        }    else{
            typesStructure.append(1, ROW_MENU_CARD);
            count ++;
        }
    }

    /**
     * Appends the header, then one of three things. An empty section gets the empty row, 2 rows in
     * all. A section of n items, with n up to 2, gets n item rows, 1+n rows in all. A larger
     * section gets 2 item rows plus the more row, 4 rows in all.
     */
    private void process(JsonNode section, int header, int item, int more, int empty){
        typesStructure.append(count, header);
        count ++;
        if(ToolBox.isEmpty(section)){
            typesStructure.append(count, empty);
            count ++;
        } else {
            // Example: a section of 2 items gets item rows at count and count+1 and no more row. A
            // section of 3 gets the same two item rows plus the more row.
            if(section.size() <= NUMBER_OF_VISIBLE_ITEMS_IN_TYPE){
                int countOld = count;
                count = count + section.size();
                for(int i = countOld; i < count; i++){
                    typesStructure.append(i, item);
                }
            }
            else{
                int countOld = count;
                count = count + NUMBER_OF_VISIBLE_ITEMS_IN_TYPE;
                for(int i = countOld; i < count; i++){
                    typesStructure.append(i, item);
                }
                typesStructure.append(count, more);
                count++;
            }
        }
    }

    @Override public int getCount() {
        return count;
    }

    /**
     * No row object is exposed. The JSON behind a row is reached through getCouponId or getCard
     * instead.
     */
    @Override public Object getItem(int position) {
        return null;
    }

    /**
     * position is a list position and must be a coupon item row. Example: with couponsHeaderPos 2,
     * position 4 reads coupon index 1. A missing "id" yields 0 through Jackson's path and asInt.
     */
    public int getCouponId(int position) {
        return coupons.get(position - couponsHeaderPos - 1).path("id").asInt();
    }

    /**
     * Only position cardsHeaderPos + 1 is ever a card row, so this reads card index 0.
     */
    public JsonNode getCard(int position){
        return cards.get(position - cardsHeaderPos - 1);
    }

    @Override public long getItemId(int position) {
        return 0;
    }

    @Override public int getViewTypeCount() {
        return 12;
    }

    /**
     * SparseIntArray.get returns 0 for a position with no entry, which is ROW_MENU_DELIM_CARDS.
     */
    @Override public int getItemViewType(int position) {
        return typesStructure.get(position);
    }

    /**
     * The card row, coupon items, both show-more rows, and the card and transaction headers are
     * clickable. The coupon header, transaction items and empty rows are not. Lnr transaction rows
     * handle clicks through their own listener set in getView.
     */
    @Override public boolean isEnabled(int position) {
        final int type = getItemViewType(position);
        return type == ROW_MENU_COUPONS || type == ROW_MENU_CARD
                || type == ROW_MENU_SHOW_MORE_COUPONS
                || type == ROW_MENU_SHOW_MORE_TRANSACTIONS
                || type == ROW_MENU_DELIM_CARDS || type == ROW_MENU_DELIM_TRANSACTIONS;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        // Read on every call, so a change of user type takes effect at the next bind.
        User.AuthType authType = DatabaseManager.INSTANCE.getUser().getType();

        // A holder is created only for a new view. A recycled view keeps the holder of the same
        // view type.
        if (convertView == null) {
            switch (viewType) {
                case ROW_MENU_DELIM_CARDS:
                case ROW_MENU_DELIM_COUPONS:
                case ROW_MENU_DELIM_TRANSACTIONS:
                    convertView = inflater.inflate(R.layout.row_menu_delim, parent, false);
                    convertView.setTag(new DelimHolder(convertView));
                    break;
                case ROW_MENU_CARD:
                    if (authType == User.AuthType.FUEL_AUTHORIZED) {
                        convertView = inflater.inflate(R.layout.row_menu_card, parent, false);
                        convertView.setTag(new CardHolder(convertView));
                    }    else if (authType == User.AuthType.LNR_AUTHORIZED) {
                        convertView = inflater.inflate(R.layout.row_menu_lnrcard, parent, false);
                        convertView.setTag(new LnrCardHolder(convertView));
                    }
                    break;
                case ROW_MENU_COUPONS:
                    convertView = inflater.inflate(R.layout.row_menu_coupons, parent, false);
                    convertView.setTag(new CouponHolder(convertView));
                    break;
                case ROW_MENU_TRANSACTION:
                    if (authType == User.AuthType.FUEL_AUTHORIZED) {
                        convertView = inflater.inflate(R.layout.row_menu_transaction, parent, false);
                        convertView.setTag(new TransactionHolder(convertView));
                    }    else if (authType == User.AuthType.LNR_AUTHORIZED) {
                        convertView = inflater.inflate(R.layout.row_menu_lnr_transaction, parent, false);
                        convertView.setTag(new LnrTransactionHolder(convertView));
                    }
                    break;
                case ROW_MENU_SHOW_MORE_CARDS:
                case ROW_MENU_SHOW_MORE_COUPONS:
                case ROW_MENU_SHOW_MORE_TRANSACTIONS:
                case ROW_MENU_EMPTY_SECTION_CARDS:
                case ROW_MENU_EMPTY_SECTION_COUPONS:
                case ROW_MENU_EMPTY_SECTION_TRANSACTIONS:
                    convertView = inflater.inflate(R.layout.row_menu_show_more, parent, false);
                    convertView.setTag(new ShowMoreAndEmpty(convertView));
                    break;
            }
        }

        // The three header types share one layout. The title is chosen by comparing position with
        // the saved header positions, and a transactions header falls through to the last branch.
        if (viewType == ROW_MENU_DELIM_CARDS || viewType == ROW_MENU_DELIM_COUPONS || viewType == ROW_MENU_DELIM_TRANSACTIONS) {
            DelimHolder holder = (DelimHolder)convertView.getTag();
            if(position == cardsHeaderPos){
                holder.title.setText(R.string.cards);
            }
            else if(position == couponsHeaderPos){
                holder.title.setText(R.string.coupons );
            }
            else {
                holder.title.setText(R.string.transactions);
            }
        }    else if (viewType == ROW_MENU_CARD) {
            // Card rows are inflated again on every bind and the passed convertView is dropped.
            if (authType == User.AuthType.FUEL_AUTHORIZED) {
                convertView = inflater.inflate(R.layout.row_menu_card, parent, false);
                convertView.setTag(new CardHolder(convertView));
                CardHolder holder = (CardHolder)convertView.getTag();
                JsonNode node = getCard(position);
                String productName = node.path("productName").asText();
                // Jackson's asText turns a JSON null into the string "null", so that case also
                // falls back to the fuel_card text.
                if (!ToolBox.isEmpty(productName) && !productName.equals("null")) {
                    holder.name.setTransliterateText(productName);
                    holder.name.setVisibility(View.VISIBLE);
                }    else {
                    holder.name.setTransliterateText(context.getString(R.string.fuel_card));
                    holder.name.setVisibility(View.VISIBLE);
                }
                // The number shown comes from the user's login, with a space before its last six
                // characters. For example "1234567890" becomes "1234 567890". The login must have
                // at least six characters.
                String cardNumber = DatabaseManager.INSTANCE.getUser().getLogin();
                holder.number.setText(
                        cardNumber.substring(0, cardNumber.length() - 6).concat(" ").concat(cardNumber.substring(cardNumber.length() - 6, cardNumber.length())));
                // An empty bonus value is shown as "0".
                String bonus = node.path("bonus").asText();
                if(!ToolBox.isEmpty(bonus)){
                    holder.bonus.setText(bonus);
                } else{
                    holder.bonus.setText("0");
                }
                // Takes the first element of the onlLimOnSum array. A missing array gives a
                // missing node whose asText is "".
                JsonNode onlLimOnSum = node.path("onlLimOnSum").path(0);

                // The balance shows only when it is non-empty and hideBalance is not true. Only
                // the part before the first dot is kept, followed by the unit text from
                // ToolBox.getLimit. For example "1500.75" becomes "1500 " plus the unit.
                if (!onlLimOnSum.path("balance").asText().isEmpty() && !node.path("hideBalance").asBoolean()) {
                    holder.balance.setTransliterateText(onlLimOnSum.path("balance").asText().split("\\.")[0].concat(" ")
                                                                .concat(
                                                                        ToolBox.getLimit(context, onlLimOnSum.path("typeLim").asText(),
                                                                                onlLimOnSum.path("serviceUnit"), false)));
                }    else {
                    holder.balance.setText("");
                }

                // lastDayLimit must be a text or a long value. Otherwise both the period and the
                // "available" label are hidden but keep their space.
                if (!onlLimOnSum.path("lastDayLimit").isTextual() && !onlLimOnSum.path("lastDayLimit").isLong()) {
                    holder.limitPeriod.setVisibility(View.INVISIBLE);
                    holder.availible.setVisibility(View.INVISIBLE);
                }    else {
                    String limitPeriod = Formatters.formatDate(ToolBox.getTimeFromJsonNode(onlLimOnSum, "lastDayLimit", 2),
                            0);
                    holder.limitPeriod.setText(context.getString(R.string.to).concat(" ").concat(limitPeriod));
                    holder.limitPeriod.setVisibility(View.VISIBLE);
                    holder.availible.setVisibility(View.VISIBLE);
                }
                // stateId 1 shows "in work". Any other value, including 0 from a missing field,
                // shows "blocked" in red.
                int stateId = node.path("stateId").asInt();
                if(stateId == 1){
                    holder.cardStateId.setText(context.getString(R.string.card_in_works));
                }    else {
                    holder.cardStateId.setTextColor(Color.RED);
                    holder.cardStateId.setText(context.getString(R.string.card_blocked));
                }
            }    else if (authType == User.AuthType.LNR_AUTHORIZED) {
                // An Lnr card row takes its data from the stored cards entity in DatabaseManager,
                // not from the cards node of this adapter.
                convertView = inflater.inflate(R.layout.row_menu_lnrcard, parent, false);
                convertView.setTag(new LnrCardHolder(convertView));
                try {
                    LnrCardHolder holder = (LnrCardHolder)convertView.getTag();
                    EntityBean entity = DatabaseManager.INSTANCE.getEntityForId(EntityBean.ID_CARDS);
                    JsonNode node = entity.getData();
                    schemeId = node.path("schemeId").asInt();

                    String cardNumber = DatabaseManager.INSTANCE.getUser().getLogin();
                    // Here the space goes after the first four characters: "1234567890" becomes
                    // "1234 567890".
                    holder.number.setText(cardNumber.substring(0, 4).concat(" ").concat(cardNumber.substring( 4)));
                    String dateExpiration = node.path("dateExpiration").asText();
                    if (!dateExpiration.equals("null") && !dateExpiration.isEmpty()) {
                        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd");

                        // Only the first ten characters are parsed as yyyy-MM-dd. A missing field
                        // gives "" and is skipped like a JSON null.
                        Date date = serverDateFormat.parse(dateExpiration.substring(0, 10));

                        // The date is shown in day.month.year order, after the "until" text.
                        String pattern = "dd.MM.yyyy";
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

                        holder.dateExpiration.setText(context.getString(R.string.until).concat(" ").concat(simpleDateFormat.format(date)));
                    }
                    // Schemes 1, 4 and 5 show a percent. Schemes 2, 3, 6 and 7 show the on_azs
                    // text. Schemes 2, 3 and 7 add the current-bonus block. Schemes 4 and 5 add
                    // the current and maximum bonus block. Any other scheme leaves these views as
                    // inflated.
                    switch (schemeId) {
                        case 1:
                            holder.percent.setText(node.path("percent").asText() + " %");
                            break;
                        case 2:
                            holder.percent.setText(R.string.on_azs);
                            holder.curBonus.setText(node.path("curBonus").asText());
                            holder.curBonusLayout.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            holder.percent.setText(R.string.on_azs);
                            holder.curBonus.setText(node.path("curBonus").asText());
                            holder.curBonusLayout.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            holder.percent.setText(node.path("percent").asText() + " %");
                            holder.curAllBonus.setText(node.path("curBonus").asText());
                            holder.maxAllBonus.setText(node.path("maxBonus").asText());
                            holder.allBonusLayout.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            holder.percent.setText(node.path("percent").asText() + " %");
                            holder.curAllBonus.setText(node.path("curBonus").asText());
                            holder.maxAllBonus.setText(node.path("maxBonus").asText());
                            holder.allBonusLayout.setVisibility(View.VISIBLE);
                            break;
                        case 6:
                            holder.percent.setText(R.string.on_azs);
                            break;
                        case 7:
                            holder.percent.setText(R.string.on_azs);
                            holder.curBonus.setText(node.path("curBonus").asText());
                            holder.curBonusLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                }    catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }    else if (viewType == ROW_MENU_COUPONS) {
            // Coupon rows reuse convertView. When parseBody returns null, the row's texts are
            // emptied, so a recycled view shows nothing of another coupon.
            CouponHolder holder = (CouponHolder)convertView.getTag();
            JsonNode node = coupons.get(position - couponsHeaderPos - 1);
            // Only elements 1, 2 and 3 of the parsed body are used, as type, total and expiry
            // date.
            String[] parts = Coupon.parseBody(node.path("body").asText());
            if (parts != null) {
                holder.type.setTransliterateText(parts[1]);
                holder.total.setTransliterateText(parts[2]);

                // The expiry date is parsed with Formatters pattern 5 and compared with the
                // current time from ToolBox.getTimeMillisGMT4.
                final long limitPeriod = Formatters.parseDate(parts[3], 5);
                final long currentTime = ToolBox.getTimeMillisGMT4();
                // a coupon stays valid through its whole last day
                if (limitPeriod + DateUtils.DAY_IN_MILLIS < currentTime) {
                    holder.limitPeriod.setText(R.string.time_out);
                }    else {
                    final String toPrefix = context.getString(R.string.to2);
                    holder.limitPeriod.setText(toPrefix.concat(" ").concat(Formatters.formatDate(limitPeriod,
                            0)));
                }
            } else {
                holder.type.setText("");
                holder.total.setText("");
                holder.limitPeriod.setText("");
            }

        }   else if (viewType == ROW_MENU_TRANSACTION) {
            // Same index rule as the other sections: position minus the transactions header
            // position minus one.
            final JsonNode node = transactions.get(position - transactionsHeaderPos - 1);
            if (authType == User.AuthType.FUEL_AUTHORIZED) {
                // Transaction rows are inflated again on every bind, like card rows.
                convertView = inflater.inflate(R.layout.row_menu_transaction, parent, false);
                convertView.setTag(new TransactionHolder(convertView));
                TransactionHolder holder = (TransactionHolder)convertView.getTag();
                holder.name.setTransliterateText(node.path("trnTypeName").asText());
                String date = Formatters.formatDate(ToolBox.getTimeFromJsonNode(node, "date", 6), 4);
                // Every space in the formatted date is doubled.
                holder.date.setText(date.replace(" ", "  "));
                holder.serviceName.setTransliterateText(node.path("serviceName").asText());
                String currency = ToolBox.getCurrency(node.path("currencyName"));
                DecimalFormat df = new DecimalFormat("#0.00");
                // cost is parsed as a double and formatted with two decimals. Any comma is then
                // turned into a dot, so locales with a decimal comma still show a dot. For example
                // "12.5" becomes "12.50".
                String sumIntermediate = df.format(Double.parseDouble(node.path("cost").asText())).replace(",", ".");
                holder.total.setTransliterateText(sumIntermediate.concat(" ").concat(currency));
                holder.cardNumber.setText(node.path("cardNumber").asText());
                // Built as: amount, the liter text, " * ", price, then the currency text.
                String details =
                        node.path("amount").asText().concat(" ").concat(context.getString(R.string.liter)).concat(" * ").concat(
                                node.path("price").asText()).concat(" ").concat(currency);
                holder.details.setTransliterateText(details);
            }    else if (authType == User.AuthType.LNR_AUTHORIZED) {
                convertView = inflater.inflate(R.layout.row_menu_lnr_transaction, parent, false);
                convertView.setTag(new LnrTransactionHolder(convertView));
                LnrTransactionHolder holder = (LnrTransactionHolder)convertView.getTag();
                // These values are final so the click listener below can capture them as they are
                // at bind time.
                final String date = Formatters.formatDate(ToolBox.getTimeFromJsonNode(node, "date", 6), 4);

                holder.date.setText(date.replace(" ", "  "));
                DecimalFormat df = new DecimalFormat("#0.00");
                final String serviceName = Transliterator.INSTANCE.smartTransliterate(node.path("serviceName").asText());
                final String amount = node.path("amount").asText();
                final String discount = node.path("discount").asText();
                final String priceWithoutDiscount =
                        df.format(Double.parseDouble(node.path("fullCost").asText())).replace(",", ".");
                final String discountedPrice =
                        df.format(Double.parseDouble(node.path("costWithDiscount").asText())).replace(",", ".");
                final String discountType = node.path("discountType").asText();
                final String bonus = node.path("bonus").asText();

                holder.serviceName.setText(serviceName);
                holder.amount.setText(node.path("amount").asText() + " " + context.getString(R.string.liter));

                // Opens a detail page built from the captured values and the static schemeId. The
                // context must be a MainActivity for the cast below to succeed.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override public void onClick(View v) {
                        PageLnrTransaction plt = new PageLnrTransaction();
                        plt.setSchemeId(schemeId);
                        plt.setDate(date);
                        plt.setServiceName(serviceName);
                        plt.setAmount(amount + " " + context.getString(R.string.liter));
                        plt.setDiscount(discount + " %");
                        plt.setDiscountType(discountType);
                        plt.setPriceWithoutDiscount(priceWithoutDiscount + " " + context.getString(R.string.rubles));
                        plt.setDiscountedPrice(discountedPrice + " " + context.getString(R.string.rubles));
                        plt.setBonus(bonus);

                        ((MainActivity)context).addFragmentWithHideMain(plt);
                    }
                });
            }
        } else if (viewType == ROW_MENU_SHOW_MORE_COUPONS) {
            // The show-more and empty rows share one recycled layout, so each branch sets the
            // arrow visibility explicitly. The arrow is shown for show-more rows and hidden for
            // empty rows.
            ShowMoreAndEmpty holder = (ShowMoreAndEmpty)convertView.getTag();
            holder.text.setText(R.string.more_coupons);
            holder.arrow.setVisibility(View.VISIBLE);
        } else if (viewType == ROW_MENU_SHOW_MORE_TRANSACTIONS) {
            ShowMoreAndEmpty holder = (ShowMoreAndEmpty)convertView.getTag();
            holder.text.setText(R.string.more_transactions);
            holder.arrow.setVisibility(View.VISIBLE);
        }  else if (viewType == ROW_MENU_EMPTY_SECTION_CARDS) {
            ShowMoreAndEmpty holder = (ShowMoreAndEmpty)convertView.getTag();
            holder.text.setText(R.string.no_cards);
            holder.arrow.setVisibility(View.INVISIBLE);
        }  else if (viewType == ROW_MENU_EMPTY_SECTION_COUPONS) {
            ShowMoreAndEmpty holder = (ShowMoreAndEmpty)convertView.getTag();
            holder.text.setText(R.string.no_coupons);
            holder.arrow.setVisibility(View.INVISIBLE);
        } else if (viewType == ROW_MENU_EMPTY_SECTION_TRANSACTIONS) {
            ShowMoreAndEmpty holder = (ShowMoreAndEmpty)convertView.getTag();
            holder.text.setText(R.string.no_transactions);
            holder.arrow.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Holds the title view of the header layout.
     */
    private static final class DelimHolder {
        TextView title;

        public DelimHolder(View root) {
            title = (TextView)root.findViewById(R.id.rmd_title);
        }
    }

    /**
     * Holds the views of the fuel card layout, found by their rmc_ ids.
     */
    private static final class CardHolder {
        TextViewBase number;
        TextViewBase name;
        TextView limitPeriod;
        TextViewBase balance;
        TextView bonus;
        TextViewBase availible;
        TextViewBase cardStateId;

        public CardHolder(View root) {
            number = (TextViewBase)root.findViewById(R.id.rmc_number);
            name = (TextViewBase)root.findViewById(R.id.rmc_name);
            limitPeriod = (TextView)root.findViewById(R.id.rmc_limit_period);
            balance = (TextViewBase)root.findViewById(R.id.rmc_balance);
            bonus = (TextView)root.findViewById(R.id.rmc_bonus_count);
            availible = (TextViewBase)root.findViewById(R.id.rmc_availible_text);
            cardStateId = (TextViewBase)root.findViewById(R.id.rmc_card_status);
        }
    }

    /**
     * Holds the views of the Lnr card layout, including the two bonus blocks that the scheme
     * switch shows.
     */
    private static final class LnrCardHolder {
        TextView number;
        TextView dateExpiration;
        TextView curBonus;
        TextView curAllBonus;
        TextView maxAllBonus;
        TextView percent;
        LinearLayout curBonusLayout;
        LinearLayout allBonusLayout;

        public LnrCardHolder(View root) {
            number = (TextView)root.findViewById(R.id.rmlc_number);
            dateExpiration = (TextView)root.findViewById(R.id.rmlc_date_expiration);
            curBonus = (TextView)root.findViewById(R.id.rmlc_curBonus);
            curAllBonus = (TextView)root.findViewById(R.id.rmlc_curAllBonus);
            maxAllBonus = (TextView)root.findViewById(R.id.rmlc_maxAllBonus);
            percent = (TextView)root.findViewById(R.id.rmlc_percent);
            curBonusLayout = (LinearLayout)root.findViewById(R.id.rmlc_curBonusLayout);
            allBonusLayout = (LinearLayout)root.findViewById(R.id.rmlc_allBonusLayout);
        }
    }

    /**
     * Holds the views of the fuel transaction layout.
     */
    public static final class TransactionHolder {
        TextView date;
        TextViewBase name;
        TextViewBase details;
        TextView cardNumber;
        TextViewBase total;
        TextViewBase serviceName;

        public TransactionHolder(View root) {
            date = (TextView)root.findViewById(R.id.rmt_date);
            name = (TextViewBase)root.findViewById(R.id.rmt_name);
            details = (TextViewBase)root.findViewById(R.id.rmt_details);
            cardNumber = (TextView)root.findViewById(R.id.rmt_card_number);
            total = (TextViewBase)root.findViewById(R.id.rmt_total);
            serviceName = (TextViewBase)root.findViewById(R.id.rmt_service_name);
        }
    }

    /**
     * Holds the views of the Lnr transaction layout that are looked up by id.
     */
    public static final class LnrTransactionHolder {
        TextViewBase date;
        TextViewBase serviceName;
        TextViewBase amount;
        TextViewBase details;
        TextViewBase discount;
        TextViewBase bonus;
        TextViewBase bonusLabel;

        public LnrTransactionHolder(View root) {
            date = (TextViewBase)root.findViewById(R.id.rmlt_date);
            serviceName = (TextViewBase)root.findViewById(R.id.rmlt_fuelType);
            amount = (TextViewBase)root.findViewById(R.id.rmlt_fuelVolume);
            bonusLabel = (TextViewBase)root.findViewById(R.id.rmlt_bonusLabel);
            bonus = (TextViewBase)root.findViewById(R.id.rmlt_bonus);
            details = (TextViewBase)root.findViewById(R.id.rmt_details);
        }
    }

    /**
     * Holds the type, total and expiry views of a coupon row.
     */
    public static final class CouponHolder {
        TextView limitPeriod;
        TextViewBase total;
        TextViewBase type;

        public CouponHolder(View root) {
            limitPeriod = (TextView)root.findViewById(R.id.rmcoup_limit_period);
            total = (TextViewBase)root.findViewById(R.id.rmcoup_total);
            type = (TextViewBase)root.findViewById(R.id.rmcoup_type);
        }
    }

    /**
     * Holds the text and arrow views of the layout that the show-more and empty rows share.
     */
    private static final class ShowMoreAndEmpty {
        TextView text;
        ImageView arrow;

        public ShowMoreAndEmpty(View root) {
            text = (TextView)root.findViewById(R.id.rsm_text_more);
            arrow = (ImageView) root.findViewById(R.id.rsm_img_arrow);
        }
    }
}
