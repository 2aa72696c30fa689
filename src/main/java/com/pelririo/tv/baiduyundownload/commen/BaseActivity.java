/*
 * Shared base for the app's activities: it sets up the global image loader once with a default
 * configuration and offers a helper that installs a Toolbar as the action bar.
 */
package com.pelririo.tv.baiduyundownload.commen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 所有界面的基类
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 图片加载器只初始化一次（头像、缩略图）
        if (!ImageLoader.getInstance().isInited()) {
            // Uses the application context so the process-wide loader does not hold on to this
            // activity.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
    }

    /**
     * 将 Toolbar 设为标题栏
     */
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
