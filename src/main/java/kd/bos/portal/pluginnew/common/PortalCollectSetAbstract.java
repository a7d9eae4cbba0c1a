/*
 * Lets a user pick favourite menu functions from the apps they may use, and stores the picks per
 * user. The working selection lives in the page cache as JSON that maps app number to a list of
 * menu ids, together with a running count. Both are seeded from the form's custom parameters when
 * the form is created. A tree of clouds and apps is built from the user's permitted apps. Clicking
 * an app node rebuilds a tile panel with that app's menus, and clicking the selected node or label
 * shows the picks grouped by app. Tile clicks toggle entries in the cached map, and saving
 * compares that map with the stored rows inside one transaction. Subclasses decide old or new
 * portal behaviour and how the count label is shown.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.TileItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.TilePanel;
import kd.bos.ext.metadata.form.control.TilePanelAp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TileItemClickEvent;
import kd.bos.form.control.events.TileItemClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 首页查看更多中常用功能
 */
public abstract class PortalCollectSetAbstract extends AbstractFormPlugin implements TreeNodeClickListener, TileItemClickListener {

	/**
	 * Resource project name passed to ResManager with every localized string key in this class.
	 */
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	private static Log logger = LogFactory.getLog(PortalCollectSetAbstract.class);
	/**
	 * Page cache key for the JSON map of app number to selected menu ids; read and rewritten by
	 * tree clicks, tile clicks, init and save.
	 */
	public static final String PGCACHE_MARKEDAPPMENU = "pagecache_markeAppMenu";
	// 全局缓存标签
	public static final String PGCACHE_MARKEDAPPMENU_FINAL = PGCACHE_MARKEDAPPMENU + "_final";

	private final static String TREEVIEW = "cloudapptreeview";
	/**
	 * Node ids: clouds get PREFIX_CLOUD plus the lowercased cloud id and apps use their app
	 * number, so treeNodeClick can tell root, cloud, selected and app nodes apart by id alone.
	 */
	private final static String ROOT = "root#";
	private final static String MARKEDMENU_NODE = "markedmenu#";
	private final static String PREFIX_CLOUD = "cloud#";
	private final static String BUTTON_SAVE = "button_save";
	/**
	 * The tile panel is deleted and rebuilt under this key on every view change, and onGetControl
	 * matches the same key.
	 */
	private final static String CONTROLKEY = "tilepanel";
	/**
	 * Page cache key for the number of selected menus, stored as a decimal string.
	 */
	public final static String PGCACHE_COUNT = "pagecache_count";

	/**
	 * 新老门户调用属性标示
	 * @return
	 */
	abstract public boolean isNewPortal();

	/**
	 * 设置标签属性值
	 */
	abstract public void setLabelCount(int count);

	/**
	 * 获取标签标识
	 */
	abstract public String getLabelCountKey();

