/*
 * Untitled first-run dialog that inflates an info layout and closes when the continue button is
 * pressed. If the stored user's auth type is UNAUTHORIZED or LNR_AUTHORIZED, both description
 * texts are swapped for the unauthorized strings. Closing goes through onDismiss, which clears the
 * "firstRun" preference so the run is recorded as seen.
 */
package ru.evdenia.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.evdenia.R;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.manager.PrefManager;

public class FirstRunDialog extends DialogFragment implements View.OnClickListener {

	public static FirstRunDialog newInstance() {
		return new FirstRunDialog();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.page_first_run_dialog, container, false);
		Button buttonContinue = (Button) v.findViewById(R.id.page_first_run_dialog_continue_button);
		
		User.AuthType authType = DatabaseManager.INSTANCE.getUser().getType();
		// Any other auth type keeps the description texts set in the layout.
		if(authType == User.AuthType.UNAUTHORIZED || authType == User.AuthType.LNR_AUTHORIZED) {
			((TextView)v.findViewById(R.id.page_first_run_dialog_descripion_text_1)).setText(R.string.dialog_descripion_unauthorized_1);
			((TextView)v.findViewById(R.id.page_first_run_dialog_descripion_text_2)).setText(R.string.dialog_descripion_unauthorized_2);
		}
		
		buttonContinue.setOnClickListener(this);
		return v;
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.First_Run_Dialog_Style);
	}

	@Override
	public void onClick(View v) {
		getDialog().dismiss();
	}

	@Override
	public void onDismiss(DialogInterface d) {
		super.onDismiss(getDialog());
		// Runs on every dismissal, whether from the continue button or a cancel, so the flag is
		// cleared either way.
		PrefManager.INSTANCE.setBool("firstRun", false);
	}
	
}
