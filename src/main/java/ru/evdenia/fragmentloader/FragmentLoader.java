/*
 * Base of a background task. start records the manager and runs runInBackground on a new thread
 * named after the subclass, and publishProgress passes each result to the manager's post. running
 * and cancelled are volatile because one thread writes them and another reads them.
 */
package ru.evdenia.fragmentloader;

/**
 * Background work of a screen. FragmentLoaderManager runs runInBackground on a worker thread;
 * every publishProgress hands a result to the manager's callback on the UI thread.
 */
public abstract class FragmentLoader<T> {

    private FragmentLoaderManager<T> manager;
    private volatile boolean running;
    private volatile boolean cancelled;

    public abstract void runInBackground(boolean firstRun);

    /** Called from the worker thread; a cancelled loader publishes nothing. */
    protected final void publishProgress(T data) {
        // Checked here and again on the UI thread in the manager's post, because a cancel can come
        // after posting but before delivery.
        if (!cancelled) {
            manager.post(this, data);
        }
    }

    void start(FragmentLoaderManager<T> loaderManager, final boolean firstRun) {
        manager = loaderManager;
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runInBackground(firstRun);
                } finally {
                    // finally clears running even when runInBackground throws, so RUN_IF_NOT_EXIST
                    // is not blocked by a loader that failed.
                    running = false;
                }
            }
        }, getClass().getSimpleName()).start();
    }

    void cancel() {
        // Does not interrupt the thread: runInBackground continues, and only its later results are
        // dropped.
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    boolean isRunning() {
        return running;
    }
}
