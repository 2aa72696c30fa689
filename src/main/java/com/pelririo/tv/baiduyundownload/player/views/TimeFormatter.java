package com.pelririo.tv.baiduyundownload.player.views;

import java.util.Locale;

/**
 * 播放时间格式化
 */
public class TimeFormatter {

    /**
     * 秒数转为 "mm:ss"，超过一小时为 "h:mm:ss"，例如 3725 -> "1:02:05"
     */
    public static String formatTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
