/*
 * Fragment that fills page_about with the app name string and a version line. The version line
 * comes from the installed package's versionName, formatted through the about_version string.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.evdenia.R;

/**
 * "About" page: the application name and its version.
 */
public class PageAbout extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_about, container, false);
        ((TextView) root.findViewById(R.id.pa_name)).setText(R.string.app_name);
        TextView version = (TextView) root.findViewById(R.id.pa_version);
        try {
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            version.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // Without the package info the version line stays empty.
            e.printStackTrace();
        }
        return root;
    }
}
