/*
 * Text item that flips its selected state on every click, including programmatic performClick
 * calls, so the selection drives its state-list appearance.
 */
package ru.evdenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Fuel item of PagePetrolSelect: every click switches its selected state. The page sets no
 * listener; it restores a stored choice with performClick() and reads isSelected().
 */
public class MenuPetrolView extends TextView {

    public MenuPetrolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Taps reach performClick only on a clickable view.
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        setSelected(!isSelected());
        return super.performClick();
    }
}
