/*
 * Entry screen that either forwards at once to SplashActivity or hosts the first-run pages in the
 * fp_frame container. A fresh start adds PageLogin; goToPetrolSelect swaps in the fuel page and
 * goToSplashActivity leaves. Back presses are offered to the top page first.
 */
package ru.evdenia.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import ru.evdenia.R;
import ru.evdenia.fragment.OnBackPressHandle;
import ru.evdenia.fragment.PageLogin;
import ru.evdenia.fragment.PagePetrolSelect;
import ru.evdenia.manager.PrefManager;

/**
 * Launcher. Shows the first preferences (PageLogin, then PagePetrolSelect) unless the last launch
 * reached MainActivity, in which case it goes straight on to the splash screen.
 */
public class FirstPrefsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "lastLaunchSuccess" is written false by SplashActivity and true by MainActivity.onPause.
        if (PrefManager.INSTANCE.getBool("lastLaunchSuccess", false)) {
            // Returning before setContentView skips building a layout for an Activity that
            // finishes straight away.
            goToSplashActivity();
            return;
        }
        setContentView(R.layout.activity_first_prefs);
        // After a recreation the fragment manager restores the shown page itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fp_frame, new PageLogin()).commit();
        }
    }

    /**
     * Fuel selection in the first-run mode, in place of the login page.
     */
    public void goToPetrolSelect() {
        // replace removes the login page from the frame. With no addToBackStack call, a back press
        // that the fuel page does not consume finishes the Activity instead of returning to login.
        getFragmentManager().beginTransaction()
                .replace(R.id.fp_frame, PagePetrolSelect.getInstance(false))
                .commit();
    }

    /**
     * The splash screen reloads the data for the user type chosen here.
     */
    public void goToSplashActivity() {
        startActivity(new Intent(this, SplashActivity.class));
        // finish takes the launcher out of the task, so back from the splash screen does not come
        // here again.
        finish();
    }

    @Override
    public void onBackPressed() {
        // With an empty frame this is null, which fails the instanceof test and leads to the
        // default back handling.
        Fragment topFragment = getFragmentManager().findFragmentById(R.id.fp_frame);
        // Same rule as MainActivity: the top page may consume the press first.
        if (!(topFragment instanceof OnBackPressHandle) || !((OnBackPressHandle) topFragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
