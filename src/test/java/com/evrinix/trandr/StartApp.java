/*
 * Boots the app under Robolectric as a launcher tap would, then reports what its first screen
 * shows. It asks the package manager for the launcher activity, runs that activity through setup
 * and walks its content tree for visible text. It then draws the whole decor view into a bitmap.
 * Native graphics mode is what lets that draw render the screen's pixels.
 */
package com.evrinix.trandr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: the replacement server, then the manifest's launcher activity, its texts printed and
 * its picture saved as target/start-screen.png. Not named *Test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Brought up before the activity, because setup runs the lifecycle through resume and any
        // request made there needs the server running.
        Backend.server();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first match; with no launcher activity in the manifest it throws
        // IndexOutOfBoundsException.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the views are attached
        // and laid out before they are read below.
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        System.out.println("Started " + cls.getName());
        // The walk starts at android.R.id.content, so only the app's own views are printed, not
        // the window decor's.
        printTexts(activity.findViewById(android.R.id.content));

        View decor = activity.getWindow().getDecorView();
        // Sized from the decor view after setup; a zero width or height would make createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that prints the text of each non-empty TextView, indented two spaces;
     * buttons and edit fields are TextViews too, so they print as well. A view that is not VISIBLE
     * returns at once, so none of its children are visited.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
