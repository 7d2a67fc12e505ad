/*
 * Builds the main activity with a location fix, opens the details of the station at a fixed
 * position through its marker's info window, and taps the details page's route button. It then
 * waits for the alternatives page with two routes drawn. It checks that the first, red polyline
 * runs straight from the fix to the station.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.graphics.Color;
import android.support.v4.view.ViewPager;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.Polyline;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;

/** Job: route from the current location to one station, from the route button of the station's details. */
@RunWith(RobolectricTestRunner.class)
public class RouteToStationTest {
    private MainActivity act;

    private Fragment top() {
        return act.getFragmentManager().findFragmentById(R.id.pm_main_frame);
    }

    @Test
    public void routeFromHereToAStation() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.giveLocation(55.7539, 37.6208);
        act = AppTestSupport.startMain();
        final GoogleMap map = act.getMap();
        // More than ten markers are awaited so the stations are loaded before the marker search.
        AppTestSupport.waitUntil("the stations on the map", () -> map.getMarkers().size() > 10);
        LatLng station = new LatLng(55.78, 37.633);
        for (Marker marker : map.getMarkers()) {
            // LatLng equality compares both coordinates exactly, so only a marker at the station's
            // exact position matches.
            if (marker.getPosition().equals(station)) {
                act.onInfoWindowClick(marker);
            }
        }
        AppTestSupport.waitUntil("the station's details", () -> top() instanceof PageGasInfo);

        act.findViewById(R.id.pgi_route_btn).performClick();
        AppTestSupport.waitUntil("the routes", () -> top() instanceof SelectAlternativeRoutePage && map.getPolylines().size() == 2);
        Polyline selected = map.getPolylines().get(0);
        assertEquals(Color.RED, selected.getColor());
        // Exactly two points: the selected line joins the fix given above to the station.
        assertEquals(Arrays.asList(new LatLng(55.7539, 37.6208), station), selected.getPoints());
        // Two pager pages match the two polylines drawn.
        assertEquals(2, ((ViewPager) act.findViewById(R.id.psar_pager)).getAdapter().getCount());
    }
}
