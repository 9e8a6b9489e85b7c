/*
 * Starts the TestHost first, so screens that reach the server get answers. It then follows each
 * launched activity that finishes itself by building the activity named in its last started
 * intent. The loop stops at the first activity that stays open or starts nothing, and that
 * activity is drawn into a PNG.
 */
package com.iot.tn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.iot.tn.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): opens the launcher activity as Android would, follows the screens
 * it starts, and writes a screenshot of the one that stays to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestHost.startHost();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        // The loop continues only while the current activity is finishing and has started another
        // one.
        while (activity.isFinishing() && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Idling runs pending posts before drawing, so the screenshot shows the settled layout.
        ShadowLooper.idleMainLooper();
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the screenshot covers the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The absolute path is printed below so the file can be found whatever the working
        // directory is.
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + activity.getClass().getSimpleName() + ", screenshot: " + file);
    }
}
