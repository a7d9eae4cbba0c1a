/*
 * Shows a count or sum of bills for a configured entity on a portal card, and opens that entity's
 * list when the card is clicked. refreshCard stores the card settings as JSON in the page cache
 * under "cardMap"; click and reFreshCount read them back from there. The value is never computed
 * inline. sendActionReFresh queues a client callback named "reFresh_true" or "reFresh_false", and
 * clientCallBack parses that name and calls reFreshCount. reFreshCount fetches the value through
 * BillCountCardUtils, formats and colours it, and may queue a forced refresh when the stored
 * result is older than the entity's recorded update time. In design mode a click opens a modal
 * config form, and closedCallBack merges what it returns and passes it back into refreshCard.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountErrorCode;
import kd.bos.portal.model.CountRst;
import kd.bos.portal.model.UnitEnum;
import kd.bos.portal.util.BillCountCardUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.operation.RecordSaveFormServiceHelper;
import kd.bos.util.StringUtils;

public class BillStatsPlugin extends GridCardPlugin {
	private static Log logger = LogFactory.getLog(BillStatsPlugin.class);

	public static final String LBL_TITLE = "title";
	public static final String LBL_NUM = "label_num";
	public static final String LBL_UNIT = "label_unit";
	public static final String LBL_FIELDNAME = "label_fieldname";
	// 点击打开列表的panel
	public static final String FLEX_PANEL = "flexpanelap";
	// 点击刷新的键
	public static final String KEY_REFRESHCOUNT = "refreshcount";
	// 刷新时间
	public static final String LBL_UPDATETIME = "label_updatetime";
	// 刷新的图标
	public static final String IMAGE_IMAGEAP = "imageap";

	// 引入loadingGif图片地址
	public static final String IMAGE_URL = "/images/pc/other/xtfw_loading_32_32.gif";
	// 加载中的icon
	public static final String IMAGE_IMAGELOADING = "loadingimg";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		// Each label is null-checked so that a card layout lacking that control does not fail
		// during registration; the flex panel is registered by key instead.
		super.registerListener(e);
		// 取值注册
		Label lab_num = getControl(LBL_NUM);
		if (lab_num != null) {
			lab_num.addClickListener(this);
		}
		Label lab_unit = getControl(LBL_UNIT);
		if (lab_unit != null) {
			lab_unit.addClickListener(this);
		}
		Label lab_fieldName = getControl(LBL_FIELDNAME);
		if (lab_fieldName != null) {
			lab_fieldName.addClickListener(this);
		}
		Vector freshControl = getControl(KEY_REFRESHCOUNT);
		if (freshControl != null) {
			freshControl.addClickListener(this);
		}
		this.addClickListeners(new String[] { FLEX_PANEL });
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		// 借用customEvent方法调取刷新
		if (e.getKey().equals("refreshFromGridContainer")) {
			// The loading image is shown here, and the refresh itself runs later, when the queued
			// client callback arrives.
			setloadingImage(Boolean.TRUE);
			sendActionReFresh(Boolean.FALSE);

		}
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		if (e != null && !StringUtils.isEmpty(e.getName())) {
			// Names come from sendActionReFresh, e.g. "reFresh_true" splits into ["reFresh",
			// "true"]; parseBoolean yields false for anything but "true" in any letter case.
			if (e.getName().startsWith("reFresh")) {
				String[] names = e.getName().split("_");
				Boolean isReFresh = Boolean.parseBoolean(names[1]);
				reFreshCount(isReFresh);
			}
		}
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		// 表单搭建环境点击配置卡片，否则取值和打开列表
		String key = "";

		// key stays "" for sources that are not controls, so neither branch below matches them.
		Object source = e.getSource();
		if (source instanceof Control) {
			key = ((Control) source).getKey();
		}
		if (key.equals(LBL_FIELDNAME) || key.equals(LBL_NUM) || key.equals(FLEX_PANEL) || key.equals(LBL_UNIT)) {
			// In design mode the four display areas open the config form instead of the list.
			if (isDesignMode()) {
				// 设计态-显示配置页面
				showConfigForm();
				return;
			}
			// 读取缓存的卡片信息
			String cardStr = this.getPageCache().get("cardMap");
			if (StringUtils.isEmpty(cardStr)) {
				return;
			}
			Map<String, String> cardMap = SerializationUtils.fromJsonString(cardStr, Map.class);
			String entityNumber = cardMap.get("entityid");
			String schemaId = cardMap.get("filterschema");

			// The app number is resolved in order: the show parameter's app id, then the cached
			// "appnum", then a lookup by the cached "appid".
			String appNum = this.getView().getFormShowParameter().getAppId();
			if (StringUtils.isEmpty(appNum)) {
				appNum = cardMap.get("appnum");
				// 兼容只保存了appid的卡片，按appid查找应用编码
				if (StringUtils.isEmpty(appNum)) {
					String appId = cardMap.get("appid");
					if (StringUtils.isNotEmpty(appId)) {
						appNum = AppMetadataCache.getAppNumberById(appId);
					}
				}
			}
			if (StringUtils.isEmpty(appNum)) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("当前卡片的应用ID为空，建议重现添加卡片", "BillStatsPlugin_0",
								"bos-portal-plugin", new Object[0]));
				return;
			}
			openBillListPage(appNum, entityNumber, schemaId, cardMap);
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
			String appId = null;
			if (appInfo != null) {
				appId = appInfo.getId();
			}

		}
		// 刷新
		if (key.equals(KEY_REFRESHCOUNT)) {
			sendActionReFresh(true);
		}
	}

	// 执行表单刷新
	private void reFreshCount(Boolean isRefresh) {
		// The loading image is hidden and the number and unit labels are shown again before the
		// new value is computed.
		setloadingImage(Boolean.FALSE);
		String cardStr = this.getPageCache().get("cardMap");
		// 未缓存卡片信息时不刷新
		if (StringUtils.isEmpty(cardStr)) {
			return;
		}
		String billCount = null;
		String updatetime = null;

		Map<String, String> cardMap = SerializationUtils.fromJsonString(cardStr, Map.class);
		String numColor = cardMap.get("numcolor");
		// 取值方式
		String dataType = cardMap.get("datatype");
		// 单位
		String unit = cardMap.get("unit");
		// 取小数点后几位
		String scale = cardMap.get("scale");

		BillCountCardUtils billCountCardUtils = new BillCountCardUtils(this.getView(), this.getPageCache(),
				this.getModel(), logger);
		CountRst countRst = new CountRst();

		// dateType如果为空，则认为是count。
		if (StringUtils.isEmpty(dataType) || dataType.equals("count")) {
			countRst = billCountCardUtils.getBillCountWithCache(cardMap, isRefresh, CardCountType.COUNT);

		} else {
			countRst = billCountCardUtils.getBillCountWithCache(cardMap, isRefresh, CardCountType.SUM);

		}

		billCount = countRst.getCount();
		updatetime = countRst.getTimeStamp();
		BigDecimal billCountBigDecimal = null;
		// A count that is not a number (error text, or null) throws here. The value then stays
		// null and the raw text is displayed unchanged.
		try {
			billCountBigDecimal = new BigDecimal(billCount);
		} catch (Exception exception) {
			logger.info("单据统计返回错误，转换失败，结果：" + billCount);
		}

		boolean isEnd = false;
		// With no numeric value the unit is hidden, and isEnd skips all formatting below.
		if (billCountBigDecimal == null) {
			this.getView().setVisible(Boolean.FALSE, LBL_UNIT);
			isEnd = true;
		}
		// 为了避免空指针。0不能重置单位的显示
		if ((billCountBigDecimal != null && BigDecimal.ZERO.compareTo(billCountBigDecimal) == 0)
				|| CountErrorCode.SCHEMEDELETE.name().equals(countRst.getErrorCode())) {
			// 当结果为0的时候置灰显示
			numColor = "#bbbbbb";
			if (CountErrorCode.SCHEMEDELETE.name().equals(countRst.getErrorCode())) {
				billCount = countRst.getCount();
			} else {
				billCount = "0";
			}
			this.getView().setVisible(Boolean.FALSE, LBL_UNIT);
			isEnd = true;
		}
		// 为了避免空指针。0不能重置单位的显示
		if (!isEnd && billCountBigDecimal != null && billCountBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
			if (StringUtils.isNotEmpty(dataType) && !dataType.equals("count")) {
				// 单位换算
				if (StringUtils.isNotEmpty(unit) && !"1".equals(unit)) {
					billCountBigDecimal = billCountBigDecimal.divide(new BigDecimal(unit));
					billCount = billCountBigDecimal.toPlainString();
					// 枚举类的方式取值
					String unitName = UnitEnum.getName(Integer.valueOf(unit));
					this.getView().setVisible(Boolean.TRUE, LBL_UNIT);
					Label unitLabel = this.getControl(LBL_UNIT);
					unitLabel.setText(unitName);

				} else {
					this.getView().setVisible(Boolean.FALSE, LBL_UNIT);
				}
				// 保留小数点位数
				if (StringUtils.isNotEmpty(scale)) {
					// 带千分位的格式
					DecimalFormat df = new DecimalFormat(",##" + scale);
					billCount = df.format(billCountBigDecimal);
				}
			} else {
				this.getView().setVisible(Boolean.FALSE, LBL_UNIT);
			}
		}
		// numColor here is either the card's configured colour or the grey set above.
		Label numLabel = this.getControl(LBL_NUM);
		numLabel.setText(billCount);
		Map<String, Object> prop = new HashMap<>(1);
		prop.put("fc", numColor);
		// A deleted-scheme result is shown at 18px and every other result at 60px.
		if (CountErrorCode.SCHEMEDELETE.name().equals(countRst.getErrorCode())) {
			prop.put("fs", "18px");
		} else {
			prop.put("fs", "60px");
		}
		this.getView().updateControlMetadata(LBL_NUM, prop);
		setloadingImage(false);
		// This may queue one more forced refresh when the cached result is stale.
		expireTimeUpdate(updatetime, cardMap);
	}

	// 打开单据列表
	public void openBillListPage(String appNum, String entityNumber, String schemaId, Map<String, String> cardMap) {
		AppInfo appInfo = null;
		// A lookup failure is logged and then handled like an app with no runtime info.
		try {
			appInfo = AppMetadataCache.getAppInfo(appNum);
		} catch (Exception e) {
			logger.error(e);
		}
		if (appInfo == null) {
			this.getView()
					.showErrorNotification(String.format(
							ResManager.loadKDString("应用 %s 获取不到运行期信息，可能应用未启用或不可见！", "BillStatsPlugin_1",
									"bos-portal-plugin", new Object[0]),
							appNum));
			return;
		}
		Map<String, Object> map = new HashMap<>();
		String menuId = cardMap.get("menuid");
		// 菜单参数合并到列表参数中
		JSONObject parameter = new JSONObject();
		if (StringUtils.isNotEmpty(menuId)) {
			// Menu name, open type and permission are copied only when the card already stores a
			// menu id; a menu id found later is only passed to openAppForCardCount.
			AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appNum, menuId);
			if (Objects.nonNull(menu)) {
				map.put("menuname", menu.getName());
				map.put("openType", menu.getOpenType());
				map.put("permItem", menu.getPermission());
				if (Objects.nonNull(menu.getParams())) {
					JSONObject menuParamJson = JSONObject.parseObject(menu.getParams());
					parameter.putAll(menuParamJson);
				}
			}
		}
		map.put("view", this.getView());
		map.put("appname", appInfo.getName().getLocaleValue());
		String formNum = appInfo.getHomeNum();
		map.put("appmainnumber", formNum);
		map.put("formnumber", entityNumber);
		map.put("parametertype", "ListShowParameter");
		// 添加过滤方案处理，将filterSchemaId同步添加到右上角的查询中；
		parameter.put("filterSchemeId", schemaId);
		map.put("parameter", parameter);
		if (StringUtils.isEmpty(menuId)) {
			menuId = CardUtils.findMenuId(appNum, entityNumber);
			if (StringUtils.isEmpty(menuId)) {
				this.getView().showTipNotification(ResManager.loadKDString("当前卡片找不到菜单ID的信息，建议重新配置卡片",
						"BillStatsPlugin_2", "bos-portal-plugin", new Object[0]));
				return;
			}
			// 兼容全局隔离情况，全员应用不按组织隔离
			boolean isAllUserApp = appInfo.isAllUserApp();
			// Apps for all users are not isolated by organisation, so the list is told to skip
			// isolation.
			if (isAllUserApp) {
				parameter.put("IsolationOrg", "false");
			}
		} else {
			// 支持了跨体系功能点开放,动态获取是否隔离属性,如果不隔离时,设置一个参数IsolationOrg为false
			boolean isolationOrg = CardUtils.getIsolationOrg(appNum, menuId);
			if (!isolationOrg) {
				parameter.put("IsolationOrg", "false");
			}
		}
		OpenPageUtils.openAppForCardCount(appNum, menuId, map, this.getView());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// "Card_Config" is the action id set by showConfigForm.
		if (e.getActionId().equals("Card_Config")) {
			@SuppressWarnings("unchecked")
			Map<String, String> retData = (Map<String, String>) e.getReturnData();
			// The stored config is read first so that missing appnum or menuid values can fall
			// back to it.
			Map<String, String> cardInfo = getAllConfigMap();
			if (retData == null || retData.size() == 0) {
				return;
			}
			// Only a result flagged edit="true" is applied. The flag is removed so that it is not
			// saved as a card setting.
			if (!"true".equals(retData.get("edit"))) {
				return;
			}
			retData.remove("edit");
			// 用返回的配置替换原配置
			// 返回配置中缺少appnum时沿用原值
			if (StringUtils.isEmpty(retData.get("appnum"))) {
				String appnum = cardInfo.get("appnum");
				retData.put("appnum", appnum);
			}

			// 返回配置中缺少menuid时沿用原值
			if (StringUtils.isEmpty(retData.get("menuid"))) {
				String menuid = cardInfo.get("menuid");
				retData.put("menuid", menuid);

			}
			cardInfo = retData;
			// The merged config is saved and then redrawn; refreshCard also re-caches it and
			// queues a new count.
			updateAllConfigMap(cardInfo);
			refreshCard(cardInfo);
		}
	}

	@Override
	protected void refreshCard(Map<String, String> cardMap) {
		super.refreshCard(cardMap);
		boolean isDesignMode = isDesignMode();
		String cardTitleMapEntryStr = cardMap.get("cardtitle");
		String numTitleMapEntryStr = cardMap.get("numtitle");
		String numColor = cardMap.get("numcolor");
		// 取值方式
		String dataType = cardMap.get("datatype");
		setloadingImage(true);
		String billCount = "--";
		// The configured colour is deliberately overwritten while the value loads; reFreshCount
		// applies the real colour.
		numColor = "#bbbbbb";
		Map<String, Object> prop = new HashMap<>(1);
		prop.put("fc", numColor);
		this.getView().updateControlMetadata(LBL_NUM, prop);
		if (isDesignMode) {
			// 设计态取消对panel的控制
			Map<String, Object> clickableProp = new HashMap<>(1);
			clickableProp.put("clickable", false);
			getView().updateControlMetadata(FLEX_PANEL, clickableProp);
		}
		Label titleLabel = getControl(LBL_TITLE);
		Label numLabel = getControl(LBL_NUM);
		Label nameLabel = getControl(LBL_FIELDNAME);
		// 假如标题是多语言的话，取出多语言的值，并设置到标题控件上
		LocaleString lsCardTitle = CardUtils.getLocaleStrFromMapEntryStr(cardTitleMapEntryStr);
		if (lsCardTitle == null) {
			titleLabel.setText(cardTitleMapEntryStr);
		} else {
			titleLabel.setText(lsCardTitle.getLocaleValue());
		}
		numLabel.setText(billCount);

		LocaleString lsNumTitle = CardUtils.getLocaleStrFromMapEntryStr(numTitleMapEntryStr);
		if (lsNumTitle == null) {
			nameLabel.setText(numTitleMapEntryStr);
		} else {
			nameLabel.setText(lsNumTitle.getLocaleValue());
		}
		// 缓存卡片数据
		this.getPageCache().put("cardMap", SerializationUtils.toJsonString(cardMap));
		setloadingImage(Boolean.TRUE);
		Object isFreshClick = this.getView().getFormShowParameter().getCustomParam("isFreshClick");
		if (isFreshClick != null && Boolean.parseBoolean(isFreshClick.toString())) {
			sendActionReFresh(Boolean.TRUE);
		} else {
			sendActionReFresh(Boolean.FALSE);
		}
		// 记录卡片对应的实体
		RecordSaveFormServiceHelper.recordForm(cardMap.get("entityid"));
	}

	// 缓存的统计结果过期时重新统计
	private void expireTimeUpdate(String updateTime, Map<String, String> cardMap) {
		String useCache = RecordSaveFormServiceHelper.getProptyByTenant("portal.card.use.cache.enable");
		// 缓存开关为false时不使用缓存；为true或者不存在时使用缓存
		if (StringUtils.isNotEmpty(useCache) && !Boolean.parseBoolean(useCache)) {
			return;
		}
		String entityId = cardMap.get("entityid");
		String updateTimeRedisCache = RecordSaveFormServiceHelper.getFormUpdateTimeCache(entityId);
		if (StringUtils.isNotEmpty(updateTime) && StringUtils.isNotEmpty(updateTimeRedisCache)) {
			if (Long.parseLong(updateTime) < Long.parseLong(updateTimeRedisCache)) {
				// 统计结果早于表单更新时间，视为过期，重新统计
				sendActionReFresh(Boolean.TRUE);
			}
		}

	}

	/**
	 * Opens bos_card_billstatsconfig modally with the current config as JSON. Its close callback
	 * id "Card_Config" routes the result to closedCallBack.
	 */
	private void showConfigForm() {
		FormShowParameter fsp = new FormShowParameter();
		Map<String, String> allConfigMap = getAllConfigMap();
		String configJson = SerializationUtils.toJsonString(allConfigMap);
		fsp.setCustomParam("configJson", configJson);
		fsp.setCustomParam("edit", "true");
		fsp.setCustomParam("source", "billstats");
		fsp.setFormId("bos_card_billstatsconfig");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setShowTitle(true);
		fsp.setCloseCallBack(new CloseCallBack(this, "Card_Config"));
		this.getView().showForm(fsp);
	}

	// 展示或者不展示固定图片
	private void setFreshImage(Boolean isVisible) {
		Map<String, Object> prop = new HashMap<>(1);
		prop.put("vi", isVisible);
		this.getView().updateControlMetadata(IMAGE_IMAGEAP, prop);
		if (isVisible) {
			Image icon = getControl(IMAGE_IMAGEAP);
			icon.setUrl(IMAGE_URL);
		}

	}

	// 展示或者不展示loadingIco
	private void setloadingImage(Boolean isVisible) {
		Map<String, Object> prop = new HashMap<>(1);
		prop.put("vi", isVisible);
		this.getView().updateControlMetadata(IMAGE_IMAGELOADING, prop);
		if (isVisible) {
			Image icon = getControl(IMAGE_IMAGELOADING);
			icon.setUrl(IMAGE_URL);
		}
		Map<String, Object> propNum = new HashMap<>(1);
		propNum.put("vi", !isVisible);
		this.getView().updateControlMetadata(LBL_NUM, propNum);
		Map<String, Object> propUnit = new HashMap<>(1);
		propUnit.put("vi", !isVisible);
		this.getView().updateControlMetadata(LBL_UNIT, propUnit);

	}

	// 通过客户端回调触发刷新
	private void sendActionReFresh(Boolean isFresh) {
		if (isFresh) {
			setloadingImage(isFresh);
		}
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		Map<String, Object> param = new HashMap<>();
		// 客户端回调标识
		param.put("name", "reFresh" + "_" + isFresh.toString());
		// 延迟回调, 单位毫秒
		param.put("duration", 0);
		// 是否异步执行
		param.put("async", true);
		proxy.addAction("addClientCallBack", param);
	}

}
