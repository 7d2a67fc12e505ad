/*
 * Opens the drawer of MainActivity with nobody logged in and checks that five minutes of looper
 * time bring no toast. Then it logs a FUEL card in. Entering the card number shows a password
 * field, a wrong password gives the unauthorized toast, and the right password fills the drawer
 * with the card's row, its limit, an operation and the no-coupons text.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;

/** Logging a FUEL card in from the profile drawer of MainPageExtended. */
@RunWith(RobolectricTestRunner.class)
public class DrawerLoginTest {
    @Test
    public void fuelCardLogsInWithItsPasswordAndFillsTheDrawer() throws Exception {
        AppTestSupport.startServers();
        MainActivity main = AppTestSupport.startMain();
        AppTestSupport.openDrawer(main);
        // nobody is logged in yet: five minutes on, the refresh timer tries no login
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // idleFor only moves the looper's clock, so two seconds of real time also pass before
        // toasts are counted, giving any work off the main thread a chance to show one.
        long end = System.currentTimeMillis() + 2000;
        AppTestSupport.waitUntil("a while", () -> System.currentTimeMillis() > end);
        assertEquals(0, ShadowToast.shownToastCount());

        AppTestSupport.enterAndLogIn(main, R.id.lp_login, "7000111122223333");
        // The card number alone brings up the password field.
        assertTrue(main.findViewById(R.id.lp_passwd).isShown());
        AppTestSupport.enterAndLogIn(main, R.id.lp_passwd, "1111");
        assertEquals(main.getString(R.string.unauthorized), ShadowToast.getTextOfLatestToast());

        AppTestSupport.enterAndLogIn(main, R.id.lp_passwd, "4321");
        // Runs the services started during the login, then waits for the card row.
        AppTestSupport.runStartedServices();
        AppTestSupport.waitUntil("the card row", () -> main.findViewById(R.id.rmc_number) != null);
        List<String> texts = AppTestSupport.screenTexts(main);
        assertTrue(texts.toString(), texts.contains("Топливная карта «Бизнес»"));
        // The card number is shown split after its tenth digit.
        assertTrue(texts.contains("7000111122 223333"));
        assertTrue(texts.contains("23459 руб. в месяц"));
        assertTrue(texts.contains("Покупка"));
        assertTrue(texts.contains(main.getString(R.string.no_coupons)));
    }
}
