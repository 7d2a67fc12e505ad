/*
 * Logs a card in, stores four coupons straight into the database and opens the drawer of
 * MainActivity. The server ends one coupon, so the menu shows two live ones and a "more" row at
 * position 5, which opens a list of three. The first entry of that list opens its barcode page
 * with limit and validity. The tall h1200dp screen keeps menu rows up to position 5 laid out,
 * because getChildAt only returns views that are on screen.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.db.DatabaseManager;

/** Coupons that reached the database from outside the app, in the drawer of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+h1200dp")
public class CouponsTest {
    @Test
    public void liveCouponsShowInTheDrawerAndOpenTheirBarcode() throws Exception {
        AppTestSupport.startServers();
        assertEquals(0, AppTestSupport.logIn("7000111122223333", "4321"));
        AppTestSupport.storeCoupon("1234567890123", "31.12.2030");
        AppTestSupport.storeCoupon("9876543210987", "31.12.2030");
        AppTestSupport.storeCoupon("5555666677778888", "31.12.2030");
        AppTestSupport.storeCoupon("4444555566667777", "31.12.2030");

        MainActivity main = AppTestSupport.startMain();
        AppTestSupport.openDrawer(main);
        ListView menu = (ListView) main.findViewById(R.id.vm_content);
        // Waits until the adapter holds a sixth row, the "more" row read at position 5 below.
        AppTestSupport.waitUntil("the menu", () -> menu.getCount() > 5);
        // the server ended the first coupon: the other three are live, two shown and "more"
        assertEquals(3, DatabaseManager.INSTANCE.getLiveCouponList().size());
        assertEquals(main.getString(R.string.more_coupons), ((TextView) menu.getChildAt(5).findViewById(R.id.rsm_text_more)).getText().toString());

        // performItemClick with the row's view and position goes through the list's item click
        // listener, as a tap does.
        menu.performItemClick(menu.getChildAt(5), 5, 0);
        AppTestSupport.waitUntil("the coupon list", () -> main.findViewById(R.id.ptcl_list) != null);
        ListView coupons = (ListView) main.findViewById(R.id.ptcl_list);
        assertEquals(3, coupons.getCount());
        // The first row is the second stored coupon, because the server ended the first.
        coupons.performItemClick(coupons.getChildAt(0), 0, 0);
        AppTestSupport.waitUntil("the barcode page", () -> main.findViewById(R.id.pc_barcode_view) != null);
        assertEquals("9876543210987", ((TextView) main.findViewById(R.id.pc_barcode_text)).getText().toString());
        assertEquals("20 l", ((TextView) main.findViewById(R.id.pc_limit)).getText().toString());
        assertEquals("с 01.05.2024 по 31.12.2030", ((TextView) main.findViewById(R.id.pc_time)).getText().toString());
    }
}
