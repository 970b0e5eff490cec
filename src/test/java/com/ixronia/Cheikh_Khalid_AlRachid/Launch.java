/*
 * Launches one launcher screen under Robolectric and records what it shows, for a person to read
 * rather than to assert on. The screen's simple class name is resolved in this package, started
 * through Harness with an explicit MAIN intent, and given time to settle. Its recycler rows are
 * then flattened to their visible texts and printed, and the whole decor view is drawn into a
 * bitmap and saved as PNG under target. The run ends by stopping PodcastHost.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches the launcher screen named by -Dscreen (Podcast32594 or Podcast32595) through
 * the harness, lets it settle, prints what the screen shows and writes target/SCREEN.png.
 * Run: mvn -q test -Dtest=Launch -Dscreen=Podcast32595
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // With no -Dscreen the default is used. The value is appended to this package name, so it
        // must be the simple name of an Activity here; anything else fails in Class.forName or in
        // asSubclass.
        String screen = System.getProperty("screen", "Podcast32595");
        Harness harness = new Harness();
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        Activity activity = harness.launch(type, new Intent(Intent.ACTION_MAIN).setClassName(harness.app, type.getName()));
        harness.settle();
        System.out.println("Screen: " + screen);
        System.out.println("Title: " + activity.getTitle());
        ViewGroup list = activity.findViewById(R.id.recycler);
        // Steps down through single-child ViewGroup wrappers, so a recycler holding one layout
        // that holds three rows prints three rows, not one. A list whose only row is itself a
        // ViewGroup is stepped into as well.
        while (list != null && list.getChildCount() == 1 && list.getChildAt(0) instanceof ViewGroup) {
            list = (ViewGroup) list.getChildAt(0);
        }
        // With no R.id.recycler view, list is null and no rows are printed.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of zero, which a decor view that was never laid
        // out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        podcasthost.PodcastHost.stop();
    }

    /**
     * Depth-first walk in child order. It keeps only visible TextViews with non-empty text, and
     * returns the same list it was given.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
