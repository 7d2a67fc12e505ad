/*
 * Taps the info window of one known station marker and checks that the details page fills the main
 * frame. The page must show the name, address, distance, dated fuel prices and services in screen
 * order. The screen-height qualifier lets every text be collected by screenTexts.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;

/** J4: a marker's balloon opens the station's details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+h1000dp") // the whole list on screen
public class PageGasInfoTest {
    @Test
    public void balloonTapShowsTheStationDetails() throws Exception {
        AppTestSupport.startServers();
        MainActivity activity = AppTestSupport.startMain();
        GoogleMap map = activity.getMap();
        AppTestSupport.stationMarkers(activity);
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().latitude == 55.7545) { // station 101
                // onInfoWindowClick is called directly, as the map would on a balloon tap; only
                // the marker at that exact latitude matches.
                activity.onInfoWindowClick(marker);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.pm_main_frame) instanceof PageGasInfo);
        // Prefix and suffix checks on the joined texts pin the order at both ends without
        // depending on the texts in between.
        String screen = String.join("|", AppTestSupport.screenTexts(activity));
        assertTrue(screen, screen.startsWith("Северная нефть|Москва, ул. Моховая, 11|0,2 км|"));
        assertTrue(screen, screen.endsWith("|Топливо|12.05.2024|Аи-92|48.10 руб.|Аи-95|52.30 руб.|ДТ|50.00 руб.|---|Кафе|Магазин|Банкомат"));
    }
}
