/*
 * Gives the stored unauthorized user a fuel and a service, logs an LNR card in, then logs out from
 * the drawer's last row. After the confirmation dialog, the entities with ids 1 and 3 are gone and
 * the user is unauthorized again. The fuel and service set before the login are still there. The
 * tall h1200dp screen keeps the footer row laid out.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.bean.ServiceObject;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;

/** Logging out from the drawer's footer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+h1200dp")
public class LogoutTest {
    @Test
    public void logoutAfterConfirmationDropsTheCardButKeepsTheLnrUsersFuels() throws Exception {
        AppTestSupport.startServers();
        // Before any login, getUser returns the stored unauthorized user.
        User unauthorized = DatabaseManager.INSTANCE.getUser();
        unauthorized.setPertrolType("Аи-95");
        unauthorized.setServices(new ArrayList<ServiceObject>());
        unauthorized.getServices().add(new ServiceObject("Аи-95", "4"));
        // These are saved before the login, so the logout has to carry them over from the earlier
        // user.
        DatabaseManager.INSTANCE.createOrUpdate(unauthorized, User.class);
        // An LNR card logs in with an empty password.
        assertEquals(0, AppTestSupport.logIn("2000555566667777", ""));
        MainActivity main = AppTestSupport.startMain();
        AppTestSupport.openDrawer(main);
        ListView menu = (ListView) main.findViewById(R.id.vm_content);
        AppTestSupport.waitUntil("the card row", () -> main.findViewById(R.id.rmlc_number) != null);

        // The footer is the menu's last laid-out child.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.unauthorize_alert_text), ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the services started by the logout, then waits for the login form to come back.
        AppTestSupport.runStartedServices();
        AppTestSupport.waitUntil("the login form", () -> main.findViewById(R.id.lp_login).isShown());

        assertNull(DatabaseManager.INSTANCE.getEntityForId(1));
        assertNull(DatabaseManager.INSTANCE.getEntityForId(3));
        User user = DatabaseManager.INSTANCE.getUser();
        assertEquals(User.AuthType.UNAUTHORIZED, user.getType());
        assertEquals("Аи-95", user.getPetrolTypes());
        // contains compares a new ServiceObject, so this check depends on ServiceObject comparing
        // equal by its values.
        assertTrue(user.getServices().contains(new ServiceObject("Аи-95", "4")));
    }
}
