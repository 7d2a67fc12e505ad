/*
 * Starts the servers and the launcher activity, prints every text on the first screen, then draws
 * the window's decor view into an ARGB_8888 bitmap and writes it out as a PNG.
 */
package ru.evdenia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric, from the launcher activity as Android would; prints the texts the
 * screen shows and writes target/start.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppTestSupport.startServers();
        Activity activity = AppTestSupport.launchApp();
        // The condition is already true, so this call checks it once and does no real waiting.
        AppTestSupport.waitUntil("the first screen", () -> true);

        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        for (String text : AppTestSupport.screenTexts(activity)) {
            System.out.println("  " + text);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height, and the NATIVE graphics
        // mode lets draw() paint real pixels into it.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The try-with-resources block closes the stream even if compress throws. The target
        // directory must already exist, or the constructor throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the encoder ignores the quality value of 100.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
