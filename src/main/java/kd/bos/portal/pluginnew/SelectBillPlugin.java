/*
 * Lets the user pick a detail menu entry of an application and hands its identifiers back to the
 * calling form. On new data the cloud/application tree is filled from the apps the user may use.
 * Clicking an application node there clears the menu tree and rebuilds it from that app's menus;
 * menus the user lacks permission for are dropped, and so are forms that are not bill entities of
 * base, bill or list model type. On OK the focus nodes of both trees are validated, the menu's
 * form id is looked up, and four values keyed by the CACHE_SEL_* constants go back to the parent
 * before the view closes. The menu tree is only filled by an application click, so OK can only
 * pass after one.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Implements TreeNodeClickListener so that this one instance receives node clicks from both trees
 * registered in registerListener.
 */
public class SelectBillPlugin extends AbstractFormPlugin implements
		TreeNodeClickListener {
	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class.
	 */
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	private static Log logger = LogFactory.getLog(SelectBillPlugin.class);
	/**
	 * 云目录
	 */
	private static final String TREE_CLOUDAPPMENU = "tree_cloudappmenu";
	/**
	 * 菜单树
	 */
	private static final String TREE_MENU1 = "tree_menu1";

	/**
	 * Only this key has a case in click; cancel is registered but falls through to the default
	 * branch.
	 */
	private static final String BTN_OK = "btnok";

	/* 取消 */
	private static final String BTN_CANCEL = "btncancel";
	/**
	 * appid
	 */
	public static final String CACHE_SEL_APPID = "cache_sel_appId";
	/**
	 * 应用num
	 */
	public static final String CACHE_SEL_APPNUM = "cache_sel_appNum";
	/**
	 * 单据标识
	 */
	public static final String CACHE_SEL_FORMNUM = "cache_sel_formnum";
	/**
	 * 菜单id
	 */
	public static final String CACHE_SEL_MENUID = "cache_sel_menuid";

	/**
	 * 注册按钮点击事件和两棵树的节点点击事件。
	 * 
	 * @param e
	 *            事件源
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 注册按钮事件
		addClickListeners(BTN_OK, BTN_CANCEL);
		// Both trees notify treeNodeClick, but only the cloud/application tree triggers any work
		// there.
		TreeView treeCloudAppMenu = this.getView().getControl(
				TREE_CLOUDAPPMENU);
		treeCloudAppMenu.addTreeNodeClickListener(this);
		TreeView treeMenu = this.getView().getControl(TREE_MENU1);
		treeMenu.addTreeNodeClickListener(this);

	}

	/**
	 * 在创建数据包结束之后，可以获取到创建后的数据包。
	 * 
	 * @param e
	 *            事件源
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The cloud tree is built once, when the data package is created; it is not rebuilt later.
		this.initCloudAppTree();
	}

	/**
	 * 点击
	 * 
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Starts as an empty string so a source that is not a Control reaches the default branch,
		// since a switch on a null String throws NullPointerException.
		String key = "";
		Object source = evt.getSource();
		if (source instanceof Control) {
			key = ((Control) source).getKey();
		}

		switch (key) {
		case BTN_OK: {
			Map<String, String> returnData = new HashMap<String, String>();
			// 当前点击的树节点
			TreeView tvCloudAppMenu = (TreeView) this
					.getControl(TREE_CLOUDAPPMENU);
			Map<String, Object> appNodeInfo = tvCloudAppMenu.getTreeState()
					.getFocusNode();

			TreeView tvMenu1 = (TreeView) this.getControl(TREE_MENU1);
			Map<String, Object> menu1Info = tvMenu1.getTreeState()
					.getFocusNode();

			// On failure validateInfo has already shown a notification, and returning here keeps
			// the dialog open for another choice.
			if (!validateInfo(appNodeInfo, menu1Info)) {
				return;
			}
			String formNum = null;
			String menuId = null;
			String appId = (String) appNodeInfo.get("id");
			menuId = (String) menu1Info.get("id");
			// Tree node ids are application ids, but the menu metadata lookup is keyed by
			// application number, hence the translation.
			String appNum = AppMetadataCache.getAppNumberById(appId);
			AppMenuInfo menuInfo = AppMetadataCache.getAppMenuInfo(appNum,
					menuId);
			// A menu that passes validation is a leaf, and getCurAndSubMenus only keeps leaves
			// whose form id is non-empty.
			formNum = menuInfo.getFormId();

			returnData.put(CACHE_SEL_APPID, appId);
			returnData.put(CACHE_SEL_APPNUM, appNum);
			returnData.put(CACHE_SEL_FORMNUM, formNum);
			returnData.put(CACHE_SEL_MENUID, menuId);
			// Data is handed to the parent before the view is closed.
			this.getView().returnDataToParent(returnData);
			this.getView().close();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 校验
	 * 
	 * @param appNodeInfo
	 * @param menu1Info
	 * @return
	 */
	private boolean validateInfo(Map<String, Object> appNodeInfo,
			Map<String, Object> menu1Info) {
		// No node is focused in the cloud/application tree.
		if (appNodeInfo == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请选择菜单节点！",
							"SelectBillPlugin_0",
							BOS_PORTAL_PLUGIN));
			return false;
		}
		
		// With no focused menu, the message depends on whether the focused node is a cloud (empty
		// parentid, a root) or an application.
		if(menu1Info == null){
			String parentId = (String) appNodeInfo.get("parentid");
			if (StringUtils.isEmpty(parentId)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("不能添加云节点， 请选择菜单节点。",
								"SelectBillPlugin_1",
								BOS_PORTAL_PLUGIN));
				return false;
			} else {
				this.getView().showErrorNotification(
						ResManager.loadKDString("不能添加应用节点， 请选择菜单节点。",
								"SelectBillPlugin_2",
								BOS_PORTAL_PLUGIN));
				return false;
			}
		}else{
			// Nodes that have children are grouping menus and cannot be returned; only leaf
			// entries are accepted.
			Boolean isParent = (Boolean) menu1Info.get("isParent");
			if(isParent){
				this.getView().showErrorNotification(
						ResManager.loadKDString("请选择明细菜单项！",
								"SelectBillPlugin_3",
								BOS_PORTAL_PLUGIN));
				return false;
			}
		}
	
		return true;

	}

	/**
	 * 初始化云目录
	 */
	private void initCloudAppTree() {
		// The form's application number, if any, limits the tree to that app and its cloud.
		String appNum = this.getView().getFormShowParameter().getAppId();
		logger.info("当前应用id:" + appNum);
		String currentCloudId = null;
		if (StringUtils.isNotEmpty(appNum)) {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
			if (appInfo != null) {
				currentCloudId = appInfo.getCloudId();
			}
		}

		// The language name is the key into each item's multilingual name map.
		String langName = RequestContext.get().getLang().name();
		PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger,
				this.getView());
		// Each element is an inner array of cloud and application items. An application looks up
		// its cloud in cloudNodeMap, so the cloud item must be read before its applications.
		JSONArray resultApps = portalUtil.getUserHasPerApp();
		if (resultApps != null && !resultApps.isEmpty()) {
			List<TreeNode> cloudNodeList = new ArrayList<TreeNode>(10);
			// A LinkedHashMap keeps the clouds in the order they were read, which becomes the
			// tree's order.
			Map<String, TreeNode> cloudNodeMap = new LinkedHashMap<String, TreeNode>(
					10);
			for (int i = 0; i < resultApps.size(); i++) {
				JSONArray cloudAppItem = (JSONArray) resultApps.get(i);
				for (int j = 0; j < cloudAppItem.size(); j++) {
					Object item = cloudAppItem.get(j);
					Map<String, Object> itemMap = null;
					if (item instanceof Map) {
						itemMap = (Map<String, Object>) item;
					}
					if (itemMap != null) {
						Boolean isCloud = (Boolean) itemMap.get("iscloud");
						if (isCloud != null && isCloud) {
							String id = itemMap.get("id") == null ? null
									: itemMap.get("id").toString();
							Map nameMap = (Map) itemMap.get("name");
							String name = nameMap.get(langName) == null ? null
									: nameMap.get(langName).toString();

							// An empty id or name ends the inner loop, so the rest of that group's
							// items are skipped, not only this one.
							if (StringUtils.isEmpty(id)
									|| StringUtils.isEmpty(name)) {
								break;
							}
							TreeNode cloudNode = new TreeNode();
							cloudNode.setId(id);
							cloudNode.setText(name);
							cloudNode.setParentid("");
							// Only clouds from the first group are shown expanded.
							if (i == 0) {
								cloudNode.setIsOpened(true);
							} else {
								cloudNode.setIsOpened(false);
							}
							// A repeated cloud id replaces the earlier node together with any
							// applications already attached to it.
							cloudNodeMap.put(id, cloudNode);
						} else { // 应用
							String parentId = itemMap.get("cloudid") == null ? null
									: itemMap.get("cloudid").toString();
							String tempAppNum = itemMap.get("number") == null ? null
									: itemMap.get("number").toString();
							String tempAppid = itemMap.get("id") == null ? null
									: itemMap.get("id").toString();
							Map nameMap = (Map) itemMap.get("name");
							String name = nameMap.get(langName) == null ? null
									: nameMap.get(langName).toString();
							if (!StringUtils.isEmpty(parentId)
									&& !StringUtils.isEmpty(tempAppNum)
									&& !StringUtils.isEmpty(name)) {
								// When the form runs inside an application, only that application
								// is attached; clouds are still added for every group.
								if (StringUtils.isNotEmpty(appNum)) {
									if (appNum.equals(tempAppNum)) {
										TreeNode appNode = new TreeNode();
										appNode.setId(tempAppid);
										appNode.setText(name);
										appNode.setParentid(parentId);
										appNode.setIsOpened(false);
										appNode.setChildren(null);
										// The node data carries the application number.
										appNode.setData(tempAppNum);
										TreeNode currCloudNode = cloudNodeMap
												.get(parentId);
										currCloudNode.addChild(appNode);
										cloudNodeMap.put(parentId, currCloudNode);
									}
								} else {
									TreeNode appNode = new TreeNode();
									appNode.setId(tempAppid);
									appNode.setText(name);
									appNode.setParentid(parentId);
									appNode.setIsOpened(false);
									appNode.setChildren(null);
									appNode.setData(tempAppNum);
									TreeNode currCloudNode = cloudNodeMap
											.get(parentId);
									currCloudNode.addChild(appNode);
									cloudNodeMap.put(parentId, currCloudNode);
								}

							}
						}
					}
				}
			}
			// Copies the clouds in insertion order with their attached applications.
			cloudNodeList = new ArrayList<TreeNode>(cloudNodeMap.values());

			TreeView tree = this.getView().getControl(TREE_CLOUDAPPMENU);
			// 如果是根据当前所在的云过滤的 并且不为空 则过滤出当前所在云
			if (StringUtils.isNotEmpty(currentCloudId) && cloudNodeList != null
					&& cloudNodeList.size() > 0) {
				// Effectively-final copy so the lambda can capture it.
				String finalCurrentCloudId = currentCloudId;
				// Keeps only the current cloud. For example, three clouds reduce to the one whose
				// id equals the current app's cloud id, or to none if no id matches.
				cloudNodeList = cloudNodeList.stream()
						.filter(node -> node.getId().equals(finalCurrentCloudId))
						.collect(Collectors.toList());
			}
			tree.addNodes(cloudNodeList);
		} else {
			// Shown when the permission query returns nothing.
			this.getView().showTipNotification(
					ResManager.loadKDString("没有获取到应用",
							"QuickLaunchConfigPlugin_5", BOS_PORTAL_PLUGIN));
		}
	}

	/**
	 * 树点击事件
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// The focus node has already moved to the clicked node, so it identifies the target.
		TreeView srcTreeView = (TreeView) e.getSource();
		Map<String, Object> focusNodeMap = srcTreeView.getTreeState()
				.getFocusNode();
		String treeKey = srcTreeView.getKey();
		String nodeId = (String) focusNodeMap.get("id");
		if (TREE_CLOUDAPPMENU.equals(treeKey)) {// 应用节点
			// 清空菜单树
			this.clearMenu1TreeView();

			String parentId = (String) focusNodeMap.get("parentid");
			// Cloud nodes were given an empty parent id, so only application nodes go on to load
			// menus.
			if (StringUtils.isEmpty(parentId)) {
				return;
			}
			// For application nodes the id is the application id set when the tree was built.
			this.initMenuTree(nodeId);
		}
	}

	private void clearMenu1TreeView() {
		TreeView menu1Tv = (TreeView) this.getControl(TREE_MENU1);
		menu1Tv.deleteAllNodes();
	}

	private void initMenuTree(String appId) {
		TreeView menuTree = (TreeView) this.getControl(TREE_MENU1);
		List<TreeNode> menuNodeList = getMenuNodeList(appId);
		menuTree.addNodes(menuNodeList);
	}

	private List<TreeNode> getMenuNodeList(String appID) {
		// The current user's id, parsed to a long, is needed for the permission query.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		List<String> noPermMenuIds = PermissionServiceHelper
				.getAllNoPermMenuIdsByAppId(userId, appID);
		// The menu cache is keyed by application number, so the id is translated first.
		String appNum = AppMetadataCache.getAppNumberById(appID);
		List<AppMenuInfo> menus = AppMetadataCache
				.getAppMenusInfoByAppId(appNum);
		// The caller receives null when the application has no menu metadata.
		if (menus == null) {
			return null;
		}
		// 对查询到的结果集进行过滤，并按父菜单Id进行分组
		Map<String, List<AppMenuInfo>> menuMap = menus
				.stream()
				.filter((menu) -> {
					return !noPermMenuIds.contains(menu.getId())
							&& !"perm_superusercard".equals(menu.getFormId());
				})
				.collect(
						Collectors.groupingBy(AppMenuInfo::getParentId));
		// Top-level menus have the application id as their parent id, so recursion starts from
		// appID.
		return getCurAndSubMenus(appID, appID, menuMap);
	}

	/**
	 * Builds, depth first, the nodes for the menus whose parent is menuParentId, using the groups
	 * built in getMenuNodeList.
	 */
	private List<TreeNode> getCurAndSubMenus(String appID, String menuParentId,
			Map<String, List<AppMenuInfo>> menuMap) {
		List<AppMenuInfo> menuInfos = menuMap.get(menuParentId);
		if (CollectionUtils.isEmpty(menuInfos)) {
			return new ArrayList<>();
		}
		List<TreeNode> treeNodes = new ArrayList<>(menuInfos.size());
		for (AppMenuInfo menu : menuInfos) {
			String parentId = menu.getParentId();
			String menuId = menu.getId();
			String text = menu.getName().getLocaleValue();
			String formId = menu.getFormId();
			// 表单不是单据、基础资料或列表时 跳过这个菜单
			if (StringUtils.isNotEmpty(formId)) {
				if (!billCardTypeValid(formId)) {
					continue;
				}
			}
			// Children are built first so that a group can be pruned when nothing survives below
			// it.
			List<TreeNode> subTreeNode = this.getCurAndSubMenus(appID, menuId,
					menuMap);
			TreeNode treeNode = new TreeNode(parentId, menuId, text, formId);
			if (!CollectionUtils.isEmpty(subTreeNode)) {
				treeNode.addChildren(subTreeNode);
			} else {
				// For example, a group whose children were all filtered out has no subnodes and no
				// form, so it is dropped and does not appear as an empty folder.
				if (StringUtils.isEmpty(formId)) {// 没有子节点且 formId 为空
					continue;
				}
			}
			// 如果父菜单是应用本身，那么父Id置空，作为树的根节点
			if (appID.equals(parentId)) {
				treeNode.setParentid("");
			}
			treeNodes.add(treeNode);
		}
		return treeNodes;
	}

	// 判断表单只能是基础资料、单据或列表
	private boolean billCardTypeValid(String formId) {
		try {
			MainEntityType met = (MainEntityType) EntityMetadataCache
					.getDataEntityType(FormMetadataCache.getFormConfig(formId)
							.getEntityTypeId());
			if (!(met instanceof BillEntityType)) {
				return false;
			}
		} catch (Exception e) {
			logger.error(e);
			return false;
		}

		String modelType;
		try {
			// The form configuration is read a second time to get the model type.
			modelType = FormMetadataCache.getFormConfig(formId)
					.getModelType();
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
		// For example, a bill entity whose model type is "list" passes, while one with any other
		// model type is rejected.
		return "base".equals(modelType) || "bill".equals(modelType)
				|| "list".equals(modelType);
	}

}
