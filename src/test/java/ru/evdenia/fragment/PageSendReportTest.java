/*
 * Opens the wrong-coordinates report form from a station's page and checks that an invalid email
 * is refused without anything being posted. It then checks that a valid email posts a report whose
 * text reaches the feedback file. Last, it checks that a report still arrives when the page is
 * left while sending. The form is submitted by an Enter key on the comment field. Each comment
 * carries a random UUID so that received matches only text written by this run, not reports
 * already in the file.
 */
package ru.evdenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.androidmapsextensions.Marker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PageSendReportTest {
    /**
     * The file is only read here, never cleared, so the random suffixes are what keep runs apart.
     */
    private static final Path FEEDBACK = Path.of("/tmp/replacement-server-feedback.txt");

    @Test
    public void reportIsCheckedThenPostedOnEnter() throws Exception {
        AppTestSupport.startServers();
        MainActivity main = AppTestSupport.startMain();
        AppTestSupport.stationMarkers(main);
        Marker station = main.getMap().getMarkers().get(0);
        openForm(main, station);
        assertTrue(AppTestSupport.screenTexts(main).contains(main.getString(R.string.incorrect_coord)));

        EditText email = (EditText) main.findViewById(R.id.textEmail);
        EditText comment = (EditText) main.findViewById(R.id.textComment);
        String text = "Метка стоит не там " + UUID.randomUUID();
        email.setText("not an address");
        comment.setText(text);
        comment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The error toast is the message followed by a newline.
        assertEquals(main.getString(R.string.incorrect_email) + "\n", ShadowToast.getTextOfLatestToast());
        // Focus is moved to the email field so it can be corrected.
        assertTrue(email.hasFocus());
        // The half-second sleep gives a wrongly started send time to land before asserting nothing
        // arrived; it narrows, but cannot rule out, a later post.
        Thread.sleep(500);
        assertFalse(received(text));

        email.setText("driver@example.ru");
        comment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppTestSupport.waitUntil("the done dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.feedback_done), shadowOf(done).getMessage().toString());
        // The posted text is assembled as the email, a card-number line showing --, the topic and
        // the comment, in this exact order and spacing.
        assertTrue(received("driver@example.ru   \nНомер карты пользователя: --\nТема сообщения: Неверные координаты\n"
                + "Дополнительный комментарий: " + text));

        // a report sent once more, the page left before the answer
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Closing the done dialog with its negative button leaves the form, confirmed by
        // textComment disappearing.
        AppTestSupport.waitUntil("the form to close", () -> main.findViewById(R.id.textComment) == null);
        openForm(main, station);
        String left = "Ушёл, не дождавшись " + UUID.randomUUID();
        ((EditText) main.findViewById(R.id.textEmail)).setText("driver@example.ru");
        comment = (EditText) main.findViewById(R.id.textComment);
        comment.setText(left);
        // The progress view is captured before leaving the page, since after onBackPressed it may
        // not be found in the activity; its turning GONE marks the end of the send.
        View sending = main.findViewById(R.id.psr_progressbar);
        comment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Back is pressed straight after Enter, so the page goes away while the send is still
        // running.
        main.onBackPressed();
        AppTestSupport.waitUntil("the send to end", () -> sending.getVisibility() == View.GONE);
        assertTrue(received(left));
    }

    /** Opens the report form on the station's page, for wrong coordinates. */
    private static void openForm(MainActivity main, Marker station) {
        // Each step polls for the next view, because every tap replaces the page after the click
        // returns.
        main.onInfoWindowClick(station);
        AppTestSupport.waitUntil("the station page", () -> main.findViewById(R.id.send_report) != null);
        main.findViewById(R.id.send_report).performClick();
        AppTestSupport.waitUntil("the report types", () -> main.findViewById(R.id.incorrect_coord) != null);
        main.findViewById(R.id.incorrect_coord).performClick();
        AppTestSupport.waitUntil("the form", () -> main.findViewById(R.id.textComment) != null);
    }

    /** Whether the replacement server stored a report with this text. */
    private static boolean received(String text) throws Exception {
        // A missing file means no report has been stored yet.
        return Files.exists(FEEDBACK) && new String(Files.readAllBytes(FEEDBACK), StandardCharsets.UTF_8).contains(text);
    }
}
