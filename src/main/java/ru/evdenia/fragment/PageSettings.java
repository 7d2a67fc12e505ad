/*
 * Shows the settings list: map type rows, a petrol row, a favorites row and rows that open the
 * about, license and FAQ pages. onResume fills the petrol and favorite-brand summaries from the
 * database each time the page returns. The map type choice stays in the adapter until it is saved,
 * either on pause or, when leaving by back, through MainActivity.setMapType. The alreadySaved flag
 * stops the pause save once the back press has saved.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashSet;
import java.util.List;

import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.adapter.SettingsAdapter;
import ru.evdenia.bean.FavoriteBean;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.utils.ToolBox;

/**
 * Rows are addressed by fixed positions, SettingsAdapter's ROW_ constants.
 */
public class PageSettings extends Fragment implements AdapterView.OnItemClickListener, OnBackPressHandle {

    private SettingsAdapter adapter;
    /**
     * Set in onResume. The favorites row opens its page only when at least one favorite brand
     * exists.
     */
    private boolean hasFavorite;
    /**
     * Becomes true on back press, after which onPause no longer saves the map type.
     */
    private boolean alreadySaved;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_settings, container, false);

        ListView list = (ListView) root.findViewById(R.id.ps_list);
        list.setOnItemClickListener(this);

        adapter = new SettingsAdapter();

        list.setAdapter(adapter);

        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions from ROW_MAP_HYBRID to ROW_MAP_SATELLITE inclusive are map types, and the
        // position itself is the value passed to the adapter.
        if (position >= SettingsAdapter.ROW_MAP_HYBRID&&position <=SettingsAdapter.ROW_MAP_SATELLITE){
            adapter.setMapType(position);
        } else {
            // Each subpage replaces this fragment with a back stack entry, so back returns here
            // and onResume refreshes the summaries. Positions with no branch do nothing.
            if (position==SettingsAdapter.ROW_PETROL){
                getFragmentManager().beginTransaction()
                        .remove(this)
                        .add(R.id.pm_main_frame, PageServices.getInstance())
                        .addToBackStack(null)
                        .commit();
            } else if (position == SettingsAdapter.ROW_FAVORITE&&hasFavorite){
                getFragmentManager().beginTransaction()
                        .remove(this)
                        .add(R.id.pm_main_frame, PageFavoriteAZS.getInstance())
                        .addToBackStack(null)
                        .commit();
            } else if (position == SettingsAdapter.ROW_ABOUT){
                getFragmentManager().beginTransaction()
                        .remove(this)
                        .add(R.id.pm_main_frame, new PageAbout())
                        .addToBackStack(null)
                        .commit();
            } else if (position == SettingsAdapter.ROW_LICENSE){
                getFragmentManager().beginTransaction()
                        .remove(this)
                        .add(R.id.pm_main_frame, new PageLicense())
                        .addToBackStack(null)
                        .commit();
            } else if (position==SettingsAdapter.ROW_FAQ){
                getFragmentManager().beginTransaction()
                        .remove(this)
                        .add(R.id.pm_main_frame, new PageFaq())
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        User user = DatabaseManager.INSTANCE.getUser();
        // The second argument is true for FUEL_AUTHORIZED or LNR_AUTHORIZED users.
        adapter.setPetrol(user.getPetrolTypes(), user.getType() == User.AuthType.FUEL_AUTHORIZED || user.getType() == User.AuthType.LNR_AUTHORIZED);

        // A set, so a brand shared by several favorite stations appears once, in no fixed order.
        HashSet<String> favBrends = new HashSet<String>();

        List<FavoriteBean> fav = DatabaseManager.INSTANCE.getFavoriteBean();

        for (FavoriteBean azsBean : fav) {
            favBrends.add(azsBean.getBrand());
        }

        if (!ToolBox.isEmpty(favBrends)) {
            hasFavorite = true;

            StringBuilder text = new StringBuilder();
            int length = 0;

            for (String favorite : favBrends) {
                text.append(favorite);
                text.append(", ");
                length += favorite.length() + 2;
            }

            // length adds each brand plus two for the separator, so this cuts the last ", ". For
            // brands "A" and "BC" the text is "A, BC, " with length 7, and deleting 5 to 7 leaves
            // "A, BC".
            text.delete(length - 2, length);
            adapter.setFavorite(text.toString(), user.getType() == User.AuthType.FUEL_AUTHORIZED || user.getType() == User.AuthType.LNR_AUTHORIZED);
        } else {
            // With no favorites, the adapter's favorite text is left as it was.
            hasFavorite = false;
        }
    }

    @Override
    public void onPause() {
        if (!alreadySaved){
            // Removing this page to open a subpage also pauses it, so the map choice is saved then
            // too.
            adapter.saveMapType();
        }
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        // Set before saving, so the onPause that follows leaving the page does not save again.
        alreadySaved = true;
        ((MainActivity)getActivity()).setMapType(adapter.saveMapType());
        return false;
    }

}
