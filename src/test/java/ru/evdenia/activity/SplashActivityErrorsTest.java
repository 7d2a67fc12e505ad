/*
 * Before each test, a FUEL-authorized user with a login and no password is stored, and the base
 * URL is set to a card host. One test runs with the servers stopped, the other with them running,
 * and the splash must reach a different activity in each.
 */
package ru.evdenia.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.manager.UrlManager;

/** The splash with a stored FUEL user whose data can't be had. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityErrorsTest {
    @Before
    public void storeUser() {
        User user = new User(User.AuthType.FUEL_AUTHORIZED);
        user.setLogin("7000111122223333");
        DatabaseManager.INSTANCE.createOrUpdate(user, User.class);
        UrlManager.setBaseUrl("https://card1.cardhost.example");
    }

    @Test
    public void withoutNetworkSaysSoAndStillOpensTheMap() throws Exception {
        // With the servers stopped, the splash still forwards to the map, shows the no_wifi toast
        // and keeps the user FUEL_AUTHORIZED.
        AppTestSupport.stopServers();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class, AppTestSupport.startNextActivity().get().getClass());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(User.AuthType.FUEL_AUTHORIZED, DatabaseManager.INSTANCE.getUser().getType());
    }

    @Test
    public void refusedCardDataRemovesTheUserAndReturnsToTheFirstPreferences() throws Exception {
        // With the servers running, the card's data is refused: the user falls back to
        // UNAUTHORIZED, and the splash sends the app to FirstPrefsActivity instead of the map.
        AppTestSupport.startServers();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(FirstPrefsActivity.class, AppTestSupport.startNextActivity().get().getClass());
        assertEquals(User.AuthType.UNAUTHORIZED, DatabaseManager.INSTANCE.getUser().getType());
    }
}
