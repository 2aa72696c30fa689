/*
 * Animates three dots in a row that each pulse in size. createAnimators builds and starts one
 * repeating scale animator per dot with staggered delays. Each update writes that dot's scale into
 * a shared array and asks the view to redraw. draw then sizes and places the dots from the current
 * view bounds and applies each dot's scale.
 */
package com.pelririo.tv.baiduyundownload.commen.indicator;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class ThreeDotPulseIndicator extends IndicatorBase {
  public static final float initialScale = 0;

  /**
   * All dots start at scale 0, so nothing is visible until each animator's first update arrives.
   */
  private float[] scales = {initialScale, initialScale, initialScale};

  @Override
  public List<Animator> createAnimators() {
    List<Animator> animators = new ArrayList<>();
    int[] delays = new int[]{0, 240, 360};

    for (int i = 0; i < 3; i++) {
      final int index = i;
      // Each dot shrinks from full size to 30% and back over 750 ms. It repeats forever. The
      // staggered delays apply only to the first start.
      ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.3f, 1);
      scaleAnim.setDuration(750);
      scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
      scaleAnim.setStartDelay(delays[i]);
      scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
          scales[index] = (float) valueAnimator.getAnimatedValue();
          invalidateView();
        }
      });
      // The animator is started here, so calling loadAnimators also starts the animation;
      // applyState START later finds it already running.
      scaleAnim.start();

      animators.add(scaleAnim);
    }

    return animators;
  }

  @Override public void draw(Canvas canvas, Paint paint) {
    // Leaves two 18 px gaps and fits six radii across the smaller side: a 90x90 view gives (90 -
    // 36) / 6 = 9.
    float radius = (Math.min(getViewWidth(), getViewHeight()) - 2 * 18f)
        / 6;
    float x = getViewWidth() / 2 - (radius * 2 + 18);
    float y = getViewHeight() / 2;

    for (int i = 0; i < 3; i++) {
      canvas.save();
      // Dot centers are 2r + 18 apart; for 90x90, x = 45 - 36 = 9, so the centers fall at 9, 45
      // and 81, symmetric about the middle.
      float translateX = radius * 2 * i + x + (18 * i);
      canvas.translate(translateX, y);
      // The scale is applied after the translate, so each dot shrinks about its own center.
      canvas.scale(scales[i], scales[i]);
      canvas.drawCircle(0, 0, radius, paint);
      canvas.restore();
    }
  }
}
