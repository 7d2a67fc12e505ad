package ru.evdenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evdenia.AppTestSupport;
import ru.evdenia.R;
import ru.evdenia.fragment.PageLogin;

@RunWith(RobolectricTestRunner.class)
public class FirstPrefsActivityTest {
    @Test
    public void firstLaunchShowsTheLoginPage() throws Exception {
        Activity activity = AppTestSupport.launchApp();

        assertEquals(FirstPrefsActivity.class, activity.getClass());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fp_frame) instanceof PageLogin);
        assertTrue(activity.findViewById(R.id.lp_login).isShown());
        assertTrue(activity.findViewById(R.id.lp_skip).isShown());
        assertTrue(activity.findViewById(R.id.lp_auth).isShown());
    }
}
