/*
 * Sets the stored user's fuel to Аи-95, runs PetrolNearbyRouteLoader in its effective mode for the
 * encoded route through a FragmentLoaderManager, and checks that station 114 is the only one
 * returned. The callback both builds the loader and collects every result into a list. The test
 * waits on that list with waitUntil before it looks at the first result.
 */
package ru.evdenia.loader;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evdenia.AppTestSupport;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.fragmentloader.FragmentLoaderManager;

/** The "effective" route: of the stations along it, only those priced at or below the mean for the user's fuels stay. */
@RunWith(RobolectricTestRunner.class)
public class PetrolNearbyRouteLoaderTest {
    /** Straight line Красная площадь -> Проспект Мира; stations 101, 106, 108, 114 lie along it. */
    private static final String ROUTE = "amhsI}xrdF}eGa~A";

    @Test
    public void effectiveKeepsStationsAtOrBelowTheMeanPrice() throws Exception {
        AppTestSupport.startServers();
        User user = DatabaseManager.INSTANCE.getUser();
        user.setPertrolType("Аи-95");
        // The changed fuel type is written back to the database before the loader is started.
        DatabaseManager.INSTANCE.createOrUpdate(user, User.class);

        final List<JsonNode> results = new ArrayList<>();
        FragmentLoaderManager.Callback<JsonNode> screen = new FragmentLoaderManager.Callback<JsonNode>() {
            public FragmentLoader<JsonNode> onCreateLoader(Bundle params) {
                // true picks the effective mode that the assertions below check.
                return new PetrolNearbyRouteLoader(ROUTE, true);
            }

            public void onResultReceive(JsonNode data) {
                results.add(data);
            }
        };
        FragmentLoaderManager<JsonNode> loaders = new FragmentLoaderManager<>(screen);
        loaders.onResume(screen);
        loaders.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN);
        AppTestSupport.waitUntil("the stations", () -> !results.isEmpty());

        // Аи-95 along the route: 52.30, 52.70, 51.80 -> mean 52.27, so only 114 (51.80) stays.
        assertEquals(1, results.get(0).size());
        // Stations are matched by their id field read as text.
        assertEquals("114", results.get(0).get(0).path("id").asText());
    }
}
