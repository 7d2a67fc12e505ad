/*
 * Converts Cyrillic text letter by letter into Latin when the device language is not Russian. The
 * language is read from the default Locale at construction and again on each init call. The flags
 * are volatile fields that init rewrites, so later calls follow a locale change. Both public
 * methods go through convert. The smart flag only changes how capitals are written, and
 * upperCaseWord checks the neighbouring characters to decide.
 */
package ru.evdenia;

import java.util.Locale;

/**
 * Cyrillic to Latin transliteration of server texts (brands, fuel and service names) for a device
 * language other than Russian. In Russian the texts are returned unchanged.
 */
public enum Transliterator {
    INSTANCE;

    /**
     * CYRILLIC and LATIN run in parallel, 33 entries each: the position of a lower-case letter in
     * CYRILLIC indexes its Latin form, so both must keep the same order.
     */
    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i", "y", "k",
            "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "",
            "e", "yu", "ya"};

    private volatile boolean en;
    private volatile boolean ru;

    Transliterator() {
        init();
    }

    /** Re-reads the current locale. */
    public void init() {
        String language = Locale.getDefault().getLanguage();
        en = "en".equals(language);
        ru = "ru".equals(language);
    }

    /** True for an English device language. */
    public boolean isEn() {
        return en;
    }

    /**
     * Letter by letter: every Cyrillic letter becomes its Latin form, a capital letter giving a
     * capitalised form ("Ж" gives "Zh"). Other characters are kept.
     */
    public String transliterate(String text) {
        return convert(text, false);
    }

    /**
     * Like transliterate, but a capital letter inside an upper-case word stays fully upper-case, so
     * "ДТ" or "ШЕЛЛ" keep their look ("DT", "SHELL") and "Щи" still gives "Shchi".
     */
    public String smartTransliterate(String text) {
        return convert(text, true);
    }

    private String convert(String text, boolean smart) {
        // Null input gives null output, and a Russian locale returns every input untouched.
        if (ru || text == null) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length() + 8);
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // Matching uses the lower-case form, so "Ж" and "ж" both find index 7. Characters
            // outside the table, such as Latin letters, digits and spaces, are copied unchanged.
            int index = CYRILLIC.indexOf(Character.toLowerCase(c));
            if (index < 0) {
                result.append(c);
                continue;
            }
            String latin = LATIN[index];
            // Letters whose form is empty are dropped even when capital, which also keeps
            // charAt(0) below from running on an empty string.
            if (!Character.isUpperCase(c) || latin.isEmpty()) {
                result.append(latin);
            } else if (smart && upperCaseWord(text, i)) {
                result.append(latin.toUpperCase(Locale.ENGLISH));
            } else {
                result.append(Character.toUpperCase(latin.charAt(0))).append(latin.substring(1));
            }
        }
        return result.toString();
    }

    /** True when a letter next to position i is upper-case and the next one is not lower-case. */
    private static boolean upperCaseWord(String text, int i) {
        // A following letter decides on its own. Only when the next character is not a letter (end
        // of text, space, digit) does the previous character decide, so a lone "Ж" followed by a
        // space gives "Zh".
        boolean nextLetter = i + 1 < text.length() && Character.isLetter(text.charAt(i + 1));
        if (nextLetter) {
            return Character.isUpperCase(text.charAt(i + 1));
        }
        return i > 0 && Character.isUpperCase(text.charAt(i - 1));
    }
}
