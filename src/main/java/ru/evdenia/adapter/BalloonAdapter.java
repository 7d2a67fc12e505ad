/*
 * Builds the map's info-window view from a marker's snippet and title, and hides the title and its
 * delimiter when the title is empty.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import ru.evdenia.R;
import ru.evdenia.textcontains.TextViewBase;
import ru.evdenia.utils.ToolBox;

public class BalloonAdapter implements GoogleMap.InfoWindowAdapter {
    private LayoutInflater inflater;

    public BalloonAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returning null here leaves the window to getInfoWindow, which supplies the whole frame.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A fresh view is inflated on each call, so no view is shared between markers.
        View v = inflater.inflate(R.layout.map_balloon, null);
        // A null marker gets the inflated layout with no text filled in.
        if (marker != null) {
            TextViewBase text = (TextViewBase) v.findViewById(R.id.mb_text);
            text.setTransliterateText(marker.getSnippet());

            TextViewBase title = (TextViewBase) v.findViewById(R.id.mb_title);
            View delim = v.findViewById(R.id.mb_delim);
            if (ToolBox.isEmpty(marker.getTitle())) {
                title.setVisibility(View.GONE);
                delim.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                delim.setVisibility(View.VISIBLE);
                title.setTransliterateText(marker.getTitle());
            }
        }
        return v;
    }

}
