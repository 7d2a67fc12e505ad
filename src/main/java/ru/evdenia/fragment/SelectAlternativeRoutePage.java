/*
 * Shows alternative driving routes on the map, lets the user highlight one by swiping a pager, and
 * opens the tapped route in PageRoute. It has two modes, and every mode check is whether the
 * arguments contain the "from" key. In coordinate mode, onCreate starts a RouteLoader, and
 * onResultReceive stores the response and draws it through initViews. In preloaded mode, the
 * routes come in the arguments and are drawn straight from onCreateView. In that mode each
 * setActiveRoute call also starts a PetrolNearbyRouteLoader, whose stations come back through
 * onResultReceive as markers.
 */
package ru.evdenia.fragment;

import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.evdenia.R;
import ru.evdenia.adapter.AlternativeRouteAdapter;
import ru.evdenia.bean.BrendsBean;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.db.JsonNodeUtils;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.fragmentloader.FragmentLoaderManager;
import ru.evdenia.loader.PetrolNearbyRouteLoader;
import ru.evdenia.loader.RouteLoader;
import ru.evdenia.manager.PrefManager;
import ru.evdenia.textcontains.TextViewBase;
import ru.evdenia.utils.ToolBox;

public class SelectAlternativeRoutePage extends OverMapBaseFragment implements FragmentLoaderManager.Callback<JsonNode>,
        ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String KEY_CURRENT = "current";
    private static final String KEY_EFFECTIVE = "effective";
    private static final String KEY_ROUTES = "routes";

    private static final String KEY_FROM = "from";
    private static final String KEY_TO = "to";

    private static final String KEY_ADDRESS_FROM = "address_from";
    private static final String KEY_ADDRESS_TO = "address_to";

    /**
     * Builds coordinate mode. Only the two endpoints are stored, so the address labels later fall
     * back to the start and end addresses in the response's first leg.
     */
    public static SelectAlternativeRoutePage getInstance(LatLng from, LatLng to) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_FROM, from);
        args.putParcelable(KEY_TO, to);
        SelectAlternativeRoutePage f = new SelectAlternativeRoutePage();
        f.setArguments(args);
        return f;
    }

    /**
     * Builds preloaded mode. The route response is wrapped in JsonNodeDB so it can sit in the
     * Bundle as a Serializable. current is the route highlighted first, and effective is passed on
     * to the petrol loader and to PageRoute. Non-null from/to strings replace the addresses found
     * in the response.
     */
    public static SelectAlternativeRoutePage getInstance(final JsonNode routes, final int current,
                                                         final boolean effective, String from, String to) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_ROUTES, new JsonNodeUtils.JsonNodeDB(routes));
        args.putInt(KEY_CURRENT, current);
        args.putBoolean(KEY_EFFECTIVE, effective);
        args.putString(KEY_ADDRESS_FROM, from);
        args.putString(KEY_ADDRESS_TO, to);
        SelectAlternativeRoutePage f = new SelectAlternativeRoutePage();
        f.setArguments(args);
        return f;
    }

    private TextViewBase from;
    private TextViewBase to;
    private ViewPager pager;
    private FragmentLoaderManager<JsonNode> loaderManager;
    private ArrayList<Polyline> polylines;
    private int currentIndex = 0;
    private JsonNode routes;
    private LatLng fromPos, toPos;
    private boolean effective;

    private AlternativeRouteAdapter adapter;

    private LatLngBounds bounds;

    private String addressFrom;
    private String addressTo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the mode check because the coordinate branch runs a load straight away.
        loaderManager = new FragmentLoaderManager<>(this);
        Bundle args = getArguments();
        if (args.containsKey(KEY_FROM)) {
            fromPos = args.getParcelable(KEY_FROM);
            toPos = args.getParcelable(KEY_TO);
            LatLngBounds.Builder builder = LatLngBounds.builder();
            builder.include(fromPos);
            builder.include(toPos);
            bounds = builder.build();
            // Fits the camera to the two endpoints with 50 px padding while routes load; initViews
            // later refits it to the union of all route bounds.
            getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            // The arguments themselves serve as loader params, which is where onCreateLoader reads
            // the "from" and "to" positions.
            loaderManager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN, args);
        } else {
            // Routes are ready here, so the initViews call made from onCreateView can draw them at
            // once.
            currentIndex = args.getInt(KEY_CURRENT);
            routes = ((JsonNodeUtils.JsonNodeDB) args.getSerializable(KEY_ROUTES)).node;
            effective = args.getBoolean(KEY_EFFECTIVE);
        }
        // The coordinate factory never sets these, so in that mode both stay null and the
        // response's addresses are used.
        addressFrom = args.getString(KEY_ADDRESS_FROM, null);
        addressTo = args.getString(KEY_ADDRESS_TO, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_select_alternative_route, container, false);
        loaderManager.onCreateView(this);
        initCompasBtn(root);
        initTrafficBtn(root);
        initZoomInBtn(root);
        initZoomOutBtn(root);
        from = (TextViewBase) root.findViewById(R.id.psar_from);
        to = (TextViewBase) root.findViewById(R.id.psar_to);
        pager = (ViewPager) root.findViewById(R.id.psar_pager);
        pager.setOnPageChangeListener(this);
        adapter = new AlternativeRouteAdapter(getActivity());
        adapter.setOnItemClickListener(this);
        pager.setAdapter(adapter);
        root.findViewById(R.id.psar_close).setOnClickListener(this);
        from.setOnClickListener(this);
        to.setOnClickListener(this);
        clearMarkers();
        // In coordinate mode routes is still null here, so initViews returns at once and drawing
        // waits for the route result.
        initViews();
        return root;
    }

    /**
     * Returns without doing anything when routes is null, has no "routes" array or the array is
     * empty. path() yields a missing node rather than null, so isArray() is simply false in that
     * case. Pager position i, polylines index i and routes index i all refer to the same route,
     * and setActiveRoute and onItemClick rely on that alignment.
     */
    private void initViews() {
        if (routes == null || !routes.path("routes").isArray() || routes.get("routes").size() == 0)
            return;
        // Shadows the field: from here on, routes is the array of route objects rather than the
        // whole response.
        final JsonNode routes = this.routes.get("routes");
        LatLng startPos, endPos;
        int count;
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // Takes the union of every route's northeast and southwest corners, so all alternatives
        // fit in the camera view.
        for (JsonNode route : routes) {
            JsonNode bounds = route.path("bounds");
            JsonNode northeast = bounds.path("northeast");
            builder.include(new LatLng(northeast.path("lat").asDouble(), northeast.path("lng").asDouble()));
            JsonNode southwest = bounds.path("southwest");
            builder.include(new LatLng(southwest.path("lat").asDouble(), southwest.path("lng").asDouble()));
        }
        bounds = builder.build();
        getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
        // Labels come from the first leg of route 0, so for a multi-leg route end_address is the
        // end of that leg only.
        JsonNode legs0 = routes.path(0).path("legs").path(0);
        String fromStr;
        if (addressFrom == null) {
            fromStr = legs0.path("start_address").asText();
        } else {
            fromStr = addressFrom;
        }
        from.setTransliterateText(fromStr);
        String toStr;
        if (addressTo == null) {
            toStr = legs0.path("end_address").asText();
        } else {
            toStr = addressTo;
        }
        to.setTransliterateText(toStr);
        count = routes.size();
        polylines = new ArrayList<>(count);
        GoogleMap map = getMap();
        // Removes every polyline on the map, not just this page's, so routes drawn earlier do not
        // stay visible, then clears the returned list.
        if (map.getPolylines() != null) {
            for (Polyline p : map.getPolylines()) {
                p.remove();
            }
            map.getPolylines().clear();
        }
        for (int i = 0; i < count; i++) {
            List<LatLng> poly = ToolBox.decodePoly(routes.get(i)
                    .path("overview_polyline")
                    .path("points")
                    .asText());
            // Each route's encoded overview polyline is decoded by ToolBox.decodePoly into points
            // for one geodesic line.
            PolylineOptions options = new PolylineOptions().geodesic(true);
            options.addAll(poly);
            polylines.add(map.addPolyline(options));
            // The A and B markers are placed only once, from the first leg of the first route.
            if (i == 0) {
                legs0 = routes.get(i).path("legs").path(0);
                startPos = new LatLng(legs0.path("start_location").path("lat").asDouble(),
                        legs0.path("start_location").path("lng").asDouble());
                endPos = new LatLng(legs0.path("end_location").path("lat").asDouble(),
                        legs0.path("end_location").path("lng").asDouble());
                addMarkerAB(true, startPos, fromStr);
                addMarkerAB(false, endPos, toStr);
            }
        }
        // In preloaded mode this also starts the station load for currentIndex. If setCurrentItem
        // then moves the pager, onPageSelected calls setActiveRoute again for the same index.
        setActiveRoute(currentIndex);
        adapter.setObjects(routes);
        pager.setCurrentItem(currentIndex);

    }

    @Override
    public void onDestroyView() {
        // Removes only this page's own lines; the field references to views are dropped after
        // that.
        if (polylines != null) {
            for (Polyline p : polylines) {
                p.remove();
            }
            polylines.clear();
        }
        clearMarkers();
        from = null;
        to = null;
        pager = null;
        adapter = null;
        super.onDestroyView();
    }

    private void setActiveRoute(int index) {
        clearMarkers();
        Polyline polyline;
        if (!getArguments().containsKey(KEY_FROM)) {
            Bundle args = new Bundle();
            args.putString("points", routes.get("routes").path(index).path("overview_polyline").path("points").asText());
            loaderManager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN, args);
        }
        int count = polylines.size();
        for (int i = 0; i < count; i++) {
            polyline = polylines.get(i);
            if (i == index) {
                polyline.setColor(Color.RED);
                polyline.setWidth(5);
                polyline.setZIndex(1);
            } else {
                polyline.setColor(Color.GRAY);
                polyline.setWidth(3);
                polyline.setZIndex(0);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setActiveRoute(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Replaces this page in pm_main_frame with PageRoute for the tapped route, adding a back-stack
     * entry so that going back shows this page again.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getFragmentManager().beginTransaction()
                .remove(this)
                .add(R.id.pm_main_frame, PageRoute.getInstance(routes.get("routes").
                        path(position), effective))
                .addToBackStack(null)
                .commit();
    }

    /**
     * In coordinate mode data is the route response, which is stored and drawn. Otherwise data is
     * an array of stations. With filterState off, all stations are added. With it on, a station is
     * added only when its service ids include every selected filter and either no brand is
     * selected or its brand is one of them.
     */
    @Override
    public void onResultReceive(JsonNode data) {
        if (getArguments().containsKey(KEY_FROM)) {
            routes = data;
            initViews();
        } else if (PrefManager.INSTANCE.getBool("filterState", false)) {
            List<BrendsBean> brands = DatabaseManager.INSTANCE.getSelectedBrend();
            List<String> brandNames = new ArrayList<>();
            for (BrendsBean brandBean : brands) {
                brandNames.add(brandBean.getName());
            }
            String filterString = PrefManager.INSTANCE.getString("selectedFilters", "");
            List<String> selectedFilterIds = new ArrayList<String>();
            // Each saved id must be a SearchType constant name, since valueOf throws for any other
            // name. An empty setting leaves the list empty, and containsAll on an empty list is
            // true, so only the brand rule applies.
            if (!ToolBox.isEmpty(filterString)) {
                String[] ids = filterString.split(",");
                for (String id : ids) {
                    selectedFilterIds.add(PageFilterAZS.SearchType.valueOf(id).getAddUrl());
                }
            }
            for (JsonNode markerData : data) {
                // Strips spaces and double quotes before splitting. For example, "\"3\", \"7\""
                // becomes ["3", "7"].
                String[] arrayServices = markerData.get("allServiceIds").asText().replace(" ", "").replace("\"", "").split(",");
                List<String> serviceIds = new ArrayList<String>(Arrays.asList(arrayServices));
                // The gasStation and washing flags are turned into the same URL ids the filters
                // use, so they can be matched by containsAll.
                if (markerData.get("gasStation").asBoolean()) {
                    serviceIds.add(PageFilterAZS.SearchType.GAS_STATION.getAddUrl());
                }
                if (markerData.get("washing").asBoolean()) {
                    serviceIds.add(PageFilterAZS.SearchType.CAR_WASH.getAddUrl());
                }
                if (serviceIds.containsAll(selectedFilterIds)) {
                    if (ToolBox.isEmpty(brandNames) || brandNames.contains(markerData.get("brand").asText())) {
                        addPetrol(markerData, false);
                    }
                }
            }
        } else {
            for (JsonNode markerData : data) {
                addPetrol(markerData, false);
            }
        }
    }

    /**
     * Picks the loader by mode. In coordinate mode params is the arguments Bundle with both
     * positions; otherwise it is the Bundle from setActiveRoute holding "points".
     */
    @Override
    public FragmentLoader<JsonNode> onCreateLoader(Bundle params) {
        return getArguments().containsKey(KEY_FROM) ? new RouteLoader((LatLng) params.getParcelable(KEY_FROM),
                (LatLng) params.getParcelable(KEY_TO)) :
                new PetrolNearbyRouteLoader(params.getString("points"), effective);
    }

    @Override
    public void onResume() {
        super.onResume();
        loaderManager.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        loaderManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loaderManager.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.psar_from:
            case R.id.psar_to:
                getActivity().onBackPressed();
                break;
            case R.id.psar_close:
                // Pops up to and including the first back-stack entry, which empties the whole
                // stack. It needs at least one entry to exist, because getBackStackEntryAt(0)
                // fails on an empty stack.
                getFragmentManager().popBackStack(getFragmentManager().getBackStackEntryAt(0).getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
        }
    }
}
