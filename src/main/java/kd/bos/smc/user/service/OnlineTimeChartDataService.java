/*
 * Builds online-duration chart values: the range's start and end become timestamps, go into a map
 * under "start" and "end", and are passed with the date type to OnlineUserUtil.getOnlineTime.
 */
package kd.bos.smc.user.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.smc.user.DateRange;
import kd.bos.smc.user.plugin.OnlineUserUtil;

/**
 * 用户在线时长
 */
public class OnlineTimeChartDataService implements ChartDataService {

    @Override
    public List<Integer> getXdata(DateRangeDTO dateRangeDTO) {
        // Returns an empty list, unlike the other chart services, which return null.
        return new ArrayList<>();
    }

    @Override
    public Map<String, Number> getYdata(DateRangeDTO dateRangeDTO) {

        // The request must carry a DateRange; the constructor that takes only a date type leaves
        // it null.
        DateRange dateRange = dateRangeDTO.getDateRange();
        //开始、结束时间转成时间戳
        Long start = OnlineUserUtil.getTime(dateRange.getStartDate());
        Long end = OnlineUserUtil.getTime(dateRange.getEndDate());
        Map<String, Long> map = new HashMap<String, Long>(16);
        map.put("start", start);
        map.put("end", end);


        String dateType = dateRangeDTO.getDateType();
        Map<String, Number> numberMap = OnlineUserUtil.getOnlineTime(dateType, map);
        return numberMap;

    }
}
