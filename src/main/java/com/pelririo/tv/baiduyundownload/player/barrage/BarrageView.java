/*
 * Shows comments as white text that scrolls right to left across a RelativeLayout, each in a
 * horizontal lane picked at random. onWindowFocusChanged measures the view height and a sample
 * text height to work out how many lanes fit. Until it has run, lineCount is 0 and every comment
 * uses the top lane. addBarrage builds a TextView through createItem and positions it by its
 * lane's top margin. It then starts a linear TranslateAnimation from the right edge to just past
 * the left, and removes the view when the animation ends.
 */
package com.pelririo.tv.baiduyundownload.player.barrage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

public class BarrageView extends RelativeLayout {

    private static final int TEXT_SIZE = 25;
    private static final int MIN_DURATION = 6000; //最短的时间
    private static final int MAX_DURATION = MIN_DURATION + 4000; //最长的时间

    private int screenHeight = 0;  //控件的高度
    private int lineHeight = 0;  //每行的高度
    private int lineCount = 0;  //控件容纳最多行

    private Random random = new Random(System.currentTimeMillis()); //随机数生成器
    /**
     * Lane of the previous comment, so consecutive comments never share a lane when more than one
     * lane exists.
     */
    private int lastLane = 0;

    /**
     * Per-comment data built by createItem; width and duration feed createAnimation, and topMargin
     * feeds the layout params.
     */
    private static class Danmaku {
        public TextView view;  //控件
        public int lane;  //第x行
        public String text;  //文字
        public int duration; //持续的时间
        public int topMargin; //距顶部的距离
        public int width;  //文字的宽度
    }

    public BarrageView(Context context) {
        super(context);
    }

    public BarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarrageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    //测量文字的宽度
    private float measureText(Danmaku item, String text) {
        // Returns the glyph-bounds width of text under the view's paint, so it must run after the
        // typeface and size are set on item.view, as createItem does.
        Rect iRect = new Rect();
        TextPaint iPaint = item.view.getPaint();
        iPaint.getTextBounds(text, 0, text.length(), iRect);
        return iRect.width();
    }

    private TranslateAnimation createAnimation(Danmaku item, int maxWidth) {
        // Moves from x offset maxWidth to -width, so the text starts fully off the right edge and
        // ends fully off the left. For example, maxWidth 1080 and width 200 travel 1280 px over
        // the duration. setFillAfter holds the last frame until the view is removed.
        final TranslateAnimation iAnimation = new TranslateAnimation(maxWidth, -item.width, 0, 0);
        iAnimation.setDuration(item.duration);
        iAnimation.setInterpolator(new LinearInterpolator());
        iAnimation.setFillAfter(true);
        return iAnimation;
    }

    //创建一个弹幕对象
    private Danmaku createItem(String pDamaku) {
        Danmaku item = new Danmaku();
        item.view = new TextView(getContext());
        item.view.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/danmaku.ttf"));
        item.view.setText(pDamaku);
        item.view.setTextSize(TEXT_SIZE);
        item.view.setTextColor(Color.WHITE);
        item.width = (int) measureText(item, pDamaku);
        // Random duration in [6000, 10000) ms; Math.random() of 0.5 gives 8000. A longer duration
        // over the same distance means slower scrolling.
        item.duration = (int) (MIN_DURATION + (MAX_DURATION - MIN_DURATION) * Math.random());

        //随机选一行，且不与上一条相同；只有一行（或还未量出行数）时用第0行
        int iLane = 0;
        if (lineCount > 1) {
            // With lineCount 3 and lastLane 1, draws repeat until 0 or 2 comes up.
            do {
                iLane = random.nextInt(lineCount);
            } while (iLane == lastLane);
        }

        lastLane = iLane;
        // Lane index times line height gives the offset from the top; lane 2 with lineHeight 30
        // sits 60 px down.
        item.topMargin = iLane * lineHeight;
        return item;
    }

    //测量文字的行高
    private int getLineHeight() {
        // Builds an unattached TextView with the same font and size as the comments and returns
        // the glyph-bounds height of a two-character sample, used as the lane pitch.
        TextView aView = new TextView(getContext());
        aView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/danmaku.ttf"));
        aView.setText("测试");
        aView.setTextSize(TEXT_SIZE);
        TextPaint paint = aView.getPaint();
        Rect aRegin = new Rect();
        paint.getTextBounds("测试", 0, "测试".length(), aRegin);
        return aRegin.height();
    }

    //发送一条弹幕
    public void addBarrage(String pDamaku) {
        final Danmaku item = createItem(pDamaku);
        // The scroll start is the view's width minus its left padding.
        int maxWidth = getRight() - getLeft() - getPaddingLeft();
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.topMargin = item.topMargin;
        // The view is added before its animation starts; onAnimationEnd clears and removes it so
        // finished comments do not accumulate as children.
        addView(item.view, layoutParams);
        final Animation aAnimation = createAnimation(item, maxWidth);
        aAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation pAnimation) {
            }

            @Override
            public void onAnimationEnd(Animation pAnimation) {
                item.view.clearAnimation();
                removeView(item.view);
            }

            @Override
            public void onAnimationRepeat(Animation pAnimation) {
            }
        });
        item.view.startAnimation(aAnimation);
    }

    @Override
    public void onWindowFocusChanged(boolean pHasWindowFocus) {
        super.onWindowFocusChanged(pHasWindowFocus);

        // Lanes are recomputed on each focus change; height 720 with lineHeight 30 gives 24 lanes.
        // Integer division drops any partial lane at the bottom.
        screenHeight = getMeasuredHeight();
        lineHeight = getLineHeight();
        lineCount = screenHeight / lineHeight;
    }
}
