/*
 * Runs in the background to refresh the signed-in user's data. onHandleIntent reads the auth flag
 * and calls run. run first updates the stored live coupons' states, either locally by expiry date
 * or from the server. With auth it then stores the card response, the user's services and the
 * transactions; without auth it deletes the stored card and transaction entities. It ends with an
 * "action.update.user.data" local broadcast, and onHandleIntent sends the same broadcast when run
 * throws, so listeners are told either way.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.evdenia.bean.Coupon;
import ru.evdenia.bean.EntityBean;
import ru.evdenia.bean.ServiceObject;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.manager.UrlManager;
import ru.evdenia.utils.Formatters;
import ru.evdenia.utils.ToolBox;

/** Loader of the user info which he get after authenticate */
public class UserDataLoader extends IntentService {

    /**
     * Set to true for the whole of onHandleIntent and back to false after it, so other code can
     * see whether a refresh is in progress without holding an instance.
     */
    public static boolean isRunning = false;

    private static final String       TAG       = "UserDataLoader";
    /**
     * Intent extra holding the auth flag; if the extra is missing, onHandleIntent uses false.
     */
    public static final String       KEY_AUTH_USER = "auth";

    public UserDataLoader() {
        // The name IntentService gives its worker thread.
        super("UserDataLoader");
    }

    /**
     * Request all user data from server
     *
     * @throws NoNetworkException
     *             Problems with the Internet, for details see the error code
     * @throws CorruptedDataException
     *             Data from server is recognized as corrupted
     */
    public static void run(Context context, boolean auth) throws NoNetworkException, CorruptedDataException {
        // Coupons are handled before cards in both modes. In auth mode only a failure to build the
        // request JSON escapes from here; request and matching errors are swallowed inside.
        loadCouponsData(auth);

        if(auth) {
            // Cards load before transactions. If loadCardData throws, transactions are not
            // requested and run's broadcast is skipped, leaving onHandleIntent to send it.
            User user = DatabaseManager.INSTANCE.getUser();
            loadCardData(context, user);
            loadTransactionsData(user);
        } else {
            // Without auth the cached card and transaction entities are deleted from the database.
            DatabaseManager.INSTANCE.removeEntityById(EntityBean.ID_CARDS);
            DatabaseManager.INSTANCE.removeEntityById(EntityBean.ID_TRANSACTIONS);
        }
        // run can be called with a null context, and then no broadcast is sent.
        if(context != null) {
            LocalBroadcastManager.getInstance(context).
                    sendBroadcast(new Intent("action.update.user.data"));
        }
    }

