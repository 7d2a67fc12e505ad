/*
 * On each run a loader is created through the callback's onCreateLoader and started on its own
 * thread. Its results come back through post, which moves to the main Looper's Handler and calls
 * deliver. The owner forwards its lifecycle: onCreateView and onResume swap in the current
 * callback, onPause makes results wait in pending, and onDestroy cancels the loader and discards
 * them. Only the latest loader is tracked.
 */
package ru.evdenia.fragmentloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs FragmentLoaders for an Activity or Fragment and delivers their results on the UI thread,
 * only while the callback is resumed. Results that arrive before onResume or after onPause are
 * held and delivered, in order, by the next onResume.
 */
public class FragmentLoaderManager<T> {

    public interface Callback<T> {
        FragmentLoader<T> onCreateLoader(Bundle params);

        void onResultReceive(T data);
    }

    public enum Flag {
        /** Starts nothing while the last loader is still running. */
        RUN_IF_NOT_EXIST,
        /** Cancels the last loader, drops its undelivered results and starts a new one. */
        CANCEL_LAST_AND_RUN
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<T> pending = new ArrayList<T>();
    private Callback<T> callback;
    private FragmentLoader<T> loader;
    private boolean resumed;

    public FragmentLoaderManager(Callback<T> callback) {
        this.callback = callback;
    }

    public void run(boolean firstRun, Flag flag) {
        run(firstRun, flag, null);
    }

    public void run(boolean firstRun, Flag flag, Bundle params) {
        if (loader != null) {
            // A finished loader under RUN_IF_NOT_EXIST is simply replaced. It is not cancelled, so
            // results it has already posted are still delivered.
            if (flag == Flag.RUN_IF_NOT_EXIST && loader.isRunning()) {
                return;
            }
            if (flag == Flag.CANCEL_LAST_AND_RUN) {
                loader.cancel();
                pending.clear();
            }
        }
        // onCreateLoader must return a new, non-null loader, because start is called on it
        // straight away.
        loader = callback.onCreateLoader(params);
        loader.start(this, firstRun);
    }

    public void onCreateView(Callback<T> callback) {
        this.callback = callback;
    }

    public void onResume(Callback<T> callback) {
        this.callback = callback;
        resumed = true;
        // A result handler may pause, or cancel the loader and so drop the rest.
        while (resumed && !pending.isEmpty()) {
            // remove(0) hands results back oldest first: A and B held during a pause arrive as A,
            // then B.
            callback.onResultReceive(pending.remove(0));
        }
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        pending.clear();
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    /** Called by the loader from its worker thread. */
    void post(final FragmentLoader<T> from, final T data) {
        // Posting to the main Looper means deliver and pending are touched only on the UI thread,
        // the same thread as the lifecycle calls that also use them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again here because cancel may run after the worker posted but before
                // this runnable executes.
                if (!from.isCancelled()) {
                    deliver(data);
                }
            }
        });
    }

    private void deliver(T data) {
        // The callback can be null when the constructor was given null. Such results are held
        // until an onResume supplies a callback.
        if (resumed && callback != null) {
            callback.onResultReceive(data);
        } else {
            pending.add(data);
        }
    }
}
