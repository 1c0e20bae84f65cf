/*
 * Starts MainActivity with native graphics on a 360x900dp xhdpi screen, against the backend that
 * TestEnv starts first. It waits for a school name to appear among the texts of the view tree,
 * then prints every text it finds. Finally it draws the decor view into a bitmap and saves it as a
 * PNG; the wait is the only check.
 */
package com.fenretia.www;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: the backend stand-in, then MyApplication and MainActivity under Robolectric.
 * Prints the texts of the home screen and writes target/app-start.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp-xhdpi")
public class AppStart {

    @BeforeClass
    public static void startBackend() {
        TestEnv.backend();
    }

    @Test
    public void start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View decor = activity.getWindow().getDecorView();
        // The second argument gives the wait 20000 instead of the default used elsewhere.
        TestEnv.until(() -> TestEnv.texts(decor).contains("哈佛大学"), 20000);
        TestEnv.until(() -> true);
        System.out.println("== Fenretia home screen ==");
        for (String text : TestEnv.texts(decor)) {
            System.out.println(text);
        }
        // createBitmap rejects a width or height of zero, so 720x1280 is used if the decor was
        // never laid out; 360dp at xhdpi is also 720px.
        int w = decor.getWidth() > 0 ? decor.getWidth() : 720;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or FileOutputStream throws.
        File out = new File("target/app-start.png");
        // try-with-resources closes the stream even when compress fails.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
