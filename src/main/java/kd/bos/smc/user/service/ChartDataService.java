/*
 * Contract for chart sources: from a date-range request, supply x-axis integers and labelled
 * y-axis numbers.
 */
package kd.bos.smc.user.service;

import java.util.List;
import java.util.Map;

public interface ChartDataService {

    /**
     * 获取x轴数据
     */
    List<Integer> getXdata(DateRangeDTO dateRangeDTO);

    /**
     * 获取y轴数据
     */
    Map<String, Number> getYdata(DateRangeDTO dateRangeDTO);
}