	/**
	 * Only the new portal registers the count label as clickable; clicking it shows the selected
	 * list through init.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = this.getControl(TREEVIEW);
		treeView.addTreeNodeClickListener(this);
		this.addClickListeners(new String[] { PortalCollectSetAbstract.BUTTON_SAVE });
		if (isNewPortal()){
			this.addClickListeners(new String[] { getLabelCountKey() });
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取页面传参内容
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// With empty custom parameters, sum stays 0 and PGCACHE_COUNT is not written; itemClick
		// then reads the missing value as 0.
		int sum = 0;
		// The parameters are cached before counting, so tile clicks and saving work from this copy
		// rather than the show parameter.
		getPageCache().put(PGCACHE_MARKEDAPPMENU, SerializationUtils.toJsonString(customParams));
		// 根据传入参数计算已选菜单数量
		if (customParams != null && !customParams.isEmpty()) {
			Iterator<Map.Entry<String, Object>> it = customParams.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				// Each value is parsed as a JSON list and its size added; for example two apps
				// holding two and one menu ids give sum 3.
				List<String> menus = (List<String>) SerializationUtils.fromJsonString(customParams.get(entry.getKey()).toString(), List.class);
				if (menus != null && !menus.isEmpty()) {
					sum += menus.size();
				}
			}
			// 初始化已选标签
			this.setLabelCount(sum);
			// 初始化已选标识
			getPageCache().put(PGCACHE_COUNT, String.valueOf(sum));
		}
		// 构造用户可用云应用树
		this.initialCloudAppTree(sum);
	}

	/**
	 * 构造已选菜单和云应用树
	 *
	 * @param countOfMarkedMenus
	 */
	private void initialCloudAppTree(int countOfMarkedMenus) {
		// The language name selects the localized entry from each item's name map.
		String langName = RequestContext.get().getLang().name();
		PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(PortalCollectSetAbstract.logger, this.getView());
		// Result is an array of groups, each an array of maps; a map flagged iscloud makes a cloud
		// node, any other map is an app.
		JSONArray resultApps = portalUtil.getUserHasPerApp();
		// With no permitted apps the tree gets no nodes and no tile panel is loaded.
		if (resultApps == null || resultApps.isEmpty()) {
			return;
		}

		TreeNode rootNode = new TreeNode("", "root#", ResManager.loadKDString("功能树", "PortalSetCommonFuncPlugin_0", BOS_PORTAL_PLUGIN));
		TreeView treeView = this.getControl(TREEVIEW);
		treeView.addNode(rootNode);
		TreeNode markedNode = null;
		// 老门户显示已选节点
		if (!isNewPortal()){
			// The old portal shows a "selected (n)" child under root carrying the count computed
			// by the caller.
			markedNode = (new TreeNode("root#", "markedmenu#", ResManager.loadKDString("已选（", "PortalSetCommonFuncPlugin_1", BOS_PORTAL_PLUGIN) + countOfMarkedMenus + "）", false));
			rootNode.addChild(markedNode);
		}

		TreeNode cloudNode = new TreeNode();
		TreeNode appNode = null;
		TreeNode firstAppNode = null;
		// Records each app's position in traversal order, starting at 1, so the third app seen
		// maps to 3; the selected view orders its app groups by this.
		Map<String, Integer> sortAppMap = new HashMap<>();
		int k = 1;
		for (int i = 0; i < resultApps.size(); i++) {

			JSONArray cloudAppItem = (JSONArray) resultApps.get(i);
			for (int j = 0; j < cloudAppItem.size(); j++) {
				Object item = cloudAppItem.get(j);
				Map<String, Object> itemMap = null;
				if (item instanceof Map) {
					itemMap = (Map<String, Object>) item;
				}
				if (itemMap == null) {
					continue;
				}
				Boolean isCloud = (Boolean) itemMap.get("iscloud");
				if (isCloud != null && isCloud) {
					String id = itemMap.get("id") == null ? null : itemMap.get("id").toString().toLowerCase();
					Map<String, Object> nameMap = (Map<String, Object>) itemMap.get("name");
					String name = nameMap.get(langName) == null ? null : nameMap.get(langName).toString();
					if (StringUtils.isEmpty(id) || StringUtils.isEmpty(name)) {
						break;
					}
					cloudNode = new TreeNode("root#", "cloud#" + id, name);
					// In the new portal only the first group's cloud node starts opened.
					if (isNewPortal()&&i==0){
						cloudNode.setIsOpened(true);
					}

					rootNode.addChild(cloudNode);
				} else {
					String parentId = itemMap.get("cloudid") == null ? null : itemMap.get("cloudid").toString().toLowerCase();
					String appNum = itemMap.get("number") == null ? null : itemMap.get("number").toString();
					Map<String, Object> nameMap = (Map<String, Object>) itemMap.get("name");
					String name = nameMap.get(langName) == null ? null : nameMap.get(langName).toString();
					if (StringUtils.isEmpty(parentId) || StringUtils.isEmpty(appNum) || StringUtils.isEmpty(name)) {
						continue;
					}
					appNode = new TreeNode(parentId, appNum, name);
					// Apps attach to the most recently created cloud node, so each app entry must
					// come after its cloud entry in the data.
					cloudNode.addChild(appNode);
					sortAppMap.put(appNum, k++);
					// 定位到第一个应用
					if (isNewPortal()&&i==0&&j==1){
						treeView.focusNode(appNode);
						firstAppNode = appNode;
					}
				}
			}
		}
		// 应用保持顺序
		getPageCache().put("sortApp", SerializationUtils.toJsonString(sortAppMap));
		// 展开根节点
		treeView.expand(ROOT);
		// The new portal opens the first app's menus; the old portal focuses the selected node and
		// shows the picks.
		if (isNewPortal()){
			if (firstAppNode != null){
				this.treeNodeClick(new TreeNodeEvent(treeView, ROOT, firstAppNode.getId()));
			}
		}else {
			treeView.focusNode(markedNode);
			this.treeNodeClick(new TreeNodeEvent(treeView, ROOT, MARKEDMENU_NODE));
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		// Save writes the changes and then closes the form; the label key rebuilds the selected
		// list and focuses root, which itemClick treats as the selected view in the new portal.
		if (BUTTON_SAVE.equals(key)) {
			this.saveCommonFunc();
			this.getView().close();
		} else if (getLabelCountKey().equals(key)) {
			this.init();
			TreeView treeView = this.getControl(TREEVIEW);
			treeView.focusNode(new TreeNode("", "root#", ResManager.loadKDString("功能树", "PortalSetCommonFuncPlugin_0", BOS_PORTAL_PLUGIN)));

		}
	}

	/**
	 * 保存常用功能设置
	 */
	private void saveCommonFunc() {
		// 获取用户id
		Long userId = Long.parseLong(RequestContext.get().getUserId());

		// 查询已选
		List<String> menuIdList = new ArrayList<>();
		// Stored ids start in menuIdList; each id also in the cache is removed from it and kept,
		// each cached id not stored becomes a new row, and whatever is left is deleted. Example:
		// stored [a, b] and cached {app: [b, c]} save c and delete a.
		DynamicObject[] userMarkedMenus = BusinessDataServiceHelper.load("portal_usermarkedmenu", "menu",
				new QFilter[] { new QFilter("user", "=", userId) });
		if ((userMarkedMenus != null) && (userMarkedMenus.length > 0)) {
			for (DynamicObject userMarkedMenu : userMarkedMenus) {
				String menuId = userMarkedMenu.getString("menu");
				menuIdList.add(menuId);
			}
		}

		// 获取添加已选应用菜单
		String jsonStr = getPageCache().get(PGCACHE_MARKEDAPPMENU);
		Map<String, List<String>> appMenuMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonStr, Map.class);
		// Without a cached map nothing is saved or deleted.
		if (appMenuMap == null) {
			return;
		}

		List<DynamicObject> objectForSave = new ArrayList<>();
		DynamicObject userMarkedMenu = null;
		Iterator<Map.Entry<String, List<String>>> it = appMenuMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<String>> entry = it.next();
			List<String> menuIds = appMenuMap.get(entry.getKey());
			if (menuIds == null || menuIds.isEmpty()) {
				continue;
			}
			for (String menuId : menuIds) {
				// 比较已选列表与待保存列表
				if (menuIdList.contains(menuId)) {
					menuIdList.remove(menuId);
					continue;
				}
				// New rows record the user, the app number as bizapp, the menu id and the current
				// time.
				userMarkedMenu = BusinessDataServiceHelper.newDynamicObject("portal_usermarkedmenu");
				userMarkedMenu.set("user", userId);
				userMarkedMenu.set("bizapp", entry.getKey());
				userMarkedMenu.set("menu", menuId);
				userMarkedMenu.set("createtime", TimeServiceHelper.now());
				objectForSave.add(userMarkedMenu);
			}
		}

