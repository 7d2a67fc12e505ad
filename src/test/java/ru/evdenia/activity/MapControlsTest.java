/*
 * Drives the map buttons of a MainActivity built by Robolectric. The zoom buttons step by one from
 * 15, traffic toggles, and the compass button mirrors rotate gestures. Follow-me moves the camera
 * to each simulated fix until a drag on the map turns it off. Location updates reach the activity
 * through the main looper, so every simulated fix is followed by an idle before the camera is
 * read. Pressing follow-me again with both providers off recentres on the last fix and adds the
 * no-GPS dialog.
 */
package ru.evdenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import ru.evdenia.R;
import ru.evdenia.fragment.NoGPSDialog;
import ru.evdenia.manager.PrefManager;

/** J3: zoom, traffic, compass and follow-me buttons over the map; the no-GPS dialog. */
@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {
    @Test
    public void mapButtonsChangeTheMap() {
        PrefManager.INSTANCE.setBool("faqWasRead", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleMap map = activity.getMap();
        activity.findViewById(R.id.btn_zoomIn).performClick();
        // The zoom starts at 15: zoom-in gives 16, and zoom-out brings it back to 15. A delta of 0
        // demands exact values.
        assertEquals(16, map.getCameraPosition().zoom, 0);
        activity.findViewById(R.id.btn_zoomOut).performClick();
        assertEquals(15, map.getCameraPosition().zoom, 0);

        View traffic = activity.findViewById(R.id.btn_traffic);
        traffic.performClick();
        assertTrue(traffic.isSelected() && map.isTrafficEnabled());
        View compas = activity.findViewById(R.id.btn_compas);
        // Selection is compared with rotate gestures both before and after the click, whatever the
        // start state, so one click must flip both together.
        assertEquals(map.getUiSettings().isRotateGesturesEnabled(), compas.isSelected());
        compas.performClick();
        assertEquals(map.getUiSettings().isRotateGesturesEnabled(), compas.isSelected());

        View hold = activity.findViewById(R.id.btn_hold_user_position);
        // Follow-me is on as soon as the activity is set up.
        assertTrue(hold.isSelected());
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.simulateLocation(fix(55.76, 37.62));
        // Idling the main looper delivers the simulated fix before the camera target is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(55.76, 37.62), map.getCameraPosition().target);
        View mapView = activity.getFragmentManager().findFragmentById(R.id.pm_map).getView();
        // A down at 100,100 and a move to 150,150 ten milliseconds later make a drag, and the test
        // expects it to switch follow-me off.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 150, 0));
        assertFalse(hold.isSelected());
        locations.simulateLocation(fix(55.77, 37.63));
        shadowOf(Looper.getMainLooper()).idle();
        // With follow-me off, the fix at 55.77,37.63 leaves the camera on the earlier target.
        assertEquals(new LatLng(55.76, 37.62), map.getCameraPosition().target);

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Both providers are off now, yet turning follow-me on still moves the camera to the last
        // simulated fix and adds the dialog under NoGPSDialog.TAG.
        hold.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(55.77, 37.63), map.getCameraPosition().target);
        assertTrue(hold.isSelected() && activity.isHoldUserPosition());
        assertNotNull(activity.getFragmentManager().findFragmentByTag(NoGPSDialog.TAG));
    }

    /**
     * Builds a fix on the GPS provider that carries only coordinates and the current time;
     * accuracy, altitude and speed stay unset.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
