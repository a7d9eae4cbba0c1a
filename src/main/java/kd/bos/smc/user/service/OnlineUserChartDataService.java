/*
 * Turns daily online-user rows for a date range into a chart series: OnlineUserService loads the
 * rows, and each row's datetime, formatted as yyyy-MM-dd, maps to its onlinenumber.
 */
package kd.bos.smc.user.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用户在线情况
 */
public class OnlineUserChartDataService implements ChartDataService {
    @Override
    public List<Integer> getXdata(DateRangeDTO dateRangeDTO) {
        return null;
    }

    @Override
    public Map<String, Number> getYdata(DateRangeDTO dateRangeDTO) {
        OnlineUserService onlineUserService = new OnlineUserService();
        Map<Object, DynamicObject> loadFromCache = onlineUserService.getUserNumByRange(dateRangeDTO);

        // Insertion order is kept, so points follow the order of the loaded map, whose rows were
        // requested ordered by datetime.
        Map<String, Number> result = new LinkedHashMap<>(32);
        Iterator<Map.Entry<Object, DynamicObject>> iterator = loadFromCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = iterator.next();
            Date date = (Date) entry.getValue().get("datetime");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Rows that fall on the same calendar day share a key, and the one iterated later
            // overwrites the earlier.
            String dateStr = format.format(date);
            result.put(dateStr, (Integer) entry.getValue().get("onlinenumber"));
        }
        return result;
    }
}
