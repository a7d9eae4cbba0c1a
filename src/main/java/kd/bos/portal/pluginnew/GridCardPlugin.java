/*
 * Card plugin that keeps each card's settings in the parent page's cache under
 * "cache_allCardConfig", keyed by the "cardId" custom parameter, and shows the card title from
 * those settings. beforeBindData reads the title entry, turns legacy plain titles into the
 * "[zh_CN=...]" form and writes the result back. A click on the edit control opens the caption
 * form through CardUtils. closedCallBack then applies the returned title to the label, the card
 * settings and this form's page cache. copyDefaultCardToUser separately copies the super admin's
 * saved layout and card records to the current user when that user has none.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class GridCardPlugin extends AbstractFormPlugin {

	public static final String CONFIGKEY_CARDTITLE = "cardtitle";
	public static final String PGCACHE_CARDTITLE_MAPENTRY = "cardTitleMapEntry";
	public static final String LBL_CARD_TITLE = "title";

	/**
	 * Title entry used when this form's page cache holds none, and stored as the card title when
	 * beforeBindData falls back to TITLE_DEFAULT.
	 */
	protected String TITLE_MAPENTRYSTR_DEFAULT = "";
	/**
	 * Text shown when the card settings carry no title; while it is empty, beforeBindData leaves
	 * the label as it is.
	 */
	protected String TITLE_DEFAULT = "";
	/**
	 * closedCallBack reacts only to closings with this action id.
	 */
	public static final String CLSBCK_MODIFYCARDCAPTION = "ModifyCardCaption";
	protected LocaleString lstrDefaultTitle = null;
	
	
	/**
	 * 修改卡片标题的控件
	 */
	public static final String VECTOR_MODIFY_CARDTITLE = "vectorap";
	/**
	 * Resource project name passed to ResManager when loading localized text.
	 */
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	/**
	 * Key under which the card settings hold the card type, which beforeBindData checks for the
	 * quick-launch card.
	 */
	public static final String CONFIGKEY_CARDTYPE = "cardType";

	@Override
	public void initialize() {
		super.initialize();

	}

	/**
	 * 获取父表单页面缓存
	 * 
	 * @return 父表单页面缓存，无父表单时为 null
	 */
	protected IPageCache getParentPageCache() {
		// Finds the parent view by the parent page id without running its plugins; when there is
		// no such view, the method returns null.
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		if (parentView != null) {
			return (IPageCache) parentView.getService(IPageCache.class);
		}
		return null;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, String> cardConfigMap = getAllConfigMap();
		refreshCard(cardConfigMap);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Registers the edit-title control so that its clicks reach click().
		addClickListeners(new String[] { VECTOR_MODIFY_CARDTITLE });


	}

	/**
	 * 从内存注册表单缓存数据中刷新卡片
	 * 
	 * @param allConfigMap
	 *            当前卡片编号缓存数据
	 */
	protected void refreshCard(Map<String, String> allConfigMap) {
		// 标题：设计模式才编辑
		if (getControl(VECTOR_MODIFY_CARDTITLE) != null) {
			// The edit control is shown only in design mode; the null check skips cards whose
			// layout lacks the control.
			getView().setVisible(isDesignMode(), new String[] { VECTOR_MODIFY_CARDTITLE });
		}
		
	}

	/**
	 * 获取卡片识别编号: mainpagecardconfig.cardid
	 *
	 * @return 无自定义参数时为 null
	 */
	public String getCardId() {
		// 自定义参数
		Map<String, String> custParam = getView().getFormShowParameter().getOpenStyle().getCustParam();
		// Without custom parameters there is no card id, so getAllConfigMap returns null.
		if (custParam == null) {
			return null;
		}
		return custParam.get("cardId");
	}

	/**
	 * 服务于卡片设计模式
	 * 
	 * @return true，设计模式
	 */
	public boolean isDesignMode() {
		Map<String, String> custParam = getView().getFormShowParameter().getOpenStyle().getCustParam();
		if (custParam == null) {
			return false;
		}
		custParam.get("ifDesignMode");
		String strIfDesignMode = custParam.get("ifDesignMode");
		// Only "1" means design mode; "0", a missing value or any other text gives false.
		if ("1".equals(strIfDesignMode)) {
			return true;
		} else if ("0".equals(strIfDesignMode)) {
			return false;
		}
		return false;
	}

	/**
	 * 获取所有卡片配置map
	 * 
	 * @return Map<String, String> allCardConfigMap
	 */
	public Map<String, String> getAllCardConfigMap() {
		IPageCache parentPageCache = getParentPageCache();
		Map<String, String> allCardConfigMap = new HashMap<String, String>();
		if (parentPageCache != null) {
			// The cached value is a JSON object mapping each card id to that card's settings,
			// which are themselves a JSON string, e.g. {"c1":"{\"cardtitle\":\"[zh_CN=Sales]\"}"}.
			String allCardConfigStr = (String) parentPageCache.get("cache_allCardConfig");
			if (StringUtils.isNotEmpty(allCardConfigStr)) {
				allCardConfigMap = SerializationUtils.fromJsonString(allCardConfigStr, Map.class);
			}
		}
		return allCardConfigMap;
	}

	/**
	 * 获取用户修改过的当前卡片配置数据
	 * 
	 * @return Map<String, String> cardConfigMap，无卡片编号时为 null
	 */
	public Map<String, String> getAllConfigMap() {
		String cardId = getCardId();
		// Returns null when there is no card id, but an empty map when the card has no stored
		// entry, so callers can tell the two apart.
		if (StringUtils.isEmpty(cardId)) {
			return null;
		}
		Map<String, String> allCardConfigMap = getAllCardConfigMap();
		Map<String, String> cardConfigMap = new HashMap<String, String>();
		String curCardConfigMap = allCardConfigMap.get(cardId);
		if (StringUtils.isNotEmpty(curCardConfigMap)) {
			cardConfigMap = SerializationUtils.fromJsonString(curCardConfigMap, Map.class);
		}
		return cardConfigMap;
	}

	/**
	 * 更新用户修改过的当前卡片配置数据 到 父表单页面缓存中
	 * 
	 * @param allConfigMap
	 */
	public void updateAllConfigMap(Map<String, String> allConfigMap) {
		if (allConfigMap == null) {
			// A null argument resets this card's entry to an empty JSON object.
			allConfigMap = new HashMap<String, String>();
		}
		String cardId = getCardId();
		Map<String, String> allCardConfigMap = getAllCardConfigMap();
		// The full map is re-read from the cache, so only this card's entry is replaced and other
		// cards keep theirs.
		allCardConfigMap.put(cardId, SerializationUtils.toJsonString(allConfigMap));
		IPageCache parentPageCache = getParentPageCache();
		parentPageCache.put("cache_allCardConfig", SerializationUtils.toJsonString(allCardConfigMap));
		// Persists the cache change.
		parentPageCache.saveChanges();
	}

	/**
	 * 把默认的主页面布局的信息拷贝到指定用户下
	 */
	protected void copyDefaultCardToUser(boolean isMainPage, IFormView view) {
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		DynamicObject defaultLayout = CardUtils.loadMainPageLayout(userId, isMainPage, view);
		//查询的用户布局不为空则表示该用户已经拥有了
		if(defaultLayout!=null){
			return;
		}
		//获取管理员的布局情况
		long superAdminId = CardUtils.getSuperAdmin();
		defaultLayout = CardUtils.loadMainPageLayout(superAdminId, isMainPage, view);
		//获取不到则表示不存在,则直接返回
		if(defaultLayout==null){
			return;
		}
		
		// 拷贝配置到当前用户下
		DynamicObject layoutObj = BusinessDataServiceHelper.newDynamicObject("portal_scheme");
		layoutObj.set("user", userId);
		if (isMainPage) {
			layoutObj.set("pagetype", "main");
		}
		// 工作空间下
		else {
			// Workspace pages record their page type and the id of the app, resolved from the app
			// number in the show parameters.
			String appNum = getView().getFormShowParameter().getAppId();
			String appId = AppMetadataCache.getAppInfo(appNum).getId();
			// 获取页面类型
			String pageType = CardUtils.getPageType(view);
			layoutObj.set("pagetype", pageType);
			// 应用id
			layoutObj.set("bizapp", appId);
		}
		Long defaultMainPageId = (Long) defaultLayout.getLong("id");
		String layoutStr = (String) defaultLayout.getString("layout");
		layoutStr = CardUtils.replaceBackSlach(layoutStr);
		layoutObj.set("layout", layoutStr);
		// The layout is saved first so that getPkValue returns the new id, which each copied card
		// uses as its mainpagelayout.
		SaveServiceHelper.save(layoutObj.getDataEntityType(), new Object[] { layoutObj });
		// 保存 主页布局 成功 后 获取ID（应用方案表主键）
		Long layoutId = (Long) layoutObj.getPkValue();
		// 主页卡片
		DynamicObject[] cardInfos = CardUtils.loadAllMainPageCardConfig(defaultMainPageId);
		DynamicObject newDObj = null;
		List<DynamicObject> newDObjs = new ArrayList<DynamicObject>(cardInfos.length);
		for (DynamicObject cardInfo : cardInfos) {
			newDObj = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");
			newDObj.set("cardid", cardInfo.get("cardid"));
			newDObj.set("user", userId);
			newDObj.set("cardtype", cardInfo.get("cardtype"));
			newDObj.set("config", cardInfo.get("config"));
			newDObj.set("mainpagelayout", layoutId);
			newDObj.set("cardtitle", cardInfo.get("cardtitle"));
			newDObjs.add(newDObj);
		}

		// All copied cards are saved in one call using the first record's entity type; nothing is
		// saved when the admin layout has no cards.
		if (newDObjs != null && newDObjs.size() > 0) {
			SaveServiceHelper.save(((DynamicObject) newDObjs.get(0)).getDataEntityType(), newDObjs.toArray());
		}

	}

	/**
	 * 卡片标题修改
	 */
	protected void showModifyCaptionForm() {
		// Prefers the title entry that beforeBindData or closedCallBack cached for this form.
		String cardTitleMapEntry = (String) getPageCache().get(PGCACHE_CARDTITLE_MAPENTRY);
		if (StringUtils.isEmpty(cardTitleMapEntry)) {
			cardTitleMapEntry = TITLE_MAPENTRYSTR_DEFAULT;
		}
		CardUtils.showModifyCaptionForm(getView(), this, cardTitleMapEntry);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, String> allConfigMap = getAllConfigMap();
		// Without a card id or stored settings, the label keeps its designed text.
		if (allConfigMap == null || allConfigMap.isEmpty()) {
			return;
		}
		String cardTitleMapEntryStr = (String) allConfigMap.get(CONFIGKEY_CARDTITLE);
		String cardType = (String) allConfigMap.get(CONFIGKEY_CARDTYPE);
		// Parses the title entry, e.g. "[zh_CN=Sales]", into per-language values.
		LocaleString ls = CardUtils.getLocaleStrFromMapEntryStr(cardTitleMapEntryStr);
		Label lblTitle = (Label) this.getControl(LBL_CARD_TITLE);
		if (lblTitle == null) {
			return;
		}
		if (ls != null && ls.size() > 0) {
			// 快速发起卡片缺少英文标题时补上
			if ("bos_card_quicklaunch".equals(cardType)) {
				// The added English title only changes the displayed text; the stored settings are
				// not rewritten.
				if (!ls.keySet().contains("en_US")) {
					String quickTitle = ResManager.loadKDString("快速发起","QuickLaunchPlugin_5",BOS_PORTAL_PLUGIN,new Object[0]);
					ls.put("en_US", quickTitle);
				}
			}
			String titleStr = ls.getLocaleValue();
			getPageCache().put(PGCACHE_CARDTITLE_MAPENTRY, cardTitleMapEntryStr);
			lblTitle.setText(titleStr);
		} else {
			//老版兼容
			if (StringUtils.isNotEmpty(cardTitleMapEntryStr) && !"[]".equals(cardTitleMapEntryStr)) {
				lblTitle.setText(cardTitleMapEntryStr);
				//将旧数据改成新格式
				cardTitleMapEntryStr = "[zh_CN="+cardTitleMapEntryStr+"]";
				allConfigMap.put(CONFIGKEY_CARDTITLE, cardTitleMapEntryStr);
				
			} else {
				if (StringUtils.isNotEmpty(TITLE_DEFAULT)) {
					lblTitle.setText(TITLE_DEFAULT);
					allConfigMap.put(CONFIGKEY_CARDTITLE, TITLE_MAPENTRYSTR_DEFAULT);
				}
			}
			
			// In both legacy branches the cached entry is set to the default entry, not to the
			// converted title.
			getPageCache().put(PGCACHE_CARDTITLE_MAPENTRY, TITLE_MAPENTRYSTR_DEFAULT);
			// Writes the migrated settings back to the parent page cache.
			updateAllConfigMap(allConfigMap);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		String actionId = e.getActionId();
		if (CLSBCK_MODIFYCARDCAPTION.equals(actionId)) {
			// Without return data the title stays unchanged.
			if (e.getReturnData() == null) {
				return;
			}
			// 标题修改
			String titleMapEntryStr = (String) e.getReturnData().toString();
			// The returned value is the title in map-entry form, parsed as in beforeBindData.
			LocaleString lsTitle = CardUtils.getLocaleStrFromMapEntryStr(titleMapEntryStr);

			Label title = (Label) this.getControl(LBL_CARD_TITLE);
			title.setText(lsTitle.getLocaleValue());
			// The settings are re-read from the parent cache before the title is set, so other
			// keys are kept when the card's entry is written back.
			Map<String, String> cardInfo = getAllConfigMap();
			cardInfo.put(CONFIGKEY_CARDTITLE, titleMapEntryStr);
			getPageCache().put(PGCACHE_CARDTITLE_MAPENTRY, titleMapEntryStr);

			updateAllConfigMap(cardInfo);
		}
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		// Starts empty so that a source which is not a Control never matches the edit key.
		String key = "";
		Object source = e.getSource();
		if (source instanceof Control) {
			key = ((Control) source).getKey();
		}
		if (key.equals(VECTOR_MODIFY_CARDTITLE)) {
			// 修改卡片标题
			showModifyCaptionForm();
		}
	}

}
