/*
 * Configures a ring-shaped pie chart on the "handlechart" control with three fixed slices, a fixed
 * title string and a vertical legend. afterCreateNewData runs the base hook, creates the single
 * series and fills it from getDefaultProfitData. It then sets title, legend and label options
 * through property maps.
 */
package kd.bos.card.plugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;

public class PieChartCardDemoPlugin extends DemoCardPlugin {

    /**
     * 系统类型
     */
    private static final String SYSTERM_TYPE = "bos-portal-plugin";
    @Override
    public void afterCreateNewData(EventObject e) {
    	
        super.afterCreateNewData(e);
        PieChart pieChart = getControl("handlechart");
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("报表总额","PieChartCardDemoPlugin_0",SYSTERM_TYPE, new Object[0]));
        ItemValue[] items = getDefaultProfitData();
        series.setData(items);

        // The title is a literal and is not computed from the data. It matches the slices only
        // because 400 + 1000 + 600 = 2000, so changing the amounts means editing this text too.
        pieChart.setName(new LocaleString("¥2,000"));
        // An inner radius of 60% and an outer radius of 80% make a ring rather than a full disc.
        series.setRadius("60%", "80%");

        pieChart.setShowTitle(true);
        pieChart.setShowLegend(true);
        pieChart.setLegendVertical(true);

        pieChart.setTitlePropValue("x", 64);
        pieChart.setTitlePropValue("y", 56);
        Map map = new HashMap();
        map.put("color", "#7F93BC");
        map.put("fontSize", 20);
        map.put("fontWeight", "lighter");
        pieChart.setTitlePropValue("textStyle", map);
        // Both label and labelLine get normal.show false, which hides slice labels and their
        // leader lines so the legend names the slices instead.
        map = new HashMap();
        Map normalMap = new HashMap();
        map.put("normal", normalMap);
        normalMap.put("show", Boolean.FALSE);
        series.setPropValue("label", map);
        map = new HashMap();
        normalMap = new HashMap();
        map.put("normal", normalMap);
        normalMap.put("show", Boolean.FALSE);
        series.setPropValue("labelLine", map);
        // The ring center and the title position are both fixed pixel numbers, so changing one
        // does not move the other.
        series.setPropValue("center", new int[]{100,70});
        pieChart.setLegendPropValue("right", 10);
        pieChart.setLegendPropValue("top", "30");
        pieChart.setLegendPropValue("itemWidth", 10);
        pieChart.setLegendPropValue("itemHeight", 10);
    }

    /**
     * Builds three slices, each with a localized name, a BigDecimal amount and its own fill color;
     * the amounts sum to 2000.
     */
    private ItemValue[] getDefaultProfitData() {
        ItemValue[] items = new ItemValue[3];
        ItemValue item1 = new ItemValue(ResManager.loadKDString("差旅","PieChartCardDemoPlugin_1",SYSTERM_TYPE, new Object[0]), new BigDecimal(400), "#648CF9");
        items[0] = item1;
        ItemValue item2 = new ItemValue(ResManager.loadKDString("办公用品","PieChartCardDemoPlugin_2",SYSTERM_TYPE, new Object[0]), new BigDecimal(1000), "#48A4F6");
        items[1] = item2;
        ItemValue item3 = new ItemValue(ResManager.loadKDString("其他","PieChartCardDemoPlugin_3",SYSTERM_TYPE, new Object[0]), new BigDecimal(600), "#CBD9FB");
        items[2] = item3;
        return items;
    }

}
