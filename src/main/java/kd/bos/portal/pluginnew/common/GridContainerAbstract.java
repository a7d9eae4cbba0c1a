/*
 * Drives a portal home page made of cards laid out in a grid container control. A layout scheme is
 * picked for the current user from a fallback chain, its layout is pushed to the grid, and each
 * card's form is opened inside the grid. The page cache holds the running state as JSON strings:
 * card configs by card id, a card-to-page-id map, card ids deleted during editing, and the current
 * scheme id, scheme type and layout. Clicks on the float menu and on the grid arrive at itemClick,
 * which enters design mode, adds or deletes cards, finishes or cancels editing, resets, switches
 * schemes, refreshes or sets a default. Finishing usually asks a confirmation first, and
 * confirmCallBack then calls editEnd to persist the layout. dynamicAddCards lets another view add
 * cards to the home page's saved scheme and retrigger its grid.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FloatMenu;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.AdminType;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.model.CardInfo;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The plugin listens for tab, click and item-click events, but it only receives them after
 * registerListener attaches it to the controls that the form actually contains.
 */
public class GridContainerAbstract extends AbstractFormPlugin implements TabSelectListener, ClickListener, ItemClickListener {

	/**
	 * This key has two uses: it names the layout entry in the grid's click parameters, and it is
	 * the page-cache key for the layout JSON array while cards are being added; showNewAddCardForm
	 * appends each new card's entry to this cached array.
	 */
	public static final String LAYOUT = "layout";

	/**
	 * Resource project name passed to ResManager.loadKDString with every user-facing message in
	 * this class.
	 */
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	private static Log logger = LogFactory.getLog(GridContainerAbstract.class);

	/**
	 * 弹出新增卡片界面的回调
	 */
	public final static String CALLBACK_SHOWNEWCARDTYPEFORM = "CallBack_showAddCardForm";

	/**
	 * 回调方案列表
	 */
	public static final String CALLBACK_GETSCHEME = "CallBack_getScheme";

	/**
	 * 缓存首页卡片的配置信息
	 */
	public final static String CACHE_CARDCONFIG = "cache_cardConfig";

	/**
	 * 缓存所有卡片配置信息 格式为 {index:卡片配置信息}
	 */
	public final static String CACHE_ALLCARDCONFIG = "cache_allCardConfig";

	/**
	 * 缓存所有卡片对应页面的Id 格式为 {index:pageId}
	 */
	public final static String CACHE_CARDID_PAGEID_MAP = "cache_CardId_PageId_Map";

	/**
	 * 整个设计流程中暂时被删除的卡片Id缓存
	 */
	public static final String CACHE_TEMPDEL = "cache_TempDel";

	/**
	 * 当编辑器打开时，缓存当前布局的信息
	 */
	public final static String CACHE_GRID_LAYOUT = "cache_grid_layout";

	/**
	 * 首页新增卡片的bosid
	 */
	public final static String FORM_NEWCARDTYPE = "bos_card_addnew";

	/**
	 * 新增卡片的控件id
	 */
	public static final String BTN_ADDCARD = "addCard";

	/**
	 * 保存配置卡片的控件id
	 */
	public final static String BTN_EDITEND = "editEnd";

	/**
	 * 取消配置的控件id
	 */
	public final static String BTN_EDITCANCEL = "editCancel";

	/**
	 * 删除卡片的操作控件id
	 */
	public final static String BTN_DELETECARD = "deleteCard";

	/**
	 * grid container desiger control id
	 */
	public static final String CTRL_GRIDCONTAINER = "gridcontainerap";

	// float menu items
	public static final String FLOATMENU_DESIGNMODE = "adjustlayout";

	public static final String FLOATMENU_RESET = "reset";

	public static final String FLOATMENU_SAVE_AS = "saveas";

	public static final String FLOATMENU_SWITCH = "switch";

	/**
	 * Key of the FloatMenu control itself, as looked up in registerListener; the item keys above
	 * are matched in itemClick and shown or hidden through setVisible.
	 */
	public static final String FLOATMENU_PANEL = "floatmenu";

	public static final String FLOATMENU_REFRESH = "refresh";

	public static final String FLOATMENU_SETDEFAULT = "setdefault";

	// confirm callback ids
	public final static String CONFIRMCALLBACKID_RESET = "confirm_reset";

	/**
	 * These ids are attached to showConfirm calls in itemClick and doFinish, and confirmCallBack
	 * routes on them.
	 */
	public final static String CONFIRMCALLBACKID_SET_DEFAULT = "confirm_setDefault";

	public final static String CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM = "confirm_modifyOrNewCustom";

	public final static String CONFIRMCALLBACKID_MODIFY_CUSTOM = "confirmcallbackid_modify_custom";

	// page cache keys
	public final static String PGCACHE_ISMAINPAGE = "IS_MainPage_Type";

	public final static String PGCACHE_ISCUSTOM_MAINPAGE = "pgCache_IsCustomMainPage";

	/**
	 *
	 * PUBLIC FUNCTIONS OVERRIDE
	 *
	 */

	@Override
	public void tabSelected(TabSelectEvent event) {
		// When one of these two tab keys is selected, the client-side grid control is asked to run
		// its refresh method with an empty argument map; any other tab is ignored.
		if (event.getTabKey().equals("appmiantab") || event.getTabKey().equals("tabpageap")) {
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			Map<String, Object> dataMap = new HashMap<String, Object>();
			proxy.invokeControlMethod(CTRL_GRIDCONTAINER, "refresh", dataMap);
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		// The layout is cached by doFinish or refreshGridContainer, and the scheme id and type by
		// refreshGridContainer. All three are read before branching because each save path needs
		// some of them.
		String layout = (String) this.getPageCache().get("pgCache_grid_layout");
		String curSchemeType = (String) this.getPageCache().get("pgCache_currentSchemeType");
		String curSchemeId = (String) this.getPageCache().get("pgCache_currentScheme");

		// Only a Yes result triggers the reset; any other answer closes the dialog with nothing
		// changed.
		if (CONFIRMCALLBACKID_RESET.equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				reset();
			}
		} else if (CONFIRMCALLBACKID_SET_DEFAULT.equals(callBackId)) {
			if (MessageBoxResult.Yes != e.getResult()) {
				return;
			}
			// A global default is saved as a new system-default scheme, so no scheme id is passed
			// for modification.
			editEnd(SchemeType.SysDefScheme, layout, null);
		} else if (CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM.equals(callBackId)) {
			// Yes is labelled as the current scheme and overwrites that scheme with its own type.
			// No is labelled as the personal scheme and saves a new user scheme, but only after
			// CardUtils confirms the current scheme may be customised. Cancel falls through and
			// does nothing.
			if (MessageBoxResult.Yes == e.getResult()) {
				// Long.valueOf needs the cached scheme id to be numeric; refreshGridContainer
				// stores a number, or "0" when no scheme was loaded.
				editEnd(SchemeType.getSchemeType(curSchemeType), layout, Long.valueOf(curSchemeId));
			} else if (MessageBoxResult.No == e.getResult()) {
				if (!CardUtils.checkCurSchemeCustomable(curSchemeId, this.getView())) {
					return;
				}
				editEnd(SchemeType.UserScheme, layout, null);
			}
		} else if (CONFIRMCALLBACKID_MODIFY_CUSTOM.equals(callBackId)) {
			if (MessageBoxResult.Yes != e.getResult()) {
				return;
			}
			editEnd(SchemeType.UserScheme, layout, null);
		}

	}

	/**
	 * Gates entry into design mode from itemClick. The decision is left to CardUtils, which is
	 * given the cached current scheme id and the view.
	 */
	public boolean checkCanEdit() {
		String curSchemeId = (String) this.getPageCache().get("pgCache_currentScheme");
		return CardUtils.checkCurSchemeCustomable(curSchemeId, this.getView());
	}

