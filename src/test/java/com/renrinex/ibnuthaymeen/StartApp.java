/*
 * Launches the app's LAUNCHER activity under Robolectric with native graphics on a 360x640dp xhdpi
 * screen. It then draws the activity's window into a bitmap and writes that bitmap out as a PNG.
 * The output path comes from the start.png system property, or is target/start.png when that
 * property is unset.
 */
package com.renrinex.ibnuthaymeen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renrinex.ibnuthaymeen.server.StubServer;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would (the manifest's LAUNCHER activity) and saves a picture of its window.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that matches the launcher intent; with no match, get(0) throws
        // and the test fails.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // visible() attaches the window so the decor view gets measured and laid out; without it
        // the width and height below would be 0 and createBitmap would throw.
        Activity activity = Robolectric.buildActivity(activityClass).setup().visible().get();
        // Runs the tasks the activity posted to the main looper, so the picture shows their
        // results.
        ShadowLooper.idleMainLooper();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the start screen to " + file);
    }
}
