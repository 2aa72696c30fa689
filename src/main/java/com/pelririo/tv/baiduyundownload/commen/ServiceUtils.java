/*
 * Reports whether a service of the given class appears among those the ActivityManager lists as
 * running, matching by fully qualified class name. A missing ActivityManager or an empty list
 * gives false.
 */
package com.pelririo.tv.baiduyundownload.commen;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtils {

    public static boolean isServiceRunning(Context context, Class clazz) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = null;
        if (activityManager != null) {
            // Integer.MAX_VALUE requests the whole list rather than a capped count.
            list = activityManager.getRunningServices(Integer.MAX_VALUE);
        }

        if (null != list && list.size() > 0) {
            for (int i = 0; i < list.size(); ++i) {
                if (clazz.getName().equals(list.get(i).service.getClassName())) {
                    isRunning = true;
                }
            }
        }
        return isRunning;
    }

}
