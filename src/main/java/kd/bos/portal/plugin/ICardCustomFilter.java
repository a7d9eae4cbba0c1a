/*
 * Defines the extension point for statistics card filters. Every method has a default, so an
 * implementer overrides only what it needs. The setters hand over the page cache, form view, data
 * model, configuration map and schema conditions, but the defaults discard them and the matching
 * getters return null. An implementation that needs that context must store it itself. The replace
 * flag decides whether the custom condition stands alone or is combined with the card's query
 * scheme.
 */
package kd.bos.portal.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

/**
 * 
 * 统计卡片自定义过滤类, 注意扩展该类来实现功能.
 */
public interface ICardCustomFilter {

	/**
	 * 返回自定义过滤的结果集，和当前方案滤叠加使用，如果isReplaceSchemaFilter返回true，
	 * 则该自定义过滤条件作为查询条件，并不和当前卡片配置的查询方案叠加使用。
	 * 
	 * @return QFilter
	 */
	public default QFilter getCustomFilter() {
		// By default no custom condition is supplied.
		return null;
	}

	/**
	 * 返回自定义过滤的结果集，将这些条件拼接起来。
	 */
	public default List<QFilter> getCustomFilterList() {
		return null;
	}
	
	/**
	 * 获得卡片配置信息
	 * 
	 * @return Map
	 */
	public default Map<String, String> getConfigMap() {
		return null;
	}

	/**
	 * 设置卡片配置信息
	 */
	public default void setConfigMap(Map<String, String> pConfigMap) {
	}
	
	/**
	 * 使用自定义查询条件将查询方案的条件替换掉.
	 * @return
	 * true 使用自定义条件，替换掉查询方案；false 自定义条件和查询方案叠加使用
	 */
	public default boolean isReplaceSchemaFilter() {
		return false;
	}
	
	/**
	 * 设置查询方案的查询条件
	 */
	public default void setSchemaFilter(List<QFilter> pSchemaFilter) {
	}

	/**
	 * 与{@link #isReplaceSchemaFilter()} 配合使用.
	 * @return
	 * 查询方案的查询条件
	 */
	public default List<QFilter> getSchemaFilter() {
		// Stays null unless an implementation keeps the list given to setSchemaFilter, because the
		// default setter drops it.
		return null;
	}
	/**
	 * 设置IPageCache
	 */
	public default void setPageCache(IPageCache pPageCache) {}

	/**
	 * 设置formview
	 */
	public default void setFormView(IFormView pFormView) {}

	/**
	 * 设置DataModel
	 */
	public default void setDataModel(IDataModel pDataModel) {}

	/**
	 * 获取IPageCache
	 */
	public default IPageCache getPageCache() {return null;}

	/**
	 * 获取IFromview
	 */
	public default IFormView getFormView() {return null;}

	/**
	 * 获取DataModel
	 */
	public default IDataModel getDataModel() {return null;}
}
