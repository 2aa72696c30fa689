package com.pelririo.tv.baiduyundownload.player.views;

import android.support.v7.app.ActionBar;
import android.view.View;

/**
 * 播放控制栏：显示左侧、底部容器和标题栏，几秒后自动隐藏
 */
public class MediaController {

    private static final int SHOW_TIMEOUT = 4000;

    private View leftContainer, bottomContainer;
    private ActionBar actionBar;
    private ControllerCallback callback;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public interface ControllerCallback {
        void onHide();
    }

    /**
     * @param actionBar 可为 null
     */
    public MediaController(View leftContainer, View bottomContainer, ActionBar actionBar, ControllerCallback callback) {
        this.leftContainer = leftContainer;
        this.bottomContainer = bottomContainer;
        this.actionBar = actionBar;
        this.callback = callback;
    }

    /**
     * 显示控制栏，每次调用重新计时
     */
    public void show() {
        leftContainer.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        if (actionBar != null) {
            actionBar.show();
        }
        bottomContainer.removeCallbacks(hideRunnable);
        bottomContainer.postDelayed(hideRunnable, SHOW_TIMEOUT);
    }

    public void hide() {
        bottomContainer.removeCallbacks(hideRunnable);
        leftContainer.setVisibility(View.INVISIBLE);
        bottomContainer.setVisibility(View.INVISIBLE);
        if (actionBar != null) {
            actionBar.hide();
        }
        if (callback != null) {
            callback.onHide();
        }
    }
}
