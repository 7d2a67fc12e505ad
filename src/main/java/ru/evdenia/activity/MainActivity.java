/*
 * Runs the app's single map screen and the calls its fragments make on it. onCreate builds shared
 * marker icon templates, adds the main page fragment and wires up the extended map's location
 * source, clustering, click and touch listeners. It then centres the camera on the user and starts
 * a place search loader. Fragments put station markers (addPetrol) and route end markers on the
 * map; each marker's JSON is kept in a map so a click can open a detail page or be passed to a
 * registered listener. The holdUserPosition flag makes the camera follow location updates until a
 * drag or holdOffUserPosition clears it. Lifecycle methods attach and detach the location
 * listener, pause the loader, and keep the locale receiver registered only while the activity is
 * paused.
 */
package ru.evdenia.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.appsflyer.AppsFlyerLib;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.evdenia.R;
import ru.evdenia.Transliterator;
import ru.evdenia.adapter.BalloonAdapter;
import ru.evdenia.bean.AZSBean;
import ru.evdenia.bean.ServiceObject;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.db.JsonNodeUtils;
import ru.evdenia.fragment.FirstRunDialog;
import ru.evdenia.fragment.MainPageExtended;
import ru.evdenia.fragment.NoGPSDialog;
import ru.evdenia.fragment.OnBackPressHandle;
import ru.evdenia.fragment.PageFaq;
import ru.evdenia.fragment.PageGasInfo;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.fragmentloader.FragmentLoaderManager;
import ru.evdenia.loader.PlaceSearchLoader;
import ru.evdenia.manager.ClusterOptionsProvider;
import ru.evdenia.manager.CurrentLocationProvider;
import ru.evdenia.manager.PrefManager;
import ru.evdenia.manager.UserLocationManager;
import ru.evdenia.receiver.LocaleChangedReciever;
import ru.evdenia.utils.ToolBox;
import ru.evdenia.view.TouchableMapFragment;

/**
 * Acts as the loader callback, the map's marker and info window click handler, the map fragment's
 * touch listener and the location change listener.
 */
public class MainActivity extends Activity implements FragmentLoaderManager.Callback<JsonNode>, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, View.OnTouchListener, LocationSource.OnLocationChangedListener {
    public static final String KEY_FROM_NOTIFICATION = "key_from_notification";
    private GoogleMap map;
    private CurrentLocationProvider locSource;
    /**
     * Holds the data for each marker added through addMarker, or null for route A/B markers; a
     * lookup for any other marker, such as a cluster, also yields null.
     */
    private HashMap<Marker, JsonNode> markers;

    /**
     * True while the camera follows the user. Only the finished centring animation in
     * holdUserPosition sets it; a drag in onTouch or a call to holdOffUserPosition clears it.
     */
    private boolean holdUserPosition;
    private OnHoldOffUserPositionListener onHoldOffUserPositionListener;


    /**
     * These shared templates stay null until onCreate runs. addPetrol and addMarkerAB set anchor,
     * position, title and snippet on them just before each addMarker, so settings from earlier
     * calls stay on the instance.
     */
    public static MarkerOptions MARKER_OP_PETROL;
    public static MarkerOptions MARKER_OP_WASH;
    public static MarkerOptions MARKER_OP_GAS;
    public static MarkerOptions MARKER_OP_PETROL_T;
    public static MarkerOptions MARKER_OP_WASH_T;
    public static MarkerOptions MARKER_OP_GAS_T;
    public static MarkerOptions MARKER_A;
    public static MarkerOptions MARKER_B;

    private FragmentLoaderManager<JsonNode> loaderManager;

