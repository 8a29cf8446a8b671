/*
 * A command-line entry point that renders one activity headlessly. main hands the chosen name to
 * the single test through a system property, runs this class with JUnitCore and turns the result
 * into the exit status. The test loads the class by name, resumes it, prints visible texts and
 * then draws the decor view into a PNG.
 */
package com.allevia.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the launcher activity named on the command line under Robolectric, prints the texts shown
 * and saves the screen as target/NAME.png. Not a test: surefire leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // Turns off Robolectric's preinstrumented Android jars, so the framework classes are
        // instrumented at run time.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnitCore calls the test method without arguments, so the name crosses over as a system
        // property; PrayerActivity is the default.
        System.setProperty("start.activity", args.length > 0 ? args[0] : "PrayerActivity");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exits with 1 when any failure was printed above, so scripts can detect a broken screen.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "PrayerActivity");
        // The package is chosen by prefix: PrayerSettingsActivity loads from prayer, and any name
        // not starting with Prayer loads from reciters.
        String folder = name.startsWith("Prayer") ? "prayer." : "reciters.";
        Class<? extends Activity> type = Class.forName("com.allevia.quran." + folder + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Runs work the activity posted to the main looper, so the views hold their values before
        // they are printed and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // A dialog has its own window, outside the activity's decor view, so its texts are printed
        // separately.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("-- dialog --");
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        // The decor view must already be laid out: a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must exist, or opening the file throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name + ".png");
    }

    private static void print(View view) {
        // Only shown, non-empty TextViews print; buttons are TextViews, so their labels print too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Depth-first, children in index order, so the output follows the layout tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
