/*
 * Checks the three-dot loading indicator by drawing it onto a recording Canvas while a paused
 * Choreographer lets the test step animation time by hand. After layout and 650 ms of frames, the
 * three circles must sit at distinct scales and keep changing. Once the view is GONE they must
 * freeze at full size.
 */
package com.pelririo.tv.baiduyundownload.commen.indicator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AVLoadingIndicatorViewTest {

    /** Draws the view and returns "x:scale" of each circle drawn. */
    private static List<String> dots(View view) {
        // Remembers the last translate x and scale x and pairs them with each circle drawn; in a
        // 90-pixel view every radius must be 9.
        final List<String> dots = new ArrayList<>();
        final float[] at = new float[2];
        view.draw(new Canvas(Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888)) {
            @Override
            public void translate(float dx, float dy) {
                at[0] = dx;
            }

            @Override
            public void scale(float sx, float sy) {
                at[1] = sx;
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                assertEquals(9f, radius, 0f);
                dots.add((int) at[0] + ":" + at[1]);
            }
        });
        return dots;
    }

    /** Lets the clock run in 10 ms steps, so animation frames come as on a device. */
    private static void run(int ms) {
        // Each 10 ms idle runs the frame callbacks that fall due, so 650 ms is 65 steps.
        for (int t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void threeDotsPulseAfterLayoutUntilGone() {
        ShadowChoreographer.setPaused(true); // frames only as the test advances the clock
        AVLoadingIndicatorView view = new AVLoadingIndicatorView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 90, 90);

        run(650);
        List<String> first = dots(view);
        assertEquals(3, first.size());
        // Strips the "x:" prefix, two characters for "9:" and three for "45:" and "81:", leaving
        // just the scales; three distinct values mean the dots are out of phase.
        assertEquals(3, new HashSet<>(Arrays.asList(first.get(0).substring(2), first.get(1).substring(3),
                first.get(2).substring(3))).size()); // staggered: each dot at its own scale
        run(100);
        assertNotEquals(first, dots(view)); // and pulsing on

        view.setVisibility(View.GONE);
        List<String> ended = dots(view);
        // Dots at x 9, 45 and 81 all at scale 1.0, and an identical drawing 200 ms later shows the
        // animation has stopped.
        assertEquals("[9:1.0, 45:1.0, 81:1.0]", ended.toString()); // ended at full size
        run(200);
        assertEquals(ended, dots(view));
    }
}
