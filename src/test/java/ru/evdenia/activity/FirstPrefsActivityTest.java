/*
 * Walks through a first launch. The login page sits in FirstPrefsActivity's frame with its auth
 * button off; skipping leads to the fuel page, where two fuels are picked; then come the splash
 * and MainActivity. After MainActivity is paused, a second launch goes straight to the splash.
 * Each startNextActivity call takes the next activity the app started, so the calls must follow
 * the app's own order.
 */
package ru.evdenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.fragment.PageLogin;
import ru.evdenia.fragment.PagePetrolSelect;

@RunWith(RobolectricTestRunner.class)
public class FirstPrefsActivityTest {
    @Test
    public void firstRunGoesFromLoginThroughFuelsAndSplashToTheMapOnce() throws Exception {
        AppTestSupport.startServers();
        Activity first = AppTestSupport.launchApp();
        assertEquals(FirstPrefsActivity.class, first.getClass());
        assertTrue(first.getFragmentManager().findFragmentById(R.id.fp_frame) instanceof PageLogin);
        assertTrue(first.findViewById(R.id.lp_login).isShown());
        // Nothing has been typed yet, and at this point the auth button is disabled.
        assertFalse(first.findViewById(R.id.lp_auth).isEnabled());

        first.findViewById(R.id.lp_skip).performClick();
        AppTestSupport.waitUntil("the fuel choice", () -> first.getFragmentManager().findFragmentById(R.id.fp_frame) instanceof PagePetrolSelect);
        first.findViewById(R.id.pps_ai95).performClick();
        first.findViewById(R.id.pps_dt).performClick();
        first.findViewById(R.id.pps_continue).performClick();
        // The two picks end up on the stored user as one comma-joined string with no space after
        // the comma.
        assertEquals("Аи-95,ДТ", DatabaseManager.INSTANCE.getUser().getPetrolTypes());

        // The first activity started after the fuel page is the splash, and the one after that is
        // the map's MainActivity.
        assertEquals(SplashActivity.class, AppTestSupport.startNextActivity().get().getClass());
        ActivityController<? extends Activity> main = AppTestSupport.startNextActivity();
        assertEquals(MainActivity.class, main.get().getClass());

        // Pausing the main activity and launching again checks that the choice was remembered: the
        // launch opens the splash, not the login page.
        main.pause();
        AppTestSupport.launchApp();
        assertEquals(SplashActivity.class, AppTestSupport.startNextActivity().get().getClass());
    }
}
