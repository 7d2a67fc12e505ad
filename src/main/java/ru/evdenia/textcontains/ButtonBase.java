/*
 * Has only the inflation constructor, so it is built from layout XML, not from code.
 */
package ru.evdenia.textcontains;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button; layouts declare it by this name.
 */
public class ButtonBase extends Button {

    public ButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
