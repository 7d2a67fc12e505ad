/*
 * Lets the user toggle service categories in a grid and shows how many stations matching them lie
 * within 5 km of the current location. The selection is persisted as a comma-separated list of
 * enum names under the "selectedFilters" preference. onCreate reads that preference back into
 * types, onCreateView checks the matching grid cells and runs the first count, and each grid tap
 * updates types, rewrites the preference and recounts. getFilteredAZS reads the preference rather
 * than types, so the two must be updated together. The apply button serializes the last filtered
 * list for the results page; other controls flip "filterState" or open the brand page.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import ru.evdenia.R;
import ru.evdenia.adapter.SearchResultGridAdapter;
import ru.evdenia.bean.AZSBean;
import ru.evdenia.bean.BrendsBean;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.manager.PrefManager;
import ru.evdenia.manager.UserLocationManager;
import ru.evdenia.textcontains.TextViewBase;

public class PageFilterAZS extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private GridView grid;
    private ProgressBar pBar;
    private TextView countAZTText;
    /**
     * Selected categories in tap order; must mirror the "selectedFilters" preference, which is
     * what getFilteredAZS actually reads.
     */
    private List<SearchType> types;
    private TextView filterState;
    private TextViewBase textBrends;
    /**
     * Last result of getFilteredAZS; this exact list is serialized and sent when apply is tapped,
     * and its size is the number shown in countAZTText.
     */
    private List<AZSBean> data;

    public static PageFilterAZS getInstance() {
        return new PageFilterAZS();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        types = new ArrayList<>();
        // Java's split drops trailing empty pieces, so the stored form "CAFE,WC," yields
        // ["CAFE","WC"], while an empty preference yields [""], which the length check skips.
        // valueOf throws IllegalArgumentException for any name that is not a SearchType constant.
        String[] ids = PrefManager.INSTANCE.getString("selectedFilters", "").split(",");
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i].length() > 0) {
                    types.add(SearchType.valueOf(ids[i]));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_search_result, container, false);
        ((RelativeLayout) root.findViewById(R.id.page_search_result_brend_layout)).setOnClickListener(this);
        grid = (GridView) root.findViewById(R.id.psr_grid);
        grid.setAdapter(new SearchResultGridAdapter(getActivity()));
        grid.setOnItemClickListener(this);
        ((RelativeLayout) root.findViewById(R.id.psr_apply_container)).setOnClickListener(this);
        countAZTText = (TextView) root.findViewById(R.id.page_search_result_text_count_find);
        pBar = (ProgressBar) root.findViewById(R.id.progressBar1);
        // Each selected type checks the cell at its ordinal, so grid positions are taken to follow
        // the declaration order of SearchType; onItemClick maps positions back to types the same
        // way.
        if (types.size() > 0) {
            for (SearchType it : types) {
                grid.setItemChecked(it.ordinal(), true);
            }
        }
        // The filter and the distance checks run synchronously here, while the view is being
        // built.
        data = getFilteredAZS();
        countAZTText.setVisibility(View.VISIBLE);
        // The count is stored as text; the apply handler compares this text against "0" to decide
        // whether there is anything to send.
        countAZTText.setText("" + data.size());

        filterState = (TextView) root.findViewById(R.id.filter_state);
        filterState.setOnClickListener(this);
        // The label shows the opposite of the stored flag: true shows filter_off and false shows
        // filter_on. The same pairing is kept when the flag is toggled in onClick.
        if (PrefManager.INSTANCE.getBool("filterState", false)) {
            filterState.setText(getActivity().getResources().getString(R.string.filter_off));
        } else {
            filterState.setText(getActivity().getResources().getString(R.string.filter_on));
        }

        textBrends = (TextViewBase) root.findViewById(R.id.page_search_result_text_brends);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running this in onResume refreshes the brand label each time the page becomes active
        // again, including after the brand page opened from onClick is popped off the back stack.
        List<BrendsBean> brends = DatabaseManager.INSTANCE.getSelectedBrend();
        StringBuilder textBuilder = new StringBuilder();
        for (BrendsBean b : brends) {
            textBuilder.append(b.getName());
            textBuilder.append(", ");
        }
        // Every name is followed by ", ", so the last two characters are cut: brands A and B give
        // "A, B, ", which becomes "A, B". With no selected brands, the label is hidden instead.
        if (textBuilder.length() > 0) {
            textBrends.setTransliterateText(textBuilder.toString().substring(0, textBuilder.length() - 2));
            textBrends.setVisibility(View.VISIBLE);
        } else {
            textBrends.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        grid = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.psr_apply_container:
                // Apply does nothing when the count is hidden, empty or exactly "0", so the
                // results page is opened only when at least one station matched.
                if (countAZTText.getVisibility() == View.VISIBLE && countAZTText.getText().length() > 0 && !countAZTText.getText()
                        .equals("0")) {
                    Bundle bundle = new Bundle();
                    // data becomes a JSON string under "azs"; PageListFindedAZS parses that key
                    // back into a tree.
                    String send = HttpManager.INSTANCE.convertObjectToNode(data).toString();
                    bundle.putString("azs", send);
                    PageListFindedAZS fragment = PageListFindedAZS.getInstance();
                    fragment.setArguments(bundle);
                    // The results page replaces this one in the same container, and the back stack
                    // entry lets Back restore this page.
                    getFragmentManager().beginTransaction().remove(this).add(R.id.pm_main_frame, fragment).addToBackStack(null)
                            .commit();
                }
                break;
            case R.id.filter_state:
                // The preference and the label are changed together so the label keeps matching
                // the stored flag.
                if (PrefManager.INSTANCE.getBool("filterState", false)) {
                    PrefManager.INSTANCE.setBool("filterState", false);
                    filterState.setText(getActivity().getResources().getString(R.string.filter_on));
                } else {
                    PrefManager.INSTANCE.setBool("filterState", true);
                    filterState.setText(getActivity().getResources().getString(R.string.filter_off));
                }
                break;
            case R.id.page_search_result_brend_layout:
                getFragmentManager().beginTransaction().remove(this).add(R.id.pm_main_frame, PageBrend.getInstance()).addToBackStack(null)
                        .commit();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof GridView) {
            // The tapped position indexes SearchType.values(), and a second tap on the same cell
            // removes the type.
            if (types.contains(SearchType.values()[position])) {
                types.remove(SearchType.values()[position]);
            } else {
                types.add(SearchType.values()[position]);
            }
            // Every name gets a trailing comma: types [CAFE, WC] are stored as "CAFE,WC,". Readers
            // rely on split dropping the final empty piece.
            String typ = "";
            for (SearchType s : types) {
                typ = typ + s.name() + ",";
            }
            PrefManager.INSTANCE.setString("selectedFilters", typ);
            // The progress bar is shown and hidden around a synchronous call on this same thread.
            pBar.setVisibility(View.VISIBLE);
            countAZTText.setVisibility(View.GONE);
            data = getFilteredAZS();
            pBar.setVisibility(View.GONE);
            countAZTText.setVisibility(View.VISIBLE);
            countAZTText.setText("" + data.size());
        }

    }

    /**
     * Radius in metres, compared against the distance that Location.distanceBetween writes in
     * metres.
     */
    private static final long DELTA_DIST_M = 5000;

    /**
     * Maps each stored type name to its code through getAddUrl, so "CAFE,WC," becomes ["84","87"].
     * It asks the database for stations matching those codes, then keeps only those less than
     * DELTA_DIST_M from the current location. An empty preference passes an empty code list to the
     * database.
     */
    private static List<AZSBean> getFilteredAZS() {
        String savedFilters = PrefManager.INSTANCE.getString("selectedFilters", "");
        List<String> intIds = new ArrayList<>();
        if (!savedFilters.equals("")) {
            String[] ids = savedFilters.split(",");
            for (String s : ids) {
                intIds.add(SearchType.valueOf(s).getAddUrl());
            }
        }
        List<AZSBean> beans = DatabaseManager.INSTANCE.getListFilteredAZS(intIds);
        List<AZSBean> result = new ArrayList<>();
        // One-element array reused for every station; distanceBetween overwrites index 0 on each
        // call.
        float[] computeDist = new float[1];
        for (AZSBean azsBean : beans) {
            LatLng center = UserLocationManager.INSTANCE.getCurrentLocation();
            Location.distanceBetween(azsBean.getLatitude(), azsBean.getLongitude(), center.latitude, center.longitude, computeDist);
            // The comparison is strict, so a station exactly 5000 m away is excluded.
            if (computeDist[0] < DELTA_DIST_M) {
                result.add(azsBean);
            }
        }
        return result;
    }

    /**
     * Each constant pairs a drawable and a string resource for its grid cell with a code string.
     * That code is used both as a database filter value and as a URL parameter value. Ordinals
     * double as grid positions, so reordering constants changes which cell maps to which type.
     * USER has zero resource ids and an empty code.
     */
    public enum SearchType {

        GAS_STATION(R.drawable.check_menu_gaz, R.string.gas_station, "10"), PARKING(R.drawable.check_menu_park, R.string.parking, "80"), CAR_WASH(
                R.drawable.check_menu_carwash, R.string.car_wash, "9"), CAFE(R.drawable.check_menu_caffee, R.string.cafe, "84"),
        SHOP(R.drawable.check_menu_shop, R.string.shop, "85"), CASH_MACHINE(R.drawable.check_menu_bank, R.string.cashmachine, "90"),
        SERVICE_STATION(R.drawable.check_menu_sto, R.string.service_station, "79"), TIRE_SERVICE(
                R.drawable.check_menu_rubber, R.string.tire_service, "83"), SHOWER(R.drawable.check_menu_wash, R.string.shower, "86"),
        WC(R.drawable.check_menu_wc, R.string.wc, "87"), A92(R.drawable.check_menu_92, R.string.ai_92, "5"), A95(
                R.drawable.check_menu_95, R.string.ai_95, "4"), A98(R.drawable.check_menu_98, R.string.ai_98, "3"), DIESEL(
                R.drawable.check_menu_diesel, R.string.diesel, "7"), FREIGTH(R.drawable.check_menu_freigth, R.string.freight, "93"),
        USER(0, 0, "");

        private int imgId, textId;

        private String urlAdd;

        private SearchType(int imgId, int textId, String urlAdd) {
            this.imgId = imgId;
            this.textId = textId;
            this.urlAdd = urlAdd;
        }

        public int getImgId() {
            return imgId;
        }

        public int getTextId() {
            return textId;
        }

        public String getAddUrl() {
            return urlAdd;
        }

        /**
         * GAS_STATION and CAR_WASH codes go into pointTypes and all other types into services,
         * each list joined with "%3B", the URL-encoded ';'. Null entries are skipped. For
         * [GAS_STATION, CAFE, WC] the result is "pointTypes=10&services=84%3B87&". An empty list
         * gives "".
         */
        public static String getAddUrl(List<SearchType> types) {
            StringBuilder result = new StringBuilder();
            StringBuilder services = new StringBuilder("services=");
            StringBuilder pointTypes = new StringBuilder("pointTypes=");
            for (SearchType type : types) {
                if (type != null) {
                    if (type == SearchType.GAS_STATION || type == SearchType.CAR_WASH) {
                        // A separator is added only once something has been appended after the
                        // prefix, so the first code has none before it.
                        if (pointTypes.length() > "pointTypes=".length()) {
                            pointTypes.append("%3B");
                        }
                        pointTypes.append(type.getAddUrl());
                    } else {
                        if (services.length() > "services=".length()) {
                            services.append("%3B");
                        }
                        services.append(type.getAddUrl());
                    }

                }
            }
            // A group is emitted only if at least one code was appended; "&" joins it to an
            // earlier group.
            if (pointTypes.length() > "pointTypes=".length()) {
                if (result.length() > 0) {
                    result.append("&");
                }
                result.append(pointTypes);
            }
            if (services.length() > "services=".length()) {
                if (result.length() > 0) {
                    result.append("&");
                }
                result.append(services);
            }
            // Any non-empty result ends with "&".
            if (result.length() > 0) {
                result.append("&");
            }
            return result.toString();
        }

    }

}
