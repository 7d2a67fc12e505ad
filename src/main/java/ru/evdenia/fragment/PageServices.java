/*
 * Shows the fuel or service list for the current user and lets users who are not FUEL_AUTHORIZED
 * mark preferred fuels by tapping. FUEL_AUTHORIZED users see their stored services as plain rows
 * with a footer, and their taps change nothing. Other users see four fixed fuels whose marks come
 * from the user's stored services. Each of their taps updates that list, the comma-joined petrol
 * type string, the database copy of the user, and the main page's station list.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.evdenia.R;
import ru.evdenia.adapter.ServicesAdapter;
import ru.evdenia.bean.FuelBean;
import ru.evdenia.bean.ServiceObject;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;

public class PageServices extends Fragment implements AdapterView.OnItemClickListener {
    
    /**
     * User loaded when the view is built; onItemClick edits its services list and saves it.
     */
    private User user;
    ServicesAdapter mAdapter;

    public static PageServices getInstance() {
        return new PageServices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_fuel_list, container, false);

        mAdapter = new ServicesAdapter();

        user = DatabaseManager.INSTANCE.getUser();
        
        ArrayList<FuelBean> data = new ArrayList<FuelBean>();
        ArrayList<ServiceObject> objects = user.getServices();
        // A missing list is replaced by an empty one and saved, so onItemClick can add to it
        // without a null check.
        if (objects == null) {
            objects = new ArrayList<ServiceObject>();
            user.setServices(objects);
            DatabaseManager.INSTANCE.createOrUpdate(user, User.class);
        }
        
        User.AuthType authType = DatabaseManager.INSTANCE.getUser().getType();

        if (authType == User.AuthType.FUEL_AUTHORIZED) {
            for (ServiceObject serv : objects) {
                data.add(new FuelBean(serv.getName(), false, serv.getId()));
            }
            View footer = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.services_footer, null, false);
            ((ListView)root.findViewById(R.id.fv_list)).addFooterView(footer);
        } else {
            FuelBean bean = new FuelBean("Аи-92", false, "5");
            // A fuel is marked when a ServiceObject built from the same name and id is found in
            // the list by equals.
            if (objects.contains(new ServiceObject(bean.getName(), bean.getId()))) bean.setFavorite(true);
            data.add(bean);
            bean = new FuelBean("Аи-95", false, "4");
            if (objects.contains(new ServiceObject(bean.getName(), bean.getId()))) bean.setFavorite(true);
            data.add(bean);
            bean = new FuelBean("Аи-98", false, "3");
            if (objects.contains(new ServiceObject(bean.getName(), bean.getId()))) bean.setFavorite(true);
            data.add(bean);
            bean = new FuelBean("ДТ", false, "7");
            if (objects.contains(new ServiceObject(bean.getName(), bean.getId()))) bean.setFavorite(true);
            data.add(bean);
        }
        
        mAdapter.setFuels(data);

        ((ListView)root.findViewById(R.id.fv_list)).setAdapter(mAdapter);
        ((ListView)root.findViewById(R.id.fv_list)).setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        User.AuthType authType = DatabaseManager.INSTANCE.getUser().getType();

        if (authType != User.AuthType.FUEL_AUTHORIZED) {
            // toggleFavorite runs first, so isFavorite below already holds the new state.
            mAdapter.toggleFavorite(position);

            FuelBean cur = (FuelBean) mAdapter.getItem(position);
            if (cur.isFavorite()) {
                user.getServices().add(new ServiceObject(cur.getName(), cur.getId()));
            } else {
                user.getServices().remove(new ServiceObject(cur.getName(), cur.getId()));
            }
            // Names are joined in list order and the trailing comma is cut. For example, Аи-92
            // then ДТ gives "Аи-92,ДТ", and no favorites give an empty string.
            String types = "";
            for (ServiceObject serv : user.getServices()) {
                types += serv.getName()+",";
            }
            if (types.length() > 0) types = String.copyValueOf(types.toCharArray(), 0, types.length()-1);
            user.setPertrolType(types);
            DatabaseManager.INSTANCE.createOrUpdate(user, User.class);
            mAdapter.notifyDataSetChanged();
            
            // If a main page exists under the "mainFragment" tag, its stations are refreshed so
            // the new fuel choice takes effect there.
            Fragment main = getFragmentManager().findFragmentByTag("mainFragment");
            if (main != null) ((MainPageExtended)main).refreshAZS();
        }
    }
}
