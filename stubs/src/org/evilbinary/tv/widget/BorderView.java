// Stand-in for TvWidget's BorderView (not served): draws a highlight drawable over the focused view
// inside a group, with only the members the app calls.
package org.evilbinary.tv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

public class BorderView {

    private Context context;
    private Drawable border;
    private ViewGroup root;
    private View focused;
    private Rect rect = new Rect();
    private boolean shown = false;

    public BorderView(Context context) {
        this.context = context;
    }

    /**
     * 设置高亮边框图片
     */
    public void setBackgroundResource(int drawableRes) {
        border = ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * 跟随 root 内的焦点显示边框，绘制在 root 的 overlay 上
     */
    public void attachTo(ViewGroup root) {
        this.root = root;
        ViewTreeObserver observer = root.getViewTreeObserver();
        observer.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                focused = newFocus;
                update();
            }
        });
        // 列表滚动时焦点不变但位置会变，每帧前校正一次
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                update();
                return true;
            }
        });
        focused = root.findFocus();
        update();
    }

    private void update() {
        if (border == null || root == null) {
            return;
        }
        if (focused == null || !isInside(focused)) {
            if (shown) {
                root.getOverlay().remove(border);
                shown = false;
            }
            return;
        }
        rect.set(0, 0, focused.getWidth(), focused.getHeight());
        root.offsetDescendantRectToMyCoords(focused, rect);
        if (!rect.equals(border.getBounds())) {
            border.setBounds(rect);
            root.invalidate();
        }
        if (!shown) {
            root.getOverlay().add(border);
            shown = true;
        }
    }

    private boolean isInside(View view) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (parent == root) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
}
