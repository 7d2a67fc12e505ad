/*
 * Wraps the map view created by MapFragment in a FrameLayout. The wrapper's dispatchTouchEvent
 * hands each event to the listener first and then dispatches it as usual. The listener is read on
 * every event, so it can be set or cleared at any time after the view exists.
 */
package ru.evdenia.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.androidmapsextensions.MapFragment;

/**
 * Map fragment that reports the raw touches on the map to a listener (MainActivity releases the
 * position hold on a drag). The map still gets every event.
 */
public class TouchableMapFragment extends MapFragment {

    private View.OnTouchListener onTouchListener;

    public void setOnTouchListener(View.OnTouchListener listener) {
        onTouchListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        TouchableWrapper wrapper = new TouchableWrapper(inflater.getContext());
        wrapper.addView(mapView);
        return wrapper;
    }

    private class TouchableWrapper extends FrameLayout {

        TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (onTouchListener != null) {
                // The listener's return value is ignored, so it cannot consume or block an event.
                onTouchListener.onTouch(this, event);
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
