/*
 * Covers routing between two points from the map's right panel. The first test routes from the
 * current location to a searched address, swaps the ends, picks an alternative and opens its
 * steps. The second test checks how tapped addresses are kept in the "cache" preferences.
 * openRoutePage must run first in each test: it starts the servers, sets a location fix and builds
 * the activity held in act, which top() and text() read. top() returns the fragment filling the
 * main frame, so each wait polls it for the page class expected next.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidmapsextensions.GoogleMap;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.manager.PrefManager;

/** Job: route A to B from the map's right panel, with address search, alternatives, stations along them and steps. */
@RunWith(RobolectricTestRunner.class)
public class RouteAToBTest {
    /**
     * Full address texts as the predictions list them, compared with the route fields, the screen
     * texts and the stored history.
     */
    private static final String MIRA = "Проспект Мира, 100, Москва, Россия";
    private static final String TVERSKAYA = "Тверская улица, 13, Москва, Россия";
    private static final String MOKHOVAYA = "Моховая улица, 11, Москва, Россия";
    private MainActivity act;

    private Fragment top() {
        return act.getFragmentManager().findFragmentById(R.id.pm_main_frame);
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Starts the map with a location fix and opens the route page from its right panel. */
    private void openRoutePage() throws Exception {
        AppTestSupport.startServers();
        // Set before building the activity, as the settings test does.
        PrefManager.INSTANCE.setBool("faqWasRead", false);
        // The fix is given before setup, so the route page opens with my location as its start.
        AppTestSupport.giveLocation(55.7539, 37.6208);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.findViewById(R.id.pma_route_panel_right).performClick();
        AppTestSupport.waitUntil("the route page", () -> top() instanceof PageDualRoute);
    }

    @Test
    public void routeFromMyLocationToAnAddress() throws Exception {
        openRoutePage();
        GoogleMap map = act.getMap();
        assertEquals(act.getString(R.string.my_location), text(R.id.pdr_from));
        // With no fuel chosen the switch asks first; declining must leave it unchecked.
        act.findViewById(R.id.pdr_switch).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.no_petrol_select_alert_text), shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((ToggleButton) act.findViewById(R.id.pdr_switch)).isChecked());

        act.findViewById(R.id.pdr_to).performClick();
        AppTestSupport.waitUntil("the address search", () -> top() instanceof PageSearchAdress);
        ((EditText) act.findViewById(R.id.search_edit)).setText("мира");
        final ListView found = (ListView) act.findViewById(R.id.psr_list);
        AppTestSupport.waitUntil("the predictions", () -> found.getChildCount() > 0);
        assertTrue(AppTestSupport.screenTexts(act).contains(MIRA));
        found.performItemClick(found.getChildAt(0), 0, 0);
        AppTestSupport.waitUntil("the route page", () -> top() instanceof PageDualRoute);
        final ListView routes = (ListView) act.findViewById(R.id.pdr_list);
        // Two route rows are expected, checked next by their times, lengths and labels.
        AppTestSupport.waitUntil("the routes", () -> routes.getChildCount() == 2);
        assertEquals(MIRA, text(R.id.pdr_to));
        assertTrue(AppTestSupport.screenTexts(act).containsAll(Arrays.asList("10 мин", "напрямую", "4,8 км", "в объезд")));
        // The chosen address becomes the first history entry, CACHE1.
        assertEquals(MIRA, act.getSharedPreferences("cache", 0).getString("CACHE1", ""));

        // The change-address button swaps the two ends; a second press restores the direction, and
        // the route list reappears once its empty view is hidden.
        act.findViewById(R.id.pdr_change_address).performClick();
        assertEquals(MIRA, text(R.id.pdr_from));
        act.findViewById(R.id.pdr_change_address).performClick();
        AppTestSupport.waitUntil("the routes back", () -> !act.findViewById(android.R.id.empty).isShown());
        routes.performItemClick(routes.getChildAt(0), 0, 0);
        // Choosing a route draws both alternatives and four station markers along them; the first
        // polyline, drawn red, is the selected one.
        AppTestSupport.waitUntil("the stations along the route", () -> map.getMarkers().size() == 4);
        final ViewPager alternatives = (ViewPager) act.findViewById(R.id.psar_pager);
        assertEquals(2, alternatives.getAdapter().getCount());
        assertEquals(2, map.getPolylines().size());
        assertEquals(Color.RED, map.getPolylines().get(0).getColor());

        // Opening the first alternative leaves one polyline and one page of steps.
        alternatives.getChildAt(0).performClick();
        AppTestSupport.waitUntil("the steps with the stations", () -> top() instanceof PageRoute && map.getMarkers().size() == 4);
        assertEquals(1, ((ViewPager) act.findViewById(R.id.pr_pager)).getAdapter().getCount());
        assertEquals(1, map.getPolylines().size());
        assertTrue(act.findViewById(R.id.rrs_img).isShown());
        // Going back to the alternatives and closing them returns to the map with every polyline
        // removed.
        act.getFragmentManager().popBackStackImmediate();
        AppTestSupport.waitUntil("the alternatives", () -> top() instanceof SelectAlternativeRoutePage);
        act.findViewById(R.id.psar_close).performClick();
        AppTestSupport.waitUntil("the map", () -> top() instanceof MainPageBasic);
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void addressesTappedInTurnStandOnceInTheHistoryNewestFirst() throws Exception {
        // The history is seeded before the activity starts with one address and its ref; CACHE and
        // REF keys are numbered from 1.
        SharedPreferences history = RuntimeEnvironment.getApplication().getSharedPreferences("cache", 0);
        history.edit().putString("CACHE1", TVERSKAYA).putString("REF1", "ref-tverskaya-13").commit();
        openRoutePage();
        act.findViewById(R.id.pdr_to).performClick();
        AppTestSupport.waitUntil("the address search", () -> top() instanceof PageSearchAdress);

        ((EditText) act.findViewById(R.id.search_edit)).setText("улица, 1");
        final ListView found = (ListView) act.findViewById(R.id.psr_list);
        // Two predictions are expected, with the address not yet in the history first.
        AppTestSupport.waitUntil("the predictions", () -> found.getCount() == 2);
        assertEquals(MOKHOVAYA, ((JsonNode) found.getItemAtPosition(0)).path("description").asText());
        found.performItemClick(found.getChildAt(0), 0, 0); // a new address, then at once the one in the history
        // Row 1 is the address already in the history; the two taps follow each other without a
        // wait, and both must be recorded.
        found.performItemClick(found.getChildAt(1), 1, 0);
        AppTestSupport.waitUntil("the route page", () -> top() instanceof PageDualRoute);
        // Expected order: the later tap first, the earlier new address second and no third entry,
        // so a repeated address moves to the front instead of being stored twice.
        assertEquals(Arrays.asList(TVERSKAYA, MOKHOVAYA, ""),
                Arrays.asList(history.getString("CACHE1", ""), history.getString("CACHE2", ""), history.getString("CACHE3", "")));
    }
}
