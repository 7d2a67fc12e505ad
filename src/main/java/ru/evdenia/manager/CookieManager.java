/*
 * Keeps the authorization cookie's key and value in memory, backed by the private "cookiePS"
 * preferences. isLogin loads them from preferences while the in-memory value is empty, and
 * setCookie updates memory and preferences together. The getters return only the in-memory fields,
 * so they hold values only after isLogin or setCookie has run in this process.
 */
package ru.evdenia.manager;

import android.content.Context;
import android.content.SharedPreferences;

import ru.evdenia.App;
import ru.evdenia.utils.ToolBox;

/**
 * Manage authorization cookie
 */
public enum CookieManager {

    INSTANCE;

    private String cookieValue;
    private String cookieKey;

    private static final String SP_NAME       = "cookiePS";
    private static final String COOKIE_VALUE  = "cookieValue";
    private static final String COOKIE_KEY    = "cookieKey";

    /**
     * @return <b>TRUE</b> if user is authorized
     */
    public boolean isLogin() {
        // Preferences are read only while no value is held. The key defaults to "JSESSIONID" when
        // none was stored.
        if (ToolBox.isEmpty(cookieValue)) {
            SharedPreferences sp = getSP();
            cookieValue = sp.getString(COOKIE_VALUE, "");
            cookieKey = sp.getString(COOKIE_KEY, "JSESSIONID");
        }

        return !ToolBox.isEmpty(cookieValue);
    }

    public void setCookie(String key, String value) {
        cookieValue = value;
        cookieKey = key;
        // commit writes synchronously, so the cookie is on disk before setCookie returns.
        getSP().edit().putString(COOKIE_VALUE, cookieValue).putString(COOKIE_KEY, cookieKey).commit();
    }

    /**
     * @return Return saved cookie value if user authorized!
     */
    public String getCookieValueIfLogin() {
        // Returns the in-memory value without checking login, so it is null until isLogin or
        // setCookie has run.
        return cookieValue;
    }

    public String getCookieKeyIfLogin() {
        return cookieKey;
    }

    private SharedPreferences getSP() {
        return App.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

}
