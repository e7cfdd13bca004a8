/*
 * Each pass of the loop builds the activity named by intent, draws its window and takes the next
 * intent from it. The walk stops the first time an activity starts nothing.
 */
package com.DalnoLio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the phone's launcher. It resolves the MAIN/LAUNCHER activity from the manifest,
 * starts it, then each activity that the shown one asks for, and writes each screen to a PNG under
 * target/screens. Not a test; run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void launch() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        // The resolved name is set on the intent because the loop reads the class from
        // intent.getComponent().
        intent.setClassName(app, launcher.activityInfo.name);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int n = 1; intent != null; n++)
        {
            // The class must exist and extend Activity, or the walk stops with an exception.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The activity gets the intent that started it, so extras set by the previous screen
            // reach it.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            View screen = activity.getWindow().getDecorView();
            // Sized to the decor view after setup. Under NATIVE graphics mode, draw paints real
            // pixels into the bitmap.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // n numbers the files in launch order: 1- with the launcher's class name first, then
            // 2- for the screen it starts, and so on.
            File png = new File(dir, n + "-" + type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Prints each path so the run's output lists the files written.
            System.out.println(png.getAbsolutePath());
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
