/*
 * Opens the station filter from the map's left panel and narrows the count of nearby stations by a
 * service and by a brand picked through the brand search. It then lists the matches, links the
 * list to the map pager and checks that the map keeps only the filtered stations after returning.
 * The activity field is shared by the small helpers, which read the count text, type into the
 * brand search and tap a list row. Each helper idles the main looper so queued work finishes
 * before the next assertion.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.db.DatabaseManager;

/** J6: filter by services and brands, count the stations near by, list them, browse them on the map; the map follows the filter. */
@RunWith(RobolectricTestRunner.class)
public class PageFilterAZSTest {
    private MainActivity activity;

    @Test
    public void filterCountsListsAndNarrowsTheMap() throws Exception {
        AppTestSupport.startServers();
        activity = AppTestSupport.startMain();
        GoogleMap map = activity.getMap();
        AppTestSupport.stationMarkers(activity);
        activity.findViewById(R.id.pma_route_panel_left).performClick();
        idle();
        assertEquals("14", count()); // loaded stations within 5 km
        // The service grid is indexed by the SearchType ordinal, so grid order and enum order must
        // match; the cafe filter cuts the count from 14 to 4.
        click(R.id.psr_grid, PageFilterAZS.SearchType.CAFE.ordinal());
        assertEquals("4", count());
        activity.findViewById(R.id.filter_state).performClick();

        activity.findViewById(R.id.page_search_result_brend_layout).performClick();
        // Nine brands are expected before any search; they arrive later, hence the poll.
        AppTestSupport.waitUntil("the brands", () -> ((AbsListView) activity.findViewById(R.id.vm_content)).getCount() == 9);
        // A brand is picked under one search text, then the search is cleared and deselect_all
        // must empty the stored selection, even though the pick was made in a filtered list.
        search("Топ");
        click(R.id.vm_content, 1);
        search("");
        activity.findViewById(R.id.deselect_all).performClick();
        assertTrue(DatabaseManager.INSTANCE.getSelectedBrend().isEmpty());
        // Under this search, row 1 must be the brand named in the assertion below, which reads the
        // selection straight from DatabaseManager.
        search("Сев");
        click(R.id.vm_content, 1);
        assertEquals("Северная нефть", DatabaseManager.INSTANCE.getSelectedBrend().get(0).getName());
        activity.getFragmentManager().popBackStackImmediate();
        // With the cafe filter and the single brand, two stations remain.
        assertEquals("2", count());

        activity.findViewById(R.id.psr_apply_container).performClick();
        idle();
        String screen = String.join("|", AppTestSupport.screenTexts(activity));
        // Joining the screen texts with "|" lets one contains check fix the order of address,
        // distance and brand across two rows; the whole screen is the failure message.
        assertTrue(screen, screen.contains("Москва, ул. Моховая, 11|0,2 км|Северная нефть|Москва, ул. Солянка, 1|1,7 км"));
        // Tapping row 1 of the result list opens the map pager at the same index, 1.
        click(R.id.psr_list, 1);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.psmp_pager);
        assertEquals(1, pager.getCurrentItem());
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().latitude == 55.7545) { // station 101
                // A marker click on that station must turn the pager back to page 0, so pager
                // pages follow the list rows.
                activity.onMarkerClick(marker);
            }
        }
        assertEquals(0, pager.getCurrentItem());

        // Pops back-stack entries one by one, idling after each, until popBackStackImmediate
        // reports nothing left and the map is on top.
        while (activity.getFragmentManager().popBackStackImmediate()) {
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the reload after the map returns
        AppTestSupport.stationMarkers(activity);
        assertEquals(2, map.getMarkers().size());
        // Only the two filtered stations, both of the chosen brand, remain on the map.
        assertTrue(map.getMarkers().get(0).getTitle().equals("Северная нефть") && map.getMarkers().get(1).getTitle().equals("Северная нефть"));
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.page_search_result_text_count_find)).getText().toString();
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.search_brand)).setText(text);
        idle();
    }

    private void click(int list, int position) {
        AbsListView view = (AbsListView) activity.findViewById(list);
        view.performItemClick(view.getChildAt(position), position, 0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
