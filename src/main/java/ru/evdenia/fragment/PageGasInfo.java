/*
 * Shows the details of one station passed in as a serialized JSON node: brand, address, distance
 * from the user, a list built by GasInfoAdapter, a favourite toggle, and buttons for a route page
 * and a report page. getInstance packs the node and a route-button flag into the arguments.
 * onCreate unwraps the node, maps it onto a FavoriteBean and builds the adapter, and onCreateView
 * fills the views. The bean is the object saved when favouriting and passed to the report page, so
 * its id links this page to the stored favourite row.
 */
package ru.evdenia.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import ru.evdenia.R;
import ru.evdenia.adapter.GasInfoAdapter;
import ru.evdenia.bean.FavoriteBean;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.db.JsonNodeUtils;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.manager.UserLocationManager;
import ru.evdenia.textcontains.TextViewBase;
import ru.evdenia.utils.ToolBox;
import ru.evdenia.view.FavoriteCheckbox;

public class PageGasInfo extends Fragment implements View.OnClickListener {

    /**
     * Raw station JSON; the views and the route target read "brand", "address", "latitude" and
     * "longitude" from it with path(), which does not throw when a field is missing.
     */
    private JsonNode data;
    private static final String KEY_DATA = "data";

    private static final String KEY_HAS_ROUTE = "route";

    /**
     * Station mapped from data; it is saved with its favourite flag and forwarded to the report
     * page.
     */
    private FavoriteBean bean;

    /**
     * data must be a JsonNodeUtils.JsonNodeDB, because onCreate casts the argument to that type
     * and would throw ClassCastException otherwise.
     */
    public static PageGasInfo getInstance(Serializable data, boolean hasRouteBtn) {
        PageGasInfo f = new PageGasInfo();
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATA, data);
        args.putBoolean(KEY_HAS_ROUTE, hasRouteBtn);
        f.setArguments(args);
        return f;
    }

    private GasInfoAdapter adapter;
    private boolean hasRouteBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = ((JsonNodeUtils.JsonNodeDB) getArguments().getSerializable(KEY_DATA)).node;
        try {
            // If mapping fails, an empty bean is used so the page still opens; favourite lookups
            // and saves then use that bean's id.
            bean = HttpManager.INSTANCE.parseObject(data, FavoriteBean.class);
        } catch (Exception e) {
            bean = new FavoriteBean();
        }
        hasRouteBtn = getArguments().getBoolean(KEY_HAS_ROUTE);
        adapter = new GasInfoAdapter(getActivity(), data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_gas_info, container, false);
        TextViewBase name = (TextViewBase) root.findViewById(R.id.pgi_name);
        name.setTransliterateText(data.path("brand").asText());
        TextViewBase address = (TextViewBase) root.findViewById(R.id.pgi_address);
        address.setTransliterateText(data.path("address").asText());
        TextView distance = (TextView) root.findViewById(R.id.pgi_dist);
        LatLng userLoc = UserLocationManager.INSTANCE.getCurrentLocation();
        // UNDEFINED is compared by reference, so only that exact sentinel object hides the
        // distance.
        if (userLoc != UserLocationManager.UNDEFINED) {
            LatLng loc = new LatLng(data.path("latitude").asDouble(), data.path("longitude").asDouble());
            float dist = ToolBox.distanceBetween(loc, userLoc);
            // The distance is divided by 1000 before formatting, so 2350 is passed to
            // R.string.distance as 2.35.
            distance.setText(container.getContext().getString(R.string.distance, dist / 1000f));
        } else {
            distance.setVisibility(View.GONE);
        }
        ListView list = (ListView) root.findViewById(R.id.pgi_list);
        list.setAdapter(adapter);
        // The ListView shows pgi_empty in place of the list whenever the adapter has no rows.
        list.setEmptyView(root.findViewById(R.id.pgi_empty));
        RelativeLayout rl = (RelativeLayout) root.findViewById(R.id.send_report);
        rl.setOnClickListener(this);

        View routeBtn = root.findViewById(R.id.pgi_route_btn);
        // The route button is wired only when the caller asked for it and a location is known;
        // otherwise the button and its delimiter are hidden.
        if (hasRouteBtn && UserLocationManager.INSTANCE.getCurrentLocation() != UserLocationManager.UNDEFINED) {
            routeBtn.setOnClickListener(this);
        } else {
            routeBtn.setVisibility(View.GONE);
            root.findViewById(R.id.pgi_delim0).setVisibility(View.GONE);
        }
        final FavoriteCheckbox favorite = (FavoriteCheckbox) root.findViewById(R.id.add_to_fav);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An unchecked box marks the station as favourite at once and saves it. A checked
                // box asks for confirmation before removing it. Each branch sets the checkbox
                // state explicitly, including setting it back to checked when the user answers no.
                boolean isChecked = ((FavoriteCheckbox) v).isChecked();
                if (!isChecked) {
                    ((FavoriteCheckbox) v).setChecked(true);
                    bean.setFavorite(true);
                    DatabaseManager.INSTANCE.createOrUpdate(bean, FavoriteBean.class);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // setCancelable(false) leaves the yes and no buttons as the only ways to close
                    // the dialog, so the checkbox state is always set by one of them.
                    builder.setMessage(R.string.favorite_alert_text).setCancelable(false)
                            .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ((FavoriteCheckbox) v).setChecked(false);
                                    bean.setFavorite(false);
                                    DatabaseManager.INSTANCE.createOrUpdate(bean, FavoriteBean.class);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((FavoriteCheckbox) v).setChecked(true);
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
        // The initial state comes from the stored row with the bean's id; a missing row or a false
        // flag leaves the checkbox as the layout defines it.
        FavoriteBean favoriteBean = DatabaseManager.INSTANCE.getForId(bean.getId(), FavoriteBean.class);
        if (favoriteBean != null) {
            if (favoriteBean.getFavorite()) {
                favorite.setChecked(true);
            }
        }
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pgi_route_btn:
                // The route runs from the current location to the station's coordinates; this
                // button is clickable only when a location was known in onCreateView.
                LatLng from = UserLocationManager.INSTANCE.getCurrentLocation();
                LatLng to = new LatLng(data.path("latitude").asDouble(), data.path("longitude").asDouble());
                getFragmentManager().beginTransaction().remove(this)
                        .add(R.id.pm_main_frame, SelectAlternativeRoutePage.getInstance(from, to)).addToBackStack(null)
                        .commit();
                break;
            case R.id.send_report:
                PageSelectReportType fragment = PageSelectReportType.getInstance();
                Bundle bundle = new Bundle();
                // The report page receives the FavoriteBean under the key "AZSBean".
                bundle.putSerializable("AZSBean", bean);
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction().remove(this).add(R.id.pm_main_frame, fragment).addToBackStack(null)
                        .commit();
                break;
        }
    }

}
