/*
 * Builds a section header in code by inflating row_delim into itself and keeping its top line,
 * title and bottom line. The setters change the title and show or collapse each line.
 */
package ru.evdenia.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.evdenia.R;

/**
 * Section header of lists: a title between an optional top and bottom line. Both lines show by
 * default.
 */
public class RowDelim extends LinearLayout {

    private final View topLine;
    private final TextView text;
    private final View botLine;

    /**
     * Only a Context constructor exists, so the header is created with new rather than from layout
     * XML.
     */
    public RowDelim(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.row_delim, this);
        topLine = findViewById(R.id.rdl_top_line);
        text = (TextView) findViewById(R.id.rdl_text);
        botLine = findViewById(R.id.rdl_bot_line);
    }

    public void setText(int resId) {
        text.setText(resId);
    }

    public void setText(String value) {
        text.setText(value);
    }

    public void showLineTop(boolean show) {
        // GONE rather than INVISIBLE, so a hidden line takes no space.
        topLine.setVisibility(show ? VISIBLE : GONE);
    }

    public void showLineBot(boolean show) {
        botLine.setVisibility(show ? VISIBLE : GONE);
    }
}
