/*
 * Builds the full request URLs for every remote service the app calls. Card and account URLs use
 * BASE_URL_1, a host found per card and stored with setBaseUrl; it is also saved in
 * SharedPreferences and loaded lazily by checkBaseUrl on first use after a restart. Station
 * locator URLs use the fixed BASE_URL_2, and the Google Maps URLs are complete templates. Each
 * builder fills its template with String.format, so setBaseUrl should run before the card URLs are
 * built, or they begin with an empty host.
 */
package ru.evdenia.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

import ru.evdenia.App;

public class UrlManager {

    //=========================================================
    //  Properties
    //=========================================================

    private static final String AUTOCOMPLETE =
            "https://maps.googleapis.com/maps/api/place/autocomplete/json?"
                    + "types=geocode&sensor=true&language=ru&radius=1"
                    + "&input=%s&offset=%s&location=%s,%s"
                    + "&key=YOUR_GOOGLE_API_KEY";

    private static final String DIRECTIONS =
            "https://maps.googleapis.com/maps/api/directions/json?"
                    + "sensor=true&alternatives=true&language=ru&region=ru"
                    + "&origin=%s,%s&destination=%s,%s";

    private static final String PLACE_DETAILS =
            "https://maps.googleapis.com/maps/api/place/details/json?"
                    + "reference=%s&sensor=true&language=ru"
                    + "&key=YOUR_GOOGLE_API_KEY";

    private static final String PLACE_SEARCH =
            "https://maps.googleapis.com/maps/api/place/search/json?"
                    + "location=%s,%s"
                    + "&radius=1&sensor=true"
                    + "&key=YOUR_GOOGLE_API_KEY";

    /**
     * Fixed host of the station locator. The AZS_* templates below join it at class load, while
     * BRANDS receives it through %s.
     */
    private static final String BASE_URL_2 =
            "http://locator.stations.example";

    /**
     * Host of the card service: null until setBaseUrl runs or checkBaseUrl loads it, and the empty
     * string when nothing was ever saved.
     */
    private static String BASE_URL_1 = null;

    // ===== Base URL

    private static final String FIND_BASE_URL = "https://route.cardrouter.example/mpsrouter/v1/hosts/cards/%s";

    // ===== Base URL 1

    private static final String LOGIN =
            ("%s/login");
    private static final String CREATE_PHONE_CODE =
            ("%s/v1/cards/createPhoneCode");
    private static final String CARDS =
            ("%s/v1/cards");
    private static final String TRANSACTIONS =
            ("%s/v1/cards/%s/transactions");
    private static final String CARD_TYPE =
            ("%s/checkCard/%s");
    private static final String LNR_CARDS =
            ("%s/v1/lnr/cards/%s");
    private static final String LNR_TRANSACTIONS =
            ("%s/v1/lnr/cards/%s/transactions");

    // ===== Base URL 2

    private static final String AZS_BOUNDS =
            (BASE_URL_2 + "/point/list?%sx1=%s&y1=%s&x2=%s&y2=%s");
    private static final String AZS_ROUTE =
            (BASE_URL_2 + "/route/points");
    /**
     * urlAdd goes right after '?', so a non-empty prefix must end with '&' to keep "brand" a
     * separate parameter, e.g. "card=1&" gives "...count?card=1&brand=X".
     */
    private static final String AZS_COUNT =
            (BASE_URL_2 + "/point/count?%sbrand=%s");
    private static final String AZS_NEARBY =
            (BASE_URL_2 + "/point/list?%sx1=%s&y1=%s&x2=%s&y2=%s");
    /**
     * Filled with BASE_URL_2 by brands(), so despite the %s it always points at the locator host.
     */
    private static final String BRANDS =
            ("%s/brand/list");
    private static final String BRANDS_CARD =
            ("%s/brand/list?card=%s");
    private static final String AZS_FEEDBACK =
            (BASE_URL_2 + "/feedback/mistake");
    private static final String COUPONS =
            ("%s/v1/coupons");

    private UrlManager() {
    }

    /**
     * Метод для получения адреса, по которому определяется базовый URL
     */
    public static String findBaseUrl(String cardNumber) {
        // Puts the card number into the path, e.g. "1234" gives ".../hosts/cards/1234".
        return String.format(Locale.ENGLISH, FIND_BASE_URL, cardNumber);
    }

    /**
     * Key and file name under which the discovered host outlives a restart.
     */
    private static final String KEY_BASE_URL = "keyBaseUrl";
    private static final String SP_NAME = "baseUrl";

