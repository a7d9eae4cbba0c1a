/*
 * Drives an online-user dashboard form with four tabs: current online count, online time, detail
 * analysis and peak concurrency. Radio groups and date-range fields feed propertyChanged, which
 * stores each choice in the page cache and redraws the matching chart and grid. The cache also
 * restores a tab's last choice when it is reselected, and maps chart axis labels to timestamps so
 * a chart click can be turned back into a date query. Most charts go through
 * setUserNumToChartInDeatil: it builds a zero-filled, ordered day list, overlays the service
 * counts, cuts the list off at today and renders it. initialize must run before any handler
 * because setUserDetailBill uses the service it creates.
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
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.smc.user.DateRange;
import kd.bos.smc.user.OnlineUserConts;
import kd.bos.smc.user.service.ChartDataService;
import kd.bos.smc.user.service.DataZoom;
import kd.bos.smc.user.service.DateRangeDTO;
import kd.bos.smc.user.service.OnlineMaxChartDataService;
import kd.bos.smc.user.service.OnlineTimeChartDataService;
import kd.bos.smc.user.service.OnlineUserChartDataService;
import kd.bos.smc.user.service.OnlineUserService;
import kd.bos.smc.user.utils.DateUtil;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 在线用户插件
 * </p>
 */
public class OnlineUserPluginNew extends AbstractFormPlugin implements TabSelectListener, ClickListener, ItemClickListener, IListPlugin {

    private static Log logger = LogFactory.getLog(OnlineUserPluginNew.class);

    /**
     * Used only by changeTab, to parse the detail-tab start and end strings that dateValueChange
     * cached through getDateStr.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Created in initialize; setUserDetailBill uses it to fetch per-session detail rows for a date
     * range.
     */
    private OnlineUserService onlineUserService;

    @Override
    public void initialize() {
        onlineUserService = new OnlineUserService();
    }

    /**
     * Only the two charts registered here send events to click; chart_online_max and
     * chart_online_num are drawn but have no click listener.
     */
    @Override
    public void registerListener(EventObject e) {
        // 获取选项卡
        Tab tab = this.getView().getControl("tabap");
        // 监听
        tab.addTabSelectListener(this);
        // 监听按钮
        Toolbar toolbar = this.getView().getControl("toolbarap");
        toolbar.addItemClickListener(this);
        // 监听在线时长图表点击事件
        Chart onlineTimeChart = this.getControl("chart_online_time");
        onlineTimeChart.addClickListener(this);
        // 监听明细分析用户点击事件
        Chart onlineDetailChart = this.getControl("chart_online_detail");
        onlineDetailChart.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IPageCache pageCache = this.getView().getPageCache();
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read, so the handler expects one change per
        // event.
        Object newValue = e.getChangeSet()[0].getNewValue();

        // The detail radio (radiogroupfield) and the online-time radio share this branch; the
        // boolean below is true for the detail radio and selects both the date fields to clear and
        // the redraw path in radioChange.
        if ("radiogroupfield".equals(fieldKey) || "radiogroup_time".equals(fieldKey)) {
            if (null != newValue) {
                String value = (String) newValue;
                boolean radiogroupTime = "radiogroupfield".equals(fieldKey);
                // Clearing the custom date fields means the preset period just chosen replaces any
                // custom range shown before.
                this.getModel().setValue(radiogroupTime ? "daterangefield1_startdate" : "daterangefield_startdate", null);
                this.getModel().setValue(radiogroupTime ? "daterangefield1_enddate" : "daterangefield_enddate", null);
                // Caching the choice lets changeTab restore it when the user returns to this tab.
                pageCache.put(fieldKey, value);
                radioChange(value, radiogroupTime);
            }
            // Returning here keeps radio changes out of the date handling at the end of this
            // method.
            return;
        }
        if ("radiogroup_num".equals(fieldKey)) {
            // The null check used by the other radio groups is missing here, so a cleared value
            // reaches showOnlineNum as null.
            String value = (String) newValue;
            pageCache.put(fieldKey, value);
            showOnlineNum(value);
        } else if ("radiogroup_max".equals(fieldKey)) {
            if (null != newValue) {
                String value = (String) newValue;
                pageCache.put(fieldKey, value);
                this.getModel().setValue("daterangefield_startdate_m", null);
                this.getModel().setValue("daterangefield_enddate_m", null);
                // The max-tab date fields are cleared before the redraw so the cached custom range
                // does not compete with the preset period.
                showMaxNumByRadio(value);
            }
        } else {
            // Every other field is treated as a possible date field; dateValueChange ignores keys
            // it does not know.
            dateValueChange(pageCache, newValue, fieldKey);
        }

    }

    /**
     * 日期值改变事件
     *
     * @param pageCache
     * @param newValue
     * @param fieldKey
     */
    private void dateValueChange(IPageCache pageCache, Object newValue, String fieldKey) {
        // The detail tab caches its dates as formatted strings, which bindBetweenDate and
        // changeTab parse back later.
        if ("daterangefield1_startdate".equals(fieldKey)) {
            String startDateStr = this.getDateStr(newValue);
            pageCache.put("daterangefield1_startdate", startDateStr);
            bindBetweenDate();
        } else if ("daterangefield1_enddate".equals(fieldKey)) {
            String startDateStr = this.getDateStr(newValue);
            pageCache.put("daterangefield1_enddate", startDateStr);
            bindBetweenDate();
        }
        // The time and max tabs cache their dates as numeric keys in string form, and
        // dateChangeQuery parses them with DateUtil.TIME_DATE_FORMAT; a cleared field is cached as
        // null.
        if ("daterangefield_startdate".equals(fieldKey) || "daterangefield_startdate_m".equals(fieldKey)) {
            Long time = getchangeTime(newValue);
            pageCache.put(fieldKey, time == null ? null : String.valueOf(time));
            this.dateChangeQuery(fieldKey);
        } else if ("daterangefield_enddate".equals(fieldKey) || "daterangefield_enddate_m".equals(fieldKey)) {
            Long time = getchangeTime(newValue);
            pageCache.put(fieldKey, time == null ? null : String.valueOf(time));
            this.dateChangeQuery(fieldKey);
        }
    }

