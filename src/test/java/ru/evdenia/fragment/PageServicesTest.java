package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.manager.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {
    @Test
    public void chosenFuelIsStoredShownInSettingsAndDimsMarkers() throws Exception {
        AppTestSupport.startServers();
        PrefManager.INSTANCE.setBool("faqWasRead", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleMap map = main.getMap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the map loads 1.5 s after a move
        AppTestSupport.waitUntil("stations on the map", () -> map.getMarkers().size() > 10);

        PageSettingsTest.openSettings(main).performItemClick(null, 1, 0);
        AppTestSupport.waitUntil("the fuels", () -> main.findViewById(R.id.fv_list) != null);
        ListView fuels = (ListView) main.findViewById(R.id.fv_list);
        assertEquals(4, fuels.getCount());
        fuels.performItemClick(null, 2, 0); // Аи-98

        User user = DatabaseManager.INSTANCE.getUser();
        assertEquals("Аи-98", user.getPetrolTypes());
        assertEquals("3", user.getServices().get(0).getId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppTestSupport.waitUntil("the markers to be redrawn", () -> !map.getMarkers().isEmpty());
        int dimmed = 0;
        for (Marker marker : map.getMarkers()) { // a fuel station is dimmed unless it sells Аи-98
            boolean isDimmed = marker.getIcon() == MainActivity.MARKER_OP_PETROL_T.getIcon();
            if (isDimmed || marker.getIcon() == MainActivity.MARKER_OP_PETROL.getIcon()) {
                assertEquals(marker.getSnippet(), !marker.getSnippet().contains("Аи-98"), isDimmed);
                dimmed += isDimmed ? 1 : 0;
            }
        }
        assertTrue(dimmed > 0);

        main.getFragmentManager().popBackStackImmediate();
        AppTestSupport.waitUntil("settings again", () -> AppTestSupport.screenTexts(main).contains("Аи-98"));
    }
}
