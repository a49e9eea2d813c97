/*
 * Opens the launcher from the package's launch intent, taps its first row, checks that the started
 * intent names Audio476117, and then builds that screen itself. show is called for each activity;
 * it prints the title and the visible texts, then draws the decor view into a bitmap and writes it
 * as a PNG. GraphicsMode NATIVE lets the draw produce real pixels.
 */
package com.ixtavio.pro.pubgringtonesfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher does, in Robolectric: prints the texts a user sees on the
 * launcher and on the screen that its first entry opens, and writes both as PNGs under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void launcherOpensTheTappedScreen() throws Exception {
        AppHost host = new AppHost();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        show(launcher, "launcher");
        ListView list = launcher.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Robolectric only records the started intent, so the next line builds the screen from it.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio476117.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(Audio476117.class, opened).setup().get();
        // deliver runs the work the new screen queued, so its texts are in place before they are
        // printed and drawn.
        host.deliver();
        show(screen, "Audio476117");
        // This test has no @After, so broadcast state is reset at its end.
        AppHost.resetBroadcasts();
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        printTexts(root);
        // createBitmap throws if the width or height is 0, so the decor view must already be laid
        // out by setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text falls through to its content description, printed in
        // brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
