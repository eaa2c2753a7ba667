/*
 * Runs the app headless under Robolectric from a plain main method. main hands its arguments over
 * through a system property, runs the launch test with JUnit and exits with 0 on success or 1
 * otherwise. launch picks the start activity, then for each remaining argument clicks the view
 * with that id name and follows any activity the click starts. After the start and after each
 * click, it prints the view tree and saves a screenshot. start builds and resumes an activity and
 * drains the main looper; show and print write the output.
 */
package net.ixsaza.pi3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start: boots Robolectric, starts the manifest's MAIN/LAUNCHER activity (or the
 * activity given with --activity=class), prints its view tree and writes a PNG of the screen to
 * target/screen-N.png. Further arguments are view id names to click, one after the other; an
 * activity that a click starts is followed. Run through exec-maven-plugin (see README), not by Surefire.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static void main(String[] args) {
        // launch() runs in Robolectric's sandbox, whose own copy of this class sees no field set here
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = null;
        int step = 0;
        // With no arguments the property is "", which splits into one empty string; the click loop
        // skips it.
        String[] args = System.getProperty("launcher.args", "").split("\n");
        for (String arg : args) {
            if (arg.startsWith("--activity=")) {
                String name = arg.substring("--activity=".length());
                // A name starting with "." is taken relative to the package: ".MainActivity"
                // becomes pkg + ".MainActivity". If --activity= is given more than once, the last
                // one wins.
                intent = new Intent().setClassName(pkg, name.startsWith(".") ? pkg + name : name);
            }
        }
        if (intent == null) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) {
                throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            }
            // When several activities match, only the first one the package manager returns is
            // used.
            intent = main.setClassName(pkg, found.get(0).activityInfo.name);
        }
        Activity activity = start(intent);
        show(activity, step++);
        for (String arg : args) {
            if (arg.isEmpty() || arg.startsWith("--")) {
                continue;
            }
            // getIdentifier gives 0 for an unknown name, and findViewById is not tried then.
            // Either kind of miss stops the run with an exception.
            int id = activity.getResources().getIdentifier(arg, "id", pkg);
            View view = id == 0 ? null : activity.getWindow().getDecorView().findViewById(id);
            if (view == null) {
                throw new IllegalArgumentException("no view with id " + arg + " in " + activity.getClass().getName());
            }
            System.out.println("> click " + arg);
            view.performClick();
            // Idling runs the work the click posted to the main thread, before the started
            // activity is read and the screen is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only intents naming a component are followed. An implicit intent leaves the current
            // activity in place, and its screen is still captured.
            if (next != null && next.getComponent() != null) {
                activity = start(next);
            }
            show(activity, step++);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("> start " + cls.getName());
        // setup() takes the activity through create, start and resume to a visible state, and
        // idling then runs what those callbacks posted.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void show(Activity activity, int step) throws Exception {
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // A decor view that is not yet laid out reports a size of 0, so 480x800 is used to keep
        // createBitmap from getting a zero size.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Steps count from 0: the first screen is screen-0.png and the one after the Nth click is
        // screen-N.png. The target directory must already exist, or FileOutputStream throws.
        File file = new File("target", "screen-" + step + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("> screen written to " + file.getPath());
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // Ids whose top byte is 0x7f belong to the app's own resources and are shown by entry
            // name; for example, 0x7f0a0012 >>> 24 is 0x7f. Other ids, framework ones included,
            // print as decimal numbers.
            line.append(" #").append((view.getId() >>> 24) == 0x7f
                    ? view.getResources().getResourceEntryName(view.getId()) : String.valueOf(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
