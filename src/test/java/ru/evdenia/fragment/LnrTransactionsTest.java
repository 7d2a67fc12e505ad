/*
 * Logs an LNR card in from MainActivity's drawer, where no password field appears, and checks the
 * card row. It then opens the transactions from menu row 4 and the first of its two transactions.
 * The tall h1200dp screen keeps row 4 laid out for getChildAt.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;

/** The LNR card from the drawer's login to one of its transactions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+h1200dp")
public class LnrTransactionsTest {
    @Test
    public void lnrCardLogsInWithoutPasswordAndOpensItsTransactions() throws Exception {
        AppTestSupport.startServers();
        MainActivity main = AppTestSupport.startMain();
        AppTestSupport.openDrawer(main);
        AppTestSupport.enterAndLogIn(main, R.id.lp_login, "2000555566667777");
        // Unlike a FUEL card, this number leaves the password field hidden and logs in at once.
        assertFalse(main.findViewById(R.id.lp_passwd).isShown());
        AppTestSupport.runStartedServices();
        AppTestSupport.waitUntil("the LNR card row", () -> main.findViewById(R.id.rmlc_number) != null);
        List<String> texts = AppTestSupport.screenTexts(main);
        // The number is shown split after its fourth digit.
        assertTrue(texts.toString(), texts.contains("2000 555566667777"));
        assertTrue(texts.contains("Действует до 31.12.2030"));
        assertTrue(texts.contains("112.22"));

        ListView menu = (ListView) main.findViewById(R.id.vm_content);
        menu.performItemClick(menu.getChildAt(4), 4, 0);
        AppTestSupport.waitUntil("the transactions", () -> main.findViewById(R.id.ptcl_list) != null);
        ListView transactions = (ListView) main.findViewById(R.id.ptcl_list);
        assertEquals(2, transactions.getCount());
        // This clicks the row's own view instead of calling performItemClick, so the row must
        // handle the click itself.
        transactions.getChildAt(0).performClick();
        AppTestSupport.waitUntil("the transaction", () -> main.findViewById(R.id.plt_amount) != null);
        texts = AppTestSupport.screenTexts(main);
        // Each text is matched whole, so units, decimal places and the percent sign must be
        // exactly as shown.
        for (String text : new String[] {"ДТ", "45 л", "0 %", "2250.00 руб.", "67.50"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
    }
}