	/**
	 * Opens the portal_scheme list filtered to the schemes this user may switch to. The selected
	 * row returns through closedCallBack under CALLBACK_GETSCHEME.
	 */
	private void showSchemeSwitchList() {
		String pageType = CardUtils.getPageType(this.getView());
		ListShowParameter lsp = ShowFormHelper.createShowListForm("portal_scheme", false);
		// fillter
		long userId = Long.parseLong(RequestContext.get().getUserId());
		List<QFilter> rangeFilterList = new ArrayList<>();
		QFilter filter = null;

		// The base filter matches enabled schemes of the same page type. App pages also match the
		// business app id, and custom pages match the form number of this view's entity.
		QFilter curSituationfilter = new QFilter("pagetype", QCP.equals, pageType).and(new QFilter("enable", QCP.equals, "1"));
		if ("app".equals(pageType)) {
			String bizappId = CardUtils.getAppIdFromView(this.getView());
			curSituationfilter = curSituationfilter.and(new QFilter("bizapp", QCP.equals, bizappId));
		} else if ("custom".equals(pageType)) {
			String formNum = this.getView().getEntityId();
			curSituationfilter = curSituationfilter.and(new QFilter("formnum", QCP.equals, formNum));
		}

		// The base filter is copied before combining, so curSituationfilter is still free to serve
		// as the base for the creator filter built further down.
		QFilter curSituationfilter2 = curSituationfilter.copy();
		QFilter curUserScheme = new QFilter("creator", QCP.equals, userId).and(new QFilter("schemetype", QCP.equals, SchemeType.UserScheme.getValue()));
		QFilter sysDefScheme = new QFilter("schemetype", QCP.equals, SchemeType.SysDefScheme.getValue());
		// The filter now reads: same situation AND (a user scheme created by this user OR any
		// system-default scheme). For example, on the main page this allows the user's own
		// personal scheme plus every enabled system default.
		filter = curSituationfilter2.and(curUserScheme.or(sysDefScheme));

		// 共享方案
		List<Long> groupSchemeIds = CardUtils.getShareSchemeIds(userId, this.getView());
		// Shared group schemes are OR'd in by id alone, without the situation filter, and only
		// when CardUtils returns any ids.
		if (!CollectionUtils.isEmpty(groupSchemeIds)) {
			QFilter groupSchemeFilter = new QFilter("id", QCP.in, groupSchemeIds);
			filter = filter.or(groupSchemeFilter);
		}

		// CurSchemeCreatorOrModifier
		QFilter curCreatorOrModifier = curSituationfilter.and(new QFilter("creator", QCP.equals, userId));
		// Schemes this user created under the current situation are also offered, whatever their
		// scheme type.
		filter = filter.or(curCreatorOrModifier);

		// The org-mode value from CardUtils is matched against the ismultiorg field.
		String modeType = CardUtils.convertModeType();
		filter.and("ismultiorg", QCP.equals, modeType);
		rangeFilterList.add(filter);
		// The whole combined condition goes into the list as a single range filter.
		lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));

		// 设置回调
		lsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_GETSCHEME));
		// Preselects the currently loaded scheme row when one is cached.
		String curSchemeId = (String) this.getPageCache().get("pgCache_currentScheme");
		if (StringUtils.isNotEmpty(curSchemeId)) {
			lsp.setSelectedRow(Long.valueOf(curSchemeId));
		}
		this.getView().showForm(lsp);
	}

	/**
	 * Called with TRUE for browse mode (from refreshGridContainer, editEnd and editCancel) and
	 * with FALSE on entering design mode. The flag shows the design-mode item and hides save-as in
	 * the same step.
	 */
	public void showItemControl(Boolean isShowChangeDesignItem) {

		this.getView().setVisible(isShowChangeDesignItem, FLOATMENU_DESIGNMODE);

		String schemeType = (String) this.getPageCache().get("pgCache_currentSchemeType");
		// Reset deletes the user's personal scheme, so it is offered only while a user scheme is
		// loaded.
		if (SchemeType.UserScheme.getValue().equals(schemeType)) {
			this.getView().setVisible(Boolean.TRUE, FLOATMENU_RESET);
		} else {
			this.getView().setVisible(Boolean.FALSE, FLOATMENU_RESET);
		}

		Long userId = Long.valueOf(RequestContext.get().getUserId());
		boolean hasRight = CardUtils.checkHasModifySchemeRight(userId);

		//如果是外部管理员 则也可以保存为个性化
		if(isOutAdmin()){
			// A user for whom isOutAdmin is true may save as personal even without the
			// modify-scheme right.
			hasRight=true;
		}

		// Example: in browse mode (TRUE) save-as is hidden whatever the right. In design mode
		// (FALSE) it is shown only if hasRight is true.
		this.getView().setVisible((!isShowChangeDesignItem) && hasRight, FLOATMENU_SAVE_AS);

		this.getView().setVisible(Boolean.TRUE, FLOATMENU_SWITCH);
		this.getView().setVisible(Boolean.TRUE, FLOATMENU_REFRESH);
		this.getView().setVisible(Boolean.TRUE, FLOATMENU_SETDEFAULT);
	}

	/**
	 * Used by refreshGridContainer when no scheme is found. In that state only the design-mode
	 * item stays visible.
	 */
	public void showItemOnlyModify() {
		this.getView().setVisible(Boolean.TRUE, FLOATMENU_DESIGNMODE);
		this.getView().setVisible(Boolean.FALSE, FLOATMENU_RESET);
		this.getView().setVisible(Boolean.FALSE, FLOATMENU_SAVE_AS);
		this.getView().setVisible(Boolean.FALSE, FLOATMENU_SWITCH);
		this.getView().setVisible(Boolean.FALSE, FLOATMENU_REFRESH);
		this.getView().setVisible(Boolean.FALSE, FLOATMENU_SETDEFAULT);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Both FloatMenu items and grid clicks land here. Only grid clicks carry parameters in
		// paramMap (layout, isSetDefault, cardId), and each key calls one handler.
		String key = evt.getItemKey();
		Map<String, Object> paramMap = evt.getParamsMap();
		switch (key) {
		case FLOATMENU_DESIGNMODE:
			if (checkCanEdit()) {
				changeToDesignMode();
			}
			break;
		case BTN_ADDCARD:
			// The client's current layout is cached so that showNewAddCardForm can place the new
			// card within it.
			if (paramMap.get(LAYOUT) != null) {
				this.getPageCache().put(LAYOUT, paramMap.get(LAYOUT).toString());
			}
			showNewCardTypeForm(null);
			break;
		case BTN_EDITEND:
			String layout = (String) paramMap.get(LAYOUT);
			// The cast unboxes the value, so a finish click must send isSetDefault; the layout may
			// be null.
			boolean isSetDefault = (boolean) paramMap.get("isSetDefault");
			doFinish(layout, isSetDefault);
			break;
		case BTN_EDITCANCEL:
			editCancel();
			break;
		case BTN_DELETECARD:
			// Deleting a card only records its id. The card leaves the cached configs and the
			// database when editEnd runs, and editCancel drops the recorded ids.
			String cardId = (String) paramMap.get("cardId");
			deleteCard(cardId);
			break;
		case FLOATMENU_RESET:
			// The answer returns to confirmCallBack under CONFIRMCALLBACKID_RESET.
			this.getView().showConfirm(ResManager.loadKDString("当前布局将重置为默认布局，确定重置？", "GridContainerPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(CONFIRMCALLBACKID_RESET, this));
			break;
		case FLOATMENU_SAVE_AS:
			// Save-as opens a modal form with no close callback, so nothing here reacts when it
			// closes.
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("pc_main_scheme_saveas");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(fsp);
			break;
		case FLOATMENU_SWITCH:
			showSchemeSwitchList();
			break;
		case FLOATMENU_REFRESH:
			clickFreshGridContainer();
			break;
		case FLOATMENU_SETDEFAULT:
			setDefaultMainpage();
			break;
		// A trigger item reloads the scheme from scratch through the full selection chain.
		case "trigger":
			trigger();
			break;
		default:
			break;
		}

	}

	/**
	 * Sets the loaded scheme as the default for this page type, app and entity. The cached scheme
	 * id must be non-empty, otherwise an error notification is shown.
	 */
	private void setDefaultMainpage() {
		String schemeId = (String) this.getPageCache().get("pgCache_currentScheme");
		if (StringUtils.isEmpty(schemeId)) {
			this.getView().showErrorNotification(ResManager.loadKDString("首页方案不存在，无法设为默认。", "GridContainerPlugin_10", BOS_PORTAL_PLUGIN,
					new Object[0]));
			return;
		}
		String bizAppId = CardUtils.getAppIdFromView(this.getView());
		String entityId = this.getView().getEntityId();
		String pageType = CardUtils.getPageType(this.getView());
		CardUtils.setDefaultMainPageLayout(Long.parseLong(schemeId), pageType, bizAppId, entityId);
		this.getView().showSuccessNotification(ResManager.loadKDString("设置默认方案成功。", "GridContainerPlugin_9", BOS_PORTAL_PLUGIN, new Object[0]));
	}

	private void reset() {
		// Wrapped in a required transaction, so the two deletes commit or roll back together.
		try (TXHandle txHandle = TX.required()) {
			try {
				// 重新加载默认布局。1.删除Layout。2.删除卡片。3.重新加载默认。
				Long userId = Long.parseLong(RequestContext.get().getUserId());
				// Only the user's personal scheme is looked up, for the current page kind, and
				// only its id is loaded.
				DynamicObject userMainPageLayout = CardUtils.loadScheme(SchemeType.UserScheme, userId, "id", CardUtils.isMainPage(this.getView()), this.getView());
				if (userMainPageLayout != null) {
					// The card config rows pointing at the scheme are deleted first, then the
					// scheme row itself, both keyed by the scheme id.
					DeleteServiceHelper.delete("bos_mainpagecardconfig", new QFilter[] { new QFilter("mainpagelayout", QCP.equals, userMainPageLayout.get("id")) });
					DeleteServiceHelper.delete("portal_scheme", new QFilter[] { new QFilter("id", QCP.equals, userMainPageLayout.get("id")) });
				}

				// 清除缓存
				this.updateTempDelIds(new ArrayList<>());

				// 移除上次加载的方案Id
				this.getPageCache().remove("pgCache_currentScheme");
				// With the scheme id and type gone from the cache, getCurUserSuitableScheme skips
				// its cached-id step and falls back to a default, group or system scheme.
				this.getPageCache().remove("pgCache_currentSchemeType");
				refreshGridContainer();
			} catch (Exception ex) {
				// On any failure the transaction is marked for rollback, the error is logged, and
				// the message is appended to the notification text.
				txHandle.markRollback();
				logger.error(ex);
				this.getView().showErrorNotification(ResManager.loadKDString("删除用户的布局信息失败:", "GridContainerPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]) + ex.getMessage());
				return;
			}

		}
	}

	/**
	 * Each control is looked up by key and skipped when absent, so forms that lack a tab, the
	 * float menu or the grid still register without error.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab apptabs = this.getView().getControl("_submaintab_");
		if (apptabs != null) {
			apptabs.addTabSelectListener(this);
		}

		Tab tab = this.getView().getControl("tabap");
		if (tab != null) {
			tab.addTabSelectListener(this);
		}

        FloatMenu floatMenu = (FloatMenu) this.getControl(FLOATMENU_PANEL);
        if (floatMenu != null) {
            floatMenu.addItemClickListener(this);
        }

        GridContainer gc = (GridContainer) this.getControl(CTRL_GRIDCONTAINER);
        if (gc != null) {
            gc.addItemClickListener(this);
        }
		
	}

	/**
	 * The grid is first filled when the form's data is created, through the full scheme selection
	 * chain.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		refreshGridContainer();
	}

	/**
	 * add a card
	 */
	public void showNewCardTypeForm(String cardTypeIndex) {
		// Opens the card-type picker as a modal dialog that closes back to
		// CALLBACK_SHOWNEWCARDTYPEFORM. A non-empty index is handed to the picker as
		// event_rtn_addcard.
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(FORM_NEWCARDTYPE);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_SHOWNEWCARDTYPEFORM));
		if (StringUtils.isNotEmpty(cardTypeIndex)) {
			fsp.setCustomParam("event_rtn_addcard", cardTypeIndex);
		}

		this.getView().showForm(fsp);
	}

	/**
	 * 弹出窗口的回调事件
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Two callbacks are handled: card-type picker results, which add cards, and scheme list
		// selections, which reload the grid.
		Object retDataObj = e.getReturnData();

		String actionId = e.getActionId();
		if (actionId.equals(CALLBACK_SHOWNEWCARDTYPEFORM)) {

			if (retDataObj == null) {
				return;
			}

			List<Map<String, Object>> list = new ArrayList<>(20);
			// A Map that carries event_rtn_addcard asks for the picker to reopen at that index,
			// and no card is added. Any other Map is one card config and a List is several. Any
			// other return type leaves the list empty, so no cards are added.
			if (retDataObj instanceof Map) {
				Object rtnCardIndex = ((Map<?, ?>) retDataObj).get("event_rtn_addcard");
				if (rtnCardIndex != null) {
					String cardTypeIndex = (String) rtnCardIndex;
					showNewCardTypeForm(cardTypeIndex);
					return;
				}
				list.add((Map<String, Object>) retDataObj);
			} else if (retDataObj instanceof List) {
				list = (List<Map<String, Object>>) retDataObj;
			}
			showNewAddCardForm(list);
		} else if (actionId.equals(CALLBACK_GETSCHEME)) {
			if (retDataObj instanceof ListSelectedRowCollection) {
				// Only the first selected row is used, and its primary key is parsed as a long
				// scheme id.
				Long schemeId = Long.parseLong(((ListSelectedRowCollection) retDataObj).getPrimaryKeyValues()[0].toString());
				DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme");
				this.refreshGridContainer(schemeObj);
			}

		}

	}

	// 根据卡片类型设置窗口
	private void setFormId(FormShowParameter fsp, Map<String, Object> pReturnMap) {
		// A custom card opens the form named by its cardformnum; every other card type opens the
		// form whose id equals the card type.
		String cardType = (String) pReturnMap.get("cardType");
		if (cardType.equals("bos_card_custom")) {
			String formNum = (String) pReturnMap.get("cardformnum");
			fsp.setFormId(formNum);
		} else {
			fsp.setFormId(cardType);
		}
	}

	// 显示卡片
	private void showNewAddCardForm(List<FormShowParameter> fspList, Map<String, Object> pReturnMap, List<Map<String, Object>> cardInfoMaps, Map<String, String> newCardIdPageIdMap) {
		// Handles one returned card config. A config without cardType is skipped entirely: no form
		// and no grid entry.
		String cardType = (String) pReturnMap.get("cardType");
		if (StringUtils.isEmpty(cardType)) {
			return;
		}

		FormShowParameter fsp = new FormShowParameter();
		setFormId(fsp, pReturnMap);
		String cardId = null;
		// A card id comes back only for types that open in the container, where a new id is
		// generated. Modal config types get null, so they open as dialogs and add nothing to the
		// grid.
		cardId = setShowType(fsp, cardType, null, true);

		// 根据卡片类型作出其他设置
		setCustomParam(fsp, cardType, pReturnMap);
		// Only cards with an id get a cached config, a layout slot, a grid entry and a page-id
		// mapping.
		if (StringUtils.isNotEmpty(cardId)) {
			// 将新的卡片配置放入缓存，缓存格式为{cardId:{config}}
			Map<String, String> allCardConfigMap = getAllCardConfigMap();
			// The config map is stored as JSON under the new card id, matching the cache format
			// read by getAllCardConfigMap.
			allCardConfigMap.put(cardId, SerializationUtils.toJsonString(pReturnMap));
			setAllCardConfigCache(allCardConfigMap);

			// The config stays empty when no layout was cached by itemClick.
			HashMap<String, Object> config = new HashMap<>();
			if (this.getPageCache().get(LAYOUT) != null) {
				String layout = (String) this.getPageCache().get(LAYOUT);
				// The position is requested with the same CardUtils call that addCardsToLayout
				// makes, but with fixed arguments 4 and 1 where that method passes a card's W and
				// H.
				config = CardUtils.getLayoutForNewCard(layout, 4, 1);

				// 给布局中添加新加的卡片默认布局信息
				JSONArray jsonArr = JSONArray.parseArray(layout);
				// The new entry copies w, h, x and y from the returned position, stores the card
				// id under key i, and sets moved and static to false. It is written back to the
				// cache so the next card in the same batch is placed after it. For example, an
				// empty "[]" becomes a one-element array whose i is the new id.
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("w", config.get("w"));
				jsonObj.put("h", config.get("h"));
				jsonObj.put("x", config.get("x"));
				jsonObj.put("y", config.get("y"));
				jsonObj.put("i", cardId);
				jsonObj.put("moved", false);
				jsonObj.put("static", false);
				jsonArr.add(jsonObj);
				String newLayout = jsonArr.toJSONString();
				this.getPageCache().put(LAYOUT, newLayout);
			}

			// formId is sent empty because the card's form is opened separately through fsp,
			// targeting the grid.
			Map<String, Object> dataMap = new HashMap<>();
			dataMap.put("formId", "");
			dataMap.put("cardId", cardId);
			dataMap.put("config", config);
			cardInfoMaps.add(dataMap);
			// The page id is taken from fsp before showForm runs; it is collected here and stored
			// by the caller.
			newCardIdPageIdMap.put(cardId, fsp.getPageId());
		}
		fspList.add(fsp);
	}

	/**
	 * 生成新加的卡片，并传入容器
	 *
	 * @param pListReturnMap
	 */
	private void showNewAddCardForm(List<Map<String, Object>> pListReturnMap) {
		// The card-to-page map is updated and the cards are added to the grid before any form is
		// shown, so each in-container form finds its target slot.
		List<FormShowParameter> fspList = new ArrayList<>();
		List<Map<String, Object>> cardInfoMaps = new ArrayList<>();
		Map<String, String> newCardIdPageIdMap = new HashMap<>();
		for (Map<String, Object> map : pListReturnMap) {
			showNewAddCardForm(fspList, map, cardInfoMaps, newCardIdPageIdMap);
		}

		updateCardPageMap(newCardIdPageIdMap);

		// The grid control is not null-checked here, so this path needs the grid container on the
		// form.
		GridContainer gc = this.getView().getControl(CTRL_GRIDCONTAINER);
		gc.addCards(cardInfoMaps);
		for (FormShowParameter fsp : fspList) {
			this.getView().showForm(fsp);
		}

	}

	// 根据卡片类型，进行显示形式的设置
	private String setShowType(FormShowParameter fsp, String cardType, String pNewCardIndex, boolean ifDesignMode) {
		// The open style's custom parameter map is created when missing, because the in-container
		// branch below writes into it.
		Map<String, String> custParam = fsp.getOpenStyle().getCustParam();
		if (custParam == null) {
			custParam = new HashMap<>();
			fsp.getOpenStyle().setCustParam(custParam);
		}

		String strNewCardIndex = pNewCardIndex;
		// 根据卡片类型，进行显示形式的设置
		switch (cardType) {
		case "bos_card_billstatsconfig":
		case "bos_card_workflowconfig":
		case "bos_card_qingconfig":
		case "bos_card_custom_config":
		case "bos_card_yzjconifg":
			// Config-type cards open modally and close back to CALLBACK_SHOWNEWCARDTYPEFORM. Their
			// returned data then reaches closedCallBack as a new card config.
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), CALLBACK_SHOWNEWCARDTYPEFORM));
			break;
		case "bos_card_usercenterconfig":
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), CALLBACK_SHOWNEWCARDTYPEFORM));
			break;
		case "bos_card_custom":
		case "bos_card_quicklaunch":
		case "bos_card_billstats":
		case "bos_card_billstats_list":
		case "bos_card_workflow":
		case "bos_card_msgcenter":
		case "bos_card_qing":
		case "bos_card_yzj_subscribe":
		case "bos_card_usercenter":
			// Display cards open inside the grid. A new id is generated when none is given (new
			// cards), while showAllCardForm passes the existing card id so reopened cards keep
			// their identity.
			fsp.getOpenStyle().setShowType(ShowType.InContainer);
			if (strNewCardIndex == null) {
				strNewCardIndex = getNewCardIndex();
			}

			fsp.getOpenStyle().setTargetKey(CTRL_GRIDCONTAINER);
			fsp.getOpenStyle().getCustParam().put("cardId", strNewCardIndex);
			String strIfDesignMode = null;
			// The design-mode flag is passed to the card as the string "1" or "0".
			if (ifDesignMode) {
				strIfDesignMode = "1";
			} else {
				strIfDesignMode = "0";
			}
			fsp.getOpenStyle().getCustParam().put("ifDesignMode", strIfDesignMode);
			break;

		default:
			break;
		}

		return strNewCardIndex;
	}

	/**
	 * @param fsp
	 * @param cardType
	 * @param pReturnMap
	 */
	private void setCustomParam(FormShowParameter fsp, String cardType, Map<String, Object> pReturnMap) {
		// Reads the isFreshClick flag that clickFreshGridContainer sets on this view's own show
		// parameter. Only the two bill-stats card types receive it; quick-launch cards are told
		// not to refresh, and other types get nothing extra.
		Object isFreshClick = this.getView().getFormShowParameter().getCustomParam("isFreshClick");
		boolean isFreshClickFlag = false;
		if (isFreshClick != null && Boolean.parseBoolean(isFreshClick.toString())) {
			isFreshClickFlag = true;
		}
		switch (cardType) {
		case "bos_card_quicklaunch":
			fsp.getOpenStyle().getCustParam().put("cardRefresh", "false");
			break;
		case "bos_card_billstats":
			fsp.setCustomParam("isFreshClick", isFreshClickFlag);
			break;
		case "bos_card_billstats_list":
			fsp.setCustomParam("isFreshClick", isFreshClickFlag);
			break;
		default:
			break;
		}
	}

	// 按配置显示所有卡片，并记录卡片与页面Id的映射
	@SuppressWarnings("unchecked")
	public void showAllCardForm(Map<String, String> allCardConfigMap, boolean ifDesignMode) {
		// Opens every cached card. Each card's config is used to choose its form, show style and
		// extra parameters, and the resulting page ids are merged into the card-to-page map in a
		// single update at the end.
		Map<String, String> newCardPageMap = new HashMap<>(16);
		for (Map.Entry<String, String> entry : allCardConfigMap.entrySet()) {
			String cardId = entry.getKey();

			String strConfigMap = entry.getValue();

			// Each stored value is JSON for a map that must carry cardType; its key is the card
			// id.
			Map<String, Object> configMap = SerializationUtils.fromJsonString(strConfigMap, Map.class);
			String cardType = (String) configMap.get("cardType");

			FormShowParameter fsp = new FormShowParameter();
			// Marks the show parameter to be sent to the client.
			fsp.setSendToClient(true);
			setFormId(fsp, configMap);
			setShowType(fsp, cardType, cardId, ifDesignMode);
			// 根据卡片类型作出其他设置
			setCustomParam(fsp, cardType, configMap);
			// A card whose form fails to open is logged and the loop continues, so one broken card
			// does not stop the others; its page id is still recorded.
			try {
				this.getView().showForm(fsp);
			} catch (Exception e) {
				logger.error("显示表单出现异常！", e);
			}
			newCardPageMap.put(cardId, fsp.getPageId());
		}

		updateCardPageMap(newCardPageMap);
	}

	/**
	 * Pushes a layout string to the grid control; refreshGridContainer passes null to clear the
	 * grid when no scheme exists.
	 */
	public void resetGridContainerLayout(String layout) {
		GridContainer gc = this.getView().getControl(CTRL_GRIDCONTAINER);
		gc.reset(layout);
	}

	/**
	 * Walks a fixed fallback chain and returns the first scheme found: the cached scheme id if its
	 * record exists, the configured default, the user's personal scheme, a group scheme, the
	 * system default, and finally, with modeType "2", a system default with ismultiorg "1".
	 * Returns null when every step misses.
	 */
	private DynamicObject getCurUserSuitableScheme(Long userId) {
		DynamicObject schemeObj = null;
		String selFields = "id,layout,schemetype,ismultiorg";
		// 1. 定位自定义表单首页或者应用首页
		boolean isMainPage = CardUtils.isMainPage(this.getView());
		// The main-page flag is cached as the string "true" or "false" before any lookup.
		this.getPageCache().put(PGCACHE_ISMAINPAGE, Boolean.toString(isMainPage));

		// 2. 判断当前方案是否有Id，若有，根据Id加载，若没有，下一步。
		String strSchemeId = (String) this.getPageCache().get("pgCache_currentScheme");

		// A cached id is used only if its record still exists, so a deleted scheme falls through
		// to the defaults.
		if (StringUtils.isNotEmpty(strSchemeId) && CardUtils.isHaveSchemeRecord(strSchemeId)) {
			return BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(strSchemeId)), "portal_scheme", selFields);
		}

		// 3. 加载默认布局方案
		String bizAppId = CardUtils.getAppIdFromView(this.getView());
		String entityId = this.getView().getEntityId();
		String pageType = CardUtils.getPageType(this.getView());
		// The configured default is looked up by page type, app id and entity id.
		Long defaultSchemeId = CardUtils.getDefaultSchemeId(pageType, bizAppId, entityId, this.getView());
		if (defaultSchemeId != null) {
			return BusinessDataServiceHelper.loadSingle(defaultSchemeId, "portal_scheme", selFields);
		}

		// 配置过滤条件：判断模式
		String modeType = CardUtils.convertModeType();
		// The mode filter applies only to the personal and system-default lookups, not to the
		// default or group lookups.
		List<QFilter> modeTypeFilter = Collections.singletonList(new QFilter("ismultiorg", QCP.equals, modeType));

		// 4.是否该用户有个性化方案
		schemeObj = CardUtils.loadScheme(SchemeType.UserScheme, Long.valueOf(userId), selFields, modeTypeFilter, isMainPage, this.getView());
		if (schemeObj != null) {
			return schemeObj;
		}

		// 5. 该用户是否有群组方案，有则加载，没有下一步
		Long schemeId = CardUtils.getGroupSchemeId(userId, this.getView());
		if (schemeId != null) {
			return BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme", selFields);
		}

		// 6. 是否有全员默认方案，有则加载，没有则下一步
		schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, Long.valueOf(userId), selFields, modeTypeFilter, isMainPage, this.getView());
		// When modeType is "2" and no system default matched, the lookup is repeated with
		// ismultiorg "1".
		if (schemeObj == null && "2".equals(modeType)) {
			// 若为集团模式，没有则取总部下的全员默认方案
			List<QFilter> ccsFilter = Collections.singletonList(new QFilter("ismultiorg", QCP.equals, "1"));
			schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, Long.valueOf(userId), selFields, ccsFilter, isMainPage, this.getView());
		}

		// 7. 若无，为null
		return schemeObj;
	}

	/**
	 * Sets isFreshClick before reloading, so setCustomParam passes it to bill-stats cards. The
	 * cached scheme is reloaded by id if present, otherwise the full selection chain runs.
	 */
	public void clickFreshGridContainer() {
		this.getView().getFormShowParameter().setCustomParam("isFreshClick", Boolean.TRUE);

		String curSchemeId = (String) this.getPageCache().get("pgCache_currentScheme");
		if (StringUtils.isNotEmpty(curSchemeId)) {
			DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(curSchemeId)), "portal_scheme");
			this.refreshGridContainer(schemeObj);
		} else {
			this.refreshGridContainer();
		}
	}

	@SuppressWarnings("unchecked")
	public void refreshGridContainer(DynamicObject schemeObj) {
		String layout = null;
		Long schemeId = 0L;
		String schemeType = "";
		if (schemeObj != null) {
			layout = schemeObj.getString("layout");
			schemeId = schemeObj.getLong("id");
			schemeType = schemeObj.getString("schemetype");
		}

		// A null scheme caches id "0" and an empty type; the menu is then set to browse mode
		// before the early return below.
		this.getPageCache().put("pgCache_currentScheme", String.valueOf(schemeId));
		this.getPageCache().put("pgCache_currentSchemeType", schemeType);
		showItemControl(Boolean.TRUE);

		// A scheme with no layout stops here, so the grid keeps whatever it last showed.
		if (StringUtils.isEmpty(layout)) {
			return;
		}
		// The layout is cleaned by CardUtils before it is stored or sent to the grid.
		layout = CardUtils.replaceBackSlach(layout);

		resetGridContainerLayout(layout);
		// Cached for confirmCallBack, which saves this layout when no new one came from the grid.
		this.getPageCache().put("pgCache_grid_layout", layout);

		// 查询所有和当前layout匹配的卡片配置
		DynamicObject[] arrDObj = CardUtils.loadAllMainPageCardConfig(schemeId);

		// 把卡片信息放入缓存
		Map<String, String> allCardConfig = new HashMap<>();
		// Builds the card cache from this scheme's stored card rows.
		for (DynamicObject cardObj : arrDObj) {
			String cardId = cardObj.getString("cardid");

			String configStr = cardObj.getString("config");
			// Configs that still fail to parse after CardUtils cleaning are logged and skipped, so
			// that card is neither shown nor cached.
			configStr = CardUtils.convertToPureJson(configStr);
			Map<String, String> configMap = null;
			try {
				configMap = SerializationUtils.fromJsonString(configStr, Map.class);
			} catch (Exception e) {
				logger.error("卡片配置存在问题，导致加载为空：", e);
				continue;
			}
			// 设置卡片标题
			String mapEntryStr = "";
			// A non-empty title in the config other than "[]" is wrapped as a locale entry; for
			// example "Tasks" becomes "[zh_CN=Tasks]". Otherwise the title comes from the row's
			// localized cardtitle field.
			String cardTitleInCfgStr = configMap.get("cardtitle");
			if (StringUtils.isNotEmpty(cardTitleInCfgStr) && !"[]".equals(cardTitleInCfgStr)) {
				mapEntryStr = "[zh_CN=" + cardTitleInCfgStr + "]";
			} else {
				OrmLocaleValue ormLocaleValue = (OrmLocaleValue) cardObj.get("cardtitle");
				mapEntryStr = CardUtils.getMapEntryStrFromOrmLocaleValue(ormLocaleValue);
			}
			configMap.put("cardtitle", mapEntryStr);
			configStr = SerializationUtils.toJsonString(configMap);
			allCardConfig.put(cardId, configStr);

		}

		// Cards open in browse mode from the freshly built map; the cache is written afterwards,
		// and showAllCardForm does not read it.
		showAllCardForm(allCardConfig, false);

		setAllCardConfigCache(allCardConfig);

	}

	/**
	 * Runs the full selection chain. With no scheme the grid is cleared and only the design item
	 * stays visible. If clearing throws, the error is logged and refreshGridContainer(null) caches
	 * scheme id "0" instead.
	 */
	public void refreshGridContainer() {
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		DynamicObject schemeObj = getCurUserSuitableScheme(userId);
		try {
			if (schemeObj == null) {
				resetGridContainerLayout(null);
				showItemOnlyModify();
				return;
			}
		} catch (Exception exception) {
			logger.info("没有首页方案，重置为空失败，原因：" + exception.getMessage());
		}
		refreshGridContainer(schemeObj);
	}

	/**
	 * Every write replaces the whole cached map with its JSON form; nothing is merged.
	 */
	private void setAllCardConfigCache(Map<String, String> allCardConfigMap) {
		String jsonStr = SerializationUtils.toJsonString(allCardConfigMap);
		this.getPageCache().put(CACHE_ALLCARDCONFIG, jsonStr);
	}

	private String getNewCardIndex() {
		// New card ids come from the id generator for bos_mainpagecardconfig, the same entity that
		// stores the card config rows.
		long lNewCardId = ORM.create().genLongId("bos_mainpagecardconfig");
		String newCardId = String.valueOf(lNewCardId);
		return newCardId;
	}

	/**
	 * Each call deserialises a fresh map from the cache, so changes to the result persist only
	 * through setAllCardConfigCache. An empty cache is seeded with "{}".
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getAllCardConfigMap() {
		Map<String, String> allCardConfigMap = null;
		String cacheStr = this.getPageCache().get(CACHE_ALLCARDCONFIG);
		if (StringUtils.isNotEmpty(cacheStr)) {
			allCardConfigMap = SerializationUtils.fromJsonString(cacheStr, Map.class);
		} else {
			allCardConfigMap = new HashMap<>();
			setAllCardConfigCache(allCardConfigMap);
		}
		return allCardConfigMap;
	}

	/**
	 * Adds one id to the cached list of deletions; editEnd applies the list and editCancel clears
	 * it.
	 */
	public void deleteCard(String cardId) {
		List<String> tempDelIds = getTempDelIds();
		tempDelIds.add(cardId);
		updateTempDelIds(tempDelIds);
	}

	/**
	 * An empty cache is seeded with an empty JSON list, so later calls find a value.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getTempDelIds() {
		List<String> result = null;
		String tempDelStr = this.getPageCache().get(CACHE_TEMPDEL);
		if (StringUtils.isEmpty(tempDelStr)) {
			result = new ArrayList<>();
			this.getPageCache().put(CACHE_TEMPDEL, SerializationUtils.toJsonString(result));
		} else {
			result = SerializationUtils.fromJsonString(tempDelStr, List.class);
		}

		return result;
	}

	public void updateTempDelIds(List<String> tempDelIds) {
		this.getPageCache().put(CACHE_TEMPDEL, SerializationUtils.toJsonString(tempDelIds));
	}

	/**
	 * 获取卡片-页面Id映射的Map
	 *
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getCardPageMap() {
		// Same pattern as getAllCardConfigMap: a fresh map from JSON each call, seeded empty when
		// missing.
		Map<String, String> result = null;
		String cardPageMapStr = this.getPageCache().get(CACHE_CARDID_PAGEID_MAP);
		if (StringUtils.isEmpty(cardPageMapStr)) {
			result = new HashMap<>();
			this.getPageCache().put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(result));
		} else {
			result = SerializationUtils.fromJsonString(cardPageMapStr, Map.class);
		}

		return result;
	}

	/**
	 * 设置卡片-页面Id映射的Map
	 *
	 * @param pCardPageMap
	 */
	public void setCardPageMap(Map<String, String> pCardPageMap) {
		// Replaces the whole cached card-to-page map.
		this.getPageCache().put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(pCardPageMap));
	}

	/**
	 * 保存卡片对应的PageId信息，外部静态调用方法
	 *
	 * @param pMainFormView
	 * @param cardId
	 * @param pageId
	 */
	@SuppressWarnings("unchecked")
	public static void updateCardIdPageIdMap(IFormView pMainFormView, String cardId, String pageId) {
		// Works on another view's page cache, so card forms can record their page id in the main
		// form that hosts them. Logic matches the instance updateCardPageMap.
		IPageCache pageCache = pMainFormView.getService(IPageCache.class);
		String cardPageMapStr = pageCache.get(CACHE_CARDID_PAGEID_MAP);
		Map<String, String> cardPageMap = null;
		if (StringUtils.isEmpty(cardPageMapStr)) {
			cardPageMap = new HashMap<>();
			pageCache.put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(cardPageMap));
		} else {
			cardPageMap = SerializationUtils.fromJsonString(cardPageMapStr, Map.class);
		}

		cardPageMap.put(cardId, pageId);
		pageCache.put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(cardPageMap));
	}

	/**
	 * 更新卡片-页面Id的映射
	 *
	 * @param cardId
	 * @param pageId
	 */
	public void updateCardPageMap(String cardId, String pageId) {
		// Read, modify and write back, because getCardPageMap returns a detached copy.
		Map<String, String> cardPageMap = getCardPageMap();
		cardPageMap.put(cardId, pageId);
		setCardPageMap(cardPageMap);
	}

	/**
	 * 更新卡片-页面Id的映射（集合）
	 *
	 * @param newCardIdPageIdMap
	 */
	public void updateCardPageMap(Map<String, String> newCardIdPageIdMap) {
		// Entries with the same card id overwrite earlier page ids.
		Map<String, String> cardPageMap = getCardPageMap();
		cardPageMap.putAll(newCardIdPageIdMap);
		setCardPageMap(cardPageMap);
	}

	/**
	 * 切换到设计模式
	 */
	public void changeToDesignMode() {
		// 加载所有卡片配置并进入设计模式
		GridContainer gridContainer = this.getView().getControl(CTRL_GRIDCONTAINER);
		// The grid enters design mode and the menu switches first; then every cached card reopens
		// with ifDesignMode "1", so the cache must already hold the loaded scheme's configs.
		gridContainer.setDesignMode(true);
		showItemControl(Boolean.FALSE);
		showAllCardForm(getAllCardConfigMap(), true);
		showGuide();

		// 当前用户对当前方案是否有修改的权限
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		boolean isSuperAdmin = false;
		// The set-default button shows only for users with the modify right, and stays hidden
		// while a system default is loaded.
		boolean hasPerm = CardUtils.checkHasModifySchemeRight(userId);
		if (hasPerm) {// 没有修改方案的权限时，没必要判断是否是超级管理员
			isSuperAdmin = PermissionServiceHelper.isAdminUser(userId.longValue(), AdminType.Administrator);
		}

		if (hasPerm || isSuperAdmin) {
			// 当前方案为全员默认方案时，隐藏设置默认按钮
			String curSchemeType = (String) this.getPageCache().get("pgCache_currentSchemeType");
			// A system-default scheme is already the global default, so offering set-default again
			// is suppressed.
			if (StringUtils.isNotEmpty(curSchemeType) && SchemeType.SysDefScheme.getValue().equals(curSchemeType)) {
				gridContainer.setIsDefaultVisible(false);
			} else {
				gridContainer.setIsDefaultVisible(true);
			}
		} else {
			gridContainer.setIsDefaultVisible(false);
		}

	}

	// 首次进入设计模式时显示操作指引
	private void showGuide() {
		// Shows a one-time picture guide per user and page kind. The flag lives in a
		// bos_user_isfirstlogin row, with mainpage for the main page and appmainpage otherwise.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		DynamicObject dObj = null;

		dObj = BusinessDataServiceHelper.loadSingle("bos_user_isfirstlogin", "id,mainpage,appmainpage", new QFilter[] { new QFilter("user", QCP.equals, userId) });
		boolean isMainPage = CardUtils.isMainPage(this.getView());
		String fieldName = null;
		if (isMainPage) {
			fieldName = "mainpage";
		} else {
			fieldName = "appmainpage";
		}
		// Users without a row get a new one, which is saved together with the flag below.
		if (dObj == null) {
			dObj = BusinessDataServiceHelper.newDynamicObject("bos_user_isfirstlogin");
			dObj.set("user", userId);
			dObj.set("isfirstlogin", Boolean.TRUE);
		}
		// The flag is set and saved before the guide action is sent, so the guide shows only once
		// for each page kind.
		if (dObj.get(fieldName) == null || !dObj.getBoolean(fieldName)) {
			dObj.set(fieldName, Boolean.TRUE);
			SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });

			String[] urls = { "/private/card_guide_GIF.png" };
			Lang lang = RequestContext.get().getLang();
			// Languages other than simplified or traditional Chinese get the alternative image
			// path.
			if (Lang.zh_CN != lang && Lang.zh_TW != lang) {
				urls = new String[] { "/images/pc/other/card_guide_English-GIF.png-600×500.gif" };
			}

			HashMap<String, Object> jo = new HashMap<>();
			jo.put("showToolbar", false);
			jo.put("canOperate", false);
			jo.put("urls", urls);
			jo.put("activeIndex", 0);
			jo.put("isStaticImage", true);
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			// The client is asked to run showPictureView with one static image, starting at index
			// 0, with the toolbar and operations turned off.
			proxy.addAction("showPictureView", jo);
		}
	}

	/**
	 * Entry point for the trigger item in itemClick.
	 */
	public void trigger() {
		this.refreshGridContainer();
	}

	/**
	 * Persists a layout. A disabled target stops with a tip. Otherwise the pending deletions are
	 * removed from the cached configs and card-to-page map, the temp list is cleared, and
	 * CardUtils saves. On success the cards reopen in browse mode and design mode ends.
	 */
	public void editEnd(SchemeType schemeType, String layout, Long modifyCurSchemeId) {
		// 判断当前方案是否被禁用
		boolean isDisabled = isSchemeDisabled(schemeType, modifyCurSchemeId);
		// For user schemes the tip says a disabled personal scheme must be deleted first; for
		// other types it says the scheme may not be modified.
		if (isDisabled) {
			if (SchemeType.UserScheme.name().equals(schemeType.name())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("首页方案列表中存在一条状态为禁用的个性化方案，请先删除后再操作。", "GridContainerPlugin_14", BOS_PORTAL_PLUGIN, new Object[0]));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("方案已禁用，不允许修改。", "GridContainerPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
			}

			return;
		}

		// 更新用户布局，声明Map及List，用于移除
		Map<String, String> allCardConfigMap = getAllCardConfigMap();
		// 声明一个Map，专门收集已删除卡片配置信息
		Map<String, String> deletedCardConfigMap = new HashMap<>(16);
		// Each pending id is removed from both caches, and its removed config JSON is kept for
		// cleanup after saving.
		List<String> tempDelIds = getTempDelIds();
		Map<String, String> cardPageMap = getCardPageMap();
		// 移除已删除卡片配置信息
		for (String tempDelId : tempDelIds) {
			String cardConfig = allCardConfigMap.remove(tempDelId);
			deletedCardConfigMap.put(tempDelId, cardConfig);
			cardPageMap.remove(tempDelId);
		}

		// The caches are written back before saving, so the deletions stay applied in the cache
		// even when the save fails.
		setAllCardConfigCache(allCardConfigMap);
		setCardPageMap(cardPageMap);
		updateTempDelIds(new ArrayList<>());

		// The CardUtils instance is bound to this view, its page cache and model.
		CardUtils cardUtils = new CardUtils(this.getView(), this.getPageCache(), this.getModel(), logger);
		boolean result = cardUtils.saveMainPageInfo(schemeType, layout, allCardConfigMap, modifyCurSchemeId, null);
		// After a successful save the cards reopen out of design mode, the menu returns to browse
		// mode, and success is shown. A failed save leaves the grid in design mode.
		if (result) {
			this.showAllCardForm(allCardConfigMap, false);
			GridContainer gridContainer = this.getView().getControl(CTRL_GRIDCONTAINER);
			gridContainer.setDesignMode(false);
			showItemControl(Boolean.TRUE);
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "GridContainerPlugin_11", BOS_PORTAL_PLUGIN, new Object[0]));
		}

		// 处理卡片配置删除后的一些其他业务流程
		doOtherThing(deletedCardConfigMap);
	}

	/**
	 * Returns false for a new system-default save. When an id is given, it checks whether that
	 * scheme is disabled. For a new user scheme, it checks whether this user already has a
	 * disabled user scheme in the same page type and app or form.
	 */
	private boolean isSchemeDisabled(SchemeType schemeType, Long modifyCurSchemeId) {
		// 当前方案为个性化修改跳过，若为预置方案，查询是否有未启动的个性化方案
		if (modifyCurSchemeId == null && !SchemeType.UserScheme.name().equals(schemeType.name())) {
			// Example: editEnd(SysDefScheme, layout, null) reaches this return without any query.
			return false;
		}

		String userIdStr = RequestContext.get().getUserId();
		long userId = Long.parseLong(userIdStr);
		QFilter userFilter = new QFilter("creator", QCP.equals, userId);
		QFilter disableFilter = new QFilter("enable", QCP.equals, false);
		QFilter customFilter = new QFilter("schemetype", QCP.equals, SchemeType.UserScheme.getValue());
		// Modifying an existing scheme checks only that one row, whatever its type.
		if (modifyCurSchemeId != null) {
			QFilter curScheFilter = new QFilter("id", QCP.equals, modifyCurSchemeId);
			QFilter filter = disableFilter.copy().and(curScheFilter);

			boolean exists = QueryServiceHelper.exists("portal_scheme", new QFilter[] { filter });
			return exists;
		}

		// The situation filter mirrors showSchemeSwitchList's base filter, restricted to disabled
		// user schemes created by this user.
		QFilter filter = disableFilter.and(customFilter).and(userFilter).and(new QFilter("pagetype", QCP.equals, CardUtils.getPageType(this.getView())));
		if ("app".equals(CardUtils.getPageType(this.getView()))) {
			filter.and(new QFilter("bizapp", QCP.equals, CardUtils.getAppIdFromView(this.getView())));
		} else if ("custom".equals(CardUtils.getPageType(this.getView()))) {
			filter.and(new QFilter("formnum", QCP.equals, this.getView().getEntityId()));
		}

		boolean exists = QueryServiceHelper.exists("portal_scheme", new QFilter[] { filter });
		return exists;
	}

	private void doFinish(String layout, boolean isSetDefault) {
		// The layout from the client is cached first, because every confirm path ends in
		// confirmCallBack, which reads it from the cache.
		this.getPageCache().put("pgCache_grid_layout", layout);

		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// The branches below pick the prompt from the isSetDefault flag, the modify right,
		// isOutAdmin and the loaded scheme type. Only the final branch saves without asking.
		String curSchemeType = (String) this.getPageCache().get("pgCache_currentSchemeType");
		// 当前用户对当前方案是否有修改的权限
		boolean hasModifyPerm = CardUtils.checkHasModifySchemeRight(userId);

		// 1.提示设置全局默认方案
		if (isSetDefault) {
			// Set-default takes priority over every other branch.
			this.getView().showConfirm(ResManager.loadKDString("确定要将当前布局设为全局方案吗？", "GridContainerPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener(CONFIRMCALLBACKID_SET_DEFAULT, this));
		} else if (hasModifyPerm && (SchemeType.SysDefScheme.getValue().equals(curSchemeType) || SchemeType.GroupScheme.getValue().equals(curSchemeType))) {
			// 2.当保存人有修改方案的权限，并且当前用户加载的为全员默认或群组方案时
			Map<Integer, String> btnNameMaps = new HashMap<>();
			// Yes means update the current scheme and No means create a personal one;
			// confirmCallBack maps these buttons to the two editEnd calls.
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("当前方案", "GridContainerPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
			btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("个性化方案", "GridContainerPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
			String msg = ResManager.loadKDString("您有权设置首页布局，直接修改当前方案还是修改个性化方案？", "GridContainerPlugin_7", BOS_PORTAL_PLUGIN, new Object[0]);
			this.getView().showConfirm(msg, "", options, ConfirmTypes.Save,
					new ConfirmCallBackListener(CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM, this), btnNameMaps);
		} else if(isOutAdmin() && SchemeType.GroupScheme.getValue().equals(curSchemeType)){
			// 外部管理员修改群组方案时，也可以选择保存为个性化方案
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("当前方案", "GridContainerPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
			btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("个性化方案", "GridContainerPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
			String msg = ResManager.loadKDString("您有权设置首页布局，直接修改当前方案还是修改个性化方案？", "GridContainerPlugin_7", BOS_PORTAL_PLUGIN, new Object[0]);
			this.getView().showConfirm(msg, "", options, ConfirmTypes.Save,
					new ConfirmCallBackListener(CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM, this), btnNameMaps);
		} else if (!hasModifyPerm && (SchemeType.SysDefScheme.getValue().equals(curSchemeType) || SchemeType.GroupScheme.getValue().equals(curSchemeType))) {
			// 3.当保存人虽然没有有修改方案的权限，但是当前用户修改的是全员默认或群组方案时，提示是否继续保存，保存的话，生成一个新的个性化方案。
			Map<Integer, String> btnNameMaps = new HashMap<>();
			// Only confirm and cancel are offered; confirming saves a new user scheme through
			// CONFIRMCALLBACKID_MODIFY_CUSTOM.
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "GridContainerPlugin_12", BOS_PORTAL_PLUGIN, new Object[0]));
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("此次修改的方案将会替换你已有的个性化方案，是否继续保存？", "GridContainerPlugin_13", BOS_PORTAL_PLUGIN, new Object[0]);
			this.getView().showConfirm(msg, "", options, ConfirmTypes.Save,
					new ConfirmCallBackListener(CONFIRMCALLBACKID_MODIFY_CUSTOM, this), btnNameMaps);
		} else {
			// Covers the remaining cases, such as a loaded user scheme or no scheme at all, by
			// saving directly as a user scheme.
			editEnd(SchemeType.UserScheme, layout, null);
		}

	}

	/**
	 * 判断外部管理员
	 * @return
	 */
	private boolean isOutAdmin() {
		// Returns true only when the user's base type, turned into a string, equals "200" and
		// UserServiceHelper lists at least one business partner in the user's charge.
		Long userId = RequestContext.get().getCurrUserId();
		List<Long> userIds = new ArrayList<>();
		userIds.add(userId);
		Map<Long, Integer> types = UserServiceHelper.getUserBaseTypeByIds(userIds);
		if(types != null && types.size() > 0) {
			Integer type = types.get(userId);
			logger.info("人员类型："+type);
			if("200".equals(String.valueOf(type))) {
				List<Long> bizPartners = UserServiceHelper.getInChargeOfBizPartnerByUserId(userId);
				if(bizPartners != null && bizPartners.size() > 0){
					logger.info("外部用户管理个数："+bizPartners.size());
					return true;
				}
			}
		}
		return false;
	}

	private void doOtherThing(Map<String, String> deletedCardConfigMap) {
		// The deleted card configs are passed on for per-type cleanup; only Qing cards are
		// handled.
		doQingThing(deletedCardConfigMap);

	}

	@SuppressWarnings("unchecked")
	private void doQingThing(Map<String, String> deletedCardConfigMap) {
		// Collects deleted configs whose cardType is bos_card_qing, keyed by card id, and calls
		// the qing service once with all of them; when none match, no call is made.
		Map<String, String> deletedQingCardConfig = new HashMap<>();
		for (Iterator<Map.Entry<String, String>> iter = deletedCardConfigMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, String> entry = iter.next();
			String cardConfigJson = entry.getValue();
			Map<String, String> oneCardConfigMap = SerializationUtils.fromJsonString(cardConfigJson, Map.class);
			String cardType = oneCardConfigMap.get("cardType");
			if ("bos_card_qing".equals(cardType)) {
				deletedQingCardConfig.put(entry.getKey(), cardConfigJson);
			}
		}

		if (deletedQingCardConfig.size() > 0) {
			DispatchServiceHelper.invokeBOSService("qing", "QingService", "removeCardFromHomepage", new Object[] { deletedQingCardConfig });
		}
	}

	public void editCancel() {

		// Pending deletions are discarded and the scheme is reloaded, so unsaved layout changes
		// and deletions disappear from the grid.
		this.updateTempDelIds(new ArrayList<>());
		showItemControl(Boolean.TRUE);
		this.refreshGridContainer();

	}

	@Override
	public void customEvent(CustomEventArgs e) {
		// The refreshFromGridContainer event returns at once; no other custom event key is handled
		// here either.
		if (e.getKey().equals("refreshFromGridContainer")) {
			return;
		}
	}
	
	/**
     * 首页、应用首页拖入卡片设置
     * @param cardType
     * @param cardInfoList
     * @param view
     */
    @SuppressWarnings("unchecked")
    public void dynamicAddCards(String cardType, List<CardInfo> cardInfoList, IFormView view){
        // Nothing happens when the card type is empty, the list is null or empty, or no view is
        // given.
        if(StringUtils.isEmpty(cardType)||cardInfoList == null||cardInfoList.isEmpty()||view == null)
            return;
        //如果不符合规则的也不允许拖入发布
        List<String> typeList=new ArrayList<String>();
        // Only these display card types can be added this way; any other type is ignored without a
        // message.
        typeList.add("bos_card_quicklaunch");
        typeList.add("bos_card_billstats");
        typeList.add("bos_card_billstats_list");
        typeList.add("bos_card_yzj_subscribe");
        typeList.add("bos_card_workflow");
        typeList.add("bos_card_qing");
        typeList.add("bos_card_custom");
        /** 用户中心卡片 */
        typeList.add("bos_card_usercenter");
        if(!typeList.contains(cardType)){
        	return;
        }
        //设置目标view为首页
        IFormView mainView = view.getMainView();
        // The cards go to the host main view. Without one, a message is shown and the error is
        // logged.
        if(mainView == null){
            view.showMessage(ResManager.loadKDString("当前页面下无法获取到首页的FormView！ " + "设计器中预览表单会出现此情况，请在菜单下使用当前表单！", "GridContainerPlugin_8", BOS_PORTAL_PLUGIN, new Object[0]));
            logger.error("获取首页FormView失败，无法发布卡片到首页！");
            return;
        }
        // 目标view对应的缓存
        IPageCache mainPageCache = mainView.getService(IPageCache.class);
        // Works against the main view's cache and model. The layout and card configs cached there
        // are first saved as a personal scheme before any new cards are added.
        CardUtils cardUtils = new CardUtils(mainView, mainPageCache, mainView.getModel(), logger);
        // 拿到当前布局的缓存
        String layoutStr = CardUtils.getNewLayoutInMainpageCache(mainView);
        // 先按首页缓存中的布局和卡片配置保存一份个性化方案
        cardUtils.saveMainPageInfo(SchemeType.UserScheme, layoutStr,
                SerializationUtils.fromJsonString(mainPageCache.get(CACHE_ALLCARDCONFIG), Map.class), null, null);

        // 当前登陆账号id
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        //当前所选用的方案id
        String curSchemeId = (String) mainPageCache.get("pgCache_currentScheme");
        // 加载当前方案，不存在则加载该用户的个性化方案
        DynamicObject defaultlayoutObj = BusinessDataServiceHelper.loadSingle(curSchemeId,"portal_scheme");
        // The scheme is loaded by the main page's cached current id; when that finds nothing, the
        // user's own user scheme found by creator and type is used instead.
        if (defaultlayoutObj == null){
            defaultlayoutObj = BusinessDataServiceHelper.loadSingle("portal_scheme", "layout,user,pagetype,schemetype,modifier,modifytime",
                    new QFilter[] { new QFilter("creator", QCP.equals, userId), new QFilter("schemetype", QCP.equals, SchemeType.UserScheme.getValue()) });
        }
        // 获取到返回布局字符串
        StringBuilder layout = new StringBuilder(defaultlayoutObj.getString("layout"));
        // addCardsToLayout rewrites the builder in place and returns the new card ids in the same
        // order as cardInfoList.
        List<Long> cardIdList = addCardsToLayout(layout, cardInfoList);

        // The scheme is marked edited and as belonging to this user, with page type fixed to main,
        // and is saved before the card rows that reference its id.
        defaultlayoutObj.set("layout", layout.toString());
        defaultlayoutObj.set("user", userId);
        defaultlayoutObj.set("pagetype", "main");
        defaultlayoutObj.set("isedit", Boolean.TRUE);
        defaultlayoutObj.set("modifier", userId);
        defaultlayoutObj.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(defaultlayoutObj.getDataEntityType(), new DynamicObject[] { defaultlayoutObj });
        // 批量保存卡片配置
        DynamicObject[] cardsConfig = new DynamicObject[cardInfoList.size()];

        // 循环所有新建卡片进行卡片初始化配置
        IDataEntityType type = null;
        // Each card's config is stored as JSON with its new card id, the given card type, the user
        // and the scheme id.
        for (CardInfo cardInfo : cardInfoList) {
            String configStr = SerializationUtils.toJsonString(cardInfo.getConfig());
            DynamicObject newDObj = null;
            newDObj = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");
            // The card id and the array slot both use the card's position in the list, keeping
            // rows aligned with the ids from addCardsToLayout.
            newDObj.set("cardid", cardIdList.get(cardInfoList.indexOf(cardInfo)));
            newDObj.set("user", userId);
            newDObj.set("cardtype", cardType);
            newDObj.set("config", configStr);
            newDObj.set("mainpagelayout", defaultlayoutObj.getLong("id"));
            cardsConfig[cardInfoList.indexOf(cardInfo)] = newDObj;
            type = newDObj.getDataEntityType();
        }
        // save and trigger the external gridcontainer
        SaveServiceHelper.save(type, cardsConfig);
        // The card rows are saved with the entity type taken from the loop; then the main view's
        // grid is triggered and the main view's pending actions are sent to its client.
        GridContainer grid = (GridContainer) mainView.getControl(CTRL_GRIDCONTAINER);
        grid.triggerContainer();
        view.sendFormAction(mainView);
    }

    /**
     * 向当前布局中加卡
     *
     * @param layout
     * @param cardInfoList
     */
    @SuppressWarnings("unchecked")
    private List<Long> addCardsToLayout(StringBuilder layout, List<CardInfo> cardInfoList) {

        // Places several cards one after another. Ids for all the new cards are generated in one
        // batch, and each pass parses the current layout, places one card and reserialises the
        // layout.
        String layoutStr = layout.toString();
        // 存储结果
        List<Long> cardIdList = new ArrayList<>(cardInfoList.size());

        // 获取新卡Id
        long[] newCardIds = ORM.create().genLongIds("bos_mainpagecardconfig", cardInfoList.size());

        
        // i indexes the batch of generated ids, in step with cardInfoList.
        int i = 0;
        List<Map<String, Object>> cardList = null;
        for (CardInfo cardInfo : cardInfoList) {
            //循环每次插入一个
            cardList = SerializationUtils.fromJsonString(layoutStr, List.class);
            // The card's W and H are passed to CardUtils to get a position that does not depend on
            // any other card in this batch except those already added.
            int w = cardInfo.getW();
            int h = cardInfo.getH();

            HashMap<String, Object> cardConfig = CardUtils.getLayoutForNewCard(layoutStr, w, h);

            Map<String, Object> newCard = new HashMap<>();
            newCard.put("x", cardConfig.get("x"));
            newCard.put("y", cardConfig.get("y"));
            newCard.put("w", cardConfig.get("w"));
            newCard.put("h", cardConfig.get("h"));
            long newCardId = newCardIds[i];
            newCard.put("i", String.valueOf(newCardId));
            newCard.put("moved", false);
            newCard.put("static", false);

            // The new entry is added after its position was computed, and the layout is
            // reserialised, so the next card's position accounts for it. For example, two cards
            // placed into "[]" produce a two-element array with the second card placed after the
            // first.
            cardList.add(newCard);
            cardIdList.add(newCardId);

            // 每次更新成最新的传进去
            layoutStr = SerializationUtils.toJsonString(cardList);
            i++;
        }

        // 传入参数，变成最新的布局
        layout.replace(0, layout.length(), layoutStr);

        // Before returning, the builder's whole content has been replaced with the final layout
        // string, so the caller sees every added card.
        return cardIdList;
    }

}
