/*
 * Typed wrapper over the private SharedPreferences file "prefManager", looked up through App's
 * context on every call. Getters return the given default when the key is absent. Setters commit
 * with apply, which updates memory at once and writes to disk in the background.
 */
package ru.evdenia.manager;

import android.content.Context;
import android.content.SharedPreferences;

import ru.evdenia.App;

/**
 * Настройки приложения (фильтры, тип карты, флаги первого запуска) в отдельном файле SharedPreferences.
 */
public enum PrefManager {
    INSTANCE;

    private static final String SP_NAME = "prefManager";

    private SharedPreferences prefs() {
        // Needs App.onCreate to have run first, since it uses the stored application context.
        return App.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBool(String key, boolean def) {
        // Reading a key stored under another type throws ClassCastException instead of returning
        // the default.
        return prefs().getBoolean(key, def);
    }

    public void setBool(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public float getFloat(String key, float def) {
        return prefs().getFloat(key, def);
    }

    public void setFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }
}
