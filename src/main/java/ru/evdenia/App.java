/*
 * Stores the application context in a static field when the process starts, so code that runs
 * outside any Activity can reach it through getAppContext.
 */
package ru.evdenia;

import android.app.Application;
import android.content.Context;

/**
 * Application class: keeps the application context for the singletons (DatabaseManager, PrefManager,
 * CookieManager, UrlManager, UserLocationManager), which are created outside any Activity.
 */
public class App extends Application {

    /**
     * Null until onCreate runs, and set once after that.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
