/*
 * Runs the demo activity under Robolectric on a simulated 1280x800 dp landscape mdpi screen with
 * native graphics, so drawing produces real pixels. setup() drives the activity to resumed. The
 * test then idles a static background looper and the main looper in turns. It prints each child of
 * the content view with its bounds and the fragment registered under its id. Finally it draws the
 * decor view into a bitmap and writes it as a PNG.
 */
package com.htc.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the example app under Robolectric, the host here: builds MfDemoActivity, runs it to
 * resumed, prints its panes and the fragments in them, and writes a screenshot of its window to
 * target/mfdemo.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MfDemoStart {

    @Test
    public void start() throws Exception {
        MfDemoActivity activity = Robolectric.buildActivity(MfDemoActivity.class).setup().get();
        // The carousel's task provider answers on its worker thread; its replies run on the main one.
        Field worker = Class.forName("com.htc.fragment.content.AsyncQueryHandler").getDeclaredField("sLooper");
        worker.setAccessible(true);
        // Three rounds alternate the two loopers, so work each one posts to the other gets run in
        // turn. Each main-looper idle also advances the clock 300 ms, which lets delayed posts
        // run.
        for (int i = 0; i < 3; i++) {
            // sLooper is a static field, hence get(null).
            shadowOf((Looper) worker.get(null)).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }

        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("MfDemoActivity resumed: " + activity.isResumed() + ", panes shown: " + activity.getCurrentRectsNum());
        for (int i = 0; i < content.getChildCount(); i++) {
            View pane = content.getChildAt(i);
            // A pane's view id serves as a fragment container id. A pane with no fragment in it
            // prints as "-".
            Fragment fragment = activity.getFragmentManager().findFragmentById(pane.getId());
            System.out.println("pane " + i + " [" + pane.getLeft() + "," + pane.getTop() + " " + pane.getWidth() + "x"
                    + pane.getHeight() + "]: " + (fragment == null ? "-" : fragment.getClass().getSimpleName()));
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must already be measured
        // and laid out. A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. The target directory must
        // already exist, or FileOutputStream throws.
        File file = new File("target/mfdemo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
