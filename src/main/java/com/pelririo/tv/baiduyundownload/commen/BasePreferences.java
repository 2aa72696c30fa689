/*
 * Base for settings stores backed by the default SharedPreferences; the constructor fills context
 * and preferences and then calls the subclass's load().
 */
package com.pelririo.tv.baiduyundownload.commen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 基于 SharedPreferences 的配置存储基类
 */
public abstract class BasePreferences {

    protected Context context;
    protected SharedPreferences preferences;

    public BasePreferences(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // load() runs inside the superclass constructor, before subclass field initializers run,
        // so an override must not depend on its own instance fields.
        load();
    }

    /**
     * 读取配置，构造时调用
     */
    public abstract void load();
}
