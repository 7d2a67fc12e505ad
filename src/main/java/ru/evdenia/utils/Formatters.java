/*
 * Turns text into epoch milliseconds and back through one pattern table indexed by a numeric code.
 * parseDate and formatDate both call format(code), which builds a new SimpleDateFormat with US
 * locale and the GMT+4 zone on every call. A code outside 0–6 throws
 * ArrayIndexOutOfBoundsException from either method. Parse failures never throw; they come back as
 * 0.
 */
package ru.evdenia.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the app, by code; parseDate and formatDate share the table. Dates are read and
 * shown in the app's zone, GMT+4 (see ToolBox.getTimeMillisGMT4), so a coupon valid "до 31.12"
 * shows that day wherever the device is.
 */
public final class Formatters {

    private static final String[] PATTERNS = {
            "dd.MM.yyyy",                 // 0: дата на экране
            "yyyy-MM-dd'T'HH:mm:ss",      // 1: дата транзакции с сервера
            "yyyy-MM-dd'T'HH:mm:ss",      // 2: дата сервера (чтение и отправка)
            "dd.MM.yyyy",                 // 3: дата цены в fuelServiceNames
            "dd.MM.yyyy HH:mm",           // 4: дата и время на экране
            "dd.MM.yyyyz",                // 5: срок купона, к дате дописано "GMT+4"
            "yyyy-MM-dd'T'HH:mm:ss"       // 6: дата транзакции с сервера
    };

    private Formatters() {
    }

    /** Milliseconds of the date, or 0 when the text does not match the format. */
    public static long parseDate(String date, int code) {
        if (date == null) {
            return 0;
        }
        try {
            // The coupon date ends with "GMT+4"; the JVM parses such a zone only as "GMT+04:00".
            String text = date.replaceFirst("GMT([+-])(\\d)$", "GMT$1\\0$2:00");
            return format(code).parse(text).getTime();
        } catch (ParseException e) {
            // Empty or unparsable text ends here, so 0 is the one failure value, the same one a
            // null date returns above.
            return 0;
        }
    }

    public static String formatDate(long time, int code) {
        // Example: with code 0, an instant at 20:00 UTC shows as the next calendar day, because
        // GMT+4 is already at 00:00.
        return format(code).format(new Date(time));
    }

    // SimpleDateFormat is not thread-safe and the loaders format off the UI thread.
    private static SimpleDateFormat format(int code) {
        SimpleDateFormat format = new SimpleDateFormat(PATTERNS[code], Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+4"));
        return format;
    }
}
