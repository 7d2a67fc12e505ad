/*
 * Extends the map page with a sliding drawer that shows either a login form or a menu of the
 * user's cards, coupons and transactions. Login goes through a FragmentLoaderManager: authorize
 * passes a bundle of credentials, so onCreateLoader builds a LoginLoader, and a run with no bundle
 * builds a MenuLoader that reads cached cards, coupons and transactions from DatabaseManager. Each
 * loader result arrives as a Message in onResultReceive, which switches on its what code to fill
 * the menu, show an error or move the form to its password step. A five-minute CountDownTimer and
 * the dataIsObsolete flag trigger re-authorization when it runs out or on resume, and background
 * data services are started according to the stored user type.
 */
package ru.evdenia.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.ArrayList;
import java.util.List;

import ru.evdenia.R;
import ru.evdenia.Transliterator;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.adapter.MenuAdapter;
import ru.evdenia.bean.Coupon;
import ru.evdenia.bean.EntityBean;
import ru.evdenia.bean.ServiceObject;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.db.JsonNodeUtils;
import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.EmptyPassException;
import ru.evdenia.exception.IncorrectCardNumberException;
import ru.evdenia.exception.NetworkRoutingException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.exception.UnregisteredCardException;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.fragmentloader.FragmentLoaderManager;
import ru.evdenia.loader.LnrUserDataLoader;
import ru.evdenia.loader.LoginLoader;
import ru.evdenia.loader.UserDataLoader;
import ru.evdenia.manager.AzsManager;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.textcontains.TextViewBase;
import ru.evdenia.utils.ToolBox;
import ru.evdenia.view.ClickableSlidingDrawer;
import ru.evdenia.view.SlidingButton;

