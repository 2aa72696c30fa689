/*
 * Base for drawable indicators: it keeps the host view and the list of animators a subclass
 * supplies. The host calls setView, then loadAnimators, and then drives all animators together
 * through applyState. Subclasses draw through draw using the view size helpers and request redraws
 * through invalidateView.
 */
package com.pelririo.tv.baiduyundownload.commen.indicator;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

public abstract class IndicatorBase {
  public enum AnimationState {
    START,
    END,
    CANCEL
  }

  private View view;
  private List<Animator> animators;
  public abstract List<Animator> createAnimators();
  public abstract void draw(Canvas canvas, Paint paint);

  public void setView(View view) {
    this.view = view;
  }

  /**
   * Does nothing until loadAnimators has run. START starts only idle animators, while END and
   * CANCEL act only on running ones, so repeated calls with the same state are harmless.
   */
  public void applyState(AnimationState state) {
    if (animators != null) {
      int size = animators.size();
      for (int i = 0; i < size; i++) {
        Animator animator = animators.get(i);
        boolean started = animator.isRunning();
        switch (state){
          case START:
            if (!started) animator.start();
            break;
          case END:
            if (started) animator.end();
            break;
          case CANCEL:
            if (started) animator.cancel();
            break;
        }
      }
    }
  }

  public View getView() {
    return view;
  }

  /**
   * Both size helpers need setView to have been called first, because they read the stored view
   * directly.
   */
  public int getViewWidth() {
    return view.getWidth();
  }

  public int getViewHeight() {
    return view.getHeight();
  }

  /**
   * postInvalidate only schedules a redraw, so it can be called from animator update callbacks.
   */
  public void invalidateView() {
    view.postInvalidate();
  }

  public void loadAnimators(){
    animators = createAnimators();
  }
}
