/*
 * Stores a FUEL-authorized user, builds MainActivity and checks the station markers. There are
 * none after 1400 ms of looper time and fifteen once another 100 ms has passed. Their title, price
 * snippet and icon depend on whether a station belongs to the card's network. Zooming out to 12
 * gathers markers into clusters, and a click on a cluster zooms in. Below 10 the markers go and
 * the zoom-in hint shows.
 */
package ru.evdenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.manager.PrefManager;

/** J2: the stations of the 10 km box around the default location as markers, clusters and the zoom-in hint. */
@RunWith(RobolectricTestRunner.class)
public class MapStationsTest {
    @Test
    public void stationsNearMeShowAsMarkersForAFuelUser() throws Exception {
        AppTestSupport.startServers();
        PrefManager.INSTANCE.setBool("faqWasRead", false);
        // The user is stored directly in the database before the activity is built, so the
        // activity finds it from the start.
        User user = new User(User.AuthType.FUEL_AUTHORIZED); // as a drawer login stores it
        user.setLogin("7000111122223333");
        user.setPassword("4321");
        DatabaseManager.INSTANCE.createOrUpdate(user, User.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleMap map = activity.getMap();
        assertEquals(15, map.getCameraPosition().zoom, 0);

        // The looper clock moves in two steps to pin the load's delay: still empty at 1400 ms,
        // filled once 1500 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertTrue(map.getMarkers().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppTestSupport.waitUntil("the stations", () -> !map.getMarkers().isEmpty());
        assertEquals(15, map.getMarkers().size()); // 101-115; Zelenograd and Podolsk lie outside

        Marker own = at(map, 55.7660, 37.6020); // 102, the card's network
        assertEquals("Северная нефть", own.getTitle());
        assertEquals("Аи-92  48.30 руб.\nАи-95  52.90 руб.\nАи-98  58.40 руб.\nДТ  50.20 руб.\n", own.getSnippet());
        // A station of the card's network gets MARKER_OP_PETROL's icon, and other stations get
        // MARKER_OP_PETROL_T's.
        assertEquals(MainActivity.MARKER_OP_PETROL.getIcon(), own.getIcon());
        assertEquals(MainActivity.MARKER_OP_PETROL_T.getIcon(), at(map, 55.7525, 37.5930).getIcon()); // 103, no network

        zoomOut(activity, 12);
        Marker cluster = null;
        // Keeps the last cluster among the displayed markers. If none is displayed, cluster stays
        // null and onMarkerClick receives null.
        for (Marker shown : map.getDisplayedMarkers()) {
            cluster = shown.isCluster() ? shown : cluster;
        }
        assertTrue(activity.onMarkerClick(cluster));
        assertTrue(map.getCameraPosition().zoom > 12);

        // The loop stops at the first zoom at or below 9.9, which is where the markers must be
        // gone.
        zoomOut(activity, 9.9f);
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(activity.findViewById(R.id.increaseMessage).isShown());
    }

    private static void zoomOut(MainActivity activity, float zoom) {
        // Clicks until the zoom is no longer above the target. If zoom-out stops at a level above
        // the target, this loop never ends.
        while (activity.getMap().getCameraPosition().zoom > zoom) {
            activity.findViewById(R.id.btn_zoomOut).performClick();
        }
    }

    private static Marker at(GoogleMap map, double latitude, double longitude) {
        for (Marker marker : map.getMarkers()) {
            // The comparison is exact on doubles, so a marker must carry exactly the station's
            // stored coordinates.
            if (marker.getPosition().latitude == latitude && marker.getPosition().longitude == longitude) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + latitude + "," + longitude);
    }
}
