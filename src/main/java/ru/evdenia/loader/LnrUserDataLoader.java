/*
 * Refreshes the stored user data, then tells listeners through a local broadcast of
 * "action.update.user.data". run first updates the states of the live coupons. For an authorized
 * user it then loads the card and transaction entities for the stored login; for any other user it
 * deletes both entities instead. run is static and can be called directly; a null context only
 * skips the broadcast. As an IntentService, onHandleIntent reads the auth extra, flags isRunning
 * around the call, and broadcasts even when run fails, so receivers always get a signal to reload.
 */
package ru.evdenia.loader;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.evdenia.bean.Coupon;
import ru.evdenia.bean.EntityBean;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.manager.UrlManager;
import ru.evdenia.utils.Formatters;
import ru.evdenia.utils.ToolBox;

public class LnrUserDataLoader extends IntentService {

    private static final String TAG = "LnrUserDataLoader";

    /**
     * Boolean extra read by onHandleIntent; when it is absent, data is loaded as for a user who is
     * not authorized.
     */
    public static final String KEY_AUTH_USER = "auth";

    /**
     * True only while onHandleIntent is working; direct calls to run leave it unchanged.
     */
    public static boolean isRunning = false;

    public LnrUserDataLoader() {
        super(TAG);
    }

    /**
     * Coupons are handled before the card and transactions. A CorruptedDataException from building
     * the coupon request ends run here and skips the later steps and the broadcast. Errors of the
     * coupon request itself are caught inside loadCouponsData and do not stop them.
     */
    public static void run(Context context, boolean authUser) throws NoNetworkException, CorruptedDataException {
        loadCouponsData(authUser);
        if (authUser) {
            // With authUser the stored user must exist, because its login is read with no null
            // check.
            String userLogin = DatabaseManager.INSTANCE.getUser().getLogin();
            loadCardData(context, userLogin);
            loadTransactionsData(userLogin);
        } else {
            // Without authorization, neither card nor transaction data stays stored.
            DatabaseManager.INSTANCE.removeEntityById(EntityBean.ID_CARDS); // card data
            DatabaseManager.INSTANCE.removeEntityById(EntityBean.ID_TRANSACTIONS); // transactions
        }
        if (context != null) LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action.update.user.data"));
    }

    /**
     * Without authUser every expired live coupon is set to state 3 locally, with no request. With
     * authUser the coupon numbers are sent masked, and the states the server returns are copied
     * back onto the matching coupons.
     */
    private static void loadCouponsData(boolean authUser) throws NoNetworkException, CorruptedDataException {
        if (!authUser) {
            long now = ToolBox.getTimeMillisGMT4();
            List<Coupon> list = DatabaseManager.INSTANCE.getLiveCouponList();
            if (list != null) {
                for( Coupon coupon : list ) {
                    String[] couponPart = Coupon.parseBody(coupon.getBody());
                    // couponPart[3] holds the expiry date, read with format 5. A coupon expires
                    // only a whole day after that date: with expiry T it is still live at T plus
                    // one day and becomes state 3 one millisecond later. Coupons whose body cannot
                    // be parsed keep their state.
                    if (couponPart != null && Formatters.parseDate(couponPart[3], 5) + DateUtils.DAY_IN_MILLIS < now)
                        coupon.setStateId(3);
                }

                DatabaseManager.INSTANCE.updateCouponsState(list);
            }
        } else {
            List<Coupon> list = DatabaseManager.INSTANCE.getLiveCouponList();
            // A null or empty list sends no request and changes nothing.
            if (!ToolBox.isEmpty(list)) {
                JSONObject json = new JSONObject();
                JSONArray jcouponList = new JSONArray();
                try {
                    for( Coupon coupon : list ) {
                        String[] couponPart = Coupon.parseBody(coupon.getBody());
                        if (couponPart != null) {
                            JSONObject jcoupon = new JSONObject();
                            jcoupon.put("stateId", coupon.getStateId());
                            // For example, "1234 5678 9012 3456" becomes "1234567890123456" (16
                            // chars). That gives numberPrefix "1234" and numberSuffix "23456", and
                            // "1234 ******* 23456" is sent.
                            couponPart[0] = couponPart[0].replaceAll("\\s", ""); // remove white space
                            final int len = couponPart[0].length();
                            // Nine is the 4-char head plus the 5-char tail. Shorter numbers get no
                            // numberPrefix here, so they are skipped when replies are matched.
                            if (len >= 9) { // only numbers long enough to be masked are sent
                                coupon.numberPrefix = couponPart[0].substring(0, 4);
                                coupon.numberSuffix = couponPart[0].substring(len - 5);
                                StringBuilder sb = new StringBuilder();
                                sb.append(coupon.numberPrefix).append(" ");
                                // Each middle character becomes one asterisk. At the minimum
                                // length of nine the middle is empty, so "123456789" is sent as
                                // "1234  56789" with two spaces.
                                sb.append(couponPart[0].substring(4, len - 5).replaceAll(".", "*"));
                                sb.append(" ").append(coupon.numberSuffix);
                                jcoupon.put("publicNumber", sb.toString());
                                // The expiry is read in format 5 and sent in format 2.
                                long dataExpDate = Formatters.parseDate(couponPart[3], 5);
                                jcoupon.put("dateExpiration", Formatters.formatDate(dataExpDate, 2));
                                jcouponList.put(jcoupon);
                            }
                        }
                    }
                    json.put("couponList", jcouponList);
                } catch (JSONException e) {
                    // A JSON building error ends the whole run as a CorruptedDataException.
                    throw new CorruptedDataException(e.getMessage());
                }
                try {
                    JsonNode data = HttpManager.INSTANCE.getData(UrlManager.coupons(), true, json, true);
                    // Compare values and update them
                    for (JsonNode couponStateJson : data.path("couponList")) {
                        JsonNode publicNumber = couponStateJson.path("publicNumber");
                        JsonNode stateId = couponStateJson.path("stateId");
                        // Reply entries without a textual publicNumber or an integer stateId are
                        // ignored.
                        if (publicNumber != null && publicNumber.isTextual() && stateId != null && stateId.isInt()) {
                            String serPublicNumber = publicNumber.asText();
                            for( Coupon coupon : list ) {
                                // A reply matches the first local coupon with the same first four
                                // and last five characters, and later coupons with the same head
                                // and tail are left as they are. Coupons that were not sent have a
                                // null numberPrefix and never match.
                                if (coupon.numberPrefix != null && serPublicNumber.substring(0, 4).equals(coupon.numberPrefix) && serPublicNumber.substring(serPublicNumber.length() - 5).equals(coupon.numberSuffix)) {
                                    int newStateId = stateId.asInt();
                                    // A state of zero or less from the server leaves the local
                                    // state unchanged.
                                    if (newStateId > 0) coupon.setStateId(newStateId);
                                    break;
                                }
                            }
                        }
                    }
                    // Reached only if the request and all the matching succeed; any exception in
                    // this block is caught below, and then no state is written.
                    DatabaseManager.INSTANCE.updateCouponsState(list);
                } catch (Exception e) {
                }
            }
        }
    }

