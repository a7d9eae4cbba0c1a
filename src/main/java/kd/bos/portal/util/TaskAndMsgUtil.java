/*
 * Turns a notification time into a short localized label. Within the past hour it reads "just now"
 * or N minutes ago; later the same day, "today" plus the time; on the next day, "yesterday" plus
 * the time; otherwise a month-day or full date. Label text comes from ResManager under the
 * bos-portal-plugin group. Day boundaries are computed from the notification's own date in the JVM
 * default time zone.
 */
package kd.bos.portal.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

public class TaskAndMsgUtil {

    private static final String DATE_FORMAT = "MM-dd HH:mm";
    private static final String HOUR_FORMAT = "HH:mm";
    private static final String YEAR_DATE_FORMAT = "yyyy-MM-dd";

    private TaskAndMsgUtil() {
    }

    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * notifydate must not be null. The result is always a String returned as Object.
     */
    public static Object caculateTime(Date notifydate) {

        long time = notifydate.getTime();

        long nowDate = new Date().getTime();

        long timeOut = nowDate - time;

        return compareTime(timeOut, notifydate, nowDate);
    }

    private static Object compareTime(long timeOut, Date notifydate, long nowTime) {
        long hour = 60 * 60 * 1000L;
        // Each is the midnight one or two days after the notification's day. Calendar rolls an
        // overflowing day into the next month. set() leaves MILLISECOND untouched, so the
        // notification's milliseconds carry into both boundaries.
        long tomorrow = getAnother0Time(notifydate, 1);
        long afterTomorrow = getAnother0Time(notifydate, 2);
        Object date = null;
        // Example: 30000 ms elapsed gives l = 0 and "just now"; 125000 ms gives l = 2 and "2" plus
        // the minutes-ago suffix. A zero or negative gap (a notification in the future) skips this
        // branch and the next one.
        if (0 < timeOut && timeOut < hour) {
            long l = timeOut / (60 * 1000);
            date = l < 1 ? ResManager.loadKDString("刚刚", "TaskAndMsgUtil_0", BOS_PORTAL_PLUGIN) : l + ResManager.loadKDString("分钟前", "TaskAndMsgUtil_1", BOS_PORTAL_PLUGIN);
        } else if (timeOut >= hour && nowTime < tomorrow) {
            date = ResManager.loadKDString("今天 ", "TaskAndMsgUtil_2", BOS_PORTAL_PLUGIN) + new SimpleDateFormat(HOUR_FORMAT).format(notifydate);
        } else if (nowTime >= tomorrow && nowTime <= afterTomorrow) {
            date = ResManager.loadKDString("昨天 ", "TaskAndMsgUtil_3", BOS_PORTAL_PLUGIN) + new SimpleDateFormat(HOUR_FORMAT).format(notifydate);
        } else {
            date = getYearTime(notifydate);
        }
        return date;
    }

    private static long getAnother0Time(Date notifydate, int add) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(notifydate);
        instance.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DATE) + add, 0, 0, 0);
        return instance.getTime().getTime();
    }

    private static Object getYearTime(Date time) {
        // A time in the current year is shown as MM-dd HH:mm; any other year is shown as
        // yyyy-MM-dd.
        int yearnow = LocalDate.now().getYear();
        int year = LocalDateTime.ofInstant(time.toInstant(), ZoneId.systemDefault()).getYear();
        SimpleDateFormat df;
        if (year == yearnow) {
            df = new SimpleDateFormat(DATE_FORMAT);
        } else {
            df = new SimpleDateFormat(YEAR_DATE_FORMAT);
        }
        return df.format(time);
    }
}