    /**
     * 获取改变后的时间
     *
     * @param newValue
     * @return
     */
    private Long getchangeTime(Object newValue) {
        // Returns null for a cleared field; otherwise OnlineUserUtil.getTime turns the date into
        // the numeric key used by the online-time queries.
        Long time = null;
        if (null != newValue) {
            Date date = (Date) newValue;
            time = OnlineUserUtil.getTime(date);
        }
        return time;
    }

    /**
     * Returns null for a cleared field, otherwise the date in DateUtil.DEFAULT_DATE_FORMAT.
     */
    private String getDateStr(Object newValue) {
        String str = null;
        if (null != newValue) {
            str = DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).format((Date) newValue);
        }
        return str;
    }

    /**
     * Maps the max-tab radio to a period: "2" week, "3" month, "4" year, and "1" or any other
     * value to day. Because showMaxChart draws nothing for day, choosing "1" leaves the chart as
     * it was.
     */
    private void showMaxNumByRadio(String value) {
        if (null == value) {
            return;
        }
        String type = "dateTypeDay";
        switch (value) {
            case "2":
                type = "dateTypeWeek";
                break;
            case "3":
                type = "dateTypeMonth";
                break;
            case "4":
                type = "dateTypeYear";
                break;
            default:
                break;
        }
        showMaxChart(type);
    }

    // 日期改变查询
    private void dateChangeQuery(String fieldKey) {
        IPageCache pageCache = this.getView().getPageCache();
        boolean hasDetailRange = pageCache.get("daterangefield_startdate") != null && pageCache.get("daterangefield_enddate") != null;
        boolean hasMaxRange = pageCache.get("daterangefield_startdate_m") != null && pageCache.get("daterangefield_enddate_m") != null;
        if (hasDetailRange || hasMaxRange) {
            try {
                String start = pageCache.get("daterangefield_startdate");
                String end = pageCache.get("daterangefield_enddate");
                ChartDataService chartDataService = new OnlineTimeChartDataService();
                String chart = "chart_online_time";
                if (fieldKey.endsWith("_m")) {
                    start = pageCache.get("daterangefield_startdate_m");
                    end = pageCache.get("daterangefield_enddate_m");
                    chartDataService = new OnlineMaxChartDataService();
                    chart = "chart_online_max";
                    // The preset radio for the affected tab is cleared before the span check, so a
                    // custom range always deselects the preset period.
                    this.getModel().setValue("radiogroup_max", null);
                } else this.getModel().setValue("radiogroup_time", null);
                // Parsing with TIME_DATE_FORMAT reverses the numeric form that getchangeTime
                // stored.
                Date startDate = DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).parse(start);
                Date endDate = DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).parse(end);
                String key = fieldKey.endsWith("_m") ? "daterangefield_startdate_m" : "daterangefield_startdate";
                if (lessThenYear(startDate, endDate, key, fieldKey.endsWith("_m") ? "daterangefield_enddate_m" : "daterangefield_enddate")) {
                    // After a valid range, the radio entry is dropped from the cache and a "Y"
                    // flag is set; for the max tab, changeTab reads KEY_STARTDATE_M to redraw this
                    // custom range when the tab is reselected.
                    pageCache.remove(fieldKey.endsWith("_m") ? "radiogroup_max" : "radiogroup_time");
                    pageCache.put(fieldKey.endsWith("_m") ? "KEY_STARTDATE_M" : "KEY_STARTDATE", "Y");
                    // A custom type with an explicit range tells the chart service to use these
                    // dates instead of a preset period.
                    DateRangeDTO dateRangeDTO = new DateRangeDTO("dateTypeCustom");
                    dateRangeDTO.setDateRange(new DateRange(startDate, endDate));
                    this.setUserNumToChartInDeatil(dateRangeDTO, chartDataService, chart);
                }
            } catch (ParseException e) {
                // A cached value that cannot be parsed is reported to the user as a business
                // exception rather than logged.
                throw new KDBizException(e.getMessage());
            }
        }
        // When the max tab has no range and no radio left, for example after lessThenYear cleared
        // both fields, it falls back to the week preset "2".
        if (pageCache.get("daterangefield_startdate_m") == null && pageCache.get("daterangefield_enddate_m") == null && pageCache.get("radiogroup_max") == null) {
            this.setRadioValue("tabpage_online_max", "2");
        }
    }

    /**
     * flag true sends the choice to the detail tab (chart plus grid); false sends it to the
     * online-time tab. Values "1" to "4" mean day, week, month and year, and anything else is
     * ignored.
     */
    private void radioChange(String value, boolean flag) {
        if (value == null)
            return;
        // 按日/周/月/年
        switch (value) {
            case "1":
                this.userDailyData(flag);
                break;
            case "2":
                this.userWeekData(flag);
                break;
            case "3":
                this.userMonthData(flag);
                break;
            case "4":
                this.userYearData(flag);
                break;
            default:
                break;
        }
    }

    /**
     * The four userXxxData methods differ only in the period type: the detail path passes a
     * range-less DateRangeDTO, so setDateRange fills in the range before the grid is loaded.
     */
    private void userYearData(boolean flag) {
        if (flag) {
            DateRangeDTO dateRangeDTO = new DateRangeDTO("dateTypeYear");
            this.bindUserDeatilData(dateRangeDTO, true);
        } else {
            this.showOnlineTime("dateTypeYear");
        }
    }

    /**
     * Same split as userYearData with the month period.
     */
    private void userMonthData(boolean flag) {
        if (flag) {
            DateRangeDTO dateRangeDTO = new DateRangeDTO("dateTypeMonth");
            this.bindUserDeatilData(dateRangeDTO, true);
        } else {
            showOnlineTime("dateTypeMonth");
        }
    }

    /**
     * Same split as userYearData with the week period.
     */
    private void userWeekData(boolean flag) {
        if (flag) {
            DateRangeDTO dateRangeDTO = new DateRangeDTO("dateTypeWeek");
            this.bindUserDeatilData(dateRangeDTO, true);
        } else {
            showOnlineTime("dateTypeWeek");
        }
    }

    /**
     * Same split as userYearData with the day period.
     */
    private void userDailyData(boolean flag) {
        if (flag) {
            DateRangeDTO dateRangeDTO = new DateRangeDTO("dateTypeDay");
            this.bindUserDeatilData(dateRangeDTO, true);
        } else {
            showOnlineTime("dateTypeDay");
        }
    }

    /**
     * Reacts to the detail-tab date fields and only queries once both ends are cached, parsing
     * them with the format getDateStr wrote.
     */
    private void bindBetweenDate() {
        try {
            IPageCache pageCache = this.getView().getPageCache();
            if (pageCache.get("daterangefield1_startdate") != null && pageCache.get("daterangefield1_enddate") != null) {
                // Clearing the detail radio marks the view as a custom range before it is
                // validated.
                this.getModel().setValue("radiogroupfield", null);
                Date startDate = DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).parse(pageCache.get("daterangefield1_startdate"));
                Date endDate = DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).parse(pageCache.get("daterangefield1_enddate"));
                // On success the cached radio is dropped and KEY_STARTDATE1 is set to "Y", which
                // changeTab checks to redraw this range later.
                if (lessThenYear(startDate, endDate, "daterangefield1_startdate", "daterangefield1_enddate")) {
                    pageCache.remove("radiogroupfield");
                    pageCache.put("KEY_STARTDATE1", "Y");
                    DateRangeDTO dateRangeDTO = new DateRangeDTO("dateTypeCustom", new DateRange(startDate, endDate));
                    // showBill is false here, so a custom range redraws only the chart; the grid
                    // changes when a chart point is clicked.
                    this.bindUserDeatilData(dateRangeDTO, false);
                }
            }
            // When both detail dates and the radio are empty, the tab falls back to the month
            // preset "3".
            if (pageCache.get("daterangefield1_startdate") == null && pageCache.get("daterangefield1_enddate") == null && this.getModel().getValue("radiogroupfield") == null) {
                this.setRadioValue("tabpage_online_detail", "3");
            }
        } catch (ParseException e) {
            // Unlike dateChangeQuery, a parse failure here is only logged and the view is left
            // unchanged.
            logger.info("在线用户日期解析异常:" + e.getMessage());
        }
    }

    /**
     * 判断日期时间跨度是否大于一年
     *
     * @param startDate
     * @param endDate
     * @param keyStart
     * @param keyEnd
     * @return
     */
    private boolean lessThenYear(Date startDate, Date endDate, String keyStart, String keyEnd) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DATE);
        calendar.set(year + 1, month, day);
        if (endDate.getTime() > calendar.getTimeInMillis()) {
            this.getView().showErrorNotification(ResManager.loadKDString("时间跨度不能超过一年，请重新选择。", "OnlineUserPluginNew_3", "bos-portal-plugin"));
            this.getModel().setValue(keyStart, null);
            this.getModel().setValue(keyEnd, null);
            IPageCache pageCache = this.getPageCache();
            pageCache.remove(keyStart);
            pageCache.remove(keyEnd);
            return false;
        }
        return true;
    }

    /**
     * Handles clicks on the two registered line charts. The event name is the clicked x-axis
     * label, which setDateStrMap stored in the page cache as a key for its timestamp.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof PointLineChart) {
            PointLineChart chart = (PointLineChart) source;
            ChartClickEvent e = (ChartClickEvent) evt;
            final String key = chart.getKey();
            if ("chart_online_time".equals(key)) {
                Long timeFromCache = this.getTimeFromCache(e.getName());
                // A null result means the label was never cached, so the click is ignored.
                if (timeFromCache != null) {
                    // The timestamp is reformatted into the numeric date key and passed as "end"
                    // only; getOnlineData then uses it as start too, so the grid shows that single
                    // day.
                    String format = DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).format(timeFromCache);
                    Map<String, Long> hashMap = new HashMap<>(1);
                    hashMap.put("end", Long.valueOf(format));
                    getOnlineData(hashMap);
                }
            }
            if ("chart_online_detail".equals(key)) {
                this.chartPonitClickEvent(evt);
            }
        }
    }

    /**
     * Turns a clicked detail-chart label into the whole calendar day around its cached timestamp
     * and reloads the detail grid for it.
     */
    private void chartPonitClickEvent(EventObject evt) {
        ChartClickEvent e = (ChartClickEvent) evt;
        String dateKey = e.getName();
        Long timeFromCache = this.getTimeFromCache(dateKey);
        if (timeFromCache != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(timeFromCache));
            // Hour, minute and second are reset to get the start of that day; the millisecond
            // field is left as the cached timestamp had it.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long zero = calendar.getTimeInMillis();
            // 24 * 3600 * 1000 is 86,400,000 ms, so the end is 86,399,999 ms after the start, the
            // last millisecond of the same day.
            long twelve = zero + 24 * 3600 * 1000L - 1L;
            DateRange dateRange = new DateRange(new Date(zero), new Date(twelve));
            this.setUserDetailBill(dateRange, true);
        }
    }

    /**
     * Returns null when the label has no cached timestamp; otherwise the cached string is parsed
     * as epoch milliseconds.
     */
    private Long getTimeFromCache(String dateKey) {
        IPageCache pageCache = this.getPageCache();
        String timestamp = pageCache.get(dateKey);
        if (timestamp == null)
            return null;
        Long timestampLong = Long.valueOf(timestamp);
        return timestampLong;
    }

    /**
     * Only the refresh item is handled; other toolbar items go no further than the base class.
     * Refresh resets the current tab's radio to its default and redraws it: "any" clients, day
     * "1", month "3" or week "2".
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final Tab tab = this.getView().getControl("tabap");
        String tabKey = tab.getCurrentTab();
        if ("baritemap_reflesh".equals(evt.getItemKey())) {
            switch (tabKey) {
                case "tabpage_online_num":
                    this.setRadioValue(tabKey, "any");
                    this.showOnlineNum("any");
                    break;
                case "tabpage_noline_time":
                    this.setRadioValue(tabKey, "1");
                    // Online time is recalculated before the chart, label and grid are read, so
                    // the refresh shows current totals.
                    OnlineUserUtil.calculateOnlineTime();
                    this.showOnlineTime("dateTypeDay");
                    break;
                case "tabpage_online_detail":
                    this.setRadioValue(tabKey, "3");
                    this.showOnlineDetail();
                    break;
                case "tabpage_online_max":
                    this.setRadioValue(tabKey, "2");
                    this.showOnlineMax("dateTypeWeek");
                    break;
                default:
                    break;
            }
            // The success notification is shown whatever tab is current, including one that
            // matched no case.
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "OnlineUserPluginNew_4", "bos-portal-plugin"));
        }
    }

    /**
     * 选项卡切换之后设置单选的值
     *
     * @param currentTab
     * @param value
     */
    private void setRadioValue(String currentTab, String value) {
        String radio = "radiogroup_num";
        switch (currentTab) {
            case "tabpage_noline_time":
                radio = "radiogroup_time";
                break;
            case "tabpage_online_detail":
                radio = "radiogroupfield";
                break;
            case "tabpage_online_max":
                radio = "radiogroup_max";
                break;
            default:
                break;
        }
        this.getPageCache().put(radio, value);
        this.getModel().setValue(radio, value);
    }

    /**
     * The tab's content is restored before the export buttons are switched for the new tab.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        this.changeTab(tabKey);
        this.exportButton();
    }

    /**
     * Restores each tab from the page cache: the last radio value or its default ("any", "1", "3",
     * "2"). For the detail and max tabs, an empty radio plus a "Y" flag means a custom range was
     * last shown, so that range is parsed and drawn again.
     */
    private void changeTab(String tabKey) {
        IPageCache pageCache = this.getPageCache();
        switch (tabKey) {
            case "tabpage_online_num":
                String value = pageCache.get("radiogroup_num");
                this.setRadioValue(tabKey, StringUtils.isNotEmpty(value) ? value : "any");
                break;
            case "tabpage_noline_time":
                String timeValue = pageCache.get("radiogroup_time");
                setRadioValue(tabKey, StringUtils.isNotEmpty(timeValue) ? timeValue : "1");
                // The online-time tab recalculates online time every time it is selected.
                OnlineUserUtil.calculateOnlineTime();
                break;
            case "tabpage_online_detail":
                try {
                    String detailValue = pageCache.get("radiogroupfield");
                    String startFlag = pageCache.get("KEY_STARTDATE1");
                    if (StringUtils.isEmpty(detailValue) && "Y".equals(startFlag)) {
                        String start = pageCache.get("daterangefield1_startdate");
                        String end = pageCache.get("daterangefield1_enddate");
                        Date parse = DATE_FORMAT.parse(start);
                        Date parseEnd = DATE_FORMAT.parse(end);
                        DateRangeDTO dateRangeDTO = new DateRangeDTO("dateTypeCustom", new DateRange(parse, parseEnd));
                        // Redraws the custom detail range with showBill true, so the grid is
                        // reloaded too.
                        bindUserDeatilData(dateRangeDTO, true);
                    } else {
                        this.setRadioValue(tabKey, StringUtils.isNotEmpty(detailValue) ? detailValue : "3");
                    }
                } catch (Exception e) {
                    // Any failure while restoring, including a parse error, is only logged so the
                    // tab switch still completes.
                    logger.error(e.getMessage());
                }
                break;
            case "tabpage_online_max":
                try {
                    String maxValue = pageCache.get("radiogroup_max");
                    String startFlag = pageCache.get("KEY_STARTDATE_M");
                    if (StringUtils.isEmpty(maxValue) && "Y".equals(startFlag)) {
                        String start = pageCache.get("daterangefield_startdate_m");
                        String end = pageCache.get("daterangefield_enddate_m");
                        // The max tab parses with TIME_DATE_FORMAT because its dates were cached
                        // by getchangeTime, not getDateStr.
                        Date parse = DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).parse(start);
                        Date parseEnd = DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).parse(end);
                        DateRangeDTO dateRangeDTO = new DateRangeDTO("dateTypeCustom", new DateRange(parse, parseEnd));
                        this.setUserNumToChartInDeatil(dateRangeDTO, new OnlineMaxChartDataService(), "chart_online_max");
                    } else {
                        this.setRadioValue(tabKey, StringUtils.isNotEmpty(maxValue) ? maxValue : "2");
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 选择一天的时候不显示
     *
     * @param dateType
     */
    private void showOnlineMax(String dateType) {
        this.showMaxChart(dateType);
    }

    /**
     * 显示最大并发用户
     *
     * @param dateType
     */
    private void showMaxChart(String dateType) {
        if (!"dateTypeDay".equals(dateType)) {
            ChartDataService chartDataService = new OnlineMaxChartDataService();
            setUserNumToChartInDeatil(new DateRangeDTO(dateType), chartDataService, "chart_online_max");
        }
    }

    /**
     * Draws today's hourly peaks on the online-count chart. The range is the current instant at
     * both ends, type is the client filter ("any", "web" or "mobile"), and the x axis uses the
     * fixed OnlineUserConts.X_NUMBER labels.
     */
    private void showMaxOfDay(String dateType, String type) {
        Date now = new Date();
        Map<String, Number> maxNumFromDate = OnlineUserUtil.getMaxNumFromDate(new DateRangeDTO(dateType, new DateRange(now, now)), type);
        List<ItemValue> value = new ArrayList<>();
        changeMaxTimeType(maxNumFromDate, value);
        showUserLineMaxChart(value, "chart_online_num", OnlineUserConts.X_NUMBER);
    }

    /**
     * Map keys are parsed as minutes of the day and split into hour and minute. For example, key
     * "605" gives h = 10 and m = 5, shown as "10:05". Each hour keeps one entry, so if two keys
     * share an hour, the one iterated last wins.
     */
    private void changeMaxTimeType(Map<String, Number> maxNumFromDate, List<ItemValue> value) {
        Map<Integer, String> date = new HashMap<>(24);
        Map<Integer, Number> data = new HashMap<>(24);
        for (Map.Entry<String, Number> entry : maxNumFromDate.entrySet()) {
            int h = Integer.parseInt(entry.getKey()) / 60;
            int m = Integer.parseInt(entry.getKey()) - 60 * h;
            String mi = "00";
            // Minutes 1 to 9 get a leading zero, 10 and above are used as is, and 0 keeps the "00"
            // default.
            if (m > 0 && m < 10) {
                mi = "0" + m;
            }
            if (m >= 10) {
                mi = m + "";
            }
            date.put(h, h + ":" + mi);
            data.put(h, entry.getValue());
        }
        // Fills exactly 24 hourly slots in order, so the chart always gets 24 points aligned with
        // its x-axis labels.
        int hour = 24;
        for (int i = 0; i < hour; i++) {
            Number v = null;
            String dateStr = "";
            if (StringUtils.isEmpty(date.get(i))) {
                dateStr = i + ":00";
                // 已过去的小时补 0，尚未到达的小时不填充数据
                if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > i) {
                    v = 0;
                }
            } else {
                dateStr = date.get(i);
                v = data.get(i);
            }
            value.add(new ItemValue(dateStr, v));
        }
    }

    /**
     * On a new form the online-time tab is hidden, and the count tab is drawn for all clients with
     * its radio set to match.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"tabpage_noline_time"});
        showOnlineNum("any");
        this.setRadioValue("tabpage_online_num", "any");
        this.exportButton();
    }

    /**
     * Shows the export item for the current tab and hides the other two. The max tab has no
     * export, so all three are hidden and the method returns early.
     */
    private void exportButton() {
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        String button = null, disableButton = null, disableButton1 = null;
        switch (currentTab) {
            case "tabpage_online_num":
                button = "baritemap_exp_num";
                disableButton = "baritemap_exp_time";
                disableButton1 = "baritemap_exp_detail";
                break;
            case "tabpage_noline_time":
                button = "baritemap_exp_time";
                disableButton = "baritemap_exp_num";
                disableButton1 = "baritemap_exp_detail";
                break;
            case "tabpage_online_detail":
                disableButton = "baritemap_exp_num";
                disableButton1 = "baritemap_exp_time";
                button = "baritemap_exp_detail";
                break;
            case "tabpage_online_max":
                this.getView().setVisible(false, new String[]{"baritemap_exp_num", "baritemap_exp_time", "baritemap_exp_detail"});
                return;
            default:
                break;
        }
        if (null != button) {
            this.getView().setVisible(true, new String[]{button});
        }
        this.getView().setVisible(false, new String[]{disableButton, disableButton1});
    }

    /**
     * 明细分析
     */
    private void showOnlineDetail() {
        DateRangeDTO dateRangeDTO = new DateRangeDTO("dateTypeMonth");
        this.bindUserDeatilData(dateRangeDTO, true);
    }

    /**
     * Draws the detail chart from OnlineUserChartDataService. With showBill true, it also fills
     * the grid for the DTO's range, which setDateRange has already set for preset periods.
     */
    private void bindUserDeatilData(DateRangeDTO dateRangeDTO, boolean showBill) {
        ChartDataService chartDataService = new OnlineUserChartDataService();
        this.setUserNumToChartInDeatil(dateRangeDTO, chartDataService, "chart_online_detail");
        if (showBill) {
            this.setUserDetailBill(dateRangeDTO.getDateRange(), true);
        }
    }

    /**
     * Shared chart path. It builds the ordered day buckets for the period, zero-fills them,
     * overlays the service counts, keeps values up to today and labels the buckets "MM-dd".
     */
    private void setUserNumToChartInDeatil(DateRangeDTO dateRangeDTO, ChartDataService chartDataService, String chartName) {
        List<Date> dateList = new ArrayList<>();
        try {
            // On a parse error the list stays empty and the method carries on with it.
            dateList = OnlineUserUtil.getDateListByType(dateRangeDTO.getDateType(), dateRangeDTO.getCrueentDay(), dateRangeDTO.getDateRange());
        } catch (ParseException e) {
            logger.info("在线用户日期解析异常:" + e.getMessage());
        }
        // map key:date value:0
        Map<String, Integer> dateRangMap = this.setDateRange(dateRangeDTO, dateList);
        // map key:date value:num
        Map<String, Number> userNumMap = chartDataService.getYdata(dateRangeDTO);
        // list 值
        List<Integer> dateNumList = this.bindDateNum(dateRangMap, userNumMap);
        // list key
        List<String> dateStrList = OnlineUserUtil.getDateListForFormat(dateList, "MM-dd");
        // The peak chart gets named ItemValue points for its custom tooltip; the other charts get
        // plain numbers, plus cached label-to-timestamp entries that the click handlers read.
        if ("chart_online_max".equals(chartName)) {
            List<ItemValue> values = setValueToItem(dateNumList, dateStrList);
            showUserLineMaxChart(values, chartName, dateStrList);
        } else {
            this.setDateStrMap(dateStrList, dateList);
            this.showUserLineChart(dateNumList, chartName, dateStrList);
        }

    }

    /**
     * 构建图表数据项
     *
     * @param dateNumList
     * @param dateStrList
     * @return
     */
    private List<ItemValue> setValueToItem(List<Integer> dateNumList, List<String> dateStrList) {
        List<ItemValue> itemValues = new ArrayList<>(32);
        for (int i = 0; i < dateNumList.size(); i++) {
            itemValues.add(new ItemValue(dateStrList.get(i), dateNumList.get(i)));
        }
        return itemValues;
    }

    /**
     * Rebuilds the chart from scratch: clear, one zoom slider, a single line series of named
     * points, a category x axis from propValue, a value y axis, then the custom tooltip before
     * refresh.
     */
    private void showUserLineMaxChart(List<ItemValue> dateNumList, String echartsName, Object propValue) {
        PointLineChart control = this.getView().getControl(echartsName);
        control.clearData();
        List<DataZoom> dataZooms = new ArrayList<DataZoom>();
        dataZooms.add(new DataZoom());
        control.addProperty("dataZoom", dataZooms);
        LineSeries series = control.createSeries("");
        ItemValue[] itemValues = dateNumList.toArray(new ItemValue[dateNumList.size()]);
        series.setData(itemValues);
        series.setPropValue("type", "line");
        series.setPropValue("showBackground", true);
        Axis xAxis = control.createXAxis("", AxisType.category);
        xAxis.setPropValue("data", propValue);
        control.createYAxis("", AxisType.value);
        // 设置formatter
        this.setToolTipFormat(control);
        control.refresh();
    }

    /**
     * 设置tooltip输出
     *
     * @param barchart
     */
    private void setToolTipFormat(PointLineChart barchart) {
        barchart.setShowTooltip(true);
        List<Object> toolTipFuncPath = new ArrayList<>();
        String maxNum = ResManager.loadKDString("峰值", "OnlineUserPluginNew_5", "bos-portal-plugin");
        String time = ResManager.loadKDString("时间", "OnlineUserPluginNew_6", "bos-portal-plugin");
        String formatter = "function(params){return `\n" +
                "\t\t\t" + time + "：${params[0].data.name} </br> \n" +
                "\t\t\t" + maxNum + "：${params[0].data.value!=null?params[0].data.value:''}\n" +
                "\t\t\t`;}";
        barchart.addTooltip("formatter", formatter);
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        barchart.addFuncPath(toolTipFuncPath);
    }

    /**
     * Same layout as showUserLineMaxChart, but the series data is the raw integer list and the
     * built-in tooltip is used.
     */
    private void showUserLineChart(List<Integer> dateNumList, String echartsName, Object propValue) {
        PointLineChart control = this.getView().getControl(echartsName);
        control.clearData();
        List<DataZoom> dataZooms = new ArrayList<DataZoom>();
        dataZooms.add(new DataZoom());
        control.addProperty("dataZoom", dataZooms);
        LineSeries series = control.createSeries("");
        series.setPropValue("data", dateNumList);
        series.setPropValue("type", "line");
        series.setPropValue("showBackground", true);
        Axis xAxis = control.createXAxis("", AxisType.category);
        xAxis.setPropValue("data", propValue);
        control.createYAxis("", AxisType.value);
        control.setShowTooltip(true);
        control.refresh();
    }

    /**
     * Caches each "MM-dd" label with its bucket's epoch milliseconds; getTimeFromCache reads these
     * back when a chart point is clicked. The entries share the page cache with the field and
     * radio keys.
     */
    private void setDateStrMap(List<String> dateStrList, List<Date> dateList) {
        IPageCache pageCache = this.getView().getPageCache();
        int size = dateList.size();
        if (size != dateList.size()) {
            return;
        }
        for (int i = 0; i < size; i++) {
            pageCache.put(dateStrList.get(i), String.valueOf(dateList.get(i).getTime()));
        }
    }

    /**
     * Service counts overwrite the zero defaults for matching "yyyy-MM-dd" keys. A key outside the
     * range is appended at the end, since the map is a LinkedHashMap. The walk keeps entries up to
     * and including the one equal to today. For example, with a 31-day month and today as day 12,
     * 12 values are returned. If today is not in the range, every entry is kept.
     */
    private List<Integer> bindDateNum(Map<String, Integer> dateRangMap, Map<String, Number> userNumMap) {
        List<Integer> list = new ArrayList<>();
        Iterator<Map.Entry<String, Number>> userNumMapIterator = userNumMap.entrySet().iterator();
        // 当前日期字符串用于判断截至日期
        String now = DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).format(new Date());
        while (userNumMapIterator.hasNext()) {
            Map.Entry<String, Number> entry = userNumMapIterator.next();
            dateRangMap.put(entry.getKey(), (Integer) entry.getValue());
        }
        Iterator<Map.Entry<String, Integer>> dateRangMapIterator = dateRangMap.entrySet().iterator();
        boolean isLessThanNow = true;
        while (dateRangMapIterator.hasNext()) {
            Map.Entry<String, Integer> entry = dateRangMapIterator.next();
            if (isLessThanNow) {
                list.add(entry.getValue());
            }
            // 只取截至当前日期的数据
            if (now.equals(entry.getKey())) {
                isLessThanNow = false;
            }
        }
        return list;
    }

    /**
     * Keys are "yyyy-MM-dd" strings mapped to 0 in bucket order. The LinkedHashMap keeps that
     * order so the values line up with the "MM-dd" labels built from the same list.
     */
    private Map<String, Integer> setDateRange(DateRangeDTO dateRangeDTO, List<Date> dateList) {
        Map<String, Integer> map = new LinkedHashMap<>(dateList.size());
        if (dateRangeDTO.getDateRange() == null) {
            dateRangeDTO.setDateRange(new DateRange(dateList.get(0), dateList.get(dateList.size() - 1)));
        }
        for (Date date : dateList) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dateStr = format.format(date);
            map.put(dateStr, 0);
        }
        return map;
    }


    // 查询在线时长
    private void showOnlineTime(String type) {
        ChartDataService chartDataService = new OnlineTimeChartDataService();
        this.setUserNumToChartInDeatil(new DateRangeDTO(type), chartDataService, "chart_online_time");
        getOnlineTime();
        this.showOnlineTimeData(type);
    }

    private void showOnlineTimeData(String type) {
        Map<String, Long> days = this.getOnlineDays(type);
        getOnlineData(days);
    }

    /**
     * Queries bos_smc_onlinetime with both bounds inclusive; a missing start (day period or a
     * chart click) makes the span the single end day. Records are grouped by user id, one grid row
     * each; with no records, one blank row is still created. online_day is the record count and
     * the average is the total over that count. For example, 1.5 + 2 + 2.75 = 6.25 total and 6.25
     * / 3 = 2.08.
     */
    private void getOnlineData(Map<String, Long> days) {
        Long start = days.get("start") == null ? days.get("end") : days.get("start"), end = days.get("end");
        IDataModel model = this.getModel();
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(
                "bos_smc_onlinetime",
                "userid,logintimes,onlinetime,datetime",
                new QFilter[]{new QFilter("datetime", ">=", start),
                        new QFilter("datetime", "<=", end)});
        Map<String, List<DynamicObject>> userList = objectMap.keySet().stream().map(v -> objectMap.get(v)).collect(Collectors.groupingBy(v -> v.getString("userid.id")));
        model.deleteEntryData("entryentity1");
        int size = userList.size();
        // Row indexes are set from 0 upward, which matches the rows just created after the delete
        // emptied the entry.
        model.batchCreateNewEntryRow("entryentity1", size > 0 ? size : 1);
        int i = 0;
        for (Map.Entry<String, List<DynamicObject>> listEntry : userList.entrySet()) {
            List<DynamicObject> objects = listEntry.getValue();
            Integer logintimes = objects.stream().map(v -> v.getInt("logintimes")).reduce(0, (x, y) -> x + y);
            // Each group has at least one record, so the average below never divides by zero.
            BigDecimal onlinetime = objects.stream().map(v -> v.getBigDecimal("onlinetime")).reduce(BigDecimal.ZERO, (x, y) -> x.add(y)).setScale(2, BigDecimal.ROUND_HALF_UP);
            model.setValue("userid_time", listEntry.getKey(), i);
            model.setValue("username_time", objects.get(0).get("userid.name"), i);
            model.setValue("online_day", objects.size(), i);
            model.setValue("onlinetime_count", onlinetime, i);
            model.setValue("onlinetime_avg", onlinetime.divide(new BigDecimal(objects.size()), 2, BigDecimal.ROUND_HALF_UP), i);
            model.setValue("logintimes", logintimes, i);
            i++;
        }
    }

    /**
     * Returns numeric date keys. Week and month subtract from today's key: on a Wednesday,
     * DAY_OF_WEEK is 4, so count is 3 and start = today - 2. Sunday counts as 7. Month uses start
     * = today + 1 - day of month. Year builds start by appending "0101" to the current year and
     * recomputes end from TIME_DATE_FORMAT. Day puts only "end".
     */
    private Map<String, Long> getOnlineDays(String type) {
        Map<String, Long> days = new HashMap<>(2);
        Calendar instance = Calendar.getInstance();
        // End of the range is today; day and week ranges start from it.
        Long time = OnlineUserUtil.getTime(Calendar.DAY_OF_YEAR);
        days.put("end", time);
        switch (type) {
            case "dateTypeWeek":
                int count = instance.get(Calendar.DAY_OF_WEEK) - 1 == 0 ? 7 : instance.get(Calendar.DAY_OF_WEEK) - 1;
                Long start = time + 1L - count;
                days.put("start", start);
                break;
            case "dateTypeMonth":
                int dayCount = instance.get(Calendar.DAY_OF_MONTH);
                Long monthStart = time + 1L - dayCount;
                days.put("start", monthStart);
                break;
            case "dateTypeYear":
                int year = instance.get(Calendar.YEAR);
                Long startYear = Long.valueOf(year + "0101");
                days.put("start", startYear);
                days.put("end", Long.valueOf(DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).format(new Date())));
                break;
            default:
                break;
        }
        return days;
    }

    /**
     * 获取在线时长
     */
    private void getOnlineTime() {
        String count = OnlineUserUtil.getOnlineTime();
        ((Label) this.getControl("online_time")).setText(count);
    }

    // 显示在线用户
    private void showOnlineNum(String type) {
        // 在线用户图标显示
        this.showMaxOfDay("dateTypeDay", type);
        // 数量统计显示
        this.getOnlineCount(type);
        // 分录数据获取
        this.getEntryData(type);
    }

    /**
     * Loads sessions with no logout time, newest login first, at most 10,000, then filters them by
     * client type. Rows are written between beginInit and endInit, and updateView then refreshes
     * the grid. Online hours are (now - login) ms / 3,600,000 rounded to 2 places: 5,400,000 ms
     * gives 1.50. One currentTime is shared so every row is measured against the same instant.
     */
    private void getEntryData(String type) {
        DynamicObject[] load = null;
        IDataModel model = this.getModel();
        load = BusinessDataServiceHelper.load(
                "bos_smc_onlinesession_his",
                "userid,username,loginip,client,logintime",
                new QFilter[]{new QFilter("logouttime", "is null", null)},
                "logintime desc", 10000);
        // 筛选用户类型
        final List<DynamicObject> collect = filterData(load, type);

        model.beginInit();
        model.deleteEntryData("entryentity");
        // With no matching sessions the grid is left empty rather than given a blank row.
        if (collect.size() > 0) {
            // 初始化分录
            int[] index = model.batchCreateNewEntryRow("entryentity", collect.size() > 0 ? collect.size() : 1);

            Date currentTime = new Date();
            // 分录赋值
            for (int i = 0; i < collect.size(); i++) {
                DynamicObject dynamicObject = collect.get(i);
                model.setValue("userid", dynamicObject.get("userid"), index[i]);
                model.setValue("username", dynamicObject.get("username"), index[i]);
                model.setValue("ip", dynamicObject.get("loginip"), index[i]);
                String client = getClientName(dynamicObject.getString("client"));
                model.setValue("client", client, index[i]);
                Date logintime = dynamicObject.getDate("logintime");
                if (logintime != null) {
                    String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(logintime);
                    model.setValue("logintime", format, index[i]);
                    // 在线时长计算（时）
                    BigDecimal time = new BigDecimal(currentTime.getTime() - logintime.getTime());
                    BigDecimal onlinetime = time.divide(new BigDecimal(60 * 60 * 1000), 2, BigDecimal.ROUND_HALF_UP);
                    model.setValue("onlinetime", String.valueOf(onlinetime), index[i]);
                }
            }
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /***
     * 筛选数据
     * @param load
     * @param type
     * @return
     */
    private List<DynamicObject> filterData(DynamicObject[] load, String type) {
        // "any" keeps only web and mobile sessions, so other client values never appear; an
        // unrecognised type gives an empty list. The result is sorted again by login time, newest
        // first.
        final List<DynamicObject> collect = Arrays.stream(load).filter(v -> {
            if ("any".equals(type)) {
                return "web".equals(v.getString("client")) || "mobile".equals(v.getString("client"));
            } else if ("web".equals(type)) {
                return "web".equals(v.getString("client"));
            } else if ("mobile".equals(type)) {
                return "mobile".equals(v.getString("client"));
            } else {
                return false;
            }
        }).sorted(Comparator.comparing(v -> v.getDate("logintime"), Comparator.reverseOrder())).collect(Collectors.toList());
        return collect;
    }

    /**
     * 用户类型
     *
     * @param client
     * @return
     */
    private String getClientName(String client) {
        // Returns the localized name for "web" or "mobile" and null for any other client value.
        String clientName = null;
        if ("web".equals(client)) {
            clientName = ResManager.loadKDString("网页端", "OnlineUserPluginNew_1", "bos-portal-plugin");
        }
        if ("mobile".equals(client)) {
            clientName = ResManager.loadKDString("移动端", "OnlineUserPluginNew_2", "bos-portal-plugin");
        }
        return clientName;
    }

    /**
     * Reads the count for the chosen client type from OnlineUserUtil.getMaxCountFromDB and shows
     * it as text.
     */
    private void getOnlineCount(String type) {
        Map<String, Integer> countFromDB = OnlineUserUtil.getMaxCountFromDB();
        Object count = countFromDB.get(type);
        ((Label) this.getControl("online_num")).setText(String.valueOf(count));
    }

    /**
     * 明细分析 分录赋值
     *
     * @param dateRange
     * @param delete
     */
    private void setUserDetailBill(DateRange dateRange, boolean delete) {
        List<DynamicObject> dynamicObjects = onlineUserService.getUserDeatilByDaily(dateRange);
        this.setUserDetailHistoryData(dynamicObjects, delete);
    }

    /**
     * 明细历史分录赋值
     */
    private void setUserDetailHistoryData(List<DynamicObject> detailHistoryData, boolean delete) {
        IDataModel model = this.getModel();
        model.beginInit();
        // 删除分录数据
        model.deleteEntryData("entryentity11");
        if (detailHistoryData.size() > 0) {
            // 初始化分录
            model.batchCreateNewEntryRow("entryentity11", detailHistoryData.size() > 0 ? detailHistoryData.size() : 1);
            // 分录赋值
            for (int i = 0; i < detailHistoryData.size(); i++) {
                DynamicObject dynamicObject = detailHistoryData.get(i);
                model.setValue("userid_detail", dynamicObject.get("userid"), i);
                model.setValue("username_detail", dynamicObject.get("username"), i);
                model.setValue("ip_detail", dynamicObject.get("loginip"), i);
                String client = getClientName(dynamicObject.getString("client"));
                model.setValue("client_detail", client, i);
                Date logintime = dynamicObject.getDate("logintime");
                Date logouttime = dynamicObject.getDate("logouttime");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // 在线时长计算（时）
                Date date = null == logouttime ? new Date() : logouttime;
                String format = simpleDateFormat.format(logintime);
                model.setValue("logintime_detail", format, i);
                model.setValue("logouttime_detail", logouttime == null ? null : simpleDateFormat.format(logouttime), i);
                BigDecimal time = new BigDecimal(date.getTime() - logintime.getTime());
                BigDecimal onlinetime = time.divide(new BigDecimal(60 * 60 * 1000), 2, BigDecimal.ROUND_HALF_UP);
                model.setValue("onlinetime_detail", String.valueOf(onlinetime), i);
            }
        }

        // Resetting to page 1 stops a newly loaded, shorter list from opening on a page past its
        // end.
        if (delete && detailHistoryData.size() > 0) {
            EntryGrid control = (EntryGrid) this.getView().getControl("entryentity11");
            control.setPageIndex(1);
        }
        model.endInit();
        this.getView().updateView("entryentity11");
    }

}
