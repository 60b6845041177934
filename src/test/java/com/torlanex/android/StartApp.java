/*
 * Launches one activity under Robolectric and fully sets it up. It then lays out its window at a
 * fixed 1080 × 1920 size and draws it into a bitmap saved as a PNG. It walks the view tree to
 * print every visible text. The run fails only if no visible `TextView` holds text.
 */
package com.torlanex.android;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric the way the launcher does: creates the application, launches
 * MainActivity (or the activity named by -Dactivity=...), saves a screenshot to
 * target/screenshots/ and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The class name comes from the `activity` system property, falling back to the main
        // activity.
        String name = System.getProperty("activity", "com.torlanex.android.ui.MainActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
        // `setup()` takes the activity through create, start and resume; idling the main looper
        // afterwards runs work those steps posted.
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // An exact measure and layout give the decor view the screenshot's size, independent of
        // the emulated display.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Drawing into a real bitmap relies on the `NATIVE` graphics mode set on the class.
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + activityClass.getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screenshot: " + file.getAbsolutePath());
        System.out.println("Texts on screen: " + texts);
        assertFalse(texts.isEmpty());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not `VISIBLE` is skipped along with its whole subtree, so texts inside
        // hidden containers are not listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses such as buttons and edit fields count as `TextView`; empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
