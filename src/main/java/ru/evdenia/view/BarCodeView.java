/*
 * Renders the held code as a Code 39 barcode on every draw. setCode stores a copy with whitespace
 * removed and invalidates the view. onDraw uppercases the code and keeps only characters found in
 * ALPHABET. It then wraps them in '*', lays out every bar and gap in abstract modules, and scales
 * the modules to the view's width. The code field is the only state the two methods share.
 */
package ru.evdenia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a code as a Code 39 barcode: black bars on white, stretched to the view width, framed by
 * '*' start/stop characters and quiet zones. Characters Code 39 has no pattern for are skipped.
 */
public class BarCodeView extends View {

    /** Code 39 alphabet; the pattern of ALPHABET.charAt(i) is PATTERNS[i]. */
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%*";

    /**
     * Nine elements per character, bar first and alternating bar/space, read from the highest bit:
     * 1 is a wide element, 0 a narrow one. Each pattern has exactly three wide elements.
     */
    private static final int[] PATTERNS = {
            0x034, 0x121, 0x061, 0x160, 0x031, 0x130, 0x070, 0x025, 0x124, 0x064, // 0-9
            0x109, 0x049, 0x148, 0x019, 0x118, 0x058, 0x00D, 0x10C, 0x04C, 0x01C, // A-J
            0x103, 0x043, 0x142, 0x013, 0x112, 0x052, 0x007, 0x106, 0x046, 0x016, // K-T
            0x181, 0x0C1, 0x1C0, 0x091, 0x190, 0x0D0, 0x085, 0x184, 0x0C4, 0x0A8, // U-Z - . space $
            0x0A2, 0x08A, 0x02A, 0x094 // / + % *
    };

    private static final int NARROW = 1;
    private static final int WIDE = 3;
    /** Modules of one character: 6 narrow + 3 wide elements. */
    private static final int CHAR_MODULES = 6 * NARROW + 3 * WIDE;
    private static final int QUIET_ZONE = 10;

    private final Paint paint = new Paint();
    private String code = "";

    public BarCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sets the code to draw; whitespace is dropped.
     */
    public void setCode(String code) {
        this.code = code == null ? "" : code.replaceAll("\\s", "");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);

        // A '*' in the code is dropped because it is reserved for start and stop. If nothing else
        // survives, only the white background is drawn.
        StringBuilder symbols = new StringBuilder("*");
        String upper = code.toUpperCase();
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            if (c != '*' && ALPHABET.indexOf(c) >= 0) {
                symbols.append(c);
            }
        }
        if (symbols.length() == 1) {
            return;
        }
        symbols.append('*');

        // Characters are separated by one narrow space.
        int count = symbols.length();
        // Example: code "12" becomes "*12*", so count is 4. CHAR_MODULES is 15, so 2·10 + 4·15 +
        // 3·1 = 83 modules, and an 830 px view gives 10 px per module.
        int totalModules = 2 * QUIET_ZONE + count * CHAR_MODULES + (count - 1) * NARROW;
        float module = (float) getWidth() / totalModules;
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();

        // x counts modules from the left edge and starts after the left quiet zone. The right
        // quiet zone is the width left over at the end.
        int x = QUIET_ZONE;
        for (int i = 0; i < count; i++) {
            int pattern = PATTERNS[ALPHABET.indexOf(symbols.charAt(i))];
            for (int element = 0; element < 9; element++) {
                // Element 0 reads bit 8 and element 8 reads bit 0. Even elements are bars and are
                // drawn; odd elements are spaces and only advance x.
                int width = ((pattern >> (8 - element)) & 1) == 1 ? WIDE : NARROW;
                if (element % 2 == 0) {
                    // Each edge is rounded from its own module position rather than from summed
                    // rounded widths, so rounding error does not build up along the code.
                    canvas.drawRect(Math.round(x * module), top, Math.round((x + width) * module), bottom, paint);
                }
                x += width;
            }
            x += NARROW;
        }
    }
}