    /**
     * Static; onResultReceive overwrites it with the first search result's reference.
     */
    public static String reference;
    /**
     * One flag for all markers: the last addPetrol call sets it and clearMarkers resets it, and
     * every info window click reads it.
     */
    private boolean hasRouteBtnInGasInfoPage;
    /**
     * результат поиска на предыдущей странице (для поля откуда)
     */
    private JsonNode lastSearchAddressResultFrom;
    /**
     * результат поиска на предыдущей странице (для поля куда)
     */
    private JsonNode lastSearchAddressResultTo;
    /**
     * true - для поля "откуда"
     */
    private boolean lastSearchAddressForFrom;
    /**
     * Receives the JSON of a clicked marker that is not a cluster, which is null for route A/B
     * markers.
     */
    private OnMarkerClickListener onMarkerClickListener;

    /**
     * Registered in onPause and unregistered in onResume, finish and onDestroy, so it only hears
     * locale changes while the activity is in the background.
     */
    private LocaleChangedReciever broadCastReceiver = new LocaleChangedReciever();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_main);

        // Sets the tracking library key and then reports the launch.
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_KEY");
        AppsFlyerLib.sendTracking(getApplicationContext());

        // Must run before the BitmapDescriptorFactory calls below, which fail if the maps library
        // is not yet initialised.
        MapsInitializer.initialize(getApplicationContext());

        MARKER_OP_PETROL = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_pin_map_yellow_ststion));
        MARKER_OP_GAS = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_pin_map_yellow_fire));
        MARKER_OP_WASH = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_pin_map_yellow_wash));
        MARKER_OP_PETROL_T = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_pin_map_yellow_ststion_));
        MARKER_OP_GAS_T = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_pin_map_yellow_fire_));
        MARKER_OP_WASH_T = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_pin_map_yellow_wash_));
        MARKER_A = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_map_route_a));
        MARKER_B = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_map_route_b));
        markers = new HashMap<>();

        // If the extras carry KEY_FROM_NOTIFICATION, the whole bundle goes to the main page. The
        // "mainFragment" tag is what the addFragmentWith* methods and onNewIntent look it up by.
        Bundle args = getIntent().getExtras();
        if ((args == null) || (!args.containsKey(KEY_FROM_NOTIFICATION))) {
            getFragmentManager().beginTransaction().add(R.id.pm_main_frame, new MainPageExtended(), "mainFragment").commit();
        } else {
            getFragmentManager().beginTransaction().add(R.id.pm_main_frame, MainPageExtended.newInstance(args), "mainFragment").commit();
        }
        // The map fragment is declared in the page_main layout; the touch listener lets onTouch
        // spot drags that should stop camera following.
        TouchableMapFragment mapFragment = ((TouchableMapFragment) getFragmentManager().findFragmentById(R.id.pm_map));
        mapFragment.setOnTouchListener(this);
        map = mapFragment.getExtendedMap();
        map.setInfoWindowAdapter(new BalloonAdapter(this));

        // Feeds the map's my-location layer; the lifecycle methods pause and resume it, and
        // holdUserPosition asks it whether providers are on, so it must exist before that call.
        locSource = new CurrentLocationProvider(this);
        map.setLocationSource(locSource);
        map.setMyLocationEnabled(true);

        // Clustering groups nearby markers within a 120 size unit; onMarkerClick zooms into a
        // clicked cluster.
        map
                .setClustering(new ClusteringSettings().clusterSize(120).addMarkersDynamically(false).clusterOptionsProvider(new ClusterOptionsProvider(getResources())));
        map.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);
        // Uses the saved "mapType" preference, falling back to the map's current type so nothing
        // changes when none is saved.
        setMapType(PrefManager.INSTANCE.getInt("mapType", map.getMapType()));
        holdUserPosition();
        UiSettings mapSettings = map.getUiSettings();
        mapSettings.setZoomControlsEnabled(false);
        mapSettings.setMyLocationButtonEnabled(false);
        mapSettings.setCompassEnabled(false);

        // Starts a place search at once; onLocationChanged reruns it with CANCEL_LAST_AND_RUN,
        // which replaces a run still pending.
        loaderManager = new FragmentLoaderManager<>(this);
        loaderManager.onCreateView(this);
        loaderManager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN);

        // The FAQ page is pushed when the "faqWasRead" preference is true or has never been set,
        // because the default is true.
        if (PrefManager.INSTANCE.getBool("faqWasRead", true)) {
            showFaq();
        }
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Removes every tracked marker from the map, forgets its data and resets the route button
     * flag.
     */
    public void clearMarkers() {
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
        markers.clear();
        hasRouteBtnInGasInfoPage = false;
    }

    public void addMarker(Marker marker, JsonNode data) {
        markers.put(marker, data);
    }

    /**
     * Chooses the icon, transparency, title and snippet from the station JSON. item must hold
     * allServiceIds and typeNetwork, since get returns null for a missing field and toString would
     * then throw; the stored user must also exist.
     */
    public void addPetrol(JsonNode item, boolean hasRouteBtn) {
        hasRouteBtnInGasInfoPage = hasRouteBtn;
        boolean isTransporent = false;
        User u = DatabaseManager.INSTANCE.getUser();
        boolean userFuelAuth = u.getType() == User.AuthType.FUEL_AUTHORIZED;

        // The JSON text has spaces and quotes stripped before splitting. For example, the text
        // node "3, 5" prints as "\"3, 5\"", which becomes "3,5" and then ids ["3","5"].
        String servicesId = item.get("allServiceIds").toString();
        List<String> ids = Arrays.asList(servicesId.replace(" ", "").replace("\"", "").split(","));

        String typeNetwork = item.get("typeNetwork").toString();

        // A user who is not fuel-authorised sees the station opaque when the user has no services
        // at all, or when any service id is in ids. With services ["7"] and ids ["3","5"], the
        // loop leaves isTransporent true.
        if (!userFuelAuth) {
            ArrayList<ServiceObject> list = u.getServices();
            if (list == null) {
                list = new ArrayList<>();
            }
            // transparent unless one of the user's services is offered at this station
            for (ServiceObject obj : list) {
                isTransporent = true;
                if (ids.contains(obj.getId())) {
                    isTransporent = false;
                    break;
                }
            }
        } else {
            // toString keeps quotes on text nodes, so only a numeric 0 node matches "0".
            isTransporent = typeNetwork.equals("0");
        }

        String title = item.path("brand").asText();
        MarkerOptions option;

        // The checks run in order: gasStation, then washing, then fuelStation. Transparency only
        // affects the fuel station icon, which is also the only branch that keeps the brand
        // untransliterated.
        if (item.path("gasStation").asBoolean()) {
            title = Transliterator.INSTANCE.smartTransliterate(title);
            option = MARKER_OP_GAS;
        } else if (item.path("washing").asBoolean()) {
            title = Transliterator.INSTANCE.smartTransliterate(title);
            option = MARKER_OP_WASH;
        } else if (item.path("fuelStation").asBoolean()) {
            option = isTransporent ? MARKER_OP_PETROL_T : MARKER_OP_PETROL;
        } else {
            title = Transliterator.INSTANCE.smartTransliterate(title);
            option = MARKER_OP_PETROL;
        }

        StringBuilder fuelBuilder = new StringBuilder();
        String fuelServiceNames = item.path("fuelServiceNames").asText();

        fuelServiceNames = Transliterator.INSTANCE.smartTransliterate(fuelServiceNames);
        if (!ToolBox.isEmpty(fuelServiceNames)) {
            // Matches entries of three space-free tokens, such as "AI-95 (45.10 rub)": group 1 is
            // "AI-95" and group 2 is "45.10". A group 2 that is not numeric makes parseDouble
            // throw NumberFormatException.
            Pattern pattern = Pattern.compile("([^ ]*) \\(([^ ]*) ([^ ]*)\\)");
            Matcher matcher = pattern.matcher(fuelServiceNames);

            // Counts down from 4, so at most four fuel lines are added; the fifth match hits i ==
            // 0 and stops the loop.
            int i = 4;
            while (matcher.find()) {
                if (i == 0)
                    break;
                else {
                    NumberFormat formatter = new DecimalFormat("#0.00");
                    // DecimalFormat uses the default locale and may give "45,10"; the replace
                    // turns it into "45.10" before the rubles string is added.
                    String price = formatter.format(Double.parseDouble(matcher.group(2))).replace(",", ".");

                    fuelBuilder.append(matcher.group(1));
                    fuelBuilder.append("  ");
                    fuelBuilder.append(price.concat(" ").concat(getString(R.string.rubles)));
                    fuelBuilder.append("\n");
                }
                i--;
            }
        }

        // With no matching fuel entries, the snippet falls back to the station address.
        if (fuelBuilder.length() == 0) {
            fuelBuilder.append(item.path("address").asText());
        }

        // An anchor of 0.5, 0.5 centres the icon on the station coordinates; the marker and its
        // JSON are then tracked for click lookups.
        Marker marker = map.addMarker(option.anchor(0.5f, 0.5f).position(new LatLng(item.path("latitude").asDouble(), item.path("longitude").asDouble())).title(title)
                .snippet(fuelBuilder.toString()));

        addMarker(marker, item);
    }

    /**
     * Route end markers are tracked with null data, so clearMarkers removes them but clicking
     * their info window opens nothing.
     */
    public void addMarkerAB(boolean isMarkerA, LatLng position, String address) {
        MarkerOptions option = isMarkerA ? MARKER_A : MARKER_B;
        Marker marker = map.addMarker(option.anchor(0.3f, 0.5f).position(position).snippet(address));

        addMarker(marker, null);
    }

    /**
     * Calls setMapType only when the type actually changes.
     */
    public void setMapType(int newMapType) {
        int oldMapType = map.getMapType();
        if (oldMapType != newMapType) {
            map.setMapType(newMapType);
        }
    }

    /**
     * Looks up the marker's JSON and opens the detail page; showInfoPage ignores null data, such
     * as route markers.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();
        JsonNode itemData = markers.get(marker);
        showInfoPage(itemData, hasRouteBtnInGasInfoPage);
    }

    public void showInfoPage(JsonNode itemData, boolean hasRouteBtn) {
        if (itemData != null) {
            // Hides the main page rather than removing it, so a back press restores it unchanged.
            addFragmentWithHideMain(PageGasInfo.getInstance(new JsonNodeUtils.JsonNodeDB(itemData), hasRouteBtn));
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
        this.onMarkerClickListener = onMarkerClickListener;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // For a cluster, the camera fits the bounds of all grouped markers with 20 px padding, and
        // returning true stops the map's default centring and info window. Other markers return
        // false, so the default info window still opens after the listener runs. The local markers
        // list shadows the field.
        if (marker.isCluster()) {
            List<Marker> markers = marker.getMarkers();

            // create bounds that will encompass all the markers

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker insideMarker : markers) {
                builder.include(insideMarker.getPosition());
            }
            LatLngBounds bounds = builder.build();
            // show bounds
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
            return true;
        } else if (onMarkerClickListener != null) {
            onMarkerClickListener.onMarkerClick(markers.get(marker));
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The top fragment in the main frame gets first chance to consume back; otherwise the
        // normal back stack pop or finish happens.
        Fragment topFragment = getFragmentManager().findFragmentById(R.id.pm_main_frame);
        if (!(topFragment instanceof OnBackPressHandle) || !((OnBackPressHandle) topFragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Main stays in the manager hidden, and the back stack pop shows it again.
     */
    public void addFragmentWithHideMain(Fragment fragment) {
        Fragment main = getFragmentManager().findFragmentByTag("mainFragment");
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if ((main != null) && (!main.isHidden())) {
            transaction.hide(main);
        }
        transaction.add(R.id.pm_main_frame, fragment).addToBackStack(null).commit();
    }

    /**
     * Removing main drops its view; the back stack pop adds it again.
     */
    public void addFragmentWithRemoveMain(Fragment fragment) {
        Fragment main = getFragmentManager().findFragmentByTag("mainFragment");
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (main != null) {
            transaction.remove(main);
        }
        transaction.add(R.id.pm_main_frame, fragment).addToBackStack(null).commit();
    }

    public void onOffTraffic(boolean vizible) {
        map.setTrafficEnabled(vizible);
    }

    public boolean isTrafficEnabled() {
        return map.isTrafficEnabled();
    }

    public void zoomIn() {
        map.animateCamera(CameraUpdateFactory.zoomIn());
    }

    public void zoomOut() {
        map.animateCamera(CameraUpdateFactory.zoomOut());
    }

    /**
     * Turning rotation off also animates bearing and tilt back to 0, keeping the current target
     * and zoom.
     */
    public void onOffCompas(boolean vizible) {
        map.getUiSettings().setRotateGesturesEnabled(vizible);
        if (!vizible) {
            CameraPosition currentPlace = new CameraPosition.Builder().bearing(0).target(map.getCameraPosition().target).tilt(0).zoom(map.getCameraPosition().zoom).build();

            map.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
        }
    }

    public boolean isCompasEnabled() {
        return map.getUiSettings().isRotateGesturesEnabled();
    }

    public void setOnHoldOffUserPositionListener(OnHoldOffUserPositionListener onHoldOffUserPositionListener) {
        this.onHoldOffUserPositionListener = onHoldOffUserPositionListener;
    }

    /**
     * Does nothing while already holding. It animates to the current location at zoom 15, and the
     * flag is set only when the animation finishes, so a cancelled animation leaves following off.
     * The no-GPS dialog appears whenever location providers are disabled.
     */
    public void holdUserPosition() {
        if (!holdUserPosition) {

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(UserLocationManager.INSTANCE.getCurrentLocation(), 15), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    holdUserPosition = true;
                }

                @Override
                public void onCancel() {
                    // Do nothing
                }

            });
            if (!locSource.isProvidersEnabled()) {
                NoGPSDialog.show(getFragmentManager());
            }
        }
    }

    public boolean isHoldUserPosition() {
        return holdUserPosition;
    }

    /**
     * Clears the flag and notifies the listener even if following was already off; onTouch
     * notifies only when following actually stops.
     */
    public void holdOffUserPosition() {
        holdUserPosition = false;
        if (onHoldOffUserPositionListener != null) {
            onHoldOffUserPositionListener.onHoldOffUserPosition();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (holdUserPosition) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                holdUserPosition = false;
                if (onHoldOffUserPositionListener != null) {
                    onHoldOffUserPositionListener.onHoldOffUserPosition();
                }
            }
        }
        return false;
    }

    public interface OnMarkerClickListener {
        public void onMarkerClick(JsonNode jsonNode);
    }

    public interface OnHoldOffUserPositionListener {
        public void onHoldOffUserPosition();
    }

    /**
     * While following, the camera jumps to the new location without animation; each update also
     * restarts the place search.
     */
    @Override
    public void onLocationChanged(Location loc) {
        if (holdUserPosition) {
            map.moveCamera(CameraUpdateFactory.newLatLng(UserLocationManager.INSTANCE.getCurrentLocation()));
        }
        loaderManager.onCreateView(this);
        loaderManager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN);
    }

    @Override
    public FragmentLoader<JsonNode> onCreateLoader(Bundle args) {
        return new PlaceSearchLoader();
    }

    @Override
    public void onResultReceive(JsonNode node) {
        boolean rec = false;
        for (JsonNode item : node.path("results")) {
            if (!rec) {
                reference = item.path("reference").asText();
                rec = true;
            }
        }
    }

    /**
     * Unregistering throws IllegalArgumentException when the receiver is not registered, as on the
     * first resume, so that exception is swallowed.
     */
    protected void onResume() {
        super.onResume();
        UserLocationManager.INSTANCE.setOnLocationChangedListener(this);
        Transliterator.INSTANCE.init();
        locSource.resume();
        loaderManager.onResume(this);
        try {
            unregisterBroadcastReceiver();
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle args = intent.getExtras();
        if ((args != null) && (args.containsKey(KEY_FROM_NOTIFICATION))) {
            Fragment main = getFragmentManager().findFragmentByTag("mainFragment");
            if (main != null) {
                ((MainPageExtended) main).showUserCoupons();
            }
        }
    }

    protected void onPause() {
        super.onPause();

        // Records a successful run, then detaches the location listener and pauses the location
        // source and loader.
        PrefManager.INSTANCE.setBool("lastLaunchSuccess", true);

        UserLocationManager.INSTANCE.removeOnLocationChangedListener();
        locSource.pause();
        loaderManager.onPause();

        // Listens for locale changes while in the background; onResume unregisters it.
        registerBroadcastReceiver();
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Empties the AZSBean table before the activity is destroyed.
     */
    protected void onDestroy() {
        DatabaseManager.INSTANCE.clearTable(AZSBean.class);
        super.onDestroy();
        loaderManager.onDestroy();
        try {
            unregisterBroadcastReceiver();
        } catch (IllegalArgumentException e) {
        }
    }

    public JsonNode getSearchAddressResultFrom() {
        return lastSearchAddressResultFrom;
    }

    public void setSearchAddressResultFrom(JsonNode searchAddressResult) {
        lastSearchAddressResultFrom = searchAddressResult;
    }

    /**
     * map.getMyLocation returns null before the first fix, and the NullPointerException that
     * follows is declared for callers to handle.
     */
    public LatLng getMyLocation() throws NullPointerException {
        Location loc = map.getMyLocation();
        return new LatLng(loc.getLatitude(), loc.getLongitude());
    }

    public JsonNode getSearchAddressResultTo() {
        return lastSearchAddressResultTo;
    }

    public void setSearchAddressResultTo(JsonNode searchAddressResult) {
        lastSearchAddressResultTo = searchAddressResult;
    }

    /**
     * Returns the "from" or "to" result according to lastSearchAddressForFrom;
     * setSearchAddressResult writes the same slot.
     */
    public JsonNode getSearchAddressResult() {
        return lastSearchAddressForFrom ? getSearchAddressResultFrom() : getSearchAddressResultTo();
    }

    public void setSearchAddressResult(JsonNode searchAddressResult) {
        if (lastSearchAddressForFrom) {
            setSearchAddressResultFrom(searchAddressResult);
        } else {
            setSearchAddressResultTo(searchAddressResult);
        }
    }

    public boolean getSearchAddressForFrom() {
        return lastSearchAddressForFrom;
    }

    public void setSearchAddressForFrom(boolean searchAddressForFrom) {
        lastSearchAddressForFrom = searchAddressForFrom;
    }

    void showDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        FirstRunDialog firstrun = FirstRunDialog.newInstance();
        firstrun.show(ft, "dialog");
    }

    /**
     * Adds the FAQ page on top of the main page without hiding it, and puts it on the back stack
     * so back closes it.
     */
    void showFaq() {
        getFragmentManager().beginTransaction().add(R.id.pm_main_frame, new PageFaq()).addToBackStack(null).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        // Unregisters after finishing; IllegalArgumentException from a receiver that is not
        // registered is swallowed.
        super.finish();
        try {
            unregisterBroadcastReceiver();
        } catch (IllegalArgumentException e) {

        }

    }

    public void registerBroadcastReceiver() {
        this.registerReceiver(broadCastReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    public void unregisterBroadcastReceiver() {
        this.unregisterReceiver(broadCastReceiver);
    }

}
