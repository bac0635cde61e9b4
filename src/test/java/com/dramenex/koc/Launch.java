/*
 * Runs the app end to end under Robolectric, with StubServer started first. It resolves the
 * launcher intent from the package manager, builds that activity, waits for the activity it
 * starts, and builds that one too. The second screen's decor view is then walked for visible texts
 * and drawn into a bitmap, which is saved as a PNG under target. The class-level qualifiers fix
 * the screen size, and native graphics mode is what lets draw produce real pixels.
 */
package com.dramenex.koc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start example (README, "Start"): mvn -q test -Dtest=Launch. Robolectric is the device and
 * stubs/server the backend. It launches the manifest's launcher activity, follows it to the screen
 * it opens, prints that screen's texts and writes a screenshot of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity start = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        // The launcher may start its next activity only after background work, so this waits for
        // the shadow to record a started intent. Robolectric records that intent without running
        // it, which is why the next line builds the activity by hand.
        Intent next = Await.until(() -> shadowOf(start).getNextStartedActivity());
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        View root = screen.getWindow().getDecorView();
        System.out.println("=== " + launcher.getComponent().getShortClassName() + " opened "
                + next.getComponent().getShortClassName() + ":");
        printTexts(root);
        // The qualifiers give a 360 by 640 dp screen at xhdpi, which is two pixels per dp, so the
        // decor view and this bitmap come to about 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs does nothing when target already exists; without it, opening the stream below
        // fails with FileNotFoundException on a fresh checkout.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/screen.png");
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Loads the class named in the intent's component and narrows it to an Activity subclass;
        // a name that is not an Activity throws ClassCastException here.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Each shown text, or the hint of an empty field. */
    private static void printTexts(View view) {
        // Skips hidden views and views laid out at zero width, so only what the screenshot can
        // show is printed.
        if (view instanceof TextView && view.isShown() && view.getWidth() > 0) {
            TextView textView = (TextView) view;
            // An empty field falls back to its hint, which is printed in brackets to tell it apart
            // from typed text; an empty field hinted Password prints [Password].
            CharSequence text = textView.length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println(textView.length() > 0 ? text : "[" + text + "]");
            }
        }
        // Recurses depth first in child order, so texts print top to bottom in the order the
        // layout declares them.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
