/*
 * Converts between date strings, epoch seconds and display text, using SimpleDateFormat in the
 * device's default time zone. Timestamps going in and out are in seconds, so values are multiplied
 * or divided by 1000 where a Date is involved. toLargestUnit yields a {value, unit} pair whose
 * unit indexes UNIT_NAMES and UNIT_NAMES_CN. formatRelativeTime relies on parseTimestamp to find
 * the start of a day. Parse failures are printed and replaced by a fallback instead of being
 * thrown.
 */
package com.pelririo.tv.baiduyundownload.commen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Indexed by the unit from toLargestUnit, with 1 for seconds through 5 for months and 0 for
     * the zero result; UNIT_NAMES_CN keeps the same order.
     */
    public static final String[] UNIT_NAMES = new String[]{"", "second", "min", "hour", "day", "month"};

    public static final String[] UNIT_NAMES_CN = new String[]{"", "秒", "分钟", "小时", "天", "个月"};

    public static final String[] COLORS = {"#B2B2B2", "#EC205D", "#02105B", "#FB3B4E", "#1D4D8F", "#05F1D6", "#FAF43D"};

    /**
     * 解析出时间戳（秒）
     */
    public static long parseDateToSeconds(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long time = 0l;
        try {
            // The argument gets this suffix to fill the pattern, so it must supply only the
            // leading part (a year gives its first second). A parse failure returns 0.
            time = format.parse(date + "-01-01 00:00:00").getTime() / 1000l;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * timestamp is in seconds, hence the conversion to milliseconds.
     */
    public static String formatTimestamp(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp * 1000));
    }

    private static int[] newIntPair(int value, int unit) {
        return new int[]{value, unit};
    }

    /**
     * Counts whole days from midnight of the timestamp's own day until now. 0 shows HH:mm, 1 shows
     * 昨天 plus HH:mm, and more shows MM-dd HH:mm. For 23:00 yesterday seen at 08:00 today, 32 hours
     * have passed since that midnight, which is 1 day. Failures give an empty string.
     */
    public static String formatRelativeTime(long timestamp){
        String time = "";
        try{
            String todayStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date(timestamp*1000)) + " 00:00:00";
            long todayMills = TimeUtils.parseTimestamp(todayStr);
            int passedTime = (int) ((System.currentTimeMillis() / 1000 - todayMills) / 60 / 60 / 24);
            if(passedTime == 0){
                time = new SimpleDateFormat("HH:mm").format(new Date(timestamp*1000));
            }else if(passedTime == 1){
                time = "昨天" + new SimpleDateFormat("HH:mm").format(new Date(timestamp*1000));
            }else{
                time = new SimpleDateFormat("MM-dd HH:mm").format(new Date(timestamp*1000));
            }
        }catch(Exception e){}
        return time;
    }

    /**
     * Null, empty or unparseable yyyy-MM-dd input falls back to the current moment.
     */
    public static Calendar parseCalendar(String date) {
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        if (date != null && !date.equals("")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                cal.setTime(format.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
                cal.setTime(new Date());
            }
        } else {
            cal.setTime(new Date());
        }
        return cal;
    }

    /**
     * Positive for a future date and negative for a past one; a parse failure also gives 0.
     */
    public static long secondsFromNow(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long seconds = 0l;
        try {
            long endTime = format.parse(date).getTime() / 1000l;
            long nowTime = Calendar.getInstance(Locale.CHINA).getTimeInMillis() / 1000l;
            seconds = endTime - nowTime;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return seconds;
    }

    /**
     * Divides into larger units until the value is under 100: 7200 → 120 min → 2 hours, giving {2,
     * 3}. Months are the largest unit, so they may reach 100 or more. Zero or a negative value
     * gives {0, 0}.
     */
    public static int[] toLargestUnit(long seconds) {
        if (seconds > 0) {
            int unit = 1;
            while (seconds >= 100 && unit < 5) {
                switch (unit) {
                    case 1:
                    case 2:
                        seconds = seconds / 60;
                        break;
                    case 3:
                        seconds = seconds / 24;
                        break;
                    case 4:
                        seconds = seconds / 30;
                        break;
                    default:
                        break;
                }
                unit++;
            }
            return newIntPair((int) seconds, unit);
        }
        return newIntPair(0, 0);
    }

    /**
     * 解析出时间戳（秒）
     */
    public static long parseTimestamp(String date) {
        // On a parse failure the preset fallback is returned, not 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long time = 1451577600l;
        try {
            time = format.parse(date).getTime() / 1000l;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Uses 365-day years and shows the two largest units from the first nonzero one. 90061 seconds
     * is 1 day, 1 hour, 1 minute and 1 second, shown as 1天1时; zero shows 结束.
     */
    public static String formatRemaining(long seconds){
        int year = (int)(seconds / (365*24*60*60));
        seconds = seconds % (365*24*60*60);
        int day = (int)(seconds / (24*60*60));
        seconds = seconds % (24*60*60);
        int hour = (int)(seconds / (60*60));
        seconds = seconds % (60*60);
        int minute = (int)(seconds / (60));
        seconds = seconds % (60);
        if(year != 0){
            return year + "年" + day + "天";
        }else if(day != 0){
            return day + "天" + hour + "时";
        }else if(hour != 0){
            return hour + "时" + minute + "分";
        }else if(minute != 0 || seconds != 0){
            return minute + "分" + seconds + "秒";
        }else{
            return "结束";
        }
    }

}
