/*
 * Draws a circular loading indicator as a custom View and keeps its animation tied to the view's
 * lifecycle. Every constructor builds a red anti-aliased fill paint and a ThreeDotPulseIndicator
 * bound to this view. The indicator's animators are created on the first layout pass. Window
 * attach and detach start and cancel them, and visibility changes end or restart them. Each onDraw
 * passes the canvas and the shared paint to the indicator, which reads the view's current size.
 */
package com.pelririo.tv.baiduyundownload.commen.indicator;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
  /**
   * Size in dp when the parent imposes no exact size; onMeasure converts it to pixels through
   * dpToPx.
   */
  public static final int       defaultSize       = 45;         //dp
  /**
   * The one paint the indicator draws with, so its color is the color of every dot;
   * setIndicatorViewColor changes it.
   */
  Paint                         paint;
  IndicatorBase                 indicator;
  /**
   * Set on the first layout so that later layout passes do not build a second set of animators.
   */
  private boolean               animationStarted;
  int                           indicatorColor;

  public AVLoadingIndicatorView(Context context) {
    super(context);
    initPaint(null, 0);
  }

  public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint(attrs, 0);
  }

  public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaint(attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initPaint(attrs, defStyleAttr);
  }

  /**
   * Truncates toward zero: density 1.5 gives 1.5 * 45 = 67.5, returned as 67 px.
   */
  private int dpToPx(int size) {
    float density = getContext().getResources()
        .getDisplayMetrics().density;
    return (int) (density * size);
  }

  /**
   * With a default of 90 px, EXACTLY 200 gives 200, AT_MOST 60 gives 60, AT_MOST 300 gives 90, and
   * UNSPECIFIED keeps 90.
   */
  private int measureSize(int defaultSize, int measureSpec) {
    int result = defaultSize;

    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    if (specMode == MeasureSpec.EXACTLY) {//match_parent , accurate
      result = specSize;
    } else if (specMode == MeasureSpec.AT_MOST) {//wrap_content
      result = Math.min(result, specSize);
    }
    return result;
  }

  private void initPaint(AttributeSet attrs, int defStyle) {
    paint = new Paint();
    paint.setColor(Color.RED);
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);

    initIndicator();
  }

  private void initIndicator() {
    indicator = new ThreeDotPulseIndicator();
    indicator.setView(this);
  }

  void beginAnimation() {
    indicator.loadAnimators();
  }

  void drawIndicator(Canvas canvas) {
    indicator.draw(canvas, paint);
  }

  @Override
  protected void onAttachedToWindow() {
    // On the very first attach the animators do not exist yet, because onLayout creates them
    // later, so applyState does nothing then.
    super.onAttachedToWindow();
    // Attached again after a detach: the canceled animators start over.
    indicator.applyState(IndicatorBase.AnimationState.START);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Cancel stops running animators where they are, so no more redraws are posted for a detached
    // view.
    indicator.applyState(IndicatorBase.AnimationState.CANCEL);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawIndicator(canvas);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // onLayout runs on every layout pass; only the first one reaches loadAnimators.
    if (!animationStarted) {
      animationStarted = true;
      beginAnimation();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = dpToPx(defaultSize);
    int height = dpToPx(defaultSize);

    width = measureSize(width, widthMeasureSpec);
    height = measureSize(height, heightMeasureSpec);

    setMeasuredDimension(width, height);
  }

  /**
   * -1 selects red; any other int is used as given. The paint is updated immediately, and the
   * change shows on the next draw.
   */
  public void setIndicatorViewColor(int color) {
    indicatorColor = color==-1?Color.RED:color;
    if (paint != null)
      paint.setColor(indicatorColor);
  }

  @Override public void setVisibility(int v) {
    // Setting the same visibility again does nothing, so animators are not restarted or ended
    // twice.
    if (getVisibility() != v) {
      super.setVisibility(v);
      if (v == GONE || v == INVISIBLE) {
        indicator.applyState(IndicatorBase.AnimationState.END);
      } else {
        indicator.applyState(IndicatorBase.AnimationState.START);
      }
    }
  }
}
