/*
 * Checks that Transliterator follows the system locale after MainActivity has been set up and
 * paused. Each change sets the default locale, sends ACTION_LOCALE_CHANGED and runs the main
 * looper. Under English, Cyrillic text comes out in Latin letters and isEn is true; under Polish
 * it is still transliterated though isEn is false; under Russian it comes back unchanged.
 */
package ru.evdenia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.evdenia.AppTestSupport;
import ru.evdenia.Transliterator;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.manager.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangedRecieverTest {
    @Test
    public void transliteratorFollowsLocaleChangedWhilePaused() throws Exception {
        AppTestSupport.startServers();
        PrefManager.INSTANCE.setBool("faqWasRead", false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Северная нефть", Transliterator.INSTANCE.smartTransliterate("Северная нефть"));
        // Pausing before the changes checks that the locale receiver still acts while the activity
        // is not in front.
        main.pause();

        changeLocale(Locale.ENGLISH);
        assertTrue(Transliterator.INSTANCE.isEn());
        assertEquals("Severnaya neft DT", Transliterator.INSTANCE.smartTransliterate("Северная нефть ДТ"));
        changeLocale(new Locale("pl"));
        assertFalse(Transliterator.INSTANCE.isEn());
        assertEquals("Severnaya neft", Transliterator.INSTANCE.smartTransliterate("Северная нефть"));
        changeLocale(new Locale("ru"));
        assertEquals("Северная нефть", Transliterator.INSTANCE.smartTransliterate("Северная нефть"));
    }

    /** What the system does on a language change: a new default locale, then the broadcast. */
    private static void changeLocale(Locale locale) {
        Locale.setDefault(locale);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The broadcast is delivered through the main looper, so idling it runs the receiver
        // before the asserts read the transliterator.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
