/*
 * Logs a card in and stores a coupon, then runs the splash. The splash must take at least two real
 * seconds before opening the map, fill the entities with ids 1 and 3, and move the coupon to state
 * 2.
 */
package ru.evdenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.evdenia.AppTestSupport;
import ru.evdenia.bean.Coupon;
import ru.evdenia.db.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void loadsTheStoredUsersDataThenOpensTheMap() throws Exception {
        AppTestSupport.startServers();
        // logIn returns 0 for a successful login.
        assertEquals(0, AppTestSupport.logIn("7000111122223333", "4321"));
        Coupon coupon = AppTestSupport.storeCoupon("1234567890123", "31.12.2030");

        long start = System.currentTimeMillis();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class, AppTestSupport.startNextActivity().get().getClass());
        // This is measured on the system clock, so the splash's two seconds really pass before the
        // next activity starts.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // path() returns a missing node instead of null, so a wrongly shaped response fails on the
        // compared text and throws no exception.
        assertEquals("Аи-95", DatabaseManager.INSTANCE.getEntityForId(1).getData().path(0).path("onlLimOnService").path(0).path("serviceName").asText());
        assertEquals(3, DatabaseManager.INSTANCE.getEntityForId(3).getData().size());
        // The coupon is read back by its id, so the state change must have been saved to the
        // database.
        assertEquals(2, DatabaseManager.INSTANCE.getForId(coupon.getId(), Coupon.class).getStateId());
    }
}
