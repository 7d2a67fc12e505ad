/*
 * Robolectric helpers that drive the app the way the platform and a user would. The replacement
 * servers run as a separate java process, detected by probing local ports 80 and 443. waitUntil is
 * the central pump: it advances the main looper while real background threads run, and most other
 * helpers end with it so posted work completes. Activities and services the app asks for are built
 * from the intents recorded by the shadow application. Screen contents are read back as text.
 */
package ru.evdenia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.androidmapsextensions.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.evdenia.activity.MainActivity;
import ru.evdenia.bean.Coupon;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.fragmentloader.FragmentLoaderManager;
import ru.evdenia.loader.LoginLoader;
import ru.evdenia.manager.PrefManager;
import ru.evdenia.utils.Formatters;

/** What the tests and the start share: the replacement servers, the app's background work, the screen's texts. */
public final class AppTestSupport {
    /**
     * The process this JVM started. It is null when the servers were already running or have been
     * stopped.
     */
    private static Process servers;

    private AppTestSupport() {
    }

    /** Starts the replacement servers (stubs/server) as their own process once per test JVM, unless they already run. */
    public static synchronized void startServers() throws Exception {
        // Only port 443 is probed here. Anything already listening there counts as running
        // servers, and then nothing is started or recorded in servers.
        if (listening(443)) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher of the running JVM runs the single source file directly, and all its
        // output goes to the log file.
        servers = new ProcessBuilder(java, "stubs/server/ReplacementServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/replacement-server.log")).start();
        // Without this hook the server process would outlive the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(servers::destroy));
        // Polls every 100 ms, at most 300 times (about 30 s), until both ports accept. A process
        // that has already exited fails the test at once.
        for (int i = 0; i < 300 && !(listening(80) && listening(443)); i++) {
            if (!servers.isAlive()) {
                fail("the replacement servers stopped, see target/replacement-server.log");
            }
            Thread.sleep(100);
        }
    }

    /** Stops the replacement servers that startServers started, for a test of the no-network path. */
    public static synchronized void stopServers() throws Exception {
        if (servers != null) {
            // waitFor returns only after the process has exited, so the no-network test continues
            // without it.
            servers.destroy();
            servers.waitFor();
            servers = null;
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            // Uses a 200 ms connect timeout. Refusal, timeout or any other exception means the
            // port is not listening.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts the app from its launcher activity, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity launchApp() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.evdenia");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Logs a card in through the app's own LoginLoader, as its login forms do; returns the result code. */
    public static int logIn(final String card, final String password) {
        // One-element array because the anonymous callback may only capture effectively final
        // locals.
        final Message[] result = new Message[1];
        FragmentLoaderManager.Callback<Message> callback = new FragmentLoaderManager.Callback<Message>() {
            @Override
            public FragmentLoader<Message> onCreateLoader(Bundle params) {
                return new LoginLoader(card, password);
            }

            @Override
            public void onResultReceive(Message data) {
                result[0] = data;
            }
        };
        FragmentLoaderManager<Message> manager = new FragmentLoaderManager<>(callback);
        manager.onResume(callback);
        manager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN);
        // waitUntil keeps the main looper running, so a result posted to the main thread is
        // delivered.
        waitUntil("the login", () -> result[0] != null);
        return result[0].what;
    }

    /** Stores a coupon as its SMS brings it (nothing in the app creates them), received on 01.05.2024. */
    public static Coupon storeCoupon(String number, String until) {
        Coupon coupon = new Coupon();
        coupon.setBody("# " + number + ", Vid - AI-95, Summa - 20 l. Deistvuet do " + until + ". Pokazhite \"kod\" 12345");
        // Parsed with code 0, so the receive time is midnight of that day in GMT+4.
        coupon.setReceiveTime(Formatters.parseDate("01.05.2024", 0));
        DatabaseManager.INSTANCE.create(coupon, Coupon.class);
        return coupon;
    }

    /** Waits until the app starts an activity, then creates and shows it, as Android would. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> startNextActivity() throws Exception {
        // peek leaves the intent queued; getNextStartedActivity then removes it, so each call
        // consumes one start.
        waitUntil("an activity to start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The activity is built with the recorded intent, so its extras reach it.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper while the app's background threads work, until the condition holds (20 s at most). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The 20 s deadline is wall-clock time. A failure throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The main looper's clock moves with the wait, so delayed work (debounces, animations) runs too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The sleep gives the app's real background threads time to run between looper
                // turns.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Creates and starts the services that the app asked to start, as Android would; returns them. */
    @SuppressWarnings("unchecked")
    public static List<Service> runStartedServices() throws Exception {
        // A condition that is always true runs the main looper once for 20 ms, flushing pending
        // posts before the queue is read.
        waitUntil("the app's pending work", () -> true);
        List<Service> started = new ArrayList<>();
        Intent intent;
        // Drains the queue until it is empty, so services started while an earlier one was being
        // created and started are run too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each service gets onCreate and then onStartCommand with flags 0 and start id 1.
            started.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
        }
        return started;
    }

    /** Taps the view where it is on the screen, as a finger would: a touch down and up at its centre. */
    public static void tap(View view) {
        int[] at = new int[2];
        // Window coordinates match the root view's coordinates, so the events go down the real
        // view hierarchy, including interceptors such as drawers, unlike performClick.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share the down time; the release comes 50 ms after it.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A short looper run so that click handling the view posts on release gets executed.
        waitUntil("the tap", () -> true);
    }

    /** Starts MainActivity as the splash does, past the first-start FAQ, and runs the data load it asks for. */
    public static MainActivity startMain() throws Exception {
        PrefManager.INSTANCE.setBool("faqWasRead", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Services that MainActivity asked to start are created and started here.
        runStartedServices();
        return main;
    }

    /** Waits until the map shows the stations it loads after a camera move; returns its markers. */
    public static List<Marker> stationMarkers(MainActivity main) {
        // Waits until the map holds at least one marker and returns the first non-empty list.
        waitUntil("the stations on the map", () -> !main.getMap().getMarkers().isEmpty());
        return main.getMap().getMarkers();
    }

    /** Gives the device a GPS location fix, as the location manager would. */
    public static void giveLocation(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The shadow location manager passes the fix to the listeners the app registered.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Opens the profile drawer by a tap on its handle. */
    public static void openDrawer(Activity activity) {
        tap(activity.findViewById(R.id.vm_handle));
        // The drawer is taken to be the handle's direct parent; the wait ends when it reports
        // open.
        waitUntil("the drawer to open", ((SlidingDrawer) activity.findViewById(R.id.vm_handle).getParent())::isOpened);
    }

    /** Types into the login form and taps its button until the login result arrives. */
    public static void enterAndLogIn(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        // performClick triggers the button's listener directly, without a touch.
        activity.findViewById(R.id.lp_auth).performClick();
        // The wait ends when lp_auth is enabled at a check. The first check comes after one 20 ms
        // looper run.
        waitUntil("the login result", () -> activity.findViewById(R.id.lp_auth).isEnabled());
    }

    /** The texts the screen shows: every shown TextView's text, and an empty field's hint in brackets. */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also requires every ancestor to be visible, so a hidden view is skipped together
        // with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and other TextView subclasses count as well. An EditText that holds text
            // reports the text, not the hint.
            if (text.length() > 0) {
                texts.add(text.getText().toString());
            } else if (text instanceof EditText && text.getHint() != null) {
                texts.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth first and in order, so the texts follow the layout's tree
            // order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
