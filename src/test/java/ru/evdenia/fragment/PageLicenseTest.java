/*
 * Adds the licence fragment to a bare activity's content view and reads the licence text back,
 * once per locale qualifier. Each test checks only the opening words, so the body of the licence
 * can change without failing it.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.evdenia.R;

/** The licence follows the device language: ru, ro, pl, lt have their own text, any other the default one. */
@RunWith(RobolectricTestRunner.class)
public class PageLicenseTest {
    private static String licence() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow builds the fragment's view synchronously, so findViewById on the next line
        // already finds the licence text.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new PageLicense()).commitNow();
        return ((TextView) activity.findViewById(R.id.pl_licenseText)).getText().toString();
    }

    @Test
    @Config(qualifiers = "lt")
    public void lithuanianDeviceGetsTheLithuanianText() {
        assertTrue(licence().startsWith("Programėlės EvdeNia licencinė sutartis"));
    }

    @Test
    @Config(qualifiers = "de")
    public void otherLanguageGetsTheDefaultText() {
        assertTrue(licence().startsWith("EvdeNia licence agreement"));
    }
}