    private static void loadCardData(Context context, String userLogin) throws NoNetworkException, CorruptedDataException {
        try {
            JsonNode data = HttpManager.INSTANCE.getData(UrlManager.lnrCards(userLogin), false, true);
            // A reply with a non-empty number clears the stored card entity, and a non-empty
            // trnTypeName clears the transactions entity, before the new card entity is saved. The
            // card reply is saved in either case.
            if (!ToolBox.isEmpty(data.path("number").asText())) DatabaseManager.INSTANCE.removeEntityById(EntityBean.ID_CARDS);
            if (!ToolBox.isEmpty(data.path("trnTypeName").asText())) DatabaseManager.INSTANCE.removeEntityById(EntityBean.ID_TRANSACTIONS);
            EntityBean bean = new EntityBean(EntityBean.ID_CARDS, data);
            DatabaseManager.INSTANCE.createOrUpdate(bean, EntityBean.class);
        } catch (NoNetworkException e) {
            // Both rethrows build a new exception from toString of the caught one, so the message
            // starts with that exception's class name.
            throw new NoNetworkException(e.toString());
        } catch (CorruptedDataException e) {
            throw new CorruptedDataException(e.toString());
        }
    }

    private static void loadTransactionsData(String userLogin) throws NoNetworkException, CorruptedDataException {
        try {
            JsonNode data = HttpManager.INSTANCE.getTransactionsData(UrlManager.lnrTransactions(userLogin));
            EntityBean bean = new EntityBean(EntityBean.ID_TRANSACTIONS, data);
            DatabaseManager.INSTANCE.createOrUpdate(bean, EntityBean.class);
        } catch (NoNetworkException e) {
            throw new NoNetworkException(e.toString());
        } catch (CorruptedDataException e) {
            throw new CorruptedDataException(e.toString());
        } catch (JsonMappingException e) {
            // A reply that cannot be mapped counts as having no transactions, so the stored
            // transactions entity is removed rather than kept.
            Log.i(TAG, "No transactions");
            DatabaseManager.INSTANCE.removeEntityById(EntityBean.ID_TRANSACTIONS);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isRunning = true;
        boolean authUser = intent.getBooleanExtra(KEY_AUTH_USER, false);
        try {
            run(this, authUser);
        } catch (Exception e) {
            // On any failure the same broadcast is sent, so receivers reload what is already
            // stored.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action.update.user.data"));
        }
        isRunning = false;
    }

}
