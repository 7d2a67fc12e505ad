/*
 * Shows an old phone number and a button whose label and click listener are supplied by the
 * caller. The setters store values in plain fields that onCreateView applies, so they must be
 * called before the view is created. Calling a setter later does not change an already shown view.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.evdenia.R;
import ru.evdenia.textcontains.ButtonBase;
import ru.evdenia.textcontains.TextViewBase;

public class PageChangePhoneNumber extends Fragment {
	private String oldNumberTxt;
	private String changeButtonLbl;
	private View.OnClickListener onChangeButtonClickListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_change_phone_number, container, false);
		TextViewBase oldNumber = (TextViewBase) root.findViewById(R.id.pcpn_old_number);
		ButtonBase changeButton = (ButtonBase) root.findViewById(R.id.pcpn_change_button);
		
		oldNumber.setText(oldNumberTxt);
		changeButton.setText(changeButtonLbl);
		// If no listener was set, the button gets a null listener and does nothing when tapped.
		changeButton.setOnClickListener(onChangeButtonClickListener);
		
		return root;
	}
	
	public String getOldNumber() {
		return oldNumberTxt;
	}
	
	public void setOldNumber(String oldNumber) {
		// Only stored here; it reaches the screen at the next onCreateView.
		this.oldNumberTxt = oldNumber;
	}
	
	public String getChangeButtonLabel() {
		return changeButtonLbl;
	}
	
	public void setChangeButtonLabel(String label) {
		// Like the number, the label is applied only when the view is next created.
		this.changeButtonLbl = label;
	}
	
	public void setOnChangeButtonClickListener(View.OnClickListener listener) {
		this.onChangeButtonClickListener = listener;
	}
}
