/*
 * Supplies y-axis values by handing the whole request, plus an empty string, to
 * OnlineUserUtil.getMaxNumFromDate.
 */
package kd.bos.smc.user.service;

import java.util.List;
import java.util.Map;

import kd.bos.smc.user.plugin.OnlineUserUtil;

public class OnlineMaxChartDataService implements ChartDataService {

    @Override
    public List<Integer> getXdata(DateRangeDTO dateRangeDTO) {
        // Returns null, not an empty list, so callers must check for it.
        return null;
    }

    @Override
    public Map<String, Number> getYdata(DateRangeDTO dateRangeDTO) {

        Map<String, Number> numberMap = OnlineUserUtil.getMaxNumFromDate(dateRangeDTO, "");
        return numberMap;
    }
}
