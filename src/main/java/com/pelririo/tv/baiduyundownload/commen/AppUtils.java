/*
 * Reads the installed package's version name and code from PackageManager, with a fixed fallback
 * when the lookup fails.
 */
package com.pelririo.tv.baiduyundownload.commen;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * 当前版本名，读取失败返回 ""
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 当前版本号，读取失败返回 0
     */
    public static int getVersionCode(Context context) {
        try {
            // The update checks compare against this value. The 0 fallback makes any positive
            // server versionCode count as newer.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
