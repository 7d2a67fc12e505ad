/*
 * Opens pages in MainActivity's main frame with a back-stacked fragment transaction and drives
 * them as their callers would. Searching by fuel type gives a station list and a map point page, a
 * history row opens the place it remembers, the repeat login calls its done listener, and the
 * phone number page shows the given texts and passes its click on. start builds the activity with
 * the servers running, and open waits for the page's view before any test touches it. Listeners
 * and texts are always set on a page before it is opened.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.adapter.SelectMapPointAdapter;
import ru.evdenia.manager.PrefManager;
import ru.evdenia.manager.UserLocationManager;

/** The pages that no screen opens, run as a caller would open them in MainActivity's frame. */
@RunWith(RobolectricTestRunner.class)
public class CallerPagesTest {
    private MainActivity start(Fragment page) throws Exception {
        AppTestSupport.startServers();
        PrefManager.INSTANCE.setBool("faqWasRead", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(main, page);
        return main;
    }

    /** Opens the page in MainActivity's frame, as its callers do. */
    private void open(MainActivity main, Fragment page) {
        // add keeps the earlier page in the frame, so findFragmentById on the frame returns the
        // newest page.
        main.getFragmentManager().beginTransaction().add(R.id.pm_main_frame, page).addToBackStack(null).commit();
        // commit only schedules the transaction, so the test waits for the page's view to exist
        // before looking inside it.
        AppTestSupport.waitUntil("the page", () -> page.getView() != null);
    }

    @Test
    public void searchByTypesWidensTheRadiusListsStationsAndOpensOne() throws Exception {
        MainActivity main = start(SearchResult.getInstance(false));
        Location far = new Location("gps"); // 10 km north: nothing within the first 5 km
        far.setLatitude(55.845);
        far.setLongitude(37.6112);
        // The location is set after the page opens, so Apply searches from this point.
        UserLocationManager.INSTANCE.setCurrentLocation(far);
        GridView grid = (GridView) main.findViewById(R.id.psr_grid);
        assertTrue(grid.isShown());
        // Without a checked fuel type, Apply leaves the type grid on screen.
        main.findViewById(R.id.psr_apply).performClick(); // nothing checked yet: the grid stays
        assertTrue(grid.isShown());
        // The position and the id are both the A98 ordinal, so the grid must list the SearchType
        // values in the order they are declared.
        grid.performItemClick(null, PageFilterAZS.SearchType.A98.ordinal(), PageFilterAZS.SearchType.A98.ordinal());
        main.findViewById(R.id.psr_apply).performClick();
        ListView list = (ListView) main.findViewById(R.id.psr_list);
        AppTestSupport.waitUntil("the stations", () -> list.getCount() > 0);
        assertEquals(1, list.getCount()); // of the stations with Аи-98 only 102 lies within the 10 km box
        list.performItemClick(null, 0, 0);
        AppTestSupport.waitUntil("the map point page", () -> main.findViewById(R.id.psmp_pager) != null);
        // The single station found gives a pager with one page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.psmp_pager)).getAdapter().getCount());
    }

    /** Types the text into the search page in front, as its caller's field does, and waits for the list to fill. */
    private ListView typeIntoSearch(MainActivity main, String text) {
        // Takes the page on top of the main frame, so a SearchResult must be in front, or the cast
        // throws.
        SearchResult page = (SearchResult) main.getFragmentManager().findFragmentById(R.id.pm_main_frame);
        ListView list = (ListView) page.getView().findViewById(R.id.psr_list);
        // Calls the TextWatcher callback directly with an Editable instead of typing into the
        // field.
        page.afterTextChanged(new SpannableStringBuilder(text));
        // An empty result never passes this wait, so the text must match at least one entry.
        AppTestSupport.waitUntil("the list", () -> list.getCount() > 0);
        return list;
    }

    private String openedPlace(MainActivity main) {
        AppTestSupport.waitUntil("the map point page",
                () -> main.getFragmentManager().findFragmentById(R.id.pm_main_frame) instanceof PageSelectMapPoint);
        // The newest page: the first search's page still stands under it in the frame.
        ViewPager pager = (ViewPager) main.getFragmentManager().findFragmentById(R.id.pm_main_frame).getView().findViewById(R.id.psmp_pager);
        return ((SelectMapPointAdapter) pager.getAdapter()).getAddress(0);
    }

    @Test
    public void aHistoryRowTappedAfterAnotherSearchOpensThatEntrysPlace() throws Exception {
        MainActivity main = start(SearchResult.getInstance(false));
        typeIntoSearch(main, "кутуз").performItemClick(null, 0, 0); // opens the place and keeps it in the history
        assertEquals("Кутузовский проспект, 30, Москва, Россия", openedPlace(main));
        // A second search page is stacked on top of the first one; the place opened before stays
        // in the history.
        open(main, SearchResult.getInstance(false));
        // A different search runs first, so the history row later is tapped after another search's
        // results have been shown.
        typeIntoSearch(main, "тверск");
        typeIntoSearch(main, "").performItemClick(null, 0, 0); // the emptied field shows the history, newest first
        assertEquals("Кутузовский проспект, 30, Москва, Россия", openedPlace(main));
    }

    @Test
    public void loginAgainLogsTheCardInAndCallsDone() throws Exception {
        PageLoginAgain page = new PageLoginAgain();
        // The anonymous listener can't assign a local boolean, so it sets the only element of an
        // array that the test reads afterwards.
        boolean[] done = new boolean[1];
        page.setOnDoneListener(new PageLoginAgain.OnDoneListener() {
            @Override
            public void onDone() {
                done[0] = true;
            }
        });
        // The listener is set before the page is added to the frame.
        MainActivity main = start(page);
        ((EditText) main.findViewById(R.id.lpa_login)).setText("7000111122223333");
        ((EditText) main.findViewById(R.id.lpa_passwd)).setText("4321");
        main.findViewById(R.id.lpa_auth).performClick();
        // Passes only once the page has called onDone after a successful login.
        AppTestSupport.waitUntil("the login", () -> done[0]);
    }

    @Test
    public void changePhoneNumberShowsTheOldNumberAndPassesTheClick() throws Exception {
        PageChangePhoneNumber page = new PageChangePhoneNumber();
        // The texts checked below on the screen come from these setters, which run before the page
        // is added.
        page.setOldNumber("+7 900 123-45-67");
        page.setChangeButtonLabel("Сменить номер");
        boolean[] clicked = new boolean[1];
        page.setOnChangeButtonClickListener(v -> clicked[0] = true);
        MainActivity main = start(page);
        assertTrue(AppTestSupport.screenTexts(main).containsAll(java.util.Arrays.asList("+7 900 123-45-67", "Сменить номер")));
        main.findViewById(R.id.pcpn_change_button).performClick();
        assertTrue(clicked[0]);
    }
}
