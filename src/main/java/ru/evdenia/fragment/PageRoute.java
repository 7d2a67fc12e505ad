/*
 * Shows one route over the map. Each step of the route's first leg is drawn as a red line, a pager
 * lists the steps and moves the camera to the chosen one, and stations near the route are loaded
 * and added as markers. The route JSON arrives through the arguments, and its overview polyline is
 * passed to a PetrolNearbyRouteLoader. The loader's result goes to onResultReceive, where saved
 * filter preferences may drop stations before they are added. Lines and markers are removed when
 * the view is destroyed.
 */
package ru.evdenia.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.adapter.RouteAdapter;
import ru.evdenia.bean.BrendsBean;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.db.JsonNodeUtils;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.fragmentloader.FragmentLoaderManager;
import ru.evdenia.loader.PetrolNearbyRouteLoader;
import ru.evdenia.manager.PrefManager;
import ru.evdenia.utils.ToolBox;

public class PageRoute extends OverMapBaseFragment implements ViewPager.OnPageChangeListener,
		FragmentLoaderManager.Callback<JsonNode> {

	public static final String KEY_ROUTE = "route";
	public static final String KEY_EFFECTIVE = "effective";
	public static final String POINTS = "points";

	private JsonNode route;
	private ArrayList<Polyline> polylines;
	private FragmentLoaderManager<JsonNode> loaderManager;
	private boolean effective;

	public static PageRoute getInstance(JsonNode route, boolean effective) {
		PageRoute f = new PageRoute();
		Bundle args = new Bundle();
		// The node is wrapped in JsonNodeDB so it can be stored as a Serializable argument;
		// onCreate unwraps it from the node field.
		args.putSerializable(KEY_ROUTE, new JsonNodeUtils.JsonNodeDB(route));
		args.putBoolean(KEY_EFFECTIVE, effective);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		route = ((JsonNodeUtils.JsonNodeDB) args.getSerializable(KEY_ROUTE)).node;
		effective = args.getBoolean(KEY_EFFECTIVE);
		loaderManager = new FragmentLoaderManager<>(this);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.page_route, container, false);
		loaderManager.onCreateView(this);
		initCompasBtn(root);
		initTrafficBtn(root);
		initHoldUserPositionBtn(root);
		initZoomInBtn(root);
		initZoomOutBtn(root);

		final GoogleMap map = getMap();
		// Jackson's path never returns null: a route without legs or steps gives a missing node of
		// size zero, so no lines are drawn and the camera does not move.
		final JsonNode steps = route.path("legs").path(0).path("steps");
		final int count = steps.size();
		polylines = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Each step's encoded points string is decoded into coordinates and drawn as one line;
			// polylines keeps the lines so they can be removed later.
			final List<LatLng> poly = ToolBox.decodePoly(steps.get(i).path("polyline").path("points").asText());
			final PolylineOptions options = new PolylineOptions().geodesic(true)
					.color(Color.RED)
					.width(5);
			options.addAll(poly);
			final Polyline polyline = map.addPolyline(options);
			polylines.add(polyline);
		}

		final JsonNode startLocation = steps.path(0).path("start_location");
		if (!startLocation.isMissingNode())
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startLocation.path("lat").asDouble(),
					startLocation.path("lng").asDouble()), 15));

		final ViewPager pager = (ViewPager) root.findViewById(R.id.pr_pager);
		final RouteAdapter adapter = new RouteAdapter(getActivity());
		adapter.setObjects(steps);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		final Bundle args = new Bundle();
		args.putString(POINTS, route.path("overview_polyline").path("points").asText());
		// The loader gets the whole route's overview polyline, not the individual steps.
		loaderManager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN, args);
		return root;
	}

	@Override
	public void onDestroyView() {
		// Lines and markers are taken off the map before the view goes, so they do not remain
		// after leaving this page.
		for (Polyline poly : polylines)
			poly.remove();
		polylines.clear();
		clearMarkers();
		super.onDestroyView();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int position) {
		// The pager position indexes the same steps array the adapter was given, so page n centres
		// on the start of step n at zoom 15.
		final JsonNode startLocation = route.path("legs").path(0).path("steps")
				.path(position).path("start_location");
		getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startLocation.path("lat").asDouble(),
				startLocation.path("lng").asDouble()), 15));
		((MainActivity) getActivity()).holdOffUserPosition();
	}

	@Override
	public void onResultReceive(JsonNode data) {
		// With filtering on, a station is added only when its service ids include every selected
		// filter id and, if any brands are chosen, its brand is one of them; with filtering off,
		// every station is added.
		if (PrefManager.INSTANCE.getBool("filterState", false)) {
			List<BrendsBean> brands = DatabaseManager.INSTANCE.getSelectedBrend();
			List<String> brandNames = new ArrayList<>();
			for (BrendsBean brandBean : brands)
				brandNames.add(brandBean.getName());

			String filterString = PrefManager.INSTANCE.getString("selectedFilters", "");
			List<String> selectedFilterIds = new ArrayList<>();
			if (!ToolBox.isEmpty(filterString)) {
				// Each saved id must be the exact name of a SearchType constant, because valueOf
				// throws on any other text. An empty preference gives no required ids, so every
				// station passes the service test.
				String[] ids = filterString.split(",");
				for (String s : ids) {
					PageFilterAZS.SearchType type = PageFilterAZS.SearchType.valueOf(s);
					selectedFilterIds.add(type.getAddUrl());
				}
			}
			for (JsonNode markerData : data) {
				// Spaces and quotes are stripped before splitting, so text such as "a", "b"
				// becomes the ids a and b. The gas-station and washing flags add their own ids so
				// those filters can match.
				String[] arrayServices = markerData.get("allServiceIds").asText().replace(" ", "").replace("\"", "").split(",");
				List<String> serviceIds = new ArrayList<>(Arrays.asList(arrayServices));
				if (markerData.get("gasStation").asBoolean())
					serviceIds.add(PageFilterAZS.SearchType.GAS_STATION.getAddUrl());
				if (markerData.get("washing").asBoolean())
					serviceIds.add(PageFilterAZS.SearchType.CAR_WASH.getAddUrl());

				if (serviceIds.containsAll(selectedFilterIds)) {
					if (ToolBox.isEmpty(brandNames) || brandNames.contains(markerData.get("brand").asText()))
						addPetrol(markerData, false);
				}
			}
		} else {
			for (JsonNode markerData : data) {
				addPetrol(markerData, false);
			}
		}
	}

	@Override
	public FragmentLoader<JsonNode> onCreateLoader(Bundle params) {
		return new PetrolNearbyRouteLoader(params.getString(POINTS), effective);
	}
}
