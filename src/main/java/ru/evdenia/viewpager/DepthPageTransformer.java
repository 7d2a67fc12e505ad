/*
 * ViewPager calls transformPage for each page as it scrolls. Position is 0 for the page in place,
 * negative to the left and positive to the right. From that, the transformer sets the page's
 * alpha, translation and scale.
 */
package ru.evdenia.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * "Depth" page animation: the page leaving to the left slides away normally, while the page on the
 * right stays in place behind it, fading out and shrinking toward MIN_SCALE.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen.
            page.setAlpha(0);
        } else if (position <= 0) {
            // The current page, or the one leaving to the left: moves with the scroll.
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            // The page on the right: its translation cancels the scroll, so it stays put.
            page.setAlpha(1 - position);
            page.setTranslationX(page.getWidth() * -position);
            // Example: position 0.5 gives alpha 0.5, translation −0.5·width and scale 0.75 +
            // 0.25·0.5 = 0.875.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