public class MainPageExtended extends MainPageBasic implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener,
        AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory, FragmentLoaderManager.Callback<Message> {

    /**
     * Broadcast action that makes couponReceiver restart the loader while this page is resumed.
     */
    public static final String ACTION_UPDATE_USER_DATA = "action.update.user.data";
    /**
     * Bundle keys that authorize writes and onCreateLoader reads back to build a LoginLoader.
     */
    private static final String BUNDLE_LOGIN_KEY = "login_bundle";
    private static final String BUNDLE_PASS_KEY = "pass_bundle";

    /**
     * Message what codes for MenuLoader results; they share one switch with 0 and the exceptions'
     * WHAT values in onResultReceive, so any duplicate would stop the switch from compiling.
     */
    private static final int CAME_FROM_MENU_LOADER = 500;
    private static final int CAME_FROM_MENU_LOADER_TO_SHOW_COUPONS_ONLY = 600;

    private Button authBtn;
    private EditText login;
    private EditText passwd;
    private ClickableSlidingDrawer menu;
    private View menuHandleTitle;
    private View menuHandleTitleImg;
    private TextSwitcher menuHandleTitleText;
    private FrameLayout progressFrame;
    private MenuAdapter menuAdapter;
    /**
     * X position of the drawer title saved when the drawer opens, so it can be animated back on
     * close; it stays 0 until the drawer has opened once.
     */
    private float menuHandelTitleInitX;
    private SlidingButton menuHandlePrefs;
    private FragmentLoaderManager<Message> loaderManager;
    private TextViewBase textYourCardNumber;
    private TextView textCancel;
    private LinearLayout yourCardTextLayout;
    private TimeDownCounter loadCounter;
    /**
     * True when the menu data may be stale; a set value together with mFlagWeGotUserData makes
     * onResume re-authorize.
     */
    private boolean dataIsObsolete;
    /**
     * Set once menu data has arrived; after that requestToRefreshUserData no longer shows the
     * progress frame.
     */
    private boolean mFlagWeGotUserData;
    private Button showCouponsButton;
    private View root;

    /**
     * Timer runs for 300000 ms (five minutes) with 10000 ms ticks, so onTick logs about 30 times
     * before onFinish.
     */
    private static final long LOADING_DATA_TIME_TICK = 10 * 1000;
    private static final long LOADING_DATA_TIME_INTERVAL = 300000;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts act only while the page is
     * resumed.
     */
    private BroadcastReceiver couponReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (loaderManager != null) {
                // The run has no parameter bundle, and onCreateLoader turns a missing bundle into
                // a MenuLoader.
                loaderManager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN);
            }
        }
    };

    /**
     * Inner, not static, so it can read root and call authorize on this fragment.
     */
    public class TimeDownCounter extends CountDownTimer {
        public TimeDownCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Re-authorizes only a logged-in user, while this page is shown and the screen is on;
         * otherwise dataIsObsolete stays set and onResume does the reload. Exceptions are printed
         * and dropped so a timer firing late cannot crash the app.
         */
        @Override
        public void onFinish() {
            try {
                // Set before the checks, so a skipped reload is still picked up by onResume.
                dataIsObsolete = true;
                PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                if (root.isShown() && pm.isScreenOn() && DatabaseManager.INSTANCE.getUser().getType() != User.AuthType.UNAUTHORIZED) {
                    authorize(DatabaseManager.INSTANCE.getUser().getLogin(), DatabaseManager.INSTANCE.getUser().getPassword());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d("mainFragment", "TICK");
        }
    }

    /**
     * The bundle becomes the fragment arguments; onCreateView looks for key_from_notification in
     * it to open the coupon menu.
     */
    public static final MainPageExtended newInstance(Bundle withKeyFromNotification) {
        MainPageExtended f = new MainPageExtended();
        f.setArguments(withKeyFromNotification);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts out stale, so the first data cycle counts as a refresh.
        dataIsObsolete = true;
        loaderManager = new FragmentLoaderManager<Message>(this);
        menuAdapter = new MenuAdapter(getActivity());
        // Only constructed here; onCreateView starts it and onDestroy cancels it.
        loadCounter = new TimeDownCounter(LOADING_DATA_TIME_INTERVAL, LOADING_DATA_TIME_TICK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the map layout; every view below is looked up in this root, so
        // this call must come first.
        root = super.onCreateView(inflater, container, savedInstanceState);
        // The loader manager is given this fragment before any loader is run in this method.
        loaderManager.onCreateView(this);
        ViewStub stub = (ViewStub) root.findViewById(R.id.pma_menu_stub);
        // The drawer is inflated from a stub, so menu exists only after this line, and the
        // listeners must be set after it.
        menu = (ClickableSlidingDrawer) stub.inflate();
        menu.setOnDrawerOpenListener(this);
        menu.setOnDrawerCloseListener(this);

        ListView menuContent = (ListView) root.findViewById(R.id.vm_content);
        progressFrame = (FrameLayout) root.findViewById(R.id.vm_content_progressbar);
        View footer = getActivity().getLayoutInflater().inflate(R.layout.v_menu_footer, null);
        // The menu footer asks for confirmation before logging out; the dialog is not cancelable,
        // so the user must choose yes or no.
        footer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.unauthorize_alert_text).setCancelable(false)
                        .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                unauthorize();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        menuContent.addFooterView(footer);
        menuContent.setOnItemClickListener(this);
        menuContent.setAdapter(menuAdapter);
        // The login form is the list's empty view, so it shows whenever the menu adapter has no
        // rows.
        View menuEmpty = root.findViewById(R.id.vm_content_empty);
        makeLoginPage(menuEmpty);

        menuContent.setEmptyView(menuEmpty);
        menuHandlePrefs = (SlidingButton) root.findViewById(R.id.vm_handle_prefs);
        menu.addHandleButton(menuHandlePrefs);

        menuHandleTitle = root.findViewById(R.id.vm_handle_title);
        menuHandleTitleImg = root.findViewById(R.id.vm_handle_title_img);
        menuHandleTitleText = (TextSwitcher) root.findViewById(R.id.vm_handle_title_text);
        // The factory must be set before setCurrentText, because the switcher uses makeView to
        // build its child views.
        menuHandleTitleText.setFactory(this);
        menuHandleTitleText.setCurrentText(getString(R.string.profile));
        menuHandleTitleText.setInAnimation(android.view.animation.AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        menuHandleTitleText.setOutAnimation(android.view.animation.AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));

        // if from notification
        Bundle args = getArguments();
        // Opened from a notification: the drawer opens on the coupon menu right away.
        if (args != null && args.containsKey("key_from_notification")) {
            showUserCoupons();
        }
        // Starts the background data service and then the five-minute timer for later reloads.
        requestToRefreshUserData();
        loadCounter.start();
        return root;
    }

    /**
     * Wires the login form inside the drawer's empty view; the parameter shadows the root field,
     * so every lookup here is inside that empty view.
     */
    private void makeLoginPage(View root) {
        authBtn = (Button) root.findViewById(R.id.lp_auth);
        login = (EditText) root.findViewById(R.id.lp_login);
        passwd = (EditText) root.findViewById(R.id.lp_passwd);
        textYourCardNumber = (TextViewBase) root.findViewById(R.id.lp_yourCardNumber);
        textCancel = (TextView) root.findViewById(R.id.lp_textCancel);
        yourCardTextLayout = (LinearLayout) root.findViewById(R.id.lp_textYourCardLayout);

        TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the login field enables the button; the password may be empty, and the
                // loader then reports EmptyPassException, which opens the password step.
                authBtn.setEnabled(login.getText().length() > 0);
            }
        };
        login.addTextChangedListener(watcher);
        // Cancel goes back from the password step to card-number entry, clearing both fields and
        // hiding the keyboard.
        textCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                yourCardTextLayout.setVisibility(View.INVISIBLE);
                textYourCardNumber.setText("");
                passwd.setVisibility(View.GONE);
                passwd.setText("");
                login.setText("");
                login.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwd.getWindowToken(), 0);
            }
        });
        authBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(authBtn.getWindowToken(), 0);
                // The button is disabled until onResultReceive re-enables it, which blocks
                // repeated taps during one login.
                authorize(login.getText().toString(), passwd.getText().toString());
                authBtn.setEnabled(false);
            }
        });
        showCouponsButton = (Button) root.findViewById(R.id.lp_coupons);
        showCouponsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Converts the live coupon list to a JsonNode, the input form
                // TransactionsCouponsListFragment.getInstance takes.
                List<Coupon> coupons = DatabaseManager.INSTANCE.getLiveCouponList();
                JsonNode couponsNode = HttpManager.INSTANCE.convertObjectToNode(coupons);
                addFragmentWithHideMain(TransactionsCouponsListFragment.getInstance(couponsNode, MenuAdapter.ROW_MENU_COUPONS));
            }
        });
        showCouponsBtn();
    }

    /**
     * Visible exactly when the live coupon list is non-empty, as judged by ToolBox.isEmpty.
     */
    private void showCouponsBtn() {
        if (ToolBox.isEmpty(DatabaseManager.INSTANCE.getLiveCouponList())) {
            showCouponsButton.setVisibility(View.GONE);
        } else {
            showCouponsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows progress and runs the loader with credentials; CANCEL_LAST_AND_RUN is passed so the
     * loader manager can drop a run already in progress, and the result comes back through
     * onResultReceive.
     */
    private void authorize(String login, String password) {
        Log.d("MainPageExtended", "authorize started");
        progressFrame.setVisibility(View.VISIBLE);
        Bundle params = new Bundle();
        params.putString(BUNDLE_LOGIN_KEY, login);
        params.putString(BUNDLE_PASS_KEY, password);
        loaderManager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN, params);
        loadCounter.start();
    }

    /**
     * Logs the user out: the timer is cancelled so it cannot re-authorize, the stored user is
     * removed, markers are reloaded, the form returns to card entry and UserDataLoader is started
     * with auth false.
     */
    private void unauthorize() {
        progressFrame.setVisibility(View.VISIBLE);
        loadCounter.cancel();
        // An LNR user's petrol types and services are copied before removeUser and written onto
        // the user read afterwards, so these choices outlive logout; other user types lose
        // everything.
        if (DatabaseManager.INSTANCE.getUser().getType() == User.AuthType.LNR_AUTHORIZED) {
            User lnrUser = DatabaseManager.INSTANCE.getUser();
            String lnrTypes = null;
            ArrayList<ServiceObject> services = null;

            if (lnrUser.getPetrolTypes() != null) {
                lnrTypes = new String(lnrUser.getPetrolTypes());
            }
            if (lnrUser.getServices() != null) {
                services = new ArrayList<ServiceObject>(lnrUser.getServices());
            }
            DatabaseManager.INSTANCE.removeUser();
            User unAuthUser = DatabaseManager.INSTANCE.getUser();
            unAuthUser.setPertrolType(lnrTypes);
            unAuthUser.setServices(services);
            DatabaseManager.INSTANCE.createOrUpdate(unAuthUser, User.class);
        } else {
            DatabaseManager.INSTANCE.removeUser();
        }
        refreshAZS();
        yourCardTextLayout.setVisibility(View.INVISIBLE);
        textYourCardNumber.setText("");
        login.setVisibility(View.VISIBLE);
        passwd.setVisibility(View.GONE);

        Intent i = new Intent(getActivity(), UserDataLoader.class);
        i.putExtra("auth", false);
        getActivity().startService(i);
    }

    @Override
    public void onDrawerClosed() {
        // Closing mirrors onDrawerOpened: the title slides back to its saved X, the arrow turns
        // back, the prefs button fades and stops taking clicks.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(menu.getWindowToken(), 0);

        menuHandleTitle.animate().x(menuHandelTitleInitX);
        menuHandleTitleImg.animate().rotationX(0);
        menuHandleTitleText.setText(getString(R.string.profile));
        menuHandlePrefs.animate().alpha(0);
        menuHandlePrefs.setOnClickListener(null);

        showMapUI();
    }

    @Override
    public void onDrawerOpened() {
        // The title X must be read before the animation moves it to 0, or onDrawerClosed would
        // return it to the wrong place.
        menuHandelTitleInitX = menuHandleTitle.getX();
        menuHandleTitle.animate().x(0);
        menuHandleTitleImg.animate().rotationX(180);
        menuHandlePrefs.animate().alpha(1);
        menuHandleTitleText.setText(getString(R.string.back));
        menuHandlePrefs.setOnClickListener(this);

        hideMapUI();
    }

    /**
     * Starts one background service chosen by the stored user type: fuel users get UserDataLoader
     * with auth true, LNR users get LnrUserDataLoader with auth true, unauthorized users get
     * UserDataLoader with auth false.
     */
    private void requestToRefreshUserData() {
        // CALL DATA LOADING ONLY AFTER LOADER FINISHING PREVIOUS WORK (LNR and COMMON USER DATA LOADERS)
        if (!UserDataLoader.isRunning && !LnrUserDataLoader.isRunning) {

            if (!mFlagWeGotUserData) {
                progressFrame.setVisibility(View.VISIBLE);
            }
            User user = DatabaseManager.INSTANCE.getUser();
            boolean unUserAuth = user.getType() == User.AuthType.UNAUTHORIZED;
            boolean lnrUserAuth = user.getType() == User.AuthType.LNR_AUTHORIZED;
            boolean fuelUserAuth = user.getType() == User.AuthType.FUEL_AUTHORIZED;

            if (fuelUserAuth) {
                Intent i = new Intent(getActivity(), UserDataLoader.class);
                i.putExtra("auth", fuelUserAuth);
                getActivity().startService(i);
            } else if (lnrUserAuth) {
                Intent i = new Intent(getActivity(), LnrUserDataLoader.class);
                i.putExtra("auth", lnrUserAuth);
                getActivity().startService(i);

            } else if (unUserAuth) {
                Intent i = new Intent(getActivity(), UserDataLoader.class);
                // fuelUserAuth is always false in this branch, so the extra here is false.
                i.putExtra("auth", fuelUserAuth);
                getActivity().startService(i);
            }
        }
    }

    /**
     * onDrawerOpened is called directly so the title and prefs switch to open state at once,
     * without waiting for the listener.
     */
    public void showUserCoupons() {
        menu.animateOpen();
        onDrawerOpened();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are dispatched on the row's view type; card pages open only for fuel-authorized
        // users.
        int type = menuAdapter.getItemViewType(position);

        if (type == MenuAdapter.ROW_MENU_COUPONS) {
            addFragmentWithHideMain(PageBarCode.getInstance(menuAdapter.getCouponId(position)));
        } else if (type == MenuAdapter.ROW_MENU_DELIM_CARDS) {
            User.AuthType authType = DatabaseManager.INSTANCE.getUser().getType();
            if (authType == User.AuthType.FUEL_AUTHORIZED) {
                // A tap on the card delimiter opens the card at the next position, e.g. a
                // delimiter at 2 opens the card at 3.
                addFragmentWithHideMain(PageCard.getInstance(menuAdapter.getCard(position + 1)));
            }
        } else if (type == MenuAdapter.ROW_MENU_CARD) {
            User.AuthType authType = DatabaseManager.INSTANCE.getUser().getType();
            if (authType == User.AuthType.FUEL_AUTHORIZED) {
                addFragmentWithHideMain(PageCard.getInstance(menuAdapter.getCard(position)));
            }
        } else if (type == MenuAdapter.ROW_MENU_SHOW_MORE_COUPONS) {
            addFragmentWithHideMain(TransactionsCouponsListFragment.getInstance(menuAdapter.getCoupons(), MenuAdapter.ROW_MENU_COUPONS));
        } else if (type == MenuAdapter.ROW_MENU_SHOW_MORE_TRANSACTIONS || type == MenuAdapter.ROW_MENU_DELIM_TRANSACTIONS) {
            if (menuAdapter.getTransactions() != null) {
                addFragmentWithHideMain(TransactionsCouponsListFragment.getInstance(menuAdapter.getTransactions(), MenuAdapter.ROW_MENU_TRANSACTION));
            }
        }
    }

    /**
     * The base class handles the click first; the prefs button is listened to only while the
     * drawer is open, set in onDrawerOpened.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.vm_handle_prefs:
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(menu.getWindowToken(), 0);
            addFragmentWithHideMain(new PageSettings());
            break;
        }
    }

    /**
     * Builds each child of the title TextSwitcher: white Roboto Light text sized in pixels from a
     * dimension resource.
     */
    @Override
    public View makeView() {
        TextViewBase t = new TextViewBase(getActivity());
        t.setTextColor(getResources().getColor(R.color._ffffff));
        t.setFont(R.raw.roboto_light);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen._34px));
        return t;
    }

    /**
     * Returns true only when an open drawer was closed, so back presses with the drawer closed are
     * left to the caller.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (menu.isOpened()) {
            menu.animateClose();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onResultReceive(Message msg) {
        // Every result re-enables the login button, which was disabled on tap.
        authBtn.setEnabled(true);
        switch (msg.what) {
        // what 0 is handled as a successful login: markers are reloaded and the data service for
        // the stored user type is started with auth true; the progress frame stays visible here.
        case 0:
            refreshAZS();
            // check what user type on success auth
            User.AuthType authType = DatabaseManager.INSTANCE.getUser().getType();
            if (authType == User.AuthType.FUEL_AUTHORIZED) {
                Intent i = new Intent(getActivity(), UserDataLoader.class);
                i.putExtra("auth", true);
                getActivity().startService(i);
            } else if (authType == User.AuthType.LNR_AUTHORIZED) {
                Intent i = new Intent(getActivity(), LnrUserDataLoader.class);
                i.putExtra("auth", true);
                getActivity().startService(i);
            }
            break;
        case UnregisteredCardException.WHAT:
            progressFrame.setVisibility(View.GONE);
            // With an English locale a local string is shown; otherwise msg.obj is cast to String
            // and shown as the toast text.
            Toast.makeText(getActivity(), Transliterator.INSTANCE.isEn() ? getString(R.string.exception_unregistered_card) : (String) msg.obj, Toast.LENGTH_SHORT).show();
            break;
        case IncorrectCardNumberException.WHAT:
            progressFrame.setVisibility(View.GONE);
            Toast.makeText(getActivity(), Transliterator.INSTANCE.isEn() ? getString(R.string.exception_incorrect_card_number) : (String) msg.obj, Toast.LENGTH_SHORT).show();
            break;
        case NetworkRoutingException.WHAT:
            progressFrame.setVisibility(View.GONE);
            Toast.makeText(getActivity(), Transliterator.INSTANCE.isEn() ? getString(R.string.exception_network_routing_error) : (String) msg.obj, Toast.LENGTH_SHORT).show();
            break;
        case CorruptedDataException.WHAT:
            progressFrame.setVisibility(View.GONE);
            Toast.makeText(getActivity(), R.string.unauthorized, Toast.LENGTH_SHORT).show();
            break;
        case NoNetworkException.WHAT:
            progressFrame.setVisibility(View.GONE);
            Toast.makeText(getActivity(), R.string.no_wifi, Toast.LENGTH_SHORT).show();
            break;
        // A card number with no password moves the form to its password step, showing the entered
        // number above the password field.
        case EmptyPassException.WHAT:
            textYourCardNumber.setText(login.getText());
            yourCardTextLayout.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);
            passwd.setVisibility(View.VISIBLE);
            progressFrame.setVisibility(View.GONE);
            break;
        // MenuLoader sends this code with no list when only coupons exist; showCouponsBtn then
        // reveals the coupon button, and dataIsObsolete is left as it was.
        case CAME_FROM_MENU_LOADER_TO_SHOW_COUPONS_ONLY:
            menuAdapter.setObjects((ArrayList) msg.obj);
            login.setText("");
            passwd.setText("");
            showCouponsBtn();
            mFlagWeGotUserData = true;
            progressFrame.setVisibility(View.GONE);
            break;
        case CAME_FROM_MENU_LOADER:
            menuAdapter.setObjects((ArrayList) msg.obj);
            login.setText("");
            passwd.setText("");
            mFlagWeGotUserData = true;

            progressFrame.setVisibility(View.GONE);
            // Fresh menu data clears the stale flag, but without an active connection it is set
            // again, so the next onResume re-authorizes; e.g. data read offline from the cache
            // stays stale.
            dataIsObsolete = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) ((MainActivity) getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
                    dataIsObsolete = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        default:
            progressFrame.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Reloads stations by clearing markers and the AzsManager cache, then replaying the current
     * camera position through onCameraChange.
     */
    public void refreshAZS() {
        clearMarkers();
        AzsManager.INSTANCE.clear();
        onCameraChange(getMap().getCameraPosition());
    }

    @Override
    public FragmentLoader<Message> onCreateLoader(Bundle params) {
        // A null bundle means a menu refresh; any bundle is read as login and password under the
        // two bundle keys.
        return params == null ? new MenuLoader() : new LoginLoader(params.getString(BUNDLE_LOGIN_KEY), params.getString(BUNDLE_PASS_KEY));
    }

    /**
     * Static, so a background run keeps no reference to the fragment; it reads only
     * DatabaseManager and sends its result through publishProgress.
     */
    private static final class MenuLoader extends FragmentLoader<Message> {

        @Override
        public void runInBackground(boolean run) {
            boolean noCards = false;
            boolean noCoupons = false;
            boolean noTransactions = false;
            // Always holds three entries in the order cards, coupons, transactions, with null
            // standing for a missing part.
            ArrayList<JsonNode> result = new ArrayList<JsonNode>(3);

            EntityBean cardsData = DatabaseManager.INSTANCE.getEntityForId(EntityBean.ID_CARDS);
            if (cardsData == null) {
                result.add(null);
                noCards = true;
            } else {
                result.add(cardsData.getData());
            }

            List<Coupon> couponsData = DatabaseManager.INSTANCE.getLiveCouponList();
            if (ToolBox.isEmpty(couponsData)) {
                result.add(null);
                noCoupons = true;
            } else {
                ArrayNode couponNode = JsonNodeFactory.instance.arrayNode();
                for (Coupon coupon : couponsData) {
                    // Each coupon is converted to a JsonNode with the shared mapper, so all three
                    // entries have the same node form.
                    couponNode.add(JsonNodeUtils.Mapper.HOLDER.mapper.convertValue(coupon, JsonNode.class));
                }
                result.add(couponNode);
            }

            EntityBean transactionsData = DatabaseManager.INSTANCE.getEntityForId(EntityBean.ID_TRANSACTIONS);
            if (transactionsData == null) {
                noTransactions = true;
                result.add(null);
            } else {
                result.add(transactionsData.getData());
            }

            Message msg = new Message();
            msg.what = CAME_FROM_MENU_LOADER;
            // All three missing sends CAME_FROM_MENU_LOADER with no list; only coupons present
            // sends the coupons-only code, also with no list; any other mix sends the full
            // three-entry list.
            if (noCards && noCoupons && noTransactions) {
                msg.obj = null;
            } else if (noCards && !noCoupons && noTransactions) {
                msg.what = CAME_FROM_MENU_LOADER_TO_SHOW_COUPONS_ONLY;
                msg.obj = null;
            } else {
                msg.obj = result;
            }
            this.publishProgress(msg);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader manager gets this fragment again on resume, before any authorize call in this
        // method.
        loaderManager.onCreateView(this);

        // Re-authorizes only after data has loaded once and has since gone stale, and never for an
        // unauthorized user.
        if (mFlagWeGotUserData && dataIsObsolete) {
            User.AuthType userType = DatabaseManager.INSTANCE.getUser().getType();
            if (userType != User.AuthType.UNAUTHORIZED) {
                authorize(DatabaseManager.INSTANCE.getUser().getLogin(), DatabaseManager.INSTANCE.getUser().getPassword());
            }
        }
        // Pan mode is set while this page is resumed, and onPause sets resize mode again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        loaderManager.onResume(this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(couponReceiver, new IntentFilter(ACTION_UPDATE_USER_DATA));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        loaderManager.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(couponReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loaderManager.onDestroy();
        // The timer is cancelled so onFinish cannot run after the fragment is destroyed.
        loadCounter.cancel();
    }
}