		// Insert and delete share one transaction; an exception is logged and marks rollback so
		// neither takes effect, and it does not propagate, so click still closes the view.
		try (TXHandle h = TX.required()) {
			try {
				// 新增已选列表
				if (!objectForSave.isEmpty()) {
					SaveServiceHelper.save(objectForSave.toArray(new DynamicObject[0]));
				}
				// 删除已选列表
				if (!menuIdList.isEmpty()) {
					DeleteServiceHelper.delete("portal_usermarkedmenu", new QFilter[] { new QFilter("user", "=", userId), new QFilter("menu", "in", menuIdList) });
				}
				// 新版首页刷新功能
				if (isNewPortal()){
					// The new portal passes the final selection JSON to the parent view's page
					// cache under the final key.
					this.getView().getParentView().getPageCache().put(PGCACHE_MARKEDAPPMENU_FINAL, jsonStr);
				}
			} catch (Exception e) {
				logger.error("设置常用功能菜单异常", e);
				h.markRollback();
			}
		}
	}

	/**
	 * Supplies a runtime TilePanel with this plugin as item listener whenever the tile panel key
	 * is requested, so clicks on the dynamically added panel reach itemClick.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		if (key.equals(CONTROLKEY)) {
			TilePanel tilePanel = new TilePanel();
			tilePanel.setKey(key);
			tilePanel.setView(this.getView());
			tilePanel.addItemClickListener(this);
			e.setControl(tilePanel);
		}
	}

	/**
	 * appMenu排序
	 * 
	 * @param menus
	 * @param parentIdMap
	 * @param sortMenuInfos
	 */
	private void appMenuSort(List<AppMenuInfo> menus, Map<String, List<AppMenuInfo>> parentIdMap, List<AppMenuInfo> sortMenuInfos) {
		// Depth-first pre-order walk: each menu is appended, then its children are sorted by seq
		// and walked. Example: root A with children B (seq 2) and C (seq 1) yields A, C, B. The
		// child lists inside parentIdMap are sorted in place.
		menus.forEach(menu -> {
			sortMenuInfos.add(menu);
			List<AppMenuInfo> childMenus = parentIdMap.get(menu.getId());
			if (CollectionUtils.isEmpty(childMenus)) {
				return;
			}
			childMenus.sort(Comparator.comparing(AppMenuInfo::getSeq));
			appMenuSort(childMenus, parentIdMap, sortMenuInfos);
		});
	}

	public void treeNodeClick(TreeNodeEvent evt) {
		// The old panel is removed first, so clicking root or a cloud node leaves the panel empty.
		Container c = this.getControl("menupanel");
		// 删除之前已经加载的tile
		c.deleteControls(new String[] { CONTROLKEY });

		String focusNodeId = evt.getNodeId().toString();
		// 云应用跳过
		if (focusNodeId.startsWith(PREFIX_CLOUD) || ROOT.equals(focusNodeId)) {
			return;
		}

		// 初始化一个新的磁贴面板
		TilePanelAp tilePanelAp = new TilePanelAp();
		tilePanelAp.setKey(CONTROLKEY);
		TilePanel tilePanel = (TilePanel) tilePanelAp.buildRuntimeControl();
		tilePanel.setView(this.getView());
		List<TileItem> data = new ArrayList<>(10);
		String jsonStr = getPageCache().get(PGCACHE_MARKEDAPPMENU);
		Map<String, List<String>> appMenuMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonStr, Map.class);
		// 已选
		if (focusNodeId.equals(MARKEDMENU_NODE)) {
			if (appMenuMap == null || appMenuMap.isEmpty()) {
				return;
			}
			// Apps missing from the tree's order map are dropped; the rest are kept in ascending
			// tree position in a LinkedHashMap.
			Map<String, Integer> sortAppMap = (Map<String, Integer>) SerializationUtils.fromJsonString(getPageCache().get("sortApp"), Map.class);
			Map<String, List<String>> sortAppMenuMap = new LinkedHashMap<>();
			appMenuMap.entrySet().stream().filter(entry -> sortAppMap.get(entry.getKey()) != null).sorted(Comparator.comparing(entry -> sortAppMap.get(entry.getKey())))
					.forEach((entry) -> sortAppMenuMap.put(entry.getKey(), entry.getValue()));
			List<TileItem> secondMenuItems = null;
			for (Map.Entry<String, List<String>> entry : sortAppMenuMap.entrySet()) {
				String appNum = entry.getKey();
				List<String> menuList = entry.getValue();
				AppInfo appInfo;
				try {
					// An app whose runtime info cannot be loaded shows a notification and is
					// skipped; the other apps still render.
					appInfo = AppMetadataCache.getAppInfo(appNum);
				} catch (Exception e) {
					logger.error(e);
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("应用 %1$s 获取不到运行期信息，可能应用未启用或不可见！", "PortalSetCommonFuncPlugin_2", BOS_PORTAL_PLUGIN), appNum));
					continue;
				}
				// 系统级菜单
				List<AppMenuInfo> menusInfos = AppMetadataCache.getAppMenusInfoByAppId(appNum);
				if (menusInfos == null || menusInfos.isEmpty()) {
					continue;
				}
				// key是父级菜单 value是子菜单
				Map<String, List<AppMenuInfo>> parentIdMap = menusInfos.stream().collect(Collectors.groupingBy(AppMenuInfo::getParentId));
				List<String> appMenuIdlist = menusInfos.stream().map(AppMenuInfo::getId).collect(Collectors.toList());
				// Root menus are those whose parent id is not a menu id of this app. Example: with
				// menus m1 (parent app) and m2 (parent m1), only m1 qualifies.
				List<AppMenuInfo> rootMenuList = menusInfos.stream()
						.filter(menuInfo -> parentIdMap.keySet().stream().filter(parentMenuId -> !(appMenuIdlist.contains(parentMenuId))).collect(Collectors.toList())
								.contains(menuInfo.getParentId()))
						.collect(Collectors.toList());
				// 对一级目录进行排序
				List<AppMenuInfo> sortMenusInfos = new ArrayList<>(menusInfos.size());
				this.appMenuSort(rootMenuList, parentIdMap, sortMenusInfos);
				secondMenuItems = new ArrayList<>(menuList.size());
				// Only selected ids are kept, in menu tree order, each as a selected tile;
				// selected ids absent from the metadata do not appear.
				for (AppMenuInfo menusInfo : sortMenusInfos) {
					String menuId = menusInfo.getId();
					if (!menuList.contains(menuId)) {
						continue;
					}
					TileItem tileItem = new TileItem(menuId, menusInfo.getName().getLocaleValue(), true);
					secondMenuItems.add(tileItem);
				}
				// An app with no remaining selected menus gets no group.
				if (!secondMenuItems.isEmpty()) {
					TileItem tileItem = new TileItem(appNum, appInfo.getName().getLocaleValue(), false, secondMenuItems);
					data.add(tileItem);
				}
			}
			List<String> fontClass = new ArrayList<>(2);
			fontClass.add("tupianyulanguanbi");
			fontClass.add("tupianyulanguanbi");
			tilePanel.setFontClass(fontClass);
			// In the selected view tile text is not clickable; items are removed through
			// itemClick.
			tilePanel.setTextClickable(false);
		} else {
			// 获取已选功能
			List<String> markedMenus = appMenuMap.get(focusNodeId) == null ? new ArrayList<>() : appMenuMap.get(focusNodeId);
			// 获取当前用户id
			Long userId = Long.parseLong(RequestContext.get().getUserId());
			AppInfo appInfo = null;
			try {
				// If app info cannot be loaded the user is notified and the panel stays empty.
				appInfo = AppMetadataCache.getAppInfo(focusNodeId);
			} catch (Exception e) {
				logger.error(e);
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("应用 %1$s 获取不到运行期信息，可能应用未启用或不可见！", "PortalSetCommonFuncPlugin_2", BOS_PORTAL_PLUGIN), focusNodeId));
				return;
			}
			String appId = appInfo.getId();
			// 查询当前应用全部无权菜单列表
			List<String> noPermMenuIds = PermissionServiceHelper.getAllNoPermMenuIdsByAppId(userId, appId);
			if (noPermMenuIds == null) {
				noPermMenuIds = new ArrayList<>();
			}
			// 系统级菜单
			List<AppMenuInfo> menusInfos = AppMetadataCache.getAppMenusInfoByAppId(focusNodeId);
			if (menusInfos == null || menusInfos.isEmpty()) {
				return;
			}
			// 黑名单
			List<String> menuBlackList = CardUtils.getProductBlackMenus(appInfo.getNumber());
			// Groups the kept menus by parent; menus with an empty parent or one equal to the app
			// id go under appId as first-level menus. The key is the app id, not the app number
			// used as node id.
			Map<String, List<AppMenuInfo>> menuMap = new HashMap<>();
			for (AppMenuInfo menuInfo : menusInfos) {
				String parentId = menuInfo.getParentId();
				String menuId = menuInfo.getId();
				// 跳过无权限菜单、#hpce结尾菜单、黑名单菜单
				if (noPermMenuIds.contains(menuId) || menuId.endsWith("#hpce") || menuBlackList.contains(menuId)) {
					continue;
				}
				if ((StringUtils.isEmpty(parentId)) || (parentId.equals(appId))) {
					menuMap.computeIfAbsent(appId, k -> new ArrayList<>()).add(menuInfo);
				} else {
					menuMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(menuInfo);
				}
			}

			List<TileItem> secondMenuItems = null;
			// Without first-level menus the panel stays empty.
			List<AppMenuInfo> firstMenuList = menuMap.get(appId);
			if (firstMenuList == null || firstMenuList.isEmpty()) {
				return;
			}
			for (AppMenuInfo firstmenuInfo : firstMenuList) {
				if (firstmenuInfo == null) {
					continue;
				}
				String firstMenuId = firstmenuInfo.getId();
				String formId = firstmenuInfo.getFormId();
				String text = firstmenuInfo.getName().getLocaleValue();
				secondMenuItems = new ArrayList<>();
				// A first-level menu becomes a tile of its own group only when it opens a form;
				// otherwise it is just the group heading.
				if (StringUtils.isNotEmpty(formId)) {
					secondMenuItems.add(new TileItem(firstMenuId, text, markedMenus.contains(firstMenuId)));
				}
				List<AppMenuInfo> secondMenuList = menuMap.get(firstMenuId);
				if (secondMenuList != null && !secondMenuList.isEmpty()) {
					for (AppMenuInfo secondMenuInfo : secondMenuList) {
						if (secondMenuInfo == null) {
							continue;
						}
						String secondMenuId = secondMenuInfo.getId();
						secondMenuInfo.getFormId();
						List<AppMenuInfo> thirdMenuList = menuMap.get(secondMenuId);
						// A second-level menu with no children becomes a tile; otherwise its
						// children, the third level, are listed in its place and deeper levels are
						// not shown.
						if (CollectionUtils.isEmpty(thirdMenuList)) {
							String secondMenuName = secondMenuInfo.getName().getLocaleValue();
							secondMenuItems.add(new TileItem(secondMenuId, secondMenuName, markedMenus.contains(secondMenuId)));
							continue;
						}
						for (AppMenuInfo thirdMenuInfo : thirdMenuList) {
							if (thirdMenuInfo == null) {
								continue;
							}
							String thirdMenuId = thirdMenuInfo.getId();
							String thirdMenuName = thirdMenuInfo.getName().getLocaleValue();
							thirdMenuInfo.getFormId();
							// 三级功能
							secondMenuItems.add(new TileItem(thirdMenuId, thirdMenuName, markedMenus.contains(thirdMenuId)));
						}
					}
				}
				// Each first-level menu yields one unselected group tile holding its tiles; each
				// tile's selected flag comes from the cached picks for this app.
				TileItem tileItem = new TileItem(firstMenuId, text, false, secondMenuItems);
				data.add(tileItem);
			}
			List<String> fontClass = new ArrayList<>(2);
			fontClass.add("xingxing_shixin");
			fontClass.add("xingxing_xianxing");
			tilePanel.setFontClass(fontClass);
			// Text is clickable here, unlike the selected view.
			tilePanel.setTextClickable(true);
		}
		// Data is set before createControl so the control description added to the container
		// carries the items.
		tilePanel.setData(data);
		List<Map<String, Object>> list = new ArrayList<>();
		list.add(tilePanelAp.createControl());
		c.addControls(list);
	}

	/**
	 * Rebuilds the selected list like the selected branch of treeNodeClick but without a node
	 * event; here an app group is added even when none of its menus remain.
	 */
	private void init() {
		Container c = this.getControl("menupanel");
		// 删除之前已经加载的tile
		c.deleteControls(new String[] { CONTROLKEY });

		// 初始化一个新的磁贴面板
		TilePanelAp tilePanelAp = new TilePanelAp();
		tilePanelAp.setKey(CONTROLKEY);
		TilePanel tilePanel = (TilePanel) tilePanelAp.buildRuntimeControl();
		tilePanel.setView(this.getView());
		List<TileItem> data = new ArrayList<>(10);
		String jsonStr = getPageCache().get(PGCACHE_MARKEDAPPMENU);
		Map<String, List<String>> appMenuMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonStr, Map.class);
		// With nothing selected the old panel is already removed, so the panel stays empty.
		if (appMenuMap == null || appMenuMap.isEmpty()) {
			return;
		}
		Map<String, Integer> sortAppMap = (Map<String, Integer>) SerializationUtils.fromJsonString(getPageCache().get("sortApp"), Map.class);
		Map<String, List<String>> sortAppMenuMap = new LinkedHashMap<>();
		appMenuMap.entrySet().stream().filter(entry -> sortAppMap.get(entry.getKey()) != null).sorted(Comparator.comparing(entry -> sortAppMap.get(entry.getKey())))
				.forEach((entry) -> sortAppMenuMap.put(entry.getKey(), entry.getValue()));

		List<TileItem> secondMenuItems = null;
		for (Map.Entry<String, List<String>> entry : sortAppMenuMap.entrySet()) {
			String appNum = entry.getKey();
			List<String> menuList = entry.getValue();
			AppInfo appInfo;
			try {
				appInfo = AppMetadataCache.getAppInfo(appNum);
			} catch (Exception e) {
				logger.error(e);
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("应用 %1$s 获取不到运行期信息，可能应用未启用或不可见！", "PortalSetCommonFuncPlugin_2", BOS_PORTAL_PLUGIN), appNum));
				continue;
			}
			// 系统级菜单
			List<AppMenuInfo> menusInfos = AppMetadataCache.getAppMenusInfoByAppId(appNum);
			if (menusInfos == null || menusInfos.isEmpty()) {
				continue;
			}
			// key是父级菜单 value是子菜单
			Map<String, List<AppMenuInfo>> parentIdMap = menusInfos.stream().collect(Collectors.groupingBy(AppMenuInfo::getParentId));
			List<String> appMenuIdlist = menusInfos.stream().map(AppMenuInfo::getId).collect(Collectors.toList());
			List<AppMenuInfo> rootMenuList = menusInfos.stream().filter(
					menuInfo -> parentIdMap.keySet().stream().filter(parentMenuId -> !(appMenuIdlist.contains(parentMenuId))).collect(Collectors.toList()).contains(menuInfo.getParentId()))
					.collect(Collectors.toList());
			// 对一级目录进行排序
			List<AppMenuInfo> sortMenusInfos = new ArrayList<>(menusInfos.size());
			this.appMenuSort(rootMenuList, parentIdMap, sortMenusInfos);
			secondMenuItems = new ArrayList<>(menuList.size());
			for (AppMenuInfo menusInfo : sortMenusInfos) {
				String menuId = menusInfo.getId();
				if (!menuList.contains(menuId)) {
					continue;
				}
				TileItem tileItem = new TileItem(menuId, menusInfo.getName().getLocaleValue(), true);
				secondMenuItems.add(tileItem);
			}
			TileItem tileItem = new TileItem(appNum, appInfo.getName().getLocaleValue(), false, secondMenuItems);
			data.add(tileItem);
		}
		List<String> fontClass = new ArrayList<>(2);
		fontClass.add("tupianyulanguanbi");
		fontClass.add("tupianyulanguanbi");
		tilePanel.setFontClass(fontClass);
		tilePanel.setTextClickable(false);
		tilePanel.setData(data);
		List<Map<String, Object>> list = new ArrayList<>();
		list.add(tilePanelAp.createControl());
		c.addControls(list);
	}

	/**
	 * 判断页面是否存在
	 * 
	 * @param formId
	 * @return
	 */
	private boolean isFormExist(String formId) {
		// Empty ids and lookups that throw both count as missing; the error message is logged.
		if (StringUtils.isEmpty(formId)) {
			return false;
		}
		try {
			return FormMetadataCache.getFormConfig(formId) != null;
		} catch (Exception e) {
			logger.error(e.getMessage());
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public void itemClick(TileItemClickEvent evt) {
		// Params hold the clicked tile's id path; the last entry is the menu id.
		List<String> params = evt.getParams();
		if (params == null || params.isEmpty()) {
			return;
		}

		ClientViewProxy proxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		String menuId = params.get(params.size() - 1);

		TreeView treeView = this.getControl(TREEVIEW);
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		// A count never written is read as 0.
		String sumStr = getPageCache().get(PGCACHE_COUNT);
		if (StringUtils.isEmpty(sumStr)) {
			sumStr = "0";
		}
		int sum = Integer.parseInt(sumStr);
		String jsonStr = getPageCache().get(PGCACHE_MARKEDAPPMENU);
		Map<String, List<String>> appMenuMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonStr, Map.class);
		// The node that shows the selected view: root in the new portal, because the label click
		// focuses root, and the selected node in the old portal.
		String node = isNewPortal() ? ROOT:MARKEDMENU_NODE;
		// 点击已选移除功能
		if (focusNodeId.equals(node)) {
			// In the selected view the first param is the app number of the group.
			String appNum = params.get(0);
			List<String> menuList = appMenuMap.get(appNum);
			menuList.remove(menuId);
			sum--;
			// Removing an app's last menu drops the app key, so save, init and the selected view
			// skip it.
			if (menuList.isEmpty()) {
				appMenuMap.remove(appNum);
			}
			List<String> data = new ArrayList<>(2);
			data.addAll(params);
			// The client control is told to delete the item instead of rebuilding the panel.
			proxy.invokeControlMethod(CONTROLKEY, "deleteItem", new Object[] { data });
		} else {
			// Otherwise the focused node is an app number and the click toggles that menu for it.
			List<String> menuList = appMenuMap.get(focusNodeId);
			Map<String, Object> data = new HashMap<>(2);
			data.put("ids", params);
			// 点击移除
			if ((menuList != null) && (menuList.contains(menuId))) {
				menuList.remove(menuId);
				if (menuList.isEmpty()) {
					appMenuMap.remove(focusNodeId);
				}
				sum--;
				data.put("isSelected", Boolean.FALSE);
			} else {
				// 点击选中
				appMenuMap.computeIfAbsent(focusNodeId, k -> new ArrayList<>()).add(menuId);
				sum++;
				data.put("isSelected", Boolean.TRUE);
			}
			proxy.invokeControlMethod(CONTROLKEY, "setItemIsSelected", new Object[] { data });
		}
		// Both cache entries are rewritten after each click so later views and saving see the
		// change.
		getPageCache().put(PGCACHE_COUNT, String.valueOf(sum));
		getPageCache().put(PGCACHE_MARKEDAPPMENU, SerializationUtils.toJsonString(appMenuMap));
		// The new portal updates its label; the old portal rewrites the selected node's text with
		// the new count.
		if (isNewPortal()){
			this.setLabelCount(sum);
		}else {
			TreeNode treeNode = new TreeNode(ROOT, node, ResManager.loadKDString("已选（", "PortalSetCommonFuncPlugin_1", BOS_PORTAL_PLUGIN) + sum + "）",
					false);
			treeView.updateNode(treeNode);
			// 焦点聚焦
			if (focusNodeId.equals(node)) {
				treeView.focusNode(treeNode);
			}
		}

	}
}
