/*
 * Stateless static helpers that turn raw inputs into checked values. They handle null-or-empty
 * tests, polyline points, map bounds and distances, and display texts and timestamps taken from
 * server JSON. Timestamps go through Formatters, so they share its GMT+4 zone and its rule of 0 on
 * failure. Limit and currency texts come from string resources.
 */
package ru.evdenia.utils;

import android.content.Context;
import android.location.Location;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.evdenia.App;
import ru.evdenia.R;

/**
 * Small helpers shared by the app: empty checks, dates, map geometry, card limit texts.
 */
public final class ToolBox {

    /**
     * Mean Earth radius in metres, used to turn a distance into an angle on the sphere.
     */
    private static final double EARTH_RADIUS = 6371009;

    private ToolBox() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * size() counts only container children, so a text or number node has size 0 and also counts
     * as empty here.
     */
    public static boolean isEmpty(JsonNode node) {
        return node == null || node.size() == 0;
    }

    public static void quietlyClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is swallowed; a runtime exception from close still propagates.
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Now; comparable with dates parsed with their zone (Formatters code 5, "GMT+4"). */
    public static long getTimeMillisGMT4() {
        return System.currentTimeMillis();
    }

    /** Decodes a Google encoded polyline (precision 1e-5); "" gives an empty list. */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0;
        int length = encoded.length();
        int lat = 0;
        int lng = 0;
        // Each point is two varints made of 5-bit chunks, low chunk first, where 0x20 means
        // another chunk follows. Each value is zigzag-decoded and added to the running lat and
        // lng. Example "AB": 'A' is 65−63=2, which is even, so delta +1. 'B' is 3, which is odd,
        // so ~1 = −2. The point is (0.00001, −0.00002). Input that ends in the middle of a value
        // makes charAt throw.
        while (index < length) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }

    public static boolean contains(String[] arr, String s) {
        for (String item : arr) {
            // Null-safe: a null item matches only a null s.
            if (item == null ? s == null : item.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bounds with the south-west corner metres south and west of center and the north-east corner
     * metres north and east of it.
     */
    public static LatLngBounds boundsWithCenterAndLatLngDistance(LatLng center, int metres) {
        // Example: 1000 m gives dLat ≈ 0.008993°. At latitude 60° the cosine is 0.5, so dLng ≈
        // 0.017986°. dLng grows without bound toward the poles.
        double dLat = Math.toDegrees(metres / EARTH_RADIUS);
        double dLng = Math.toDegrees(metres / (EARTH_RADIUS * Math.cos(Math.toRadians(center.latitude))));
        return new LatLngBounds(new LatLng(center.latitude - dLat, center.longitude - dLng),
                new LatLng(center.latitude + dLat, center.longitude + dLng));
    }

    /** Distance in metres. */
    public static float distanceBetween(LatLng a, LatLng b) {
        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        // A one-slot array asks only for the distance; a longer array would also receive bearings.
        return results[0];
    }

    /**
     * Text after a limit amount: the unit and the period ("л в день"). typeLim "0" is unlimited
     * and gives exactly R.string.unlim; "1" a day, "2" a week, "3" a month, anything else no
     * period. With unitOnly the unit alone. serviceUnit is the unit text or an object with "name".
     */
    public static String getLimit(Context context, String typeLim, JsonNode serviceUnit, boolean unitOnly) {
        // A missing "name" yields "" through path(). serviceUnit itself must not be null.
        String unit = serviceUnit.isObject() ? serviceUnit.path("name").asText() : serviceUnit.asText();
        if (unitOnly) {
            return unit;
        }
        String period = "";
        if ("0".equals(typeLim)) {
            return context.getString(R.string.unlim);
        } else if ("1".equals(typeLim)) {
            period = context.getString(R.string.limit_day);
        } else if ("2".equals(typeLim)) {
            period = context.getString(R.string.limit_week);
        } else if ("3".equals(typeLim)) {
            period = context.getString(R.string.limit_month);
        }
        // Example: unit "л" with typeLim "1" gives "л " plus the day text. An unknown typeLim
        // leaves "л ", and trim removes the trailing space.
        return (unit + " " + period).trim();
    }

    /** The field as milliseconds: a number is taken as is, a text is parsed with Formatters code. */
    public static long getTimeFromJsonNode(JsonNode node, String field, int code) {
        JsonNode value = node.path(field);
        // A missing field gives "" and a JSON null gives "null"; both fail to parse and return 0.
        return value.isNumber() ? value.asLong() : Formatters.parseDate(value.asText(), code);
    }

    /** Currency name of an amount; roubles when the server sends none. */
    public static String getCurrency(JsonNode currencyName) {
        // The isNull check comes before asText because asText on a JSON null returns "null", which
        // is not empty.
        if (currencyName == null || currencyName.isNull() || isEmpty(currencyName.asText())) {
            return App.getAppContext().getString(R.string.rubles);
        }
        return currencyName.asText();
    }

    /** def when value is null, "" or "null". */
    public static String asDefaultText(String value, String def) {
        return isEmpty(value) || "null".equals(value) ? def : value;
    }
}
