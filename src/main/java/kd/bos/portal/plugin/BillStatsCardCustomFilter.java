/*
 * Holds the schema filters, config map, page cache, form view and data model handed in through the
 * ICardCustomFilter setters, and gives each back unchanged from its matching getter. It adds no
 * filter of its own, because both custom filter methods return null. A caller therefore gets back
 * only what it set earlier, and every getter returns null until its setter has run.
 */
package kd.bos.portal.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

/**
 * 单据统计卡片自定义过滤参数
 */
public class BillStatsCardCustomFilter implements ICardCustomFilter{

    /**
     * The list reference is kept as passed rather than copied, so later changes the caller makes
     * to that list show through getSchemaFilter.
     */
    private List<QFilter> schemaFilters = null;
    private Map<String, String> configMap = null;
    private IPageCache pageCache = null;
    private IFormView formView = null;
    private IDataModel dataModel = null;

    @Override
    public void setSchemaFilter(List<QFilter> schemaFilterList) {
        this.schemaFilters = schemaFilterList;
    }

    @Override
    public List<QFilter> getSchemaFilter() {
        return this.schemaFilters;
    }

    @Override
    public void setConfigMap(Map<String, String> config) {
        this.configMap = config;
    }

    @Override
    public Map<String, String> getConfigMap() {
        return this.configMap;
    }

    @Override
    public void setPageCache(IPageCache cache) {
        this.pageCache = cache;
    }

    @Override
    public void setFormView(IFormView view) {
        this.formView = view;
    }

    @Override
    public void setDataModel(IDataModel model) {
        this.dataModel = model;
    }

    @Override
    public IFormView getFormView() {
        return this.formView;
    }

    @Override
    public IDataModel getDataModel() {
        return this.dataModel;
    }

    @Override
    public IPageCache getPageCache() {
        return this.pageCache;
    }

    /**
     * 不提供自定义过滤条件
     * @return 返回为null
     */
    @Override
    public QFilter getCustomFilter() {
        // Returning null here tells the card that no extra single filter applies.
        return null;
    }

    /**
     * 不提供自定义过滤条件
     * @return 返回为null
     */
    @Override
    public List<QFilter> getCustomFilterList() {
        // Like getCustomFilter, this adds no filters to the card's query.
        return null;
    }
}
