/*
 * Watches every touch event in both onInterceptTouchEvent and onTouchEvent before ViewPager sees
 * it, and remembers where the finger went down. When a drag from that point passes the touch slop
 * outward at an edge page, the listener is called. The reported flag limits this to one call until
 * the next touch down.
 */
package ru.evdenia.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager that reports a drag past its first page (to the right) or past its last page (to the
 * left), once per gesture.
 */
public class SwipeOutViewPager extends ViewPager {

    public interface OnSwipeOutListener {
        void onSwipeOutAtStart();

        void onSwipeOutAtEnd();
    }

    private OnSwipeOutListener onSwipeOutListener;
    private final int touchSlop;
    private float startX;
    private boolean reported;

    public SwipeOutViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        onSwipeOutListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        checkSwipeOut(event);
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        checkSwipeOut(event);
        return super.onTouchEvent(event);
    }

    /**
     * Called before ViewPager handles the event, so the current item is still the page the drag
     * started on.
     */
    private void checkSwipeOut(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                reported = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // An event seen twice, through both intercept and touch, is harmless because
                // reported blocks a second report.
                if (reported || onSwipeOutListener == null || getAdapter() == null) {
                    break;
                }
                float dx = event.getX() - startX;
                int current = getCurrentItem();
                // Example: with a 16 px slop on the first page, a finger 20 px right of its start
                // gives dx 20 and reports the start. With an empty adapter, count − 1 is −1, so
                // only the start case can fire.
                if (current == 0 && dx > touchSlop) {
                    reported = true;
                    onSwipeOutListener.onSwipeOutAtStart();
                } else if (current == getAdapter().getCount() - 1 && dx < -touchSlop) {
                    reported = true;
                    onSwipeOutListener.onSwipeOutAtEnd();
                }
                break;
        }
    }
}
