/*
 * Drives a first start of the main screen through the FAQ pager, the question shown on swiping
 * past its last page, and the first-run dialog. It then builds a second activity and reaches the
 * FAQ, licence and about pages from the settings list. AppTestSupport.startServers runs before any
 * activity is built. Each step waits with AppTestSupport.waitUntil for a view or fragment before
 * touching it. The second activity shares stored state with the first, and the last assertion
 * checks that the first-run dialog does not come back.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.viewpager.SwipeOutViewPager;

@RunWith(RobolectricTestRunner.class)
public class PageFaqTest {
    @Test
    public void faqAndFirstRunDialogAtFirstStartThenFaqLicenceAboutFromSettings() throws Exception {
        AppTestSupport.startServers();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitUntil("the FAQ", () -> main.findViewById(R.id.faq_viewpager) != null);
        SwipeOutViewPager pager = (SwipeOutViewPager) main.findViewById(R.id.faq_viewpager);
        // Six FAQ pages are expected, so index 5 used below is the last page.
        assertEquals(6, pager.getAdapter().getCount());
        assertTrue(main.findViewById(R.id.faq_page_indicator).isShown());
        assertTrue(AppTestSupport.screenTexts(main).contains(main.getString(R.string.faq_01)));

        pager.setCurrentItem(5, false);
        // The three events share the down time t, and x falls from 400 to 100 at a fixed y. That
        // 300-pixel drag toward the left at the last page is a swipe out, which must raise the
        // question dialog rather than change the page.
        long t = SystemClock.uptimeMillis(); // a swipe to the left past the last page
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Accepting the question ends the FAQ flow; the dialog may close after the click returns,
        // so the test polls for it.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil("the answer", () -> !ask.isShowing());
        main.getFragmentManager().popBackStackImmediate(); // Android's onBackPressed pops; Robolectric's finishes
        assertNull(main.findViewById(R.id.faq_viewpager));
        // The first-run dialog is a fragment found under the tag "dialog"; its arrival is polled
        // because it need not exist the moment the FAQ is gone.
        AppTestSupport.waitUntil("the first-run dialog", () -> main.getFragmentManager().findFragmentByTag("dialog") != null);
        FirstRunDialog dialog = (FirstRunDialog) main.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.getDialog().isShowing());
        TextView text = (TextView) dialog.getDialog().findViewById(R.id.page_first_run_dialog_descripion_text_1);
        // Compares the first description line with the unauthorized-text resource, so this view id
        // and that resource wording are tied to the test.
        assertEquals(main.getString(R.string.dialog_descripion_unauthorized_1), text.getText().toString());
        dialog.getDialog().findViewById(R.id.page_first_run_dialog_continue_button).performClick();
        AppTestSupport.waitUntil("the dialog to close", () -> main.getFragmentManager().findFragmentByTag("dialog") == null);

        // A fresh activity on the same stored state; assertNull below checks that a second start
        // does not open the FAQ by itself.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(next.findViewById(R.id.faq_viewpager));
        // Settings rows are reached by position: 9 opens the FAQ, 11 the licence and 13 the about
        // page, so reordering the settings list breaks these indices.
        PageSettingsTest.openSettings(next).performItemClick(null, 9, 0);
        AppTestSupport.waitUntil("the FAQ again", () -> next.findViewById(R.id.faq_viewpager) != null);
        assertEquals(6, ((SwipeOutViewPager) next.findViewById(R.id.faq_viewpager)).getAdapter().getCount());
        // Popping each page returns to the settings list, so ps_list is found again for the next
        // row click.
        next.getFragmentManager().popBackStackImmediate();
        ((ListView) next.findViewById(R.id.ps_list)).performItemClick(null, 11, 0);
        AppTestSupport.waitUntil("the licence", () -> next.findViewById(R.id.pl_licenseText) != null);
        assertTrue(((TextView) next.findViewById(R.id.pl_licenseText)).getText().toString().startsWith("Лицензионное соглашение"));
        next.getFragmentManager().popBackStackImmediate();
        ((ListView) next.findViewById(R.id.ps_list)).performItemClick(null, 13, 0);
        AppTestSupport.waitUntil("about", () -> next.findViewById(R.id.pa_version) != null);
        assertTrue(AppTestSupport.screenTexts(next).containsAll(Arrays.asList("EvdeNia", "Версия 1.0")));
        assertNull(next.getFragmentManager().findFragmentByTag("dialog")); // the first-run dialog came once
    }
}
