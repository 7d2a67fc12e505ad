/*
 * Plain image button type, kept separate so a ClickableSlidingDrawer can take it as its handle
 * button.
 */
package ru.evdenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Button placed inside the handle of a ClickableSlidingDrawer (see addHandleButton).
 */
public class SlidingButton extends ImageButton {

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
