/*
 * Starts the app the way a user would, against the local backend, and reports what ends up on
 * screen instead of asserting anything. Any activity that finishes itself at launch, such as
 * MainActivity handing a fresh profile to onboarding, is followed to the activity it started until
 * one stays open. After five seconds of looper time, it prints the visible texts and draws the
 * decor view into a PNG under the build directory.
 */
package com.tordevo.kookmetaanbiedingen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendStandIn;

/**
 * The start (see README): the app in its host, Robolectric, against the backend stand-in. Prints
 * the texts the screen shows and writes target/screen.png. Not a test: it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = AppHost.startBackend();
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Loops because one redirect can lead to another; startNext sets each next activity up
            // to resumed.
            while (activity.isFinishing()) {
                activity = AppHost.startNext(activity);
            }
            AppHost.waitFor(5000, () -> false);
            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            System.out.print(AppHost.texts(screen));
            // NATIVE graphics mode and the fixed qualifiers give the views real pixel sizes; at
            // xhdpi's scale of 2, 360 by 640 dp is 720 by 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("build.dir", "target"), "screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // The backend is stopped even if start-up or writing the file throws, since this class
            // has no AppTestCase to do it.
            backend.stop();
        }
    }
}
