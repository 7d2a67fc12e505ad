/*
 * Logs in through the launched app's login page against servers started before each test: a card
 * number goes into lp_login, then a password into lp_passwd. A wrong password must leave the
 * stored user UNAUTHORIZED with the unauthorized toast. The right one must make the user
 * FUEL_AUTHORIZED with the holder's name and start SplashActivity. An unregistered number must
 * keep the password field hidden and toast the router's message.
 */
package ru.evdenia.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.SplashActivity;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;

/** LoginLoader against the replacement card router and card host, driven through PageLogin. */
@RunWith(RobolectricTestRunner.class)
public class LoginLoaderTest {
    private Activity activity;

    @Before
    public void launch() throws Exception {
        AppTestSupport.startServers();
        activity = AppTestSupport.launchApp();
    }

    private void logIn(int field, String text) {
        AppTestSupport.enterAndLogIn(activity, field, text);
    }

    @Test
    public void fuelCardLogsInWithItsPasswordOnly() {
        logIn(R.id.lp_login, "7000111122223333");
        // The password field shows only once the card number is accepted; the unknown-card test
        // expects it to stay GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lp_passwd).getVisibility());

        logIn(R.id.lp_passwd, "1111");
        assertEquals(activity.getString(R.string.unauthorized), ShadowToast.getTextOfLatestToast());
        assertEquals(User.AuthType.UNAUTHORIZED, DatabaseManager.INSTANCE.getUser().getType());

        logIn(R.id.lp_passwd, "4321");
        User user = DatabaseManager.INSTANCE.getUser();
        assertEquals(User.AuthType.FUEL_AUTHORIZED, user.getType());
        assertEquals("Иванов Иван Иванович", user.getHolderName());
        // getNextStartedActivity takes the intent off Robolectric's queue of started activities,
        // so only the first call after the login sees it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unknownCardShowsTheRoutersMessage() {
        logIn(R.id.lp_login, "7000000000000000");
        assertEquals(View.GONE, activity.findViewById(R.id.lp_passwd).getVisibility());
        assertEquals("Карта не зарегистрирована", ShadowToast.getTextOfLatestToast());
    }
}
