/*
 * Reads online-user data for a date range from two entities: getUserNumByRange loads daily counts
 * from bos_smc_onlineuser_numday through the cache-backed loader, and getUserDeatilByDaily loads
 * session history from bos_smc_onlinesession_his and keeps only web and mobile sessions through
 * filterData. Dates pass through getDateTime, a round trip through OnlineUserUtil's timestamp
 * helpers, before they are used in filters.
 */
package kd.bos.smc.user.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.smc.user.DateRange;
import kd.bos.smc.user.plugin.OnlineUserUtil;

/**
 * 用户在线服务层
 */
public class OnlineUserService {

    /**
     * 根据时间范围获取在线用户数
     */

    public Map<Object, DynamicObject> getUserNumByRange(DateRangeDTO dateRangeDTO) {
        // Both ends are normalised and both bounds are inclusive; rows are requested ordered by
        // datetime and come back keyed as loadFromCache keys them.
        Date start = this.getDateTime(dateRangeDTO.getDateRange().getStartDate());
        Date end = this.getDateTime(dateRangeDTO.getDateRange().getEndDate());
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_smc_onlineuser_numday"
                , "onlinenumber,datetime", new QFilter[]{new QFilter("datetime", ">=", start).
                        and(new QFilter("datetime", "<=", end))}, "datetime");

        return loadFromCache;
    }

    /**
     * Whatever adjustment getTime makes to the date carries over into the returned Date.
     */
    private Date getDateTime(Date date) {
        Long time = OnlineUserUtil.getTime(date);
        return OnlineUserUtil.getDate(time);
    }


    /**
     * 根据时间范围查用户详情
     */
    public List<DynamicObject> getUserDeatilByDaily(DateRange dateRange) {
        // Only the start is normalised; the end date is compared as given.
        Date start = this.getDateTime(dateRange.getStartDate());
        // Four branches are joined by or: logged in by start and logged out at or after the end or
        // still open; logged in by start and logged out between start and end; logged in at or
        // after start and logged out by the end; logged in within the range and logged out after
        // it or still open. At most 10000 rows, newest login first.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_smc_onlinesession_his",
                "userid,username,loginip,client,logintime,logouttime", new QFilter[]{
                        new QFilter("logintime", "<=", start).and(new QFilter("logouttime", ">=",
                                dateRange.getEndDate()).or("logouttime", "is null", null))
                                .or(new QFilter("logintime", "<=", start).and(
                                        new QFilter("logouttime",
                                                "<=", dateRange.getEndDate()).
                                                and(new QFilter("logouttime", ">=", start))))
                                .or(new QFilter("logintime", ">=", start)
                                        .and("logouttime", "<=", dateRange.getEndDate()))
                                .or(new QFilter("logintime", ">=", start)
                                        .and("logintime", "<=", dateRange.getEndDate())
                                        .and(new QFilter("logouttime",
                                                ">=", dateRange.getEndDate()).or("logouttime", "is null", null)))},
                "logintime desc", 10000);

        List<DynamicObject> dynamicObjects = this.filterData(load, "any");

        return dynamicObjects;
    }


    /**
     * 根据客户端类型过滤
     */
    private List<DynamicObject> filterData(DynamicObject[] load, String type) {
        // Each type keeps only its own client values, with "any" accepting web or mobile; any
        // other type, or any other client value, drops the row. For example, type "web" with
        // client "mobile" is removed.
        List<DynamicObject> dynamicObjects = Arrays.stream(load).filter(v -> {
            boolean isAny = "any".equals(type) && ("web".equals(v.getString("client")) || "mobile".equals(v.getString("client")));
            boolean isWeb = "web".equals(type) && "web".equals(v.getString("client"));
            boolean isMobile = "mobile".equals(type) && "mobile".equals(v.getString("client"));
            return isAny || isWeb || isMobile;
        }).collect(Collectors.toList());
        return dynamicObjects;
    }


}
