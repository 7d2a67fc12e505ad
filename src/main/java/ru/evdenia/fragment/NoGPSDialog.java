/*
 * Shows an alert asking the user to turn on location. The positive button opens the system
 * location settings screen and the negative button dismisses the dialog. The static show method
 * first removes any dialog already registered under TAG, so repeated calls leave only one instance
 * attached to the FragmentManager.
 */
package ru.evdenia.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import ru.evdenia.R;

public class NoGPSDialog extends DialogFragment {

	public static final String TAG = "noGPSdialog";

	public static void show(FragmentManager fm) {
		// The lookup uses the same TAG that show passes below, so it finds a dialog left by an
		// earlier call.
		Fragment prev = fm.findFragmentByTag(NoGPSDialog.TAG);
		if (prev != null) {
			// The earlier dialog is removed before the new one is added, which prevents two copies
			// stacking when show is called twice.
			fm.beginTransaction().remove(prev).commit();
		}

		// Create and show the dialog.
		DialogFragment newFragment = new NoGPSDialog();
		newFragment.show(fm, NoGPSDialog.TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.no_gps_title)
				.setMessage(R.string.no_gps_body)
				.setPositiveButton(R.string.no_gps_on,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // The settings screen is launched from the fragment, so it opens
                                // on top of the hosting activity.
                                startActivity(intent);
							}
						})
				.setNegativeButton(R.string.no_gps_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dismiss();
							}
						}).create();
	}
}
