/*
 * TextView for server texts and bundled fonts. The two text setters pass the text through
 * Transliterator's transliterate or smartTransliterate before setText, so the result depends on
 * the language at the moment of the call. setFont looks in the static FONTS cache and calls
 * loadFont only on a miss. loadFont copies the raw font into the cache directory once and builds a
 * Typeface from that file.
 */
package ru.evdenia.textcontains;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.evdenia.Transliterator;

/**
 * TextView that can show server texts transliterated for the device language and use a font
 * bundled as a raw resource.
 */
public class TextViewBase extends TextView {

    private static final String TAG = "TextViewBase";

    /** Fonts already loaded, by raw resource id. */
    private static final SparseArray<Typeface> FONTS = new SparseArray<Typeface>();

    public TextViewBase(Context context) {
        super(context);
    }

    public TextViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransliterateText(String text) {
        setText(Transliterator.INSTANCE.transliterate(text));
    }

    public void setSmartTransliterateText(String text) {
        setText(Transliterator.INSTANCE.smartTransliterate(text));
    }

    /**
     * Applies the font stored in res/raw under the given id. A font that cannot be read leaves the
     * current typeface.
     */
    public void setFont(int rawResId) {
        // The cache is keyed by raw resource id and shared by all instances for the life of the
        // process. A failed load is not cached, so it is tried again on the next call.
        Typeface typeface = FONTS.get(rawResId);
        if (typeface == null) {
            typeface = loadFont(getContext(), rawResId);
            if (typeface == null) {
                return;
            }
            FONTS.put(rawResId, typeface);
        }
        setTypeface(typeface);
    }

    /**
     * Typeface reads fonts only from files or assets, so the raw resource is copied once into the
     * cache directory.
     */
    private static Typeface loadFont(Context context, int rawResId) {
        // The file name carries the resource id, so id 42 maps to font_42.ttf. A file left by an
        // earlier run is reused without copying.
        File file = new File(context.getCacheDir(), "font_" + rawResId + ".ttf");
        try {
            if (!file.exists()) {
                InputStream in = context.getResources().openRawResource(rawResId);
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    // Both streams are closed in finally, so they are released even when a read or
                    // write fails partway.
                    in.close();
                    out.close();
                }
            }
            return Typeface.createFromFile(file);
        } catch (IOException | RuntimeException e) {
            // createFromFile throws a RuntimeException for a file that is not a font.
            Log.e(TAG, "font " + rawResId + " not loaded", e);
            // Deleting the file makes the next attempt copy the resource again instead of reusing
            // a partial or unreadable file.
            file.delete();
            return null;
        }
    }
}
