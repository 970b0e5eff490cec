/*
 * Checks that the root layouts of the list and episode screens paint their scrim colour over the
 * window-inset strips and nowhere else. The list screen is checked first; clicking its first row
 * opens the episode screen, which is checked after the harness sees it on top. assertScrim renders
 * the whole decor view before and after dispatching insets to the root. It then compares sample
 * pixels: inside each strip the new pixel must equal the scrim blended over the old one, and just
 * past each strip it must be unchanged.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens' scrim-inset root layouts paint their drawable over the insets they get. */
@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsTest {

    @Test
    public void rootLayoutsPaintTheScrimOverTheInsetStripsOnly() throws Exception {
        Harness harness = new Harness();
        Podcast32595 list = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        assertScrim(list, ScrimInsetsFrameLayout.class);
        list.onItemClick(0);
        harness.await("episode screen", () -> harness.top() instanceof Podcast32595_Episode);
        assertScrim(harness.top(), ScrimInsetsLinearLayout.class);
    }

    private static void assertScrim(Activity screen, Class<? extends ViewGroup> type) {
        // The content frame's first child is the layout the screen set as its content view.
        View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The exact class is required; a subclass would fail.
        assertEquals(type, root.getClass());
        View decor = screen.getWindow().getDecorView();
        // This snapshot is the reference both for the blended colour and for the unchanged pixels.
        Bitmap before = draw(decor);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(10, 24, 12, 48)).build());
        Bitmap after = draw(decor);
        int[] xy = new int[2];
        // Window coordinates match the decor bitmap, which is drawn from the decor's own origin.
        root.getLocationInWindow(xy);
        int left = xy[0], top = xy[1], right = left + root.getWidth(), bottom = top + root.getHeight();
        int scrim = screen.getColor(R.color.inset_foreground);
        int midX = (left + right) / 2, midY = (top + bottom) / 2;
        // One point halfway into each strip: top+12 of 24, bottom-24 of 48, left+5 of 10, right-6
        // of 12.
        int[][] strips = {{midX, top + 12}, {midX, bottom - 24}, {left + 5, midY}, {right - 6, midY}};
        for (int[] p : strips) {
            // Alpha is not compared and each channel may differ by 2 for rounding in the blend.
            int expected = over(scrim, before.getPixel(p[0], p[1])), actual = after.getPixel(p[0], p[1]);
            assertTrue("scrim at " + p[0] + "," + p[1], Math.abs(Color.red(expected) - Color.red(actual)) <= 2
                    && Math.abs(Color.green(expected) - Color.green(actual)) <= 2
                    && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2);
        }
        // The first pixel past each strip: right and bottom are exclusive, so the right strip
        // starts at right-12 and the bottom one at bottom-48, making right-13 and bottom-49 just
        // inside; the centre is checked too.
        int[][] inside = {{midX, top + 24}, {midX, bottom - 49}, {left + 10, midY}, {right - 13, midY}, {midX, midY}};
        for (int[] p : inside) {
            assertEquals("no scrim at " + p[0] + "," + p[1], before.getPixel(p[0], p[1]), after.getPixel(p[0], p[1]));
        }
    }

    /** The colour of a translucent scrim drawn over an opaque pixel (give or take rounding). */
    private static int over(int scrim, int under) {
        // Source-over blend, e.g. a scrim with alpha 128 (a ≈ 0.502) and red 0 over red 200 gives
        // round(200 × 0.498) = 100.
        float a = Color.alpha(scrim) / 255f;
        return Color.rgb(Math.round(Color.red(scrim) * a + Color.red(under) * (1 - a)),
                Math.round(Color.green(scrim) * a + Color.green(under) * (1 - a)),
                Math.round(Color.blue(scrim) * a + Color.blue(under) * (1 - a)));
    }

    private static Bitmap draw(View view) {
        // The bitmap is the decor's full size; draw renders the whole view tree into it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
