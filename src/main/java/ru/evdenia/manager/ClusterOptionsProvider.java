/*
 * Builds the icon for each map cluster. It copies the icn_map_cluster bitmap, which is decoded
 * once in the constructor, and draws the marker count in the middle in white bold text. The text
 * size is tied to the bitmap height, so it scales with the density of the resource.
 */
package ru.evdenia.manager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

import ru.evdenia.R;

/**
 * Icon of a cluster marker: the cluster picture with the number of its markers in the middle.
 */
public class ClusterOptionsProvider implements com.androidmapsextensions.ClusterOptionsProvider {

    private final Bitmap base;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClusterOptionsProvider(Resources resources) {
        base = BitmapFactory.decodeResource(resources, R.drawable.icn_map_cluster);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        // Text height is 40% of the bitmap: a bitmap 100 px high gives a 40 px text size.
        paint.setTextSize(base.getHeight() * 0.4f);
    }

    @Override
    public ClusterOptions getClusterOptions(List<Marker> markers) {
        // A mutable copy is needed because Canvas draws only into mutable bitmaps. Drawing on the
        // copy leaves base unchanged for the next cluster.
        Bitmap bmp = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmp);
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the glyphs are centred. With height 100, ascent -30 and descent 8, y is 50 + 11 = 61.
        float y = bmp.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(String.valueOf(markers.size()), bmp.getWidth() / 2f, y, paint);
        return new ClusterOptions().icon(BitmapDescriptorFactory.fromBitmap(bmp));
    }
}
