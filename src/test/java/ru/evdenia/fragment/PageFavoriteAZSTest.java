/*
 * Stars the first station marker from its details page, finds it in the settings favourites list,
 * reopens its details from there and un-stars it through a confirmation dialog. The main looper is
 * idled after each tap because the fragment changes it triggers are queued rather than done at
 * once; the click helper does the same for list rows.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.androidmapsextensions.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.db.DatabaseManager;

/** J5: the star on the details page keeps a favourite; Settings lists the favourites; un-starring removes one. */
@RunWith(RobolectricTestRunner.class)
public class PageFavoriteAZSTest {
    @Test
    public void starredStationIsListedInSettingsAndRemoved() throws Exception {
        AppTestSupport.startServers();
        MainActivity activity = AppTestSupport.startMain();
        GoogleMap map = activity.getMap();
        // Markers must be on the map before get(0) below picks the station to star.
        AppTestSupport.stationMarkers(activity);
        activity.onInfoWindowClick(map.getMarkers().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.add_to_fav).performClick();
        // Leaving the details page puts the drawer and its settings button back on screen.
        activity.getFragmentManager().popBackStackImmediate();

        ((SlidingDrawer) activity.findViewById(R.id.vm_content).getParent().getParent()).open();
        activity.findViewById(R.id.vm_handle_prefs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppTestSupport.screenTexts(activity).contains(map.getMarkers().get(0).getTitle()));
        // Row 3 of the settings list opens the favourites list, where row 0 is the one starred
        // station.
        click((ListView) activity.findViewById(R.id.ps_list), 3);
        click((ListView) activity.findViewById(R.id.fav_azs_list), 0);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.pm_main_frame) instanceof PageGasInfo);

        Checkable star = (Checkable) activity.findViewById(R.id.add_to_fav);
        assertTrue(star.isChecked());
        activity.findViewById(R.id.add_to_fav).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.favorite_alert_text), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the star and the stored favourites must clear, showing the confirmation removes the
        // record and not only the checkmark.
        assertTrue(!star.isChecked() && DatabaseManager.INSTANCE.getFavoriteBean().isEmpty());
    }

    private static void click(ListView list, int position) {
        // getChildAt(position) returns a row only if it is laid out; a position past the visible
        // children passes null as the view.
        list.performItemClick(list.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
