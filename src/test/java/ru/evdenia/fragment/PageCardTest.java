/*
 * Logs a FUEL card in, opens the drawer of MainActivity and taps the card row at position 1. The
 * card page must list the card's limits, working hours, contacts, holder, department and vehicle.
 * The tall h1200dp screen keeps row 1 laid out for getChildAt.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;

/** The FUEL card's row in the drawer opens its details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+h1200dp")
public class PageCardTest {
    @Test
    public void cardRowOpensTheCardSections() throws Exception {
        AppTestSupport.startServers();
        assertEquals(0, AppTestSupport.logIn("7000111122223333", "4321"));
        MainActivity main = AppTestSupport.startMain();
        AppTestSupport.openDrawer(main);
        ListView menu = (ListView) main.findViewById(R.id.vm_content);
        // More than one row means the card row at position 1 has reached the adapter.
        AppTestSupport.waitUntil("the card row", () -> menu.getCount() > 1);

        menu.performItemClick(menu.getChildAt(1), 1, 0);
        AppTestSupport.waitUntil("the card page", () -> main.findViewById(R.id.pcard_list) != null);
        List<String> texts = AppTestSupport.screenTexts(main);
        // Texts are matched whole, so units, decimal places and the time format must be exact.
        for (String text : new String[] {"Лимиты", "Аи-95", "300 л в месяц", "228.00 л", "Режим работы", "с 08:00 до 20:00", "+7 (495) 123-45-67",
                "Иванов Иван Иванович", "Отдел логистики", "Лада Веста"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
    }
}
