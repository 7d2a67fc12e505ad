/*
 * Shows a route screen with a FROM and a TO endpoint, a swap button, a toggle and a list of routes
 * loaded for the pair. Each endpoint is a JsonNode: one with a "mylocation" key means the device
 * position, otherwise its "formatted_address" is shown and its geometry.location lat/lng is used.
 * Tapping a field opens PageSearchAdress, and the chosen endpoints travel through MainActivity
 * setters in onPause and getters in onResume. Once both endpoints are known, checkForRoute runs
 * the loader manager, onCreateLoader picks a place-details or route loader from the bundle keys,
 * and onResultReceive either stores a details result as FROM or gives route data to the adapter.
 */
package ru.evdenia.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.adapter.DualRouteAdapter;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.fragmentloader.FragmentLoaderManager;
import ru.evdenia.loader.PlaceDetailsLoader;
import ru.evdenia.loader.RouteLoader;
import ru.evdenia.textcontains.TextViewBase;

public class PageDualRoute extends Fragment implements View.OnClickListener, FragmentLoaderManager.Callback<JsonNode>,
    AdapterView.OnItemClickListener {
  /**
   * Its checked state is passed on to SelectAlternativeRoutePage when a route is picked.
   */
  private ToggleButton effectiveSwitch;
  private TextViewBase tvFrom, tvTo;
  private MainActivity act;
  /**
   * Route endpoints; they outlive view recreation because the fragment instance keeps them.
   */
  private JsonNode from, to;
  private FragmentLoaderManager<JsonNode> loaderManager;
  private DualRouteAdapter adapter;
  private View emptyView;
  /**
   * Coordinates resolved in onCreateLoader just before a RouteLoader is built.
   */
  private LatLng llFrom, llTo;

  public PageDualRoute() {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The manager calls back into this fragment through onCreateLoader and onResultReceive.
    loaderManager = new FragmentLoaderManager<JsonNode>(this);
    adapter = new DualRouteAdapter();
    Bundle args = new Bundle();
    // The "detail" key makes onCreateLoader build a PlaceDetailsLoader instead of a route loader.
    args.putString("detail", "nevermind");
    loaderManager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN, args);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.page_dual_route, container, false);
    act = (MainActivity) getActivity();
    loaderManager.onCreateView(this);
    tvFrom = (TextViewBase) root.findViewById(R.id.pdr_from);
    tvTo = (TextViewBase) root.findViewById(R.id.pdr_to);

    effectiveSwitch = (ToggleButton) root.findViewById(R.id.pdr_switch);
    // The toggle starts off every time the view is created.
    effectiveSwitch.setChecked(false);
    effectiveSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            User user = DatabaseManager.INSTANCE.getUser();
            // A null services list is replaced with an empty one so that the isEmpty check below
            // cannot fail.
            if(user.getServices() == null){
                user.setServices( new ArrayList<>());
            }

            // The warning appears only when the toggle is turned on by a user who is not
            // FUEL_AUTHORIZED and has no services; the dialog cannot be dismissed except through
            // OK.
            if (user.getType() != User.AuthType.FUEL_AUTHORIZED && user.getServices().isEmpty() && isChecked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getActivity().getResources().getString(
                                R.string.no_petrol_select_alert_text))
                        .setCancelable(false)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Unchecking re-enters this listener with isChecked false, so no
                                // second dialog follows.
                                effectiveSwitch.setChecked(false);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    });

    ListView list = (ListView) root.findViewById(R.id.pdr_list);
    list.setAdapter(adapter);
    list.setOnItemClickListener(this);

    // Made visible while a route loads and hidden again when a result arrives.
    emptyView = root.findViewById(android.R.id.empty);

    root.findViewById(R.id.pdr_from).setOnClickListener(this);
    root.findViewById(R.id.pdr_to).setOnClickListener(this);
    root.findViewById(R.id.pdr_change_address).setOnClickListener(this);

    // On the first view creation FROM defaults to the current location, marked by a JSON object
    // holding a "mylocation" key.
    if (from == null) {
      tvFrom.setText(R.string.my_location);
      try {
        String jsonString = "{\"mylocation\":\"mylocVal\"}";
        ObjectMapper mapper = new ObjectMapper();
        from = mapper.readTree(jsonString);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return root;
  }

  @Override
  public void onClick(View v) {
    MainActivity act = (MainActivity) getActivity();

    // Whether an endpoint is the current location is read from its displayed label, not from the
    // JsonNode.
    final boolean isMyLocFrom = tvFrom.getText().equals(
        act.getString(R.string.my_location));
    final boolean isMyLocTo = tvTo.getText().equals(
        act.getString(R.string.my_location));
    boolean myLocAvailable = false;
    // Location counts as available only if getMyLocation returns without a NullPointerException;
    // its value is ignored here.
    try {
      act.getMyLocation();
      myLocAvailable = true;
    } catch (NullPointerException e) {} 

    
    switch (v.getId()) {
    case R.id.pdr_from: {
      // If TO is the current location and no location is available, the search is not opened and a
      // toast explains why.
      if (isMyLocTo && !myLocAvailable) {
        Toast.makeText(act, act.getString(R.string.no_gps_body),
            Toast.LENGTH_LONG).show();
      } else {
        // Clears the previous FROM result and marks the search as being for FROM; the back stack
        // entry brings this fragment back, which runs onResume.
        act.setSearchAddressResultFrom(null);
        act.setSearchAddressForFrom(true);
        getFragmentManager().beginTransaction().remove(this)
            .add(R.id.pm_main_frame, PageSearchAdress.newInstance())
            .addToBackStack(null).commit();
      }
      break;
    }
    case R.id.pdr_to: {
      if (isMyLocFrom && !myLocAvailable) {
        Toast.makeText(act, act.getString(R.string.no_gps_body),
            Toast.LENGTH_LONG).show();
      } else {
        act.setSearchAddressResultTo(null);
        act.setSearchAddressForFrom(false);
        getFragmentManager().beginTransaction().remove(this)
            .add(R.id.pm_main_frame, PageSearchAdress.newInstance())
            .addToBackStack(null).commit();
      }
      break;
    }
    case R.id.pdr_change_address: {
      // Swapping is blocked when either endpoint is the current location and no location is
      // available.
      if ((isMyLocFrom || isMyLocTo) && !myLocAvailable)
        Toast.makeText(act, act.getString(R.string.no_gps_body),
            Toast.LENGTH_LONG).show();
      else {
        // Nothing happens without a TO; otherwise the endpoints trade places and the route is
        // reloaded.
        if (to != null) {
          JsonNode temp = from;
          from = to;
          to = temp;
          checkForRoute(true, false);
        }
      }
      break;
    }
    default: {
      break;
    }
    }

  }

  @Override
  public void onResume() {
    super.onResume();
    loaderManager.onResume(this);

    // from/to could be changed by page searcher
    if (act.getSearchAddressResultFrom() != null) {
      from = act.getSearchAddressResultFrom();
    }

    // getting TO result
    to = act.getSearchAddressResultTo();

    // A route load is requested only when the activity holds a search result; otherwise only the
    // labels are refreshed.
    JsonNode lastSearchResult = act
        .getSearchAddressResult();
    if (lastSearchResult != null) {
      checkForRoute(true, false);
    } else {
      checkForRoute(false, false);
    }

  }

  @Override
  public void onPause() {
    super.onPause();
    loaderManager.onPause();

    // act is set in onCreateView, so it is null if no view was created; saving here keeps the
    // endpoints across the trip to the search page.
    if (act != null) {
      act.setSearchAddressResultFrom(from);
      act.setSearchAddressResultTo(to);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    loaderManager.onDestroy();
  }

  @Override
  public void onDestroyView() {

    // release textview memory
    tvFrom = null;
    tvTo = null;

    super.onDestroyView();
  }

  /**
   * Check if we have a route point.
   * 
   * @param run
   */
  private void checkForRoute(boolean run, boolean myplace) {
    // we are going to check for FROM field
    if (from != null && from.has("mylocation")) {
      // The "mylocation" key takes priority over an address; a FROM with neither key leaves the
      // label as it was.
      tvFrom.setText(R.string.my_location);
    } else if (from != null && from.has("formatted_address"))
      tvFrom.setTransliterateText(from.path("formatted_address").asText());

    // we are going to check for TO field
    if (to == null) {
      tvTo.setText("");
    } else if (to.has("formatted_address")) {
      tvTo.setTransliterateText(to.path("formatted_address").asText());
    } else if (to.has("mylocation")) {
      tvTo.setText(R.string.my_location);
    }

    // When set, the FROM label shows the current location whatever the FROM node holds.
    if (myplace) {
      tvFrom.setText(R.string.my_location);
    }

    // if we know FROM && TO, we can request result from loader
    if (run && from != null && to != null) {
      // These args lack "detail", so onCreateLoader builds a RouteLoader from the two endpoints.
      Bundle args = new Bundle();
      args.putString("nevermind2", "nevermind2");
      loaderManager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN, args);

      // we have route data to load, so we show empty view
      emptyView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onResultReceive(JsonNode data) {
    // we have route data, hide empty view
    emptyView.setVisibility(View.GONE);

    // A details response carries "result": it becomes FROM, and the route reloads only if TO is
    // already set. Any other response is route data for the list.
    if (data.has("result")) {
      from = data.path("result");
      checkForRoute(to != null, true);
    } else
      adapter.setObjects(data);
  }

  @Override
  public FragmentLoader<JsonNode> onCreateLoader(Bundle params) {
    FragmentLoader<JsonNode> loader = null;

    // Without "detail", both from and to must be non-null, which checkForRoute ensures before
    // running. Example: a FROM with geometry.location lat 55.75 and lng 37.62 gives LatLng(55.75,
    // 37.62); a missing lat or lng reads as 0.0 through Jackson's missing node.
    if (params.containsKey("detail")) {
      loader = new PlaceDetailsLoader(MainActivity.reference);
    } else {

      // extract LatLng of FROM/TO

      if (from.has("mylocation"))
        llFrom = act.getMyLocation();
      else
        llFrom = new LatLng(from.path("geometry").path("location")
            .path("lat").asDouble(), from.path("geometry")
            .path("location").path("lng").asDouble());

      if (to.has("mylocation"))
        llTo = act.getMyLocation();
      else
        llTo = new LatLng(to.path("geometry").path("location")
            .path("lat").asDouble(), to.path("geometry")
            .path("location").path("lng").asDouble());

      loader = new RouteLoader(llFrom, llTo);
    }

    return loader;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    // Opens the alternative-route page with all adapter data, the tapped position, the toggle
    // state and both displayed labels, keeping a back-stack entry.
    getFragmentManager().beginTransaction().remove(this).add (
            R.id.pm_main_frame,
            SelectAlternativeRoutePage.getInstance(adapter.getData(),
            position,
            effectiveSwitch.isChecked(),
            tvFrom.getText().toString(),
            tvTo.getText().toString())
    ).addToBackStack(null).commit();
    ((MainActivity) getActivity()).holdOffUserPosition();
}
}