    public static void setBaseUrl(String url) {
        if (!url.startsWith("http"))
            url = "https://" + url;

        // The memory copy changes at once; apply writes the file in the background, so a later
        // checkBaseUrl in this process never needs the file.
        BASE_URL_1 = url;
        SharedPreferences sp = App.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_BASE_URL, url);
        editor.apply();
    }


    private static final void checkBaseUrl() {
        // Reads the file only while the field is null; once it has been loaded as "", the file is
        // not read again until setBaseUrl.
        if (BASE_URL_1 == null) {
            SharedPreferences sp = App.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            BASE_URL_1 = sp.getString(KEY_BASE_URL, "");
        }
    }

    // ===== Requests for login

    /**
     * Метод для отправки авторизационных данных
     */
    public static String login() {
        checkBaseUrl();
        return String.format(Locale.ENGLISH, LOGIN, BASE_URL_1);
    }

    // ===== Requests for locator

    /**
     * Метод для получения количества АЗС
     */
    public static String countAZS(String urlAdd, String brand) {
        // checkBaseUrl only loads BASE_URL_1 here; the result uses the locator host and the
        // caller's prefix and brand.
        checkBaseUrl();
        return String.format(Locale.ENGLISH, AZS_COUNT, urlAdd, brand);
    }

    /**
     * Метод для получения списка компаний
     */
    public static String brands() {
        // The URL depends only on BASE_URL_2, so the checkBaseUrl call does not change it.
        checkBaseUrl();
        return String.format(Locale.ENGLISH, BRANDS, BASE_URL_2);
    }

    /**
     * Метод для получения списка компаний для конкретной карты
     */
    public static String brands(String card) {
        checkBaseUrl();
        return String.format(Locale.ENGLISH, BRANDS_CARD, BASE_URL_2, card);
    }

    /**
     * Метод для получения карт и данных по ним
     */
    public static String cards() {
        checkBaseUrl();
        return String.format(Locale.ENGLISH, CARDS, BASE_URL_1);
    }

    /**
     * Метод для получения lnr-карты и данных по ней
     */
    public static String lnrCards(String card) {
        checkBaseUrl();
        return String.format(Locale.ENGLISH, LNR_CARDS, BASE_URL_1, card);
    }

    /**
     * Метод для получения списка транзакций
     */
    public static String transactions(String card) {
        checkBaseUrl();
        return String.format(Locale.ENGLISH, TRANSACTIONS, BASE_URL_1, card);
    }

    /**
     * Метод для получения списка lnrТранзакций
     */
    public static String lnrTransactions(String card) {
        checkBaseUrl();
        return String.format(Locale.ENGLISH, LNR_TRANSACTIONS, BASE_URL_1, card);
    }


    /**
     * Метод для проверки типа карты
     */
    public static String checkCard(String card) {
        checkBaseUrl();
        return String.format(Locale.ENGLISH, CARD_TYPE, BASE_URL_1, card);
    }

    /**
     * Метод для получения списка купонов
     */
    public static String coupons() {
        checkBaseUrl();
        return String.format(Locale.ENGLISH, COUPONS, BASE_URL_1);
    }


    /**
     * Метод для создания регистрационного кода на телефоне пользователя
     */
    public static String createPhoneCode() {
        checkBaseUrl();
        return String.format(Locale.ENGLISH, CREATE_PHONE_CODE, BASE_URL_1);
    }

    /**
     * Метод для отправки сообщения об ошибке
     */
    public static String azsFeedback() {
        // A fixed URL with no parameters, so there is no base-URL check.
        return AZS_FEEDBACK;
    }

    // ===== Base

    /**
     * Метод для получения списка АЗС в видимой зоне карты
     */
    public static String azsBounds(String addUrl, LatLngBounds bounds) {
        // The southwest corner fills x1/y1 and the northeast corner fills x2/y2, each as latitude
        // then longitude. With %s a double prints in Double.toString form, e.g. 55.75.
        return String.format(
                Locale.ENGLISH,
                AZS_BOUNDS,
                addUrl,
                bounds.southwest.latitude,
                bounds.southwest.longitude,
                bounds.northeast.latitude,
                bounds.northeast.longitude
        );
    }

    /**
     * Метод для получения списка АЗС по маршруту
     */
    public static String azsRoute() {
        return AZS_ROUTE;
    }

    /**
     * Метод для получения списка АЗС вокруг текущей позиции
     */
    public static String azsNearby(String urlAdd, LatLngBounds bounds) {
        // Uses the same list endpoint and argument order as azsBounds; the caller decides which
        // box counts as nearby.
        return String.format(
                Locale.ENGLISH,
                AZS_NEARBY,
                urlAdd,
                bounds.southwest.latitude,
                bounds.southwest.longitude,
                bounds.northeast.latitude,
                bounds.northeast.longitude
        );
    }

    //=========================================================
    //  Google
    //=========================================================

    public static String autocomplete(String input, LatLng location) {
        // offset is the input length, e.g. "abcd" gives 4. The input goes into the query
        // percent-encoded. Since every placeholder is %s, the default locale does not change how
        // the coordinates print.
        return String.format(
                Locale.getDefault(),
                AUTOCOMPLETE,
                Uri.encode(input),
                String.valueOf(input.length()),
                location.latitude,
                location.longitude);
    }

    public static String directions(LatLng start, LatLng finish) {
        // Origin and destination are start then finish, each given as latitude then longitude.
        return String.format(
                Locale.getDefault(),
                DIRECTIONS,
                start.latitude,
                start.longitude,
                finish.latitude,
                finish.longitude);
    }

    public static String placeDetails(String reference) {
        // The reference goes into the query as given, with no encoding.
        return String.format(
                Locale.getDefault(),
                PLACE_DETAILS,
                reference);
    }

    public static String placeSearch(LatLng location) {
        // Fills only the location; the radius and the rest are fixed in the template.
        return String.format(
                Locale.getDefault(),
                PLACE_SEARCH,
                location.latitude,
                location.longitude);
    }
}
