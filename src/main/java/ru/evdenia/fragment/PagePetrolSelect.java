/*
 * Lets the user pick fuel types and saves them on the stored user, both as a list of
 * ServiceObjects and as a comma-joined name string. When opened from settings, it preselects the
 * saved types and saves when back is pressed; otherwise a continue button saves and moves to the
 * splash screen.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.evdenia.R;
import ru.evdenia.activity.FirstPrefsActivity;
import ru.evdenia.bean.ServiceObject;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.view.MenuPetrolView;

public class PagePetrolSelect extends Fragment implements View.OnClickListener, OnBackPressHandle {

	private MenuPetrolView ai92, ai95, ai98, dt;
	private User user;

	/**
	 * Argument key read in onCreate; missing arguments leave fromSettings false, which means
	 * first-run mode.
	 */
	public static final String FROM_SETTINGS = "fromSettings";
	private boolean fromSettings;

	public static PagePetrolSelect getInstance(boolean fromSettings) {
		Bundle params = new Bundle();
		params.putBoolean(FROM_SETTINGS, fromSettings);
		PagePetrolSelect fr = new PagePetrolSelect();
		fr.setArguments(params);
		return fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle params = getArguments();
		if(params != null) {
			fromSettings = params.getBoolean(FROM_SETTINGS, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.page_petrol_select, container, false);
		ai92 = (MenuPetrolView) root.findViewById(R.id.pps_ai92);
		ai95 = (MenuPetrolView) root.findViewById(R.id.pps_ai95);
		ai98 = (MenuPetrolView) root.findViewById(R.id.pps_ai98);
		dt = (MenuPetrolView) root.findViewById(R.id.pps_dt);
		if(fromSettings) {
			root.findViewById(R.id.pps_continue).setVisibility(View.INVISIBLE);
			user = DatabaseManager.INSTANCE.getUser();
			String petrolTypes = user.getPetrolTypes();
			// A user that never stored a fuel list has none selected.
			if(petrolTypes == null) {
				petrolTypes = "";
			}
			// The checks match single characters of the saved names: "Аи-92,ДТ" contains '2' and
			// 'Д', so the ai92 and dt views are tapped.
			if(petrolTypes.indexOf('2') > -1) {
				ai92.performClick();
			}
			if(petrolTypes.indexOf('5') > -1) {
				ai95.performClick();
			}
			if(petrolTypes.indexOf('8') > -1) {
				ai98.performClick();
			}
			if(petrolTypes.indexOf('Д') > -1) {
				dt.performClick();
			}
			root.setBackgroundResource(R.drawable.bg_over);
		}
		else {
			// Only in first-run mode does continue get a listener; in settings mode saving happens
			// in onBackPressed.
			root.findViewById(R.id.pps_continue).setOnClickListener(this);
		}
		return root;
	}
	
	@Override
	public void onDestroyView() {
		ai92 = null;
		ai95 = null;
		ai98 = null;
		dt = null;
		super.onDestroyView();
	}

	/**
	 * Rebuilds the user's fuel data from the views' selected state. Example: with 92 and ДТ
	 * selected, the names join to "Аи-92,ДТ," and the trailing comma is cut, leaving "Аи-92,ДТ";
	 * with nothing selected the string stays empty.
	 */
	private void setPetrolToUser(User user) {
		ArrayList<ServiceObject> types = new ArrayList<>();
		if(ai92.isSelected())
			types.add(new ServiceObject("Аи-92", "5"));// number
		if(ai95.isSelected())
			types.add(new ServiceObject("Аи-95", "4"));// number
		if(ai98.isSelected())
			types.add(new ServiceObject("Аи-98", "3"));// number
		if(dt.isSelected())
			types.add(new ServiceObject("ДТ", "7"));// number
		user.setServices(types);
		String stringTypes = "";
		for(ServiceObject serv : user.getServices())
			stringTypes += serv.getName()+ ",";
		if(stringTypes.length() > 0)
			stringTypes = String.copyValueOf(stringTypes.toCharArray(), 0, stringTypes.length() - 1);
		user.setPertrolType(stringTypes);
	}

	@Override
	public void onClick(View v) {
		// Вперед
		User user = DatabaseManager.INSTANCE.getUser();
		// The user is loaded here because the field is filled only in settings mode; the edited
		// user is saved before leaving.
		setPetrolToUser(user);
    DatabaseManager.INSTANCE.createOrUpdate(user, User.class);
		((FirstPrefsActivity)getActivity()).goToSplashActivity();
	}
	
	@Override
	public boolean onBackPressed() {
		if(fromSettings) {
			// Uses the user read in onCreateView, which is set in this mode.
			setPetrolToUser(user);
			DatabaseManager.INSTANCE.createOrUpdate(user, User.class);
		}
		return false;
	}
}
