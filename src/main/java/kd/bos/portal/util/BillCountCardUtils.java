/*
 * Counts the rows of a form's entity, or sums one field over them, for a card, and keeps the
 * result as JSON in the page cache. getBillCountWithCache builds a cache key and returns a cached
 * result unless asked to refresh. Otherwise it turns the stored filter scheme into QFilters, lets
 * CardUtils merge in the card's custom filter, queries, and caches the outcome. The view, page
 * cache, model and logger given to the constructor are only passed on to that filter step.
 */
package kd.bos.portal.util;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountErrorCode;
import kd.bos.portal.model.CountRst;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据统计卡片：按过滤方案统计单据条数或合计，结果缓存在页面缓存中
 */
public class BillCountCardUtils {

	private static final String CACHE_KEY = "billcount_";

	private IFormView iFormView;
	private IPageCache iPageCache;
	private IDataModel iDataModel;
	private Log logger;

	public BillCountCardUtils(IFormView iFormView, IPageCache iPageCache, IDataModel iDataModel, Log logger) {
		this.iFormView = iFormView;
		this.iPageCache = iPageCache;
		this.iDataModel = iDataModel;
		this.logger = logger;
	}

	/**
	 * The count (or the sum of sumfield) of the rows of the entityid form's entity that pass the filter scheme
	 * filterschema, and the filterclass filter added to it or in its place (CardUtils.getCustomFilter);
	 * the cached result unless isRefresh. A scheme that no
	 * longer exists gives errorCode SCHEMEDELETE and is not cached.
	 */
	public CountRst getBillCountWithCache(Map<String, String> cardMap, Boolean isRefresh, CardCountType cardCountType) {
		String entityId = cardMap.get("entityid");
		String schemeId = cardMap.get("filterschema");
		String sumField = cardMap.get("sumfield");
		// Every input is part of the key, so a change of scheme, field or count type misses old
		// entries; null parts become the text null, e.g. entity e, scheme s and no sum field give
		// billcount_<type>_e_s_null.
		String cacheKey = CACHE_KEY + cardCountType.getValue() + "_" + entityId + "_" + schemeId + "_" + sumField;
		// A null isRefresh counts as false, so the cache is read.
		if (!Boolean.TRUE.equals(isRefresh)) {
			String cached = iPageCache.get(cacheKey);
			if (StringUtils.isNotEmpty(cached)) {
				return JSON.parseObject(cached, CountRst.class);
			}
		}
		CountRst countRst = new CountRst();
		// Taken before querying and cached with the result, so a cache hit reports when the value
		// was first computed.
		countRst.setTimeStamp(String.valueOf(System.currentTimeMillis()));
		List<QFilter> filters = new ArrayList<>();
		if (StringUtils.isNotEmpty(schemeId)) {
			String content = DB.query(DBRoute.basedata, "SELECT FFILTERCONTENT FROM T_BAS_FILTERSCHEME WHERE FSCHEMEID = ?",
					new SqlParameter[] { new SqlParameter(":FSCHEMEID", Types.VARCHAR, schemeId) }, rs -> rs.next() ? String.valueOf(rs.getString(1)) : null);
			// Returned before the put below, so the next call queries the database again.
			if (content == null) {
				countRst.setErrorCode(CountErrorCode.SCHEMEDELETE.name());
				countRst.setCount(ResManager.loadKDString("过滤方案已被删除", "BillCountCardUtils_0", "bos-portal-plugin"));
				return countRst;
			}
			JSONArray conditions = JSON.parseArray(content);
			// Each condition becomes the field, comparison and value of one QFilter; the null
			// check covers content that parses to nothing.
			for (int i = 0; conditions != null && i < conditions.size(); i++) {
				JSONObject c = conditions.getJSONObject(i);
				filters.add(new QFilter(c.getString("field"), c.getString("cp"), c.get("value")));
			}
		}
		QFilter filter = CardUtils.getCustomFilter(logger, iPageCache, iFormView, iDataModel, cardMap.get("filterclass"), filters, cardMap);
		boolean isSum = cardCountType == CardCountType.SUM;
		// Only the needed column is read: sumField for sums, id for counts; with no filter every
		// row is read.
		DynamicObjectCollection rows = QueryServiceHelper.query(CardUtils.getEntityNumByFormNum(entityId), isSum ? sumField : "id", filter == null ? new QFilter[0] : new QFilter[] { filter });
		if (isSum) {
			BigDecimal sum = BigDecimal.ZERO;
			for (DynamicObject row : rows) {
				sum = sum.add(row.getBigDecimal(sumField));
			}
			// e.g. 12.500 gives 12.5 and 100.00 gives 100; no rows give 0.
			countRst.setCount(sum.stripTrailingZeros().toPlainString());
		} else {
			countRst.setCount(String.valueOf(rows.size()));
		}
		iPageCache.put(cacheKey, JSON.toJSONString(countRst));
		return countRst;
	}
}
