/*
 * Records and reports online-user statistics drawn from the session history table and platform
 * entities. It covers current session counts split into web and mobile, hourly and per-minute
 * peaks, per-user daily online hours, and date lists for charts. The write entry points
 * (setOnlineNum, countOnlineUser, setOnlineUserMax, calculateOnlineTime, sessionTimeOut) query
 * rows, compare them with stored records and save only new or changed ones. The readers
 * (getDataFromDB, getOnlineTime, getMaxNumFromDate, getMaxNum) return maps keyed by hour, minute
 * or formatted date. Day keys are Longs built by getTime(Date) and read back by getDate(Long), so
 * writers and readers must share DateUtil's TIME_DATE_FORMAT.
 */
package kd.bos.smc.user.plugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.smc.user.DateRange;
import kd.bos.smc.user.service.DateRangeDTO;
import kd.bos.smc.user.utils.DateUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineUserUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineUserUtil.class);

    /**
     * Distributed cache in the "customRegion" region. Only setOnlineUserMax reads it, using
     * per-account keys for the any, web and mobile counts.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("customRegion",
                    new DistributeCacheHAPolicy(true, true));

    /**
     * Private constructor; every member is static.
     */
    private OnlineUserUtil() {

    }

    /**
     * Counts sessions that are open now or ended during the current clock hour, per client, and
     * merges the counts into the hour slot of bos_smc_onlineuser_number. queryFromDB returns
     * either all three keys or an empty map, so saveData only ever receives exactly three entries.
     */
    public static void setOnlineNum() {
        Map<String, Integer> countFromDB = getHisCountFromDB();
        if (countFromDB != null && countFromDB.size() > 0) {
            saveData(countFromDB);
        }
    }

    /**
     * Counts sessions that are still open or were closed since midnight today, then stores that
     * count on today's daily row.
     */
    public static void countOnlineUser() {
        int count = getOnlineUser();
        setDailyOnlineNum(count);
    }

    /**
     * The day key is built by formatting today to a Long and parsing it back to a Date. This gives
     * the same value that stored rows were written with, so the equality filter can find them.
     */
    private static void setDailyOnlineNum(int count) {
        Date date = getDate(getTime(new Date()));
        // Only onlinenumber is loaded. When a row exists it is updated in place; otherwise a new
        // day row is built and saved instead.
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bos_smc_onlineuser_numday", "onlinenumber", new QFilter[]{new QFilter("datetime", "=", date)});
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bos_smc_onlineuser_numday");
        DynamicObject dynamicObject = new DynamicObject(mainEntityType);
        if (objectMap != null && objectMap.size() > 0) {
            List<DynamicObject> collect = objectMap.keySet().stream().map(v -> objectMap.get(v)).collect(Collectors.toList());
            //取第一条
            dynamicObject = collect.get(0);
        } else {
            dynamicObject.set("datetype", "day");
            dynamicObject.set("datetime", date);
        }
        // The count overwrites the stored value unconditionally, unlike the hourly and max tables,
        // which only ever rise.
        dynamicObject.set("onlinenumber", count);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Builds the lower bound at today's 00:00:00 from the current date parts. Calendar.set with
     * six arguments keeps the current milliseconds, so the bound can sit a fraction of a second
     * past midnight.
     */
    private static int getOnlineUser() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        String sql = "select count(1) from t_bas_session_history where flogouttime is null or flogouttime between ? and ?";
        // count(1) returns a single row; the loop keeps the last first-column value, and it falls
        // back to 0 if no row comes back.
        int query = DB.query(DBRoute.base, sql, new Object[]{calendar.getTime(), new Date()}, v -> {
            int count = 0;
            while (v.next()) {
                //默认取第一列
                count = v.getInt(1);
            }
            return count;
        });
        return query;
    }

    /**
     * Upserts one row per client for today's hour slot. If rows for this slot already exist, each
     * client's row is raised to the new count only when the count is higher. If no rows exist, one
     * new row is created per entry of dataCount.
     */
    private static void saveData(Map<String, Integer> dataCount) {
        Long day = getTime(Calendar.DAY_OF_YEAR);
        Long hour = getTime(Calendar.HOUR_OF_DAY);
        // The slot is identified by the first minute of the hour. For example, 15:xx gives hour 15
        // and minute 900. getDataFromDB reads back only rows whose minute is a multiple of 60.
        Long minute = hour * 60;
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bos_smc_onlineuser_number", "client,online_user_num,modifytime", new QFilter[]{new QFilter("time", "=", day), new QFilter("minute", "=", minute)});
        List<DynamicObject> saveDataList = new ArrayList<>();
        if (objectMap != null && objectMap.size() > 0) {
            //根据client分组
            Map<String, List<DynamicObject>> listMap = objectMap.keySet().stream().map(v -> objectMap.get(v)).collect(Collectors.groupingBy(v -> v.getString("client")));
            for (Map.Entry<String, List<DynamicObject>> listEntry : listMap.entrySet()) {
                Integer count = dataCount.get(listEntry.getKey());
                //取第一条
                DynamicObject object = listEntry.getValue().get(0);
                int userNum = object.getInt("online_user_num");
                // Strictly greater only, so the row holds the highest count seen during this hour.
                // Clients with no increase are left out of the save.
                if (userNum < count.intValue()) {
                    object.set("online_user_num", count);
                    object.set("modifytime", new Date());
                    saveDataList.add(object);
                }
            }
            DynamicObject[] dynamicObjects = saveDataList.toArray(new DynamicObject[saveDataList.size()]);
            // 保存
            SaveServiceHelper.save(dynamicObjects);
        } else {
            // 无值时
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bos_smc_onlineuser_number");
            // Sized 3 because dataCount always carries exactly the keys any, web and mobile when
            // this branch runs.
            DynamicObject[] saveData = new DynamicObject[3];
            int size = 0;
            for (Map.Entry<String, Integer> entry : dataCount.entrySet()) {
                Object o = entry.getValue();
                DynamicObject dynamicObject = new DynamicObject(mainEntityType);
                dynamicObject.set("time", day);
                dynamicObject.set("minute", minute);
                dynamicObject.set("online_user_num", o);
                dynamicObject.set("client", entry.getKey());
                dynamicObject.set("modifytime", new Date());
                saveData[size] = dynamicObject;
                size++;
            }
            SaveServiceHelper.save(saveData);
        }

    }

    //查询当前的在线用户
    public static Map<String, Integer> getMaxCountFromDB() {
        // Rows without a logout time are the sessions that are open right now; queryFromDB turns
        // them into per-client counts.
        String countSql = "select fuserid,fclient from t_bas_session_history where flogouttime is null ";
        Object[] params = new Object[]{};
        return queryFromDB(countSql, params);
    }

    //设置过去的在线用户小时统计表
    public static Map<String, Integer> getHisCountFromDB() {
        // The window runs from the start of the current hour to the start of the next. A session
        // is counted if it is still open or if it logged out inside that window.
        String sql = "select fuserid,fclient from t_bas_session_history where flogouttime is null or flogouttime between ? and ?";
        Calendar instance = Calendar.getInstance();
        // Both calls mutate the same Calendar, so order matters. At 14:37 the first call sets
        // 14:00:00 and the second adds one to that hour, giving 15:00:00. At hour 23, lenient
        // rollover gives 00:00 of the next day.
        Date startTime = getNowDateOfHour(instance, 0);
        Date endTime = getNowDateOfHour(instance, 1);
        Object[] objects = new Object[]{startTime, endTime};
        return queryFromDB(sql, objects);
    }


    /**
     * Moves the calendar in place to the given hour offset with minutes and seconds zeroed, then
     * returns that instant. Milliseconds are left as they were.
     */
    private static Date getNowDateOfHour(Calendar instance, int i) {
        instance.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH),
                instance.get(Calendar.DAY_OF_MONTH), instance.get(Calendar.HOUR_OF_DAY) + i, 0, 0);
        return instance.getTime();
    }


    /**
     * Collects client and user id per row, then counts only the clients "web" and "mobile". "any"
     * is their sum, so other client values are ignored. Rows are not deduplicated by user: rows
     * web, web, mobile, api give any 3, web 2, mobile 1. When there are no rows the map stays
     * empty.
     */
    public static Map<String, Integer> queryFromDB(String sql, Object[] params) {
        List<SessionInfo> users = new ArrayList<>();
        Map<String, Integer> data = new HashMap<>(3);
        DB.query(DBRoute.base, sql, params, resultSet -> {
            while (resultSet.next()) {
                SessionInfo sessionInfo = new SessionInfo();
                sessionInfo.setClient(resultSet.getString("fclient"));
                sessionInfo.setUserId(resultSet.getString("fuserid"));
                users.add(sessionInfo);
            }
            return true;
        });
        if (users.size() > 0) {
            List<SessionInfo> collect = users.stream().filter(v -> "web".equals(v.getClient()) || "mobile".equals(v.getClient())).collect(Collectors.toList());
            Integer anySize = collect.size();
            long webSize = collect.stream().filter(v -> "web".equals(v.getClient())).count();
            long mobileSize = collect.stream().filter(v -> "mobile".equals(v.getClient())).count();
            data.put("any", anySize);
            data.put("web", (int) webSize);
            data.put("mobile", (int) mobileSize);
        }
        return data;
    }


    /**
     * Selects a time value for the current moment. HOUR_OF_DAY gives 0 to 23. DAY_OF_YEAR gives
     * today formatted with TIME_DATE_FORMAT as a Long, not the day number. MINUTE gives the minute
     * of the day. MONTH gives year and month as six digits. Any other selector gives 0.
     */
    public static Long getTime(int type) {
        Calendar calendar = Calendar.getInstance();
        Long time = 0L;
        switch (type) {
            // 当前时间精确到小时
            case Calendar.HOUR_OF_DAY:
                time = Long.valueOf(calendar.get(type));
                break;
            case Calendar.DAY_OF_YEAR:
                Date date = calendar.getTime();
                time = Long.valueOf(DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).format(date));
                break;
            case Calendar.MINUTE:
                //当前分钟 是一天的第几分钟
                int h = calendar.get(Calendar.HOUR_OF_DAY);
                int m = calendar.get(Calendar.MINUTE);
                time = Long.valueOf(h * 60 + m);
                break;
            case Calendar.MONTH:
                Date now = calendar.getTime();
                SimpleDateFormat formatMonth = new SimpleDateFormat("yyyyMM");
                time = Long.valueOf(formatMonth.format(now));
                break;
            default:
                break;
        }
        return time;
    }

    /**
     * Reads today's rows for one client and keeps only those on whole-hour minutes, keyed by hour.
     * For example, fminute 840 is stored under hour 14. Hours that have passed without a row are
     * then filled with 0.
     */
    public static Map<Integer, Long> getDataFromDB(String type) {
        Long time = getTime(Calendar.DAY_OF_YEAR);
        HashMap<Integer, Long> hashMap = new HashMap<>(24);
        String sql = "select fminute,fonlineusernum from t_bas_daily_onlinenumber where ftime = ? and fclient = ?";
        Object[] params = {time, type};
        DB.query(DBRoute.base, sql, params, v -> {
            while (v.next()) {
                int fminute = v.getInt("fminute");
                if (fminute % 60 == 0) {
                    long fonlineusernum = v.getLong("fonlineusernum");
                    hashMap.put(fminute / 60, fonlineusernum);
                }
            }
            return null;
        });
        return initNumData(hashMap);
    }

    // 初始化数据使缺少的时间段为0
    private static Map<Integer, Long> initNumData(HashMap<Integer, Long> hashMap) {
        Calendar instance = Calendar.getInstance();
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < hour; i++) {
            if (hashMap.get(i) == null) hashMap.put(i, 0L);
        }
        return hashMap;
    }

    /**
     * Chooses SQL by date type. "dateTypeDay" sums today's rows and ignores the map. The week,
     * month and custom types need map entries "start" and "end" in the same Long day format as
     * fdatetime and keep only rows with fdatetype 'day'. "dateTypeYear" uses the same range but
     * applies no type filter. The result maps each day, formatted with DEFAULT_DATE_FORMAT, to its
     * summed online time as an int.
     */
    public static Map<String, Number> getOnlineTime(String type, Map<String, Long> map) {
        String sql = "";
        Object[] params = null;
        Long end = map.get("end");
        Long start = map.get("start");
        if (type.equals("dateTypeDay")) {
            sql = "select sum(fonlinetime) as onlinetime ,fdatetime from t_bas_daily_logintime where fdatetime = ? group by fdatetime";
            params = new Object[]{getTime(Calendar.DAY_OF_YEAR)};
        }
        if (type.equals("dateTypeWeek") || type.equals("dateTypeMonth")) {
            sql = "select sum(fonlinetime) as onlinetime,fdatetime from t_bas_daily_logintime where fdatetype = 'day' and (fdatetime between  ? and ?) group by fdatetime order by fdatetime ";
            params = new Object[]{start, end};
        }
        if (type.equals("dateTypeYear")) {
            sql = "select sum(fonlinetime) as onlinetime,fdatetime from t_bas_daily_logintime where (fdatetime between  ? and ?) group by fdatetime order by fdatetime ";
            params = new Object[]{start, end};
        }
        if (type.equals("dateTypeCustom")) {
            sql = "select sum(fonlinetime) as onlinetime,fdatetime from t_bas_daily_logintime where fdatetype = 'day' and (fdatetime between  ? and ?) group by fdatetime order by fdatetime";
            params = new Object[]{start, end};
        }
        Map<String, Number> dataMap = new HashMap<>(16);
        DB.query(DBRoute.base, sql, params, v -> {
            while (v.next()) {
                long time = v.getLong("fdatetime");
                // Converts the stored Long day back to a Date so it can be re-rendered in the
                // display format.
                Date date = getDate(time);
                dataMap.put(DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).format(date), v.getInt("onlinetime"));
            }
            return null;
        });
        return dataMap;

    }


    /**
     * Fills data in key order. When start is 0, only the value stored for end is added, which may
     * be null. Otherwise it steps numerically from start up to today's key and adds 0 for missing
     * keys. For example, a start of k with today at k + 2 adds three entries.
     */
    private static void setOnlineTimeData(List<Number> data, Map<Long, BigDecimal> dataMap, Long start, Long end) {
        //计算开始日期到今天的时间差 作为循坏条件
        Long time = getTime(Calendar.DAY_OF_YEAR);
        if (start == 0) {
            data.add(dataMap.get(end));
        } else {
            for (int i = 0; i <= time - start; i++) {
                BigDecimal bigDecimal = dataMap.get(start + i);
                if (bigDecimal != null) {
                    //设置数据
                    data.add(bigDecimal);
                } else {
                    data.add(BigDecimal.ZERO);
                }
            }
        }
    }

    private static BigDecimal getMonthData(Date time, Date today) {
        //查询每天的输据
        String sql = "select sum(fonlinetime) as onlinetime,fdatetime  from t_bas_daily_logintime where fdatetime between  ? and ? group by fdatetime";
        // Each bound passes through a yyyy-MM-dd format and parse, which drops the time of day.
        // The bounds are bound as Dates, not as Long day keys.
        Object[] params = new Object[]{getDate(getDateFormat().format(time)), getDate(getDateFormat().format(today))};
        List<BigDecimal> data = new ArrayList<>();
        DB.query(DBRoute.base, sql, params, v -> {
            while (v.next()) {
                data.add(v.getBigDecimal("onlinetime"));
            }
            return null;
        });
        //再求和
        BigDecimal reduce = data.stream().reduce(BigDecimal.ZERO, (x, y) -> x.add(y));
        return reduce;
    }

    /**
     * Left-pads single-digit values: 3 gives "03", and 12 is returned as "12".
     */
    public static String getMonth(int month) {
        String monthStr;
        if (String.valueOf(month).length() < 2) {
            monthStr = "0" + month;
        } else {
            monthStr = String.valueOf(month);
        }
        return monthStr;
    }

    /**
     * Loads today's bos_smc_onlinetime rows that are not logged out. Each row is updated in place
     * with a window merged from the user's unprocessed session history. The closed history rows
     * are collected after being flagged as counted. The loaded rows are saved even when nothing
     * changed, because getOnlineTime may have mutated them; the history rows are saved afterwards.
     */
    public static void calculateOnlineTime() {
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_smc_onlinetime", "id,onlinetime,userid,calculationstart,calculationend,compensatetime", new QFilter[]{new QFilter("islogout", "=", "0"), new QFilter("datetime", "=", getTime(Calendar.DAY_OF_YEAR))});
        List<DynamicObject> saveData = new ArrayList<>();
        for (DynamicObject onlineInfo : load) {
            //计算时长 并设置会话状态为已统计
            List<DynamicObject> onlineTime = getOnlineTime(onlineInfo);
            if (onlineTime.size() > 0) {
                //保存历史会话表
                saveData.addAll(onlineTime);
            }
        }
        DynamicObject[] save = toArray(saveData);
        SaveServiceHelper.save(load);
        SaveServiceHelper.save(save);
    }

    /**
     * Copies the list into an array in the same order, as the save helpers take arrays.
     */
    private static DynamicObject[] toArray(List<DynamicObject> saveData) {
        DynamicObject[] save = new DynamicObject[saveData.size()];
        for (int i = 0; i < save.length; i++) {
            save[i] = saveData.get(i);
        }
        return save;
    }

    /**
     * Merges today's uncounted session history for one user into the user's stored window
     * [calculationstart, calculationend]. It also tracks a gap value to subtract. An open session
     * uses the current time as its end and stays uncounted, so later runs read it again. Only
     * closed sessions are flagged and returned for saving. The gap starts at 0 for each call.
     */
    private static List<DynamicObject> getOnlineTime(DynamicObject onlineInfo) {
        // 查询在线信息本次到上次的会话历史
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bos_smc_onlinesession_his", new QFilter[]{new QFilter("userid", "=", onlineInfo.get("userid.id")), new QFilter("datetime", "=", getTime(Calendar.DAY_OF_YEAR)), new QFilter("iscalculation", "=", "0")});
        List<DynamicObject> saveData = new ArrayList<>();
        Long calculationend = onlineInfo.getLong("calculationend");
        Long calculationstart = onlineInfo.getLong("calculationstart");
        Long compensatetime = 0L;
        HashMap<String, Long> hashMap = null;
        for (Map.Entry<Object, DynamicObject> objectEntry : objectMap.entrySet()) {
            //登入登出信息
            DynamicObject dynamicObject = objectEntry.getValue();
            long logintime = dynamicObject.getDate("logintime").getTime();
            Date logoutDate = dynamicObject.getDate("logouttime");
            long logouttime = 0L;
            // A null logout means the session is still running, so its end is taken as now and it
            // is not marked as counted.
            if (logoutDate == null) {
                logouttime = Calendar.getInstance().getTimeInMillis();
            } else {
                logouttime = logoutDate.getTime();
                // 标记为已统计
                dynamicObject.set("iscalculation", "1");
                // 想要保存的数据
                saveData.add(dynamicObject);
            }
            // Returns true when both window bounds are already set and non-zero. In that case the
            // session is merged into the existing window, and its result feeds the next iteration.
            if (calculationNull(calculationstart, calculationend)) {
                // 计算三个值
                hashMap = toCaculateTime(calculationstart, calculationend, logintime, logouttime, compensatetime);
                calculationstart = hashMap.get("calculationstart");
                calculationend = hashMap.get("calculationend");
                compensatetime = hashMap.get("compensatetime");
                continue;
            }
            // With no window yet, this session becomes the window. Every following session is then
            // merged through toCaculateTime.
            calculationstart = logintime;
            calculationend = logouttime;
        }
        setCaculateTime(calculationstart, calculationend, compensatetime, onlineInfo);
        return saveData;
    }

    /**
     * True only when both values are non-null and non-zero.
     */
    private static boolean calculationNull(Long calculationstart, Long calculationend) {
        return (calculationstart != null && calculationstart != 0)
                &&
                (calculationend != null && calculationend != 0);
    }

    /**
     * Merges a session [logintime, logouttime] into the window and returns the updated start, end
     * and gap. The gap is replaced, not added, by whichever branch applies; if no branch changes
     * it, the passed-in value is returned. For example, a window of 0 to 3,600,000 ms with a
     * session of 5,400,000 to 7,200,000 takes the last branch: the gap becomes 1,800,000 and the
     * end becomes 7,200,000.
     */
    private static HashMap<String, Long> toCaculateTime(Long calculationstart, Long calculationend,
                                                        Long logintime, Long logouttime, Long compensatetime) {
        HashMap<String, Long> hashMap = new HashMap<>(3);
        // A session that starts before the window moves the start back to the login time. If it
        // also ended before the window, the space between them becomes the gap. For example, a
        // window at 3,600,000 and a session ending at 1,800,000 give a gap of 1,800,000. If the
        // session covers past the end, the window grows and the gap resets to 0.
        if (logintime.compareTo(calculationstart) < 0) {
            if (logouttime.compareTo(calculationstart) < 0) compensatetime = calculationstart - logouttime;
            calculationstart = logintime;
            if (logouttime.compareTo(calculationend) > 0) {
                calculationend = logouttime;
                compensatetime = 0L;
            }

        }
        // A login inside the window only extends the end when the logout is later. After the first
        // branch, the start equals the login, so this check also runs for such sessions.
        if (logintime.compareTo(calculationstart) >= 0 && logintime.compareTo(calculationend) < 0) {
            if (logouttime.compareTo(calculationend) > 0) calculationend = logouttime;
        }

        // A login at or after the window's end leaves a hole from the old end to the login; that
        // hole becomes the gap and the window is stretched to the logout.
        if (logintime.compareTo(calculationend) >= 0) {
            compensatetime = logintime - calculationend;
            calculationend = logouttime;
        }
        hashMap.put("calculationstart", calculationstart);
        hashMap.put("calculationend", calculationend);
        hashMap.put("compensatetime", compensatetime);

        return hashMap;
    }

    /**
     * The stored compensatetime builds up over runs. The hours computed here subtract the
     * accumulated compensatetime.
     */
    private static void setCaculateTime(Long calculationstart, Long calculationend, Long compensatetime, DynamicObject onlineInfo) {

        // The merged bounds are written back so the next run continues from this window.
        onlineInfo.set("calculationend", calculationend);
        onlineInfo.set("calculationstart", calculationstart);
        Long aLong = onlineInfo.getLong("compensatetime");
        // When no gap is stored, this run's gap is used as is; otherwise it is added. For example,
        // a stored 600,000 plus 300,000 gives 900,000.
        Long totalCompensate = null == aLong ? compensatetime : aLong + compensatetime;
        onlineInfo.set("compensatetime", totalCompensate);

        // Hours at 2 decimals. For example, 5,400,000 ms of window with no gap gives 1.50 hours.
        BigDecimal onlineTime = new BigDecimal(calculationend - calculationstart - totalCompensate).divide(new BigDecimal(3600 * 1000), 2, BigDecimal.ROUND_HALF_UP);
        onlineInfo.set("onlinetime", onlineTime);
    }


    /**
     * Parses yyyy-MM-dd; a parse failure is rethrown as KDBizException with the parser's message.
     */
    private static Date getDate(String date) {
        Date parse = null;
        try {
            parse = getDateFormat().parse(date);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
        return parse;
    }

    private static SimpleDateFormat getDateFormat() {
        // A new formatter per call, so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat;
    }

    /**
     * Average online time per row for today: the sum divided by the row count, to 2 decimals,
     * rounded half-up. For example, 7.50 over 3 rows gives "2.50". A null sum or a count of zero
     * leaves the value at "0".
     */
    public static String getOnlineTime() {
        String sql = "select sum(fonlinetime) as onlinetime,count(1) onlinenum  from t_bas_daily_logintime  where fdatetime = ?";
        BigDecimal query = DB.query(DBRoute.base, sql, new Object[]{getTime(Calendar.DAY_OF_YEAR)}, res -> {
            BigDecimal bigDecimal = new BigDecimal(0);
            while (res.next()) {
                BigDecimal onlinetime = res.getBigDecimal("onlinetime");
                BigDecimal onlinenum = res.getBigDecimal("onlinenum");
                if (null != onlinetime && (null != onlinenum & onlinenum.compareTo(BigDecimal.ZERO) != 0)) {
                    bigDecimal = onlinetime.divide(onlinenum, 2, BigDecimal.ROUND_HALF_UP);
                }
            }
            return bigDecimal;
        });
        return query.toString();
    }

    /**
     * Builds the list of days for a chart. Day gives only crueentDay. Week gives Monday to Sunday
     * of this week. Month gives the first to the last day of this month. Year gives DateUtil's
     * year bounds. Custom gives dateRange's bounds and is the only case that reads dateRange.
     * Other types return null.
     */
    public static List<Date> getDateListByType(String dateType, Date crueentDay, DateRange dateRange) throws ParseException {

        switch (dateType) {
            // 天
            case "dateTypeDay":
                List<Date> dateList = new ArrayList<Date>(1);
                dateList.add(crueentDay);
                return dateList;
            // 周
            case "dateTypeWeek":
                return getWeekDay();
            // 月
            case "dateTypeMonth":
                // 当月天集合
                Calendar thisMonthFirstDateCal = Calendar.getInstance();
                // 把日期设置为当月第一天
                thisMonthFirstDateCal.set(Calendar.DATE, 1);
                Calendar thisMonthEndDateCal = Calendar.getInstance();
                // Moving to next month and setting day 0 lets the lenient calendar roll back to
                // the last day of the current month. For example, in a 30-day month this lands on
                // day 30. Both ends keep the current time of day.
                thisMonthEndDateCal.add(Calendar.MONTH, 1);
                thisMonthEndDateCal.set(Calendar.DATE, 0);
                return getBetweenDays(thisMonthFirstDateCal.getTime(), thisMonthEndDateCal.getTime());
            // 年
            case "dateTypeYear":
                return getBetweenDays(DateUtil.getCurrYearFirst(), DateUtil.getCurrYearLast());
            // 自定义
            case "dateTypeCustom":
                return getBetweenDays(dateRange.getStartDate(), dateRange.getEndDate());
            default:
                return null;

        }
    }

    /**
     * Walks back one day at a time until Monday (Monday itself stays), then adds seven consecutive
     * days. On a Sunday it walks back six days, so Sunday ends the week that began the Monday
     * before. Each entry keeps the current time of day.
     */
    public static List<Date> getWeekDay() {
        List<Date> dateList = new ArrayList<>(7);
        // 获取本周开始日期
        Calendar calendar = Calendar.getInstance();

        //Sunday-->1 Monday-->2    一周的开始日期
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            calendar.add(Calendar.DAY_OF_WEEK, -1);
        }
        for (int i = 0; i < 7; i++) {
            dateList.add(calendar.getTime());
            calendar.add(Calendar.DATE, 1);
        }
        return dateList;
    }

    /**
     * The list must not be empty, as its first and last entries are read. When the first and last
     * dates share a year, every date uses formatString. Otherwise setDayOtherYear formats them and
     * formatString is not used.
     */
    public static List<String> getDateListForFormat(List<Date> dateList, String formatString) {
        List<String> dateStrList = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat(formatString);
        Date start = dateList.get(0);
        Date end = dateList.get(dateList.size() - 1);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        int stratYear = calendar.get(Calendar.YEAR);
        calendar.setTime(end);
        int endYear = calendar.get(Calendar.YEAR);
        if (stratYear == endYear) {
            for (Date date : dateList) {
                String dateStr = format.format(date);
                dateStrList.add(dateStr);
            }
        } else {
            setDayOtherYear(dateList, dateStrList, stratYear);
        }
        return dateStrList;
    }

    /**
     * Uses yyyy-MM-dd. The first date of the start year keeps its full text, and so does the first
     * date that is not in the start year. Every other date drops the year and dash, leaving MM-dd.
     * Any later year shares the second flag, so only one such date keeps its year.
     */
    private static void setDayOtherYear(List<Date> dateList, List<String> dateStrList, int stratYear) {
        boolean startFlag = true;
        boolean endFlag = true;
        for (Date date : dateList) {
            String dateStr = getDateFormat().format(date);
            if (dateStr.startsWith(String.valueOf(stratYear))) {
                if (startFlag) {
                    startFlag = false;
                } else {
                    dateStr = dateStr.substring(5, dateStr.length());
                }
            } else {
                if (endFlag) {
                    endFlag = false;
                } else {
                    dateStr = dateStr.substring(5, dateStr.length());
                }
            }
            dateStrList.add(dateStr);
        }
    }

    public static Date addAndSubtractDaysByGetTime(Date dateTime, int n) {
        // Adds whole 86,400,000 ms steps without calendar adjustment. The trailing 1000L makes the
        // last multiply long, so n = 30 gives 2,592,000,000 ms, past the int range.
        return new Date(dateTime.getTime() + n * 24 * 60 * 60 * 1000L);
    }

    /**
     * 获取两个日期之间(含首尾)的每一天
     */
    public static List<Date> getBetweenDays(Date start, Date end) throws ParseException {
        // start is always added first, even if it falls after end; in that case the result is just
        // [start].
        List<Date> result = new ArrayList<>(32);
        Calendar tempStart = Calendar.getInstance();
        tempStart.setTime(start);
        // The loop starts one day after start and compares full instants. If end's time of day is
        // earlier than start's, the last calendar day is left out. For example, start at 10:00 and
        // end three days later at 09:00 gives three dates, not four.
        tempStart.add(Calendar.DAY_OF_YEAR, 1);

        Calendar tempEnd = Calendar.getInstance();
        tempEnd.setTime(end);
        result.add(start);
        while (tempStart.before(tempEnd) || tempStart.equals(tempEnd)) {
            result.add(tempStart.getTime());
            tempStart.add(Calendar.DAY_OF_YEAR, 1);
        }
        return result;
    }

    /**
     * Formats the date as a Long day key with TIME_DATE_FORMAT; null gives null.
     */
    public static Long getTime(Date date) {
        if (date != null) {
            return Long.valueOf(DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).format(date));
        }
        return null;
    }

    /**
     * Reverse of getTime(Date): it parses the key's digits with the same format. A null key gives
     * null, and a key that does not parse raises KDBizException.
     */
    public static Date getDate(Long time) {
        if (time != null) {
            try {
                return DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).parse(String.valueOf(time));
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Minute of the day for the given time, for example 14:37 gives 877; null gives null.
     */
    public static Integer getMinuteOfDay(Date time) {
        if (time != null) {
            Calendar instance = Calendar.getInstance();
            instance.setTime(time);
            return instance.get(Calendar.MINUTE) + instance.get(Calendar.HOUR_OF_DAY) * 60;
        }
        return null;
    }

    /**
     * Takes the current account's three cached counts. If any one is empty, all three are
     * recounted from open sessions in the database instead. Either source is then merged into this
     * hour's max rows.
     */
    public static void setOnlineUserMax() {
        RequestContext rc = RequestContext.get();
        String accountId = rc.getAccountId();
        String any = CACHE.get("svc:login:onlineUserNum:any_" + accountId);
        String web = CACHE.get("svc:login:onlineUserNum:web_" + accountId);
        String mobile = CACHE.get("svc:login:onlineUserNum:mobile_" + accountId);
        Map<String, Integer> countFromDB = null;
        Map<String, String> countFromCache = new HashMap<>(3);
        // One missing key is enough to drop all cached values, so the three counts always come
        // from a single source.
        if (StringUtils.isEmpty(any) || StringUtils.isEmpty(web) || StringUtils.isEmpty(mobile)) {
            countFromDB = OnlineUserUtil.getMaxCountFromDB();
        } else {
            countFromCache.put("any", any);
            countFromCache.put("web", web);
            countFromCache.put("mobile", mobile);
        }
        saveOnlineUserMax(countFromCache, countFromDB);
    }

    private static void saveOnlineUserMax(Map<String, String> countFromCache, Map<String, Integer> countFromDB) {
        String web = "0";
        String mobile = "0";
        String any = "0";
        // On the database path, missing keys become "0", so an empty map gives "0" for all three.
        if (null != countFromDB) {
            any = getOnlineNumber(countFromDB, "any");
            web = getOnlineNumber(countFromDB, "web");
            mobile = getOnlineNumber(countFromDB, "mobile");
        } else {
            any = countFromCache.get("any");
            web = countFromCache.get("web");
            mobile = countFromCache.get("mobile");
        }
        //  查询极值表
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // The current hour's minute range: hour 9 gives 540 to 599. Max rows inside it are treated
        // as this hour's rows.
        int start = hour * 60;
        int end = hour * 60 + 59;
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_smc_onlineuser_max", "id,time,minute,online_user_num,client", new QFilter[]{
                new QFilter("time", "=", getTime(new Date())),
                new QFilter("minute", "<=", end)
                    .and(new QFilter("minute", ">=", start))
        });
        LOGGER.info("onlineMaxQuery::"+Arrays.toString(load));
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bos_smc_onlineuser_max");
        List<DynamicObject> anys = new ArrayList<>();
        List<DynamicObject> webs = new ArrayList<>();
        List<DynamicObject> mobiles = new ArrayList<>();
        if (null != load && load.length > 0) {
            // Grouped by client; the first row per client is reused, and a new entity is created
            // only when that client has no row this hour.
            Map<String, List<DynamicObject>> clientMap = Arrays.stream(load).collect(Collectors.groupingBy(v -> v.getString("client")));
            if (null != clientMap.get("any")) anys = clientMap.get("any");
            if (null != clientMap.get("web")) webs = clientMap.get("web");
            if (null != clientMap.get("mobile")) mobiles = clientMap.get("mobile");
        }

        Map<String, DynamicObject> dy = new HashMap<>(3);
        dy.put("mobile", mobiles.size() > 0 ? mobiles.get(0) : new DynamicObject(mainEntityType));
        dy.put("web", webs.size() > 0 ? webs.get(0) : new DynamicObject(mainEntityType));
        dy.put("any", anys.size() > 0 ? anys.get(0) : new DynamicObject(mainEntityType));
        saveOnlineUserMaxDB(any, web, mobile, dy);
    }

    private static String getOnlineNumber(Map<String, Integer> countFromDB, String type) {
        return countFromDB.get(type) == null ? "0" : String.valueOf(countFromDB.get(type));
    }

    /**
     * For each client, the row is updated only when the new count is strictly greater than the
     * stored one. Integer.parseInt requires the cached strings to be numeric. Only raised rows are
     * saved, and nothing is saved when none rise.
     */
    private static void saveOnlineUserMaxDB(String any, String web, String mobile, Map<String, DynamicObject> dy) {
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        // The row's minute is moved to the current minute of the day. For example, a stored 12 at
        // minute 545 with 15 seen at minute 552 becomes 15 at 552, so the row marks when the peak
        // was reached.
        Long minute = getTime(Calendar.MINUTE);
        for (Map.Entry<String, DynamicObject> objectEntry : dy.entrySet()) {
            DynamicObject dynamicObject = objectEntry.getValue();
            String s = objectEntry.getKey();
            int num = dynamicObject.getInt("online_user_num");
            switch (s) {
                case "any":
                    if (Integer.parseInt(any) > num) getSaveData(s, any, minute, dynamicObject, dynamicObjects);
                    break;
                case "web":
                    if (Integer.parseInt(web) > num) getSaveData(s, web, minute, dynamicObject, dynamicObjects);
                    break;
                case "mobile":
                    if (Integer.parseInt(mobile) > num) getSaveData(s, mobile, minute, dynamicObject, dynamicObjects);
                    break;
                default:
                    break;
            }
        }
        LOGGER.info("saveOnlineMax" + dynamicObjects.size());
        if (dynamicObjects.size() > 0) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
    }

    private static void getSaveData(String key, String value, Long
            minute, DynamicObject dynamicObject, List<DynamicObject> dynamicObjects) {
        // Overwrites the value, today's day key, the minute and the client on the reused or new
        // row, then queues it for the single save.
        dynamicObject.set("online_user_num", value);
        dynamicObject.set("time", OnlineUserUtil.getTime(new Date()));
        dynamicObject.set("minute", minute);
        dynamicObject.set("client", key);
        dynamicObjects.add(dynamicObject);
    }

    /**
     * Highest count across all clients for today's day key. If no row comes back, the initial 0 is
     * returned.
     */
    public static Integer getMaxNum() {
        String sql = "select max(fonlineusernum) from t_bas_daily_onlinemax where ftime = ?";
        Integer query = DB.query(DBRoute.base, sql, new Object[]{getTime(new Date())}, v -> {
            Integer value = 0;
            while (v.next()) {
                //默认取第一列
                value = v.getInt(1);
            }
            return value;
        });
        return query;
    }

    /**
     * For "dateTypeDay", returns every stored minute row of the given client for the start day,
     * keyed by the minute as text. For other types, returns each day's max for client "any" only,
     * keyed by the formatted date; the type argument is not used there. Both maps are copied into
     * a TreeMap ordered by String.compareTo, so keys sort as text.
     */
    public static Map<String, Number> getMaxNumFromDate(DateRangeDTO dateRangeDTO, String type) {
        Long start = getTime(dateRangeDTO.getDateRange().getStartDate());
        Long end = getTime(dateRangeDTO.getDateRange().getEndDate());
        Map<String, Number> map = new HashMap<>(16);
        if ("dateTypeDay".equals(dateRangeDTO.getDateType())) {
            String sql = "select fonlineusernum, fminute from t_bas_daily_onlinemax where ftime = ? and fclient = ? order by fminute";
            Object[] params = new Object[]{start, type};
            DB.query(DBRoute.base, sql, params, v -> {
                while (v.next()) {
                    map.put(v.getString("fminute"), v.getInt("fonlineusernum"));
                }
                return true;
            });
        } else {
            String sql = "select max(fonlineusernum) as fonlineusernum, ftime from t_bas_daily_onlinemax where fclient = ? and (ftime between ? and ?) group by ftime order by ftime";
            Object[] params = new Object[]{"any", start, end};
            DB.query(DBRoute.base, sql, params, v -> {
                while (v.next()) {
                    long time = v.getLong("ftime");
                    Date date = getDate(time);
                    map.put(DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).format(date), v.getInt("fonlineusernum"));
                }
                return true;
            });
        }
        Map<String, Number> sortMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        sortMap.putAll(map);
        return sortMap;
    }


    /**
     * Closes history rows for sessions that are no longer live. It first gathers ids of base
     * records for web or mobile with a positive user id and a later expiry. It then loads up to
     * 1000 open history rows, newest login first. Those whose sessionid is not among the live ids
     * get a logout time of now.
     */
    public static void sessionTimeOut() {
        List<String> sessionIds = new ArrayList<>();
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_smc_onlineuser_base","id",new QFilter[]{
                new QFilter("userid", ">", 0),
                new QFilter("expiredtime", ">", new Date()),
                new QFilter("client", "=", "web").or("client", "=", "mobile"),});

        if (objects != null && objects.length > 0) {
            for (DynamicObject object : objects) {
                sessionIds.add(object.getString("id"));
            }
        }

        // Capped at 1000 rows per run; older open rows are left for a later run.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_smc_onlinesession_his", "id,sessionid", new QFilter[]{
                new QFilter("logouttime", "is null", null),
        },"logintime desc",1000);

        List<String> sessionIdHis = new ArrayList<>();
        if (load != null && load.length > 0) {

            for (DynamicObject object : load) {
                if (!sessionIds.contains(object.getString("sessionid"))) {
                    sessionIdHis.add(object.getString("id"));
                }
            }

        }

        int pageSize = 500;
        //判断分批次
        if (sessionIdHis.size() > 0 && sessionIdHis.size() < pageSize) {
            updateSessionHis(sessionIdHis);
        }

        if (sessionIdHis.size() >= pageSize) {
            List<List<String>> lists = averageAssign(sessionIdHis, (int) Math.ceil((double) sessionIdHis.size() / pageSize));
            for (List<String> list : lists) {
                updateSessionHis(list);
            }
        }
    }

    private static void updateSessionHis(List<String> sessionIdHis) {
        // The id list is formatted into the IN clause as literal text; only the logout timestamp
        // is a bound parameter.
        String updateSql = "update t_bas_session_history set flogouttime = ? where fid in %s";
        String inParams = getInParams(sessionIdHis);
        String format = String.format(updateSql, inParams);
        DB.execute(DBRoute.base, format, new Object[]{new Date()});
    }

    /**
     * Builds the quoted list, for example ('a','b'). Callers only pass non-empty lists; an empty
     * list would yield just "(".
     */
    private static String getInParams(List<String> sessionIdHis) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < sessionIdHis.size(); i++) {
            if (i == sessionIdHis.size() - 1) {
                sb.append("'").append(sessionIdHis.get(i)).append("'").append(")");
            } else {
                sb.append("'").append(sessionIdHis.get(i)).append("'").append(",");
            }
        }
        return sb.toString();
    }

    /**
     * n must be positive. Each of the first n - 1 parts takes size / n items and the last part
     * takes the rest. For example, 1001 items in 3 parts gives 333, 333 and 335. The parts are
     * subList views backed by source.
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<List<T>>(64);
        int number = source.size() / n;
        for (int i = 0; i < n; i++) {
            List<T> value = null;
            if (i == n - 1) {
                value = source.subList(i * number, source.size());
            } else {
                value = source.subList(i * number, (i + 1) * number);
            }
            result.add(value);
        }
        return result;
    }
}
