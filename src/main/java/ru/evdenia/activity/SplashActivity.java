/*
 * Splash screen that loads the stored user's data on a background task and then opens the next
 * screen. onCreate reads the user from DatabaseManager and starts InitLoader. Its doInBackground
 * picks a loader by the user's auth type, turns a network or data failure into a Message, and
 * stretches the run to at least MIN_INIT_DELTA_MS. onPostExecute reads that Message to choose
 * between MainActivity and FirstPrefsActivity, then finishes this activity so it does not stay on
 * the back stack.
 */
package ru.evdenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import ru.evdenia.R;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.loader.LnrUserDataLoader;
import ru.evdenia.loader.UserDataLoader;
import ru.evdenia.manager.PrefManager;

public class SplashActivity extends Activity {
    /**
     * The 'what' code of the result Message when loading finished without a caught exception.
     */
    private static final int SUCCESS = 0;
    /**
     * Shortest time the splash stays up, in milliseconds, even when loading is faster.
     */
    private static final long MIN_INIT_DELTA_MS = 2000;

    private InitLoader initLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is written false before any loading starts.
        PrefManager.INSTANCE.setBool("lastLaunchSuccess", false);
        User user = DatabaseManager.INSTANCE.getUser();

        setContentView(R.layout.page_splash);
        initLoader = new InitLoader(user);
        initLoader.execute();
    }

    @Override
    public void onBackPressed() {
        // cancel(false) does not interrupt a running load, but a cancelled AsyncTask skips
        // onPostExecute, so no next screen is started after the user leaves.
        initLoader.cancel(false);
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The result Message carries a 'what' code and a Boolean obj that says whether the user must
     * go back to the first preferences screen.
     */
    private final class InitLoader extends AsyncTask<Void, Void, Message> {
        private User user;

        public InitLoader(User user) {
            this.user = user;
        }

        @Override
        protected Message doInBackground(Void... params) {
            Message result = null;

            boolean fuelAuthUser = user.getType() == User.AuthType.FUEL_AUTHORIZED;
            boolean lnrAuthUser = user.getType() == User.AuthType.LNR_AUTHORIZED;
            boolean unAuthUser = user.getType() == User.AuthType.UNAUTHORIZED;
            long t1 = System.currentTimeMillis();

            // A type that matches none of the three checks runs no loader and still ends as
            // SUCCESS.
            try {
                if (fuelAuthUser) {
                    UserDataLoader.run(null, true);
                } else if (lnrAuthUser) {
                    LnrUserDataLoader.run(null, true);
                } else if (unAuthUser) {
                    UserDataLoader.run(null, false);
                }

            } catch (NoNetworkException e) {
                e.printStackTrace();
                // 200: no network
                result = Message.obtain(null, NoNetworkException.WHAT, Boolean.valueOf(false));
            } catch (CorruptedDataException e) {
                e.printStackTrace();
                // 100: corrupted data, user has to go through the first preferences again
                result = Message.obtain(null, CorruptedDataException.WHAT, Boolean.valueOf(true));
            }
            // Pads the run to MIN_INIT_DELTA_MS: a 500 ms load sleeps 1500 ms more, while a 2500
            // ms load adds no wait.
            long t2 = System.currentTimeMillis();
            if (t2 - t1 < MIN_INIT_DELTA_MS) {
                try {
                    Thread.sleep(MIN_INIT_DELTA_MS - (t2 - t1));
                } catch (InterruptedException e) {
                }
            }

            // The result is still null here only when neither exception was caught.
            if(result == null)
                result = Message.obtain(null, SUCCESS, Boolean.valueOf(false));

            return result;
        }


        @Override
        protected void onPostExecute(Message result) {
            if(result.what == NoNetworkException.WHAT)
                Toast.makeText(SplashActivity.this, R.string.no_wifi, Toast.LENGTH_SHORT).show();
            // No-network results carry false here, so they still open MainActivity after the
            // toast.
            boolean returnToFirstPref = (Boolean) result.obj;

            Intent toStart;
            if(returnToFirstPref) {
                toStart = new Intent(SplashActivity.this, FirstPrefsActivity.class);
                // Corrupted data drops the stored user before sending them back to the first
                // preferences.
                DatabaseManager.INSTANCE.removeUser();
            } else {
                toStart = new Intent(SplashActivity.this, MainActivity.class);
            }
            if(result.what== CorruptedDataException.WHAT){
                Toast.makeText(SplashActivity.this, R.string.no_data, Toast.LENGTH_SHORT).show();
            }
                startActivity(toStart);
                finish();


        }

    }
}
