/*
 * Picks a fuel from the settings fuel list and checks that the choice is stored in the user
 * record. It then checks that fuel station markers are redrawn with the dimmed icon exactly when
 * their snippet lacks that fuel, and that the settings list shows the fuel on return.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {
    @Test
    public void chosenFuelIsStoredShownInSettingsAndDimsMarkers() throws Exception {
        AppTestSupport.startServers();
        MainActivity main = AppTestSupport.startMain();
        GoogleMap map = main.getMap();
        AppTestSupport.stationMarkers(main);

        PageSettingsTest.openSettings(main).performItemClick(null, 1, 0);
        AppTestSupport.waitUntil("the fuels", () -> main.findViewById(R.id.fv_list) != null);
        ListView fuels = (ListView) main.findViewById(R.id.fv_list);
        // Four fuels are listed; row 2 is the one asserted by name below.
        assertEquals(4, fuels.getCount());
        fuels.performItemClick(null, 2, 0); // Аи-98

        User user = DatabaseManager.INSTANCE.getUser();
        assertEquals("Аи-98", user.getPetrolTypes());
        // After this choice the first stored service id is expected to be "3".
        assertEquals("3", user.getServices().get(0).getId());
        // Called again so the markers checked are the ones redrawn after the fuel change.
        AppTestSupport.stationMarkers(main);
        int dimmed = 0;
        for (Marker marker : map.getMarkers()) { // a fuel station is dimmed unless it sells Аи-98
            // Icons are compared by reference with the two shared marker options, so only markers
            // using exactly those icon objects count as fuel stations; all others are skipped.
            boolean isDimmed = marker.getIcon() == MainActivity.MARKER_OP_PETROL_T.getIcon();
            if (isDimmed || marker.getIcon() == MainActivity.MARKER_OP_PETROL.getIcon()) {
                // The snippet is the failure message; the rule checked is that a marker is dimmed
                // exactly when its snippet lacks the fuel.
                assertEquals(marker.getSnippet(), !marker.getSnippet().contains("Аи-98"), isDimmed);
                dimmed += isDimmed ? 1 : 0;
            }
        }
        // At least one dimmed marker shows the loop did not pass with nothing to check.
        assertTrue(dimmed > 0);

        main.getFragmentManager().popBackStackImmediate();
        AppTestSupport.waitUntil("settings again", () -> AppTestSupport.screenTexts(main).contains("Аи-98"));
    }
}
