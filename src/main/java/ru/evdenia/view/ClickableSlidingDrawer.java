/*
 * Decides once per gesture, on the touch down, whether the touch lands on the registered handle
 * button. For such a gesture no event is intercepted, so each one travels to the button; any other
 * gesture is handled by SlidingDrawer. getButtonRect maps the button's hit area into this drawer's
 * coordinates for that test.
 */
package ru.evdenia.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * SlidingDrawer whose handle may hold a button: a touch that starts on the button, while the
 * button has a click listener, goes to the button instead of dragging or toggling the drawer.
 */
public class ClickableSlidingDrawer extends SlidingDrawer {

    private SlidingButton handleButton;
    /** True while the current gesture belongs to the handle button. */
    private boolean buttonTouch;
    /**
     * Reused by every getButtonRect call.
     */
    private final Rect buttonRect = new Rect();

    public ClickableSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHandleButton(SlidingButton button) {
        handleButton = button;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The button's listener is set only while the drawer is open; without it the handle
            // area works as usual.
            buttonTouch = handleButton != null && handleButton.getVisibility() == VISIBLE
                    && handleButton.hasOnClickListeners()
                    && getButtonRect().contains((int) event.getX(), (int) event.getY());
        }
        // The flag is copied before the reset, so the closing up or cancel event of a button
        // gesture is also passed through.
        boolean forButton = buttonTouch;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            buttonTouch = false;
        }
        // Not intercepting lets the event reach the handle's children, the button among them.
        return !forButton && super.onInterceptTouchEvent(event);
    }

    /**
     * The button's hit rectangle in this drawer's coordinates.
     */
    private Rect getButtonRect() {
        // getHitRect gives the rectangle in the button's parent's coordinates. Each ancestor up to
        // this drawer then adds its position minus its scroll. If the button is not inside this
        // drawer, the walk ends at the root.
        handleButton.getHitRect(buttonRect);
        View parent = (View) handleButton.getParent();
        while (parent != null && parent != this) {
            buttonRect.offset(parent.getLeft() - parent.getScrollX(), parent.getTop() - parent.getScrollY());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        return buttonRect;
    }
}
