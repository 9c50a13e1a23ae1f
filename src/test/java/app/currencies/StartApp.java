/*
 * Starts the app at a fixed phone-sized configuration with native graphics. It prints the visible
 * texts of the whole window and saves a PNG of its drawn frame to target/screenshot.png.
 */
package app.currencies;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app on the stand-in servers, prints its screen and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity a = Screens.start();
        View root = a.getWindow().getDecorView();
        System.out.println(Screens.text(root));
        // The decor view is sized by the configured qualifiers, so the bitmap matches the
        // simulated screen.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // A real frame runs the pre-draw pass first; single-line centred texts scroll into place there.
        root.getViewTreeObserver().dispatchOnPreDraw();
        root.draw(new Canvas(b));
        // FileOutputStream throws if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
