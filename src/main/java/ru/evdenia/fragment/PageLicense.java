/*
 * Displays license text loaded from a raw resource chosen by the device language at the time the
 * view is created. Russian, Romanian, Polish and Lithuanian each have their own file, and any
 * other language falls back to R.raw.license. readRawTextFile reads the chosen resource line by
 * line into a single string.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import ru.evdenia.R;
import ru.evdenia.utils.ToolBox;

public class PageLicense extends Fragment {

    /**
     * Appends '\n' after every line, so the result ends with a newline even when the file does
     * not. On an IOException it returns null, which setText shows as empty text. The reader is
     * closed in finally whether reading succeeds or fails.
     */
    public static String readRawTextFile(Resources res, int resId) {
        InputStream inputStream = res.openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            ToolBox.quietlyClose(buffreader);
        }
        return text.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_license, container, false);
        TextView licenseTextView = (TextView) root.findViewById(R.id.pl_licenseText);
        Locale locale = Locale.getDefault();

        int resId = R.raw.license;
        // Only the language code is compared, so every country variant of a language shares one
        // file.
        if (locale.getLanguage().equals("ru")) {
            resId = R.raw.license_ru;
        } else if (locale.getLanguage().equals("ro")) {
            resId = R.raw.license_ro;
        } else if (locale.getLanguage().equals("pl")) {
            resId = R.raw.license_pl;
        } else if (locale.getLanguage().equals("lt")) {
            resId = R.raw.license_lt;
        }
        licenseTextView.setText(readRawTextFile(getResources(), resId));
        return root;
    }
}