    /**
     * Without auth every expired live coupon is set to state 3 locally. With auth the live coupons
     * are sent in masked form and the states the server returns are written back.
     */
    private static void loadCouponsData(boolean auth) throws NoNetworkException, CorruptedDataException {
        if (!auth) {
            long now = ToolBox.getTimeMillisGMT4();
            List<Coupon> liveCouponsFromDB = DatabaseManager.INSTANCE.getLiveCouponList();

            if(liveCouponsFromDB != null) {
                for (Coupon c : liveCouponsFromDB) {
                    // valid through its whole last day; an unreadable body gives no date and stays live
                    String[] parts = Coupon.parseBody(c.getBody());
                    if (parts != null && Formatters.parseDate(parts[3], 5) + DateUtils.DAY_IN_MILLIS < now)
                        c.setStateId(3);
                }
                // Every live coupon is written back, including those whose state did not change.
                DatabaseManager.INSTANCE.updateCouponsState(liveCouponsFromDB);
            }

        } else {
            List<Coupon> liveCouponsFromDB = DatabaseManager.INSTANCE.getLiveCouponList();
            // Nothing is sent, and no state changes, unless there is at least one live coupon.
            if(!ToolBox.isEmpty(liveCouponsFromDB)) {
                JSONObject json = new JSONObject();
                JSONArray jsonCouponArr = new JSONArray();
                try {
                    for (Coupon c : liveCouponsFromDB) {
                        String[] data = Coupon.parseBody(c.getBody());
                        if (data != null) {
                            JSONObject jsonCoupon = new JSONObject();
                            // The coupon's current local state goes with it, so the server sees
                            // what the device holds.
                            jsonCoupon.put("stateId", c.getStateId());

                            // Whitespace is removed before the length check, so spaces in a stored
                            // number do not count toward the 9-character minimum.
                            data[0] = data[0].replaceAll("\\s", "");

                            int len = data[0].length();
                            // Numbers shorter than 9 characters are not sent and keep numberPrefix
                            // null, so no server entry can match them later.
                            if (len >= 9) {
                                // keep the first 4 and last 5 digits, mask the rest
                                c.numberPrefix = data[0].substring(0, 4);
                                // Example: "1234 5678 9012 3456" becomes "1234567890123456" (len
                                // 16), with prefix "1234" and suffix "23456". The middle,
                                // characters 4 to 10, "5678901", becomes "*******", giving "1234
                                // ******* 23456". With len 9 the middle is empty, giving two
                                // spaces.
                                c.numberSuffix = data[0].substring(len - 5);
                                String publicNumber = new StringBuilder()
                                        .append(c.numberPrefix)
                                        .append(" ")
                                        .append(data[0].
                                                substring(4, len - 5).replaceAll(".", "*"))
                                        .append(" ")
                                        .append(c.numberSuffix)
                                        .toString();
                                jsonCoupon.put("publicNumber", publicNumber);
                                // The expiry date is read in format 5 and sent in format 2.
                                String dateExpiration = Formatters.formatDate(Formatters.parseDate
                                        (data[3], 5), 2);
                                jsonCoupon.put("dateExpiration", dateExpiration);
                                jsonCouponArr.put(jsonCoupon);
                            }
                        }
                    }
                    // The array can be empty if every coupon was skipped, and it is sent anyway.
                    json.put("couponList", jsonCouponArr);
                } catch (JSONException e) {
                    // JSON building errors become CorruptedDataException, which propagates out of
                    // run.
                    throw new CorruptedDataException(e.getMessage());
                }

                // Any exception from the request, the matching or the database write is caught
                // below and dropped, so the states stay as they were and run goes on to the card
                // data.
                try {
                    JsonNode couponsJson = HttpManager.INSTANCE.getData(UrlManager.coupons(), true, json, true);
                    // A response without couponList gives a missing node, and iterating it yields
                    // nothing.
                    JsonNode listJson = couponsJson.path("couponList");
                    for (JsonNode jsonNode : listJson) {
                        JsonNode numberJson = jsonNode.path("publicNumber");
                        JsonNode stateIdJson = jsonNode.path("stateId");
                        // Entries whose number is not text or whose stateId is not an int are
                        // skipped.
                        if (!numberJson.isTextual() || !stateIdJson.isInt()) {
                            continue;
                        }
                        String number = numberJson.asText();
                        for (Coupon c : liveCouponsFromDB) {
                            // A returned number is matched to a coupon by its first 4 and last 5
                            // characters, and the first matching coupon wins. A returned number
                            // shorter than 5 characters makes substring throw, and the outer catch
                            // then discards the whole update.
                            if (c.numberPrefix != null && number.substring(0, 4).equals(c.numberPrefix) &&
                                    number.substring(number.length() - 5).equals(c.numberSuffix)) {
                                int stateId = stateIdJson.asInt();
                                // A state of zero or below is ignored, and the coupon keeps its
                                // local state.
                                if (stateId > 0) {
                                    c.setStateId(stateIdJson.asInt());
                                }
                                break;
                            }
                        }
                    }
                    DatabaseManager.INSTANCE.updateCouponsState(liveCouponsFromDB);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stores the whole card response under ID_CARDS, then collects the services listed in each
     * element's onlLimOnService into the user. The user is saved last.
     */
    private static void loadCardData(Context context, User user) throws NoNetworkException,
            CorruptedDataException {
        try {
            /** get card info user from server */
            JsonNode rootJSON = HttpManager.INSTANCE.getData(UrlManager.cards(), false, true);

            // remove all old cards from database
            if (!ToolBox.isEmpty(rootJSON.path("productName").asText())) {
                // Old cards are removed only when the root has a non-empty productName text.
                DatabaseManager.INSTANCE.removeEntityById(EntityBean.ID_CARDS);
            }

            // The whole root node is stored as one entity.
            EntityBean dbCards = new EntityBean(EntityBean.ID_CARDS, rootJSON);
            DatabaseManager.INSTANCE.createOrUpdate(dbCards, EntityBean.class);

            // When the root carries a trnTypeName, the stored transactions are removed.
            // loadTransactionsData runs afterwards and writes the new ones.
            if (!ToolBox.isEmpty(rootJSON.path("trnTypeName").asText())) {
                DatabaseManager.INSTANCE.removeEntityById(EntityBean.ID_TRANSACTIONS);
            }

            ArrayList<String> newPetrolType = new ArrayList<String>();
            ArrayList<ServiceObject> userServices = new ArrayList<ServiceObject>();
            if (rootJSON != null) {
                // Iterating a JsonNode yields an array's elements or an object's field values.
                for (JsonNode jsonnode : rootJSON) {
                    JsonNode onLimServ = jsonnode.path("onlLimOnService");
                    for (JsonNode serviceJSON : onLimServ) {
                        JsonNode serviceNameJSON  = serviceJSON.path("serviceName");
                        JsonNode serviceIdJSON    = serviceJSON.path("serviceId");
                        // Services without a text serviceName are skipped. A missing serviceId
                        // becomes the empty string through asText.
                        if (serviceNameJSON.isTextual()) {
                            ServiceObject serviceObject = new ServiceObject();
                            serviceObject.setName(serviceNameJSON.asText());
                            serviceObject.setId(serviceIdJSON.asText());
                            // Every name is added to the petrol types, duplicates included. The
                            // services list skips entries that contains (ServiceObject.equals)
                            // already finds.
                            newPetrolType.add(serviceNameJSON.asText());
                            if(!userServices.contains(serviceObject))
                                userServices.add(serviceObject);
                        }
                    }
                }
            }
            // Both lists replace the user's previous ones, even when empty.
            user.setServices(userServices);
            user.setPetrolType(newPetrolType);
            DatabaseManager.INSTANCE.createOrUpdate(user, User.class);

        } catch (NoNetworkException e) {
            // Rethrown as a new exception whose message is the original's toString.
            throw new NoNetworkException(e.toString());
        } catch (CorruptedDataException e) {
            throw new CorruptedDataException(e.toString());
        }
    }

    /**
     * Stores the transactions for the user's login under ID_TRANSACTIONS. A JsonMappingException
     * is read as "no transactions": it is logged and the stored entity removed, and the method
     * does not throw.
     */
    private static void loadTransactionsData(User user) throws NoNetworkException, CorruptedDataException {
        try {
            JsonNode rootJSON = HttpManager.INSTANCE.getTransactionsData(UrlManager.transactions(user.getLogin()));

            EntityBean dbTransactions = new EntityBean(EntityBean.ID_TRANSACTIONS, rootJSON);
            DatabaseManager.INSTANCE.createOrUpdate(dbTransactions, EntityBean.class);
        } catch (NoNetworkException e) {
            throw new NoNetworkException(e.toString());
        } catch (CorruptedDataException e) {
            throw new CorruptedDataException(e.toString());
        } catch (JsonMappingException e) {
            Log.i(TAG, "No transactions");
            DatabaseManager.INSTANCE.removeEntityById(EntityBean.ID_TRANSACTIONS);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isRunning = true;
        // A missing extra means an unauthenticated refresh.
        boolean auth = intent.getBooleanExtra(KEY_AUTH_USER, false);
        try {
            run(this, auth);
        } catch (Exception e) {
            // Any failure still sends the update broadcast, with no error detail, so listeners
            // refresh from whatever was stored.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action.update.user.data"));
        }
        isRunning = false;
    }
}
