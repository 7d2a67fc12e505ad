/*
 * Checks that a map type chosen in settings takes effect only when settings is left, and that a
 * newly built activity starts with it. It also provides openSettings, which other tests use to
 * reach the settings list. The faqWasRead preference is set to false before the first activity is
 * built.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.manager.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class PageSettingsTest {
    @Test
    public void mapTypeIsAppliedOnLeavingSettingsAndAtNextStart() throws Exception {
        AppTestSupport.startServers();
        PrefManager.INSTANCE.setBool("faqWasRead", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView settings = openSettings(main);

        settings.performItemClick(null, 7, 0); // Спутник
        // Choosing the row leaves the map type unchanged while settings is still open; the change
        // is applied on back.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, main.getMap().getMapType());
        main.onBackPressed();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, main.getMap().getMapType());
        main.getFragmentManager().popBackStackImmediate(); // Android's onBackPressed pops; Robolectric's finishes

        // A second activity reads the stored map type at start.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, next.getMap().getMapType());
    }

    /** Opens the drawer and taps its settings button, as a user would. */
    static ListView openSettings(MainActivity main) {
        main.findViewById(R.id.vm_handle).performClick();
        // Idling for a second lets the drawer finish opening so its prefs button can take the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.vm_handle_prefs).performClick();
        AppTestSupport.waitUntil("settings", () -> main.findViewById(R.id.ps_list) != null);
        // The list is returned so callers can click rows by position.
        return (ListView) main.findViewById(R.id.ps_list);
    }
}
