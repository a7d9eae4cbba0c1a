/*
 * Drives a modal dialog for choosing quick-launch entries. The entries are either application
 * menus, picked by ticking cards, or one external link with a URL, title and icon. The left tree
 * lists clouds and their apps. When the form is opened with an app id, the tree instead lists only
 * that app's first-level menus. Clicking a node clears the card area and rebuilds it from menus
 * that have a form. Selection state is kept in the page cache as JSON, chiefly a map from
 * lowercased menu id to app id, so it persists between the separate server round trips of each
 * click. On OK, the active tab decides whether the menu selection or the link goes back to the
 * parent form, and then the dialog closes.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Icon;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.reflect.MethodUtils;

/**
 * <pre>
 * 编辑快捷入口时，弹出的配置快捷入口插件
 * </pre>
 */
public class QuickLaunchConfigPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ListboxClickListener {

    //------------------全局变量--------------start----------------//
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * Key of a menu's parent id in the string maps built by getMenuInfoMap. For first-level menus
     * the value equals the app id, which is how both the tree and the card panel find them.
     */
    public static final String PARENT_ID = "parentId";
    /**
     * Key of the menu id in those maps, stored in its original case, unlike the lowercased ids
     * used in control keys and the selection cache.
     */
    public static final String MENU_ID = "menuId";
    /**
     * Key of the form id in those maps. An empty value marks a menu that only groups other menus:
     * it never becomes a card, and it is pruned if it has no children.
     */
    public static final String FORM_ID = "formId";
    /**
     * Width shared by each outer card panel and each first-level menu title in the card area.
     */
    public static final String PX = "600px";
    /**
     * Flex alignment value reused for item panels, checkbox vectors and menu label text.
     */
    public static final String CENTER = "center";
    /**
     * Shared by all methods here, and also handed to PortalUsableFuncUtil when the portal tree is
     * loaded.
     */
    private static Log logger = LogFactory.getLog(QuickLaunchConfigPlugin.class);

    /**
     * 按钮控件后缀
     */
    public static final String SUFFIX_MENU = "|menu";
    /**
     * 菜单节点ID前缀
     */
    public static final String MENU_PREFIX = "menu#";

    /**
     * 应用节点ID前缀
     */
    public static final String APP_PREFIX = "app#";
    /**
     * 云节点ID前缀
     */
    public static final String CLOUD_PREFIX = "cloud#";

    /**
     * 图标ID前缀
     */
    public static final String ICON_PREFIX = "iconap";
    /**
     * 卡片面板ID前缀
     */
    public static final String PANEL_PREFIX = "panelap";
    /**
     * 文本ID前缀
     */
    public static final String LABEL_PREFIX = "labelap";

    /**
     * 卡片ID前缀
     */
    public static final String CARD_PREFIX = "cardap";
    /**
     * 矢量图片ID前缀
     */
    public static final String VECTOR_PREFIX = "vectorap";
    /**
     * 菜单卡片面板容器
     */
    public static final String PANEL_CONTAINER = "flexpanel_menucards";
    /**
     * 已选计数控件ID
     */
    public static final String COUNT_LABEL = "label_count";
    /**
     * Image shown on a card when the menu has no shortcut icon of its own.
     */
    public static final String DEFAULT_ICONURL = "/icons/pc/entrance/default_48_48.png";
    /**
     * 未选中
     */
    public static final String UNSELECT_FONT = "kdfont kdfont-fuxuankuangweixuanzhong_yuan";
    /**
     * 选中
     */
    public static final String SELECTED_FONT = "kdfont kdfont-fuxuankuangxuanzhong_yuan";


    /**
     * 云树ID
     */
    public static final String CLOUD_APP_TREE = "tree_cloudappmenu";
    /**
     * 缓存全局变量：已选节点
     */
    public static final String SELECTED_NODE = "cache_selectedNode";
    //------------------全局变量--------------end----------------//


    @Override
    public void initialize() {
        // Fills the left list box with two choices. Their ids, appfunc and link, are the values
        // listboxClick switches on to pick the matching tab. The display texts are loaded
        // localized from the portal plugin resource project.
        super.initialize();

        // 初始化列表项
        Listbox listbox = (Listbox) this.getControl("listboxap");
        List<ListboxItem> ListboxItems = new ArrayList<ListboxItem>();
        ListboxItem listboxItem = new ListboxItem("appfunc", ResManager.loadKDString("应用功能", "QuickLaunchConfigPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
        ListboxItems.add(listboxItem);
        listboxItem = new ListboxItem("link", ResManager.loadKDString("外部链接", "QuickLaunchConfigPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
        ListboxItems.add(listboxItem);
        listbox.addItems(ListboxItems);

    }


    /**
     * Hooks the OK, cancel and two icon buttons into click, the app tree into treeNodeClick and
     * the list box into listboxClick. The dynamically built card controls do not exist yet at this
     * point, so they get their click listener later in onGetControl.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[]{"btnok", "btncancel", "icon_menu", "icon_link"});
        TreeView treeCloudAppMenu = (TreeView) this.getView().getControl(CLOUD_APP_TREE);

        treeCloudAppMenu.addTreeNodeClickListener(this);
        Listbox listbox = (Listbox) this.getControl("listboxap");
        listbox.addListboxClickListener(this);


    }

    /**
     * Preloads the selection from the caller before building the tree, so the cards drawn on the
     * first tree click already show earlier picks as ticked.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 动态显示列表中已配置的快捷入口
        String menuStr = (String) this.getView().getFormShowParameter().getCustomParam("menuMap");
        // The menuMap parameter is a JSON object stored unchanged as the selection cache, so its
        // keys must match the lowercased menu ids the cards test against. Its size alone sets the
        // initial count. Without the parameter, the cache stays empty and the count label keeps
        // its designed text.
        if (StringUtils.isNotEmpty(menuStr)) {
            Map<String, String> cacheMenuMap = (Map<String, String>) SerializationUtils.fromJsonString(menuStr, Map.class);
            this.getPageCache().put(SELECTED_NODE, menuStr);
            // 初始化已选计数
            Label count = (Label) this.getControl(COUNT_LABEL);
            count.setText(String.valueOf(cacheMenuMap.size()));
            this.getView().updateView(COUNT_LABEL);
        }
        // 初始化应用云树
        this.initCloudAppTree();

    }

    /**
     * 初始化应用云树
     */
    @SuppressWarnings({"unchecked"})
    private void initCloudAppTree() {
        // 只有从应用维度进行快捷入口设置时才会给出应用参数
        String appNum = this.getView().getFormShowParameter().getAppId();
        // appId is filled only in the single-app branch, where it becomes the hidden root node id
        // and the parent id that marks first-level menus.
        String appId = null;


        // Enum name of the request language, used as the key into each item's name map. Items
        // without a name in that language get no node.
        String langName = RequestContext.get().getLang().name();
        // 初始化门户数据
        if (StringUtils.isEmpty(appNum)) {
            // Portal mode. getUserHasPerApp yields an array of groups, each an array of maps. Each
            // map is read either as a cloud (iscloud true, with id and name) or as an app (with
            // cloudid, number, id and name).
            PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger, this.getView());
            JSONArray resultApps = portalUtil.getUserHasPerApp();
            if (resultApps == null || resultApps.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有获取到应用。", "QuickLaunchConfigPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }


            // Clouds are keyed by lowercased id in a LinkedHashMap, so the tree lists them in the
            // order the data gives them. The list is rebuilt from the map's values after the loop.
            List<TreeNode> cloudNodeList = new ArrayList<TreeNode>(10);
            Map<String, TreeNode> cloudNodeMap = new LinkedHashMap<String, TreeNode>(10);
            // 先从外到内：云-》应用
            for (int i = 0; i < resultApps.size(); i++) {
                JSONArray cloudAppItem = (JSONArray) resultApps.get(i);
                for (int j = 0; j < cloudAppItem.size(); j++) {
                    Object item = cloudAppItem.get(j);

                    Map<String, Object> itemMap = null;
                    if (item instanceof java.util.Map) {
                        itemMap = (Map<String, Object>) item;
                    }
                    if (itemMap != null) {
                        Boolean isCloud = (Boolean) itemMap.get("iscloud");
                        if (isCloud != null && isCloud) {
                            String id = (itemMap.get("id") == null ? null : itemMap.get("id").toString().toLowerCase());
                            Map<String, Object> nameMap = (Map<String, Object>) (itemMap.get("name"));
                            String name = (nameMap.get(langName) == null ? null : nameMap.get(langName).toString());
                            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(name)) {
                                // A cloud with no id or localized name ends the scan of its whole
                                // group through break. Any apps listed after it in the same group
                                // are then not added either.
                                break;
                            }
                            TreeNode cloudNode = new TreeNode();

                            cloudNode.setId(id);
                            cloudNode.setText(name);
                            cloudNode.setParentid("");

                            // 默认展示第一云
                            if (i == 0) {
                                // Only clouds from the first group start expanded. i is the group
                                // index, not the item index, so each cloud found in group 0 opens.
                                cloudNode.setIsOpened(true);
                            } else {
                                cloudNode.setIsOpened(false);
                            }
                            cloudNodeMap.put(id, cloudNode);
                        } else {
                            // Both cloud ids are lowercased, so an app's cloudid finds its cloud
                            // node whatever case each side uses. The lookup happens as each app is
                            // read, so an app must come after its cloud in the data.
                            String parentId = (itemMap.get("cloudid") == null ? null : itemMap.get("cloudid").toString().toLowerCase());
                            String tempAppNum = (itemMap.get("number") == null ? null : itemMap.get("number").toString());
                            String tempAppid = (itemMap.get("id") == null ? null : itemMap.get("id").toString());
                            Map<String, Object> nameMap = (Map<String, Object>) (itemMap.get("name"));
                            String name = (nameMap.get(langName) == null ? null : nameMap.get(langName).toString());
                            // Apps lacking a cloud id, number or localized name are skipped one at
                            // a time with continue. The rest of the group is still read.
                            if (StringUtils.isEmpty(parentId) || StringUtils.isEmpty(tempAppNum) || StringUtils.isEmpty(name)) {
                                continue;
                            }
                            // 应用
                            TreeNode appNode = new TreeNode();
                            // App nodes keep the raw app id as node id, which treeNodeClick later
                            // hands to refreshMenuCardPanel as an app id. The app number travels
                            // as the node's data.
                            appNode.setId(tempAppid);
                            appNode.setText(name);
                            appNode.setParentid(parentId);
                            appNode.setIsOpened(false);
                            appNode.setChildren(null);
                            appNode.setData(tempAppNum);

                            TreeNode currCloudNode = cloudNodeMap.get(parentId);
                            currCloudNode.addChild(appNode);
                            cloudNodeMap.put(parentId, currCloudNode);
                        }
                    }
                }

            }
            cloudNodeList = new ArrayList(cloudNodeMap.values());


            TreeView tree = (TreeView) this.getView().getControl(CLOUD_APP_TREE);
            // Only clouds are added as roots, with apps hanging under them. No menus are loaded
            // until an app node is clicked.
            tree.addNodes(cloudNodeList);


        } else {  // 应用维度进入，只显示当前应用
            // App mode. Hiding the list box leaves the user on the menu tab, so only this app's
            // menus can be picked. The app number from the show parameter is resolved to its id
            // and localized name.
            this.getView().setVisible(false, new String[]{"listboxap"});
            appId = AppMetadataCache.getAppInfo(appNum).getId();
            String appName = AppMetadataCache.getAppInfo(appNum).getName().getLocaleValue();

            // The root node uses the app id and holds the first-level menus. It is expanded and
            // then hidden, so the menus appear as top-level entries.
            TreeNode rootNode = new TreeNode("", appId, appName);

            // No relation map is passed here, because only direct children of the app are read.
            Map<String, Map<String, String>> menuInfoMap = this.getMenuInfoMap(appId, null);
            // 产品黑名单菜单不显示
            List<String> menuBlackList = CardUtils.getProductBlackMenus(appNum);

            // First-level menus are those whose parent id equals the app id and that are not on
            // the product black list for this app number.
            List<Map<String, String>> firstMenus = new ArrayList<Map<String, String>>(menuInfoMap.size());
            for (Map.Entry<String, Map<String, String>> entry : menuInfoMap.entrySet()) {
                Map<String, String> menuInfo = entry.getValue();
                if (menuInfo.get(PARENT_ID).equals(appId) && !menuBlackList.contains(entry.getKey())) {
                    firstMenus.add(menuInfo);
                }
            }
            // 排序
            Collections.sort(firstMenus, new Comparator<Map<String, String>>() {
                // Orders by the numeric seq field. With seq values 10 and 3, 10 - 3 = 7, so 3
                // comes first, whereas a text compare would put 10 first. parseShort throws on a
                // seq that is not numeric or lies outside -32768 to 32767.
                @Override
                public int compare(Map<String, String> map1, Map<String, String> map2) {
                    short seq1 = Short.parseShort(map1.get("seq"));
                    short seq2 = Short.parseShort(map2.get("seq"));
                    return seq1 - seq2;
                }
            });
            for (Map<String, String> menuInfo : firstMenus) {
                // Menu node ids get the menu# prefix so refreshMenuCardPanel can tell them from
                // app ids. The text after the prefix is the menu id in its original case.
                TreeNode node = new TreeNode(appId, MENU_PREFIX + menuInfo.get(MENU_ID), menuInfo.get("text"));
                rootNode.addChild(node);
            }

            TreeView tree = (TreeView) this.getView().getControl(CLOUD_APP_TREE);
            tree.addNode(rootNode);
            tree.expand(appId);
            tree.setRootVisible(false);
        }
    }


    //------------------事件监听--------------start----------------//

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The picture selector returns a map whose value entry is the chosen icon key. When no map
        // comes back, neither icon nor cache changes.
        Map<String, Object> map = (Map<String, Object>) e.getReturnData();
        if (map == null) {
            return;
        }
        String iconKey = (String) map.get("value");

        // The menu icon is shown and cached even for an empty key. The link icon instead keeps its
        // previous value when the key is empty. cache_linkIcon is what OK later sends back for a
        // link.
        if ("callback_menu".equals(actionId)) {
            Icon iconMenu = (Icon) this.getControl("icon_menu");
            iconMenu.setIconKey(iconKey);
            this.getPageCache().put("cache_menuicon", iconKey);

        } else if ("callback_link".equals(actionId)) {
            if (StringUtils.isEmpty(iconKey)) {
                return;
            }
            Icon iconLink = (Icon) this.getControl("icon_link");
            iconLink.setIconKey(iconKey);
            this.getPageCache().put("cache_linkIcon", iconKey);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only events whose source is a control carry a key; anything else leaves the method at
        // once.
        String key = null;
        Object source = evt.getSource();
        if (source instanceof Control) {
            key = ((Control) source).getKey();
        }
        if (key == null) {
            return;
        }

        // The switch handles the fixed buttons. The prefix check after it handles the dynamic
        // checkbox keys, which never match a case here and fall through the default.
        switch (key) {
            case "btnok":
                // The active tab, not the list box, decides what OK returns. A tab other than the
                // two known ones sends back an empty list.
                Tab tab = (Tab) this.getControl("tabap");
                String curTabId = tab.getCurrentTab();
                List<Map<String, Object>> returnData = new ArrayList<Map<String, Object>>();
                if ("tabpage_appfunc".equals(curTabId)) {
                    // Each selected card becomes one entry. The cache key is a lowercased menu id,
                    // mapped back to the original case through the page cache entry written in
                    // getMenuInfoMap. For example, abc12 becomes ABC12. A key with no such entry,
                    // such as one preloaded from menuMap for a menu never loaded here, is sent as
                    // it stands.
                    String selStr = this.getPageCache().get(SELECTED_NODE);
                    if (StringUtils.isNotEmpty(selStr)) {
                        Map<String, String> selMap = (Map<String, String>) SerializationUtils.fromJsonString(selStr, Map.class);
                        for (Map.Entry<String, String> entry : selMap.entrySet()) {
                            Map<String, Object> returnMap = new HashMap<String, Object>();

                            String menuId = this.getPageCache().get(entry.getKey());
                            if (StringUtils.isEmpty(menuId)) {
                                menuId = entry.getKey();
                            }
                            String appId = entry.getValue();
                            returnMap.put("cache_sel_appId", appId);
                            returnMap.put("cache_sel_menuId", menuId);
                            returnMap.put("launchType", "launchType_menu");    // launchType=launchType_menu，代表选择的应用菜单
                            returnData.add(returnMap);
                        }
                    }

                } else if ("tabpage_link".equals(curTabId)) {
                    if (this.getModel().getValue("url") == null || StringUtils.isEmpty(getModel().getValue("url").toString())) {

                        this.getView().showTipNotification(ResManager.loadKDString("“网址”不能为空。", "QuickLaunchConfigPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
                        return;
                    }
                    String url = (String) this.getModel().getValue("url");
                    if (url.indexOf(".") < 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("“网址”不合法，请重新输入。", "QuickLaunchConfigPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]));
                        return;
                    }
                    if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                        this.getView().showTipNotification("“网址”必须以http://或  https:// 开头。");

                        return;
                    }

                    // 当前语言的“标题”
                    Object value = this.getModel().getValue("title");

                    // For a multilingual field the model returns an OrmLocaleValue. Only its
                    // current-language text is tested for null, but the whole value, every
                    // language included, is serialized as the returned title.
                    Object textValue = value;
                    if (value instanceof OrmLocaleValue) {
                        OrmLocaleValue ormLocaleValue = (OrmLocaleValue) value;
                        textValue = ormLocaleValue.getLocaleValue();
                    }
                    if (textValue == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("“标题”不能为空。", "QuickLaunchConfigPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
                        return;
                    }
                    String s = null;
                    try {
                        s = JSONUtils.toString(value);
                    } catch (IOException e) {
                        logger.error("JSONUtils toString error", e);
                    }
                    // The link result is a single map holding the launch type, URL, serialized
                    // title and the icon key cached by closedCallBack. The icon key is null when
                    // no icon was picked.
                    Map<String, Object> returnMap = new HashMap<String, Object>();
                    returnMap.put("launchType", "launchType_link"); // launchType=launchType_link，代表配置链接项
                    returnMap.put("cache_linkUrl", url);  // url
                    returnMap.put("cache_linkTitle", s);  // 标题
                    returnMap.put("cache_linkIcon", this.getPageCache().get("cache_linkIcon"));    // 图标
                    returnData.add(returnMap);

                }
                // The collected list is handed to the parent view and the dialog closes in the
                // same round trip. Validation failures above return before this, leaving the
                // dialog open.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            case "icon_menu":
                // Both icon buttons open the same picture selector. The action id is what later
                // tells closedCallBack which icon to update.
                showImageSelForm("callback_menu");
                break;
            case "icon_link":
                showImageSelForm("callback_link");
                break;
            default:
                break;
        }

        // 应用功能
        if (key.startsWith(VECTOR_PREFIX)) {
            // A checkbox was clicked, or its icon, which onGetControl remaps to the same key. The
            // text after the vectorap prefix is the lowercased menu id used as the selection key.
            Vector vectorIcon = (Vector) this.getView().getControl(key);
            // The cached font class is the only record of a checkbox's state, because the control
            // is rebuilt on each tree click. A missing entry counts as unticked.
            String vectorUrl = this.getPageCache().get(key);
            String selStr = this.getPageCache().get(SELECTED_NODE);
            Map<String, String> selMap = null;
            if (StringUtils.isNotEmpty(selStr)) {
                selMap = (Map<String, String>) SerializationUtils.fromJsonString(selStr, Map.class);
                if (selMap == null) {
                    selMap = new HashMap<String, String>();
                }

            } else {
                selMap = new HashMap<String, String>();

            }
            Label countLabel = (Label) this.getControl(COUNT_LABEL);
            // 点击选框时，前后为未选择->选择，或选择-> 未选择
            if (StringUtils.isEmpty(vectorUrl) || UNSELECT_FONT.equals(vectorUrl)) {
                // Ticking: the font and its cache entry switch to selected, and the menu is then
                // recorded against an app id.
                vectorIcon.setFontClass(SELECTED_FONT);

                this.getPageCache().put(key, SELECTED_FONT);

                // 已选模型加入节点ID
                TreeView cloudAppTree = (TreeView) this.getControl(CLOUD_APP_TREE);

                // In portal mode the app id is the focused tree node's id. In app mode it is the
                // id of the app the form was opened for, so the tree focus is not read for it.
                Map<String, Object> focusNode = cloudAppTree.getTreeState().getFocusNode();


                String appNum = this.getView().getFormShowParameter().getAppId();
                String appId = null;
                if (StringUtils.isEmpty(appNum)) {
                    appId =
                            focusNode.get("id").toString();
                } else {
                    appId = AppMetadataCache.getAppInfo(appNum).getId();
                }

                // Example: key vectorapabc12 stores abc12 mapped to the app id. The count label
                // then shows the map's new size.
                selMap.put(key.substring(VECTOR_PREFIX.length()), appId);

                countLabel.setText(String.valueOf(selMap.size()));
                this.getView().updateView(COUNT_LABEL);

            } else {


                // Unticking removes the key. Removing one that is absent leaves both the map and
                // the count as they were.
                vectorIcon.setFontClass(UNSELECT_FONT);

                this.getPageCache().put(key, UNSELECT_FONT);


                selMap.remove(key.substring(VECTOR_PREFIX.length()));
                countLabel.setText(String.valueOf(selMap.size()));

                this.getView().updateView(COUNT_LABEL);

            }
            // The whole map is written back after either branch, so the cache, the count label and
            // the cached fonts stay in step for the next click and for OK.
            this.getPageCache().put(SELECTED_NODE, SerializationUtils.toJsonString(selMap));


        }

    }

    /**
     * 获取标题的值
     *
     * @return
     */
    private String getTitleValue() {
        // Reads the title field as text. A multilingual value yields its current-language text,
        // any other value its string form, and an empty field gives null.
        Object value = this.getModel().getValue("title");

        if (null != value) {
            if (value instanceof OrmLocaleValue) {
                return ((OrmLocaleValue) value).getLocaleValue();
            }
            return String.valueOf(value);
        }

        return null;
    }


    /**
     * 获取菜单信息，用于树形加载和节点信息查询
     * appID是应用ID
     *
     * @param appID
     * @param menuRelationMap
     * @return
     */
    private Map<String, Map<String, String>> getMenuInfoMap(String appID, Map<String, List<String>> menuRelationMap) {
        // 获取用户无权的菜单
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // Menu ids the current user has no permission for in this app. Those menus are left out
        // below, so they never reach the tree or the cards.
        List<String> noPermMenuIds = PermissionServiceHelper.getAllNoPermMenuIdsByAppId(userId, appID);
        logger.info("appID -- " + appID + "无权菜单ID -- " + noPermMenuIds);

        // Metadata menus are fetched by app number, so the id is first translated to its number.
        String appNum = AppMetadataCache.getAppNumberById(appID);
        List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appNum);

        // 查询轻分析数据
        List<AppMenuInfo> qingMenus = null;
        // Light-analysis menus are read from the page cache when an earlier call stored them for
        // this app. This avoids the reflective lookup in getQingMenuArray on every tree click;
        // otherwise that method loads and caches them.
        if (getPageCache() != null && getPageCache().get("qingmenus_" + appID) != null) {
            qingMenus = JSONObject.parseArray(getPageCache().get("qingmenus_" + appID), AppMenuInfo.class);
        } else {
            qingMenus = getQingMenuArray(appID);
        }

        // 合并菜单信息
        if (qingMenus != null) {
            // They are appended to the metadata list, so they pass through the same permission,
            // #hpce and form filters as ordinary menus.
            for (AppMenuInfo menuInfo : qingMenus) {
                menus.add(menuInfo);
            }
        }

        // With no menus at all, an empty map is returned, so callers find no first-level menus and
        // draw nothing.
        if (menus == null || menus.isEmpty()) {
            logger.info("appID -- " + appID + ", appNum -- " + appNum + " 菜单缓存为空");
            return new HashMap<>();
        }

        // 存放菜单父子关系
        if (menuRelationMap == null) {
            // Callers that need parent-to-children links pass their own map to be filled. A null
            // one is replaced by a local map, because the pruning below still needs the relations.
            menuRelationMap = new HashMap<>();
        }

        // 存放启用的菜单信息，过只是纯菜单项且没有子项，则剔除
        Map<String, Map<String, String>> menuInfos = new HashMap<>(menus.size());
        String parentId;
        Map<String, String> menuInfo = null;
        for (AppMenuInfo menu : menus) {
            String menuId = menu.getId();
            // Each menu id, including ones filtered out next, is cached under its lowercased form.
            // Click uses this to turn a lowercased checkbox key back into the real id on OK.
            getPageCache().put(menuId.toLowerCase(), menuId);
            // Menus without permission and those whose id ends with #hpce are skipped before any
            // relation is recorded, so they are never counted as children either.
            if ((noPermMenuIds != null && noPermMenuIds.size() > 0 && noPermMenuIds.contains(menuId))
                    || menuId.endsWith("#hpce")) {// 过滤掉工作台设计
                continue;
            }

            // Each kept menu becomes a flat string map of id, parent id, localized name, form id,
            // seq and shortcut icon. seq is kept as text and parsed back to a number when sorting.
            menuInfo = new HashMap<>(6);
            parentId = menu.getParentId();
            menuInfo.put(MENU_ID, menuId);
            menuInfo.put(PARENT_ID, parentId);
            menuInfo.put("text", menu.getName().getLocaleValue());
            menuInfo.put(FORM_ID, menu.getFormId());
            menuInfo.put("seq", menu.getSeq().toString());
            menuInfo.put("icon", menu.getShortcutIcon());


            // Relations are recorded under the parent id, which for first-level menus is the app
            // id, so one map serves both app-level and menu-level lookups.
            menuInfos.put(menuId, menuInfo);

            // 记录父子关系
            menuRelationMap.computeIfAbsent(parentId, k -> new ArrayList<String>()).add(menuId);
        }

        // 用于存放需要剔除的菜单
        Set<String> needDel = new HashSet<>();

        String key = null;
        // A menu with no form id and no recorded child would be an empty folder, so it is marked
        // for removal. Removal waits until after the loop, because removing from a HashMap while
        // iterating its entry set throws ConcurrentModificationException.
        for (Map.Entry<String, Map<String, String>> entry : menuInfos.entrySet()) {
            key = entry.getKey();
            menuInfo = entry.getValue();

            // formid为空，且没有子项的，需要剔除
            String formId = menuInfo.get(FORM_ID);
            List<String> children = menuRelationMap.get(entry.getKey());
            if (StringUtils.isEmpty(formId) && (children == null || children.isEmpty())) {
                needDel.add(key);
            }
        }

        // Nothing was marked, so the map is returned as built.
        if (needDel.isEmpty()) {
            return menuInfos;
        }

        for (String id : needDel) {
            menuInfos.remove(id);
        }

        return menuInfos;
    }

    /**
     * Loads the app's published light-analysis menus through a static method found by reflection,
     * stores them as JSON in the page cache under qingmenus_ plus the app id, and returns them. It
     * returns null when the app id has no number or app info, or when the class or the call fails;
     * getMenuInfoMap treats that as having no such menus.
     */
    public List<AppMenuInfo> getQingMenuArray(String appID) {
        String appNum = AppMetadataCache.getAppNumberById(appID);
        if (appNum == null || "".equals(appNum.trim())) {
            return null;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
        if (appInfo == null || appInfo.getId() == null || "".equals(appInfo.getId())) {
            return null;
        }

        List<AppMenuInfo> qingMenus = null;
        try {
            logger.info("getQingMenuArray, appid = " + appID);
            // The class is resolved by name at run time. If it is absent, ClassNotFoundException
            // is thrown and handled by the catch below like any other failure.
            Class qingAppMenuUtil = Class.forName("kd.bos.qing.plugin.appmenu.PublishedAppMenuUtil");
            qingMenus = (List<AppMenuInfo>) MethodUtils.invokeStaticMethod(qingAppMenuUtil, "getPublishedAppQingMenuList", appID);
            // The list is round-tripped into a JSON array so that getMenuInfoMap can later parse
            // the cached text back into AppMenuInfo objects.
            JSONArray qingPublishMenus = JSONArray.parseArray(JSONUtils.toString(qingMenus));
            if (this.getPageCache() != null) {
                this.getPageCache().put("qingmenus_" + appID, qingPublishMenus.toJSONString());
            }
            return qingMenus;
        } catch (Exception ex) {
            logger.error("getQingMenuArray error.", ex);
            return null;
        }

    }

    /**
     * 云树节点点击
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // The clicked node is read from the tree's focus state rather than from the event itself.
        TreeView srcTreeView = (TreeView) e.getSource();

        Map<String, Object> focusNodeMap = srcTreeView.getTreeState().getFocusNode();

        String treeKey = srcTreeView.getKey();

        String nodeId = (String) focusNodeMap.get("id");
        if (CLOUD_APP_TREE.equals(treeKey)) {
            String parentId = (String) focusNodeMap.get("parentid");
            // A node with an empty parent id is a root: a cloud, or the hidden app root in app
            // mode. Roots only expand. Any other node, whether an app or a menu# menu, rebuilds
            // the card panel.
            if (StringUtils.isEmpty(parentId)) {
                srcTreeView.expand(nodeId);
                return;
            }
            if (nodeId.startsWith(MENU_PREFIX)) {
                this.refreshMenuCardPanel(nodeId);
            } else {
                this.refreshMenuCardPanel(nodeId);
            }
        }
    }

    /**
     * 点击树节点，动态显示节点/菜单对应的图标
     */
    @SuppressWarnings({"unchecked"})
    private void refreshMenuCardPanel(String nodeId) {

        List<String> controlKey = new ArrayList<>();
        // Keys of the titles and outer panels added by the previous click are kept under
        // controlKey. They are deleted first so the container shows only the newly clicked node,
        // and the emptied list is reused to collect the new keys.
        String controlKeyJsonStr = this.getPageCache().get("controlKey");
        Container c = (Container) this.getControl(PANEL_CONTAINER);
        if (!StringUtils.isEmpty(controlKeyJsonStr)) {
            controlKey = (List<String>) SerializationUtils.fromJsonStringToList(controlKeyJsonStr, String.class);
            for (String key : controlKey) {
                c.deleteControls(new String[] {key});
            }
            this.getView().updateView(PANEL_CONTAINER);
            controlKey.clear();
        }


        // 从缓存中获取
        String selStr = this.getPageCache().get(SELECTED_NODE);
        // The current selection decides which of the new checkboxes start ticked.
        Map<String, String> selMap = new HashMap<String, String>();
        if (StringUtils.isNotEmpty(selStr)) {
            selMap = (Map<String, String>) SerializationUtils.fromJsonString(selStr, Map.class);
        }

        // 点击了菜单节点，显示该菜单及其下级菜单
        if (nodeId.startsWith(MENU_PREFIX)) {
            // Menu nodes exist only in app mode, so the app comes from the show parameter. Without
            // one, nothing new is drawn.
            String appNum = this.getView().getFormShowParameter().getAppId();
            if (StringUtils.isEmpty(appNum)) {
                return;
            }
            String appId = AppMetadataCache.getAppInfo(appNum).getId();
            // A fresh relation map is filled by getMenuInfoMap and then walked by
            // getCurAndSubMenus to reach every descendant of the clicked menu.
            Map<String, List<String>> menuRelationMap = new HashMap<>();
            Map<String, Map<String, String>> menuInfoMap = this.getMenuInfoMap(appId, menuRelationMap);
            List<String> menuBlackList = CardUtils.getProductBlackMenus(appNum);

            for (Map.Entry<String, Map<String, String>> entry : menuInfoMap.entrySet()) {
                String id = entry.getKey();
                if (StringUtils.isEmpty(id)) {
                    continue;
                }
                // Finds the entry whose id equals the node id after the menu# prefix; for example,
                // menu#ABC12 selects ABC12. The clicked menu is skipped when it is black-listed.
                if (nodeId.substring(MENU_PREFIX.length()).equals(id) && !menuBlackList.contains(id)) {
                    List<Map<String, Object>> list = new ArrayList<>();

                    // One row panel holds a card for the menu and for each descendant that has a
                    // form. Its key, panelap plus the lowercased id, is recorded for deletion on
                    // the next click.
                    FlexPanelAp outerPanel = new FlexPanelAp();
                    outerPanel.setKey(PANEL_PREFIX + id.toLowerCase());

                    controlKey.add(PANEL_PREFIX + id.toLowerCase());

                    outerPanel.setDirection("row");
                    outerPanel.setGrow(1);
                    outerPanel.setShrink(0);
                    outerPanel.setWidth(new LocaleString(PX));
                    outerPanel.setOverflow("auto");
                    Style style = outerPanel.getStyle();
                    if (style == null) {
                        style = new Style();
                    }
                    Padding padding = new Padding();
                    padding.setTop("15px");
                    style.setPadding(padding);
                    outerPanel.setStyle(style);

                    List<Map<String, String>> curAndSubMenus = this.getCurAndSubMenus(id, menuInfoMap, menuRelationMap);
                    // If neither the menu nor any descendant has a form, the method logs and
                    // returns without drawing anything and without rewriting the controlKey cache.
                    if (curAndSubMenus == null || curAndSubMenus.isEmpty()) {
                        logger.info("菜单ID为--" + id + "--的菜单查询不到有效的菜单信息或下级菜单信息");

                        return;
                    }
                    for (Map<String, String> menuInfo : curAndSubMenus) {
                        String menuId = menuInfo.get(MENU_ID);
                        // Black-listed menus are skipped card by card, since a descendant can be
                        // on the list even when the clicked menu is not.
                        if (menuBlackList.contains(menuId)) {
                            continue;
                        }
                        // Each card is a 100px panel holding, in order, the 48px icon, the
                        // checkbox vector and the name label. The three child keys all end with
                        // the lowercased menu id, which lets onGetControl map an icon key to its
                        // checkbox.
                        FlexPanelAp itemPanel = new FlexPanelAp();
                        itemPanel.setKey(PANEL_PREFIX + "_item_" + menuId.toLowerCase());
                        itemPanel.setDirection("row");
                        itemPanel.setAlignItems(CENTER);
                        itemPanel.setGrow(0);
                        itemPanel.setJustifyContent(CENTER);
                        itemPanel.setAlignItems(CENTER);
                        itemPanel.setShrink(0);
                        itemPanel.setOverflow("hidden");
                        itemPanel.setWidth(new LocaleString("100px"));
                        style = itemPanel.getStyle();
                        if (style == null) {
                            style = new Style();
                        }
                        padding = new Padding();
                        padding.setLeft("5px");
                        padding.setTop("5px");
                        padding.setBottom("5px");
                        style.setPadding(padding);
                        itemPanel.setStyle(style);

                        // 文本
                        String name = menuInfo.get("text");
                        // 图标
                        String iconUrl = menuInfo.get("icon");

                        IconAp icon = new IconAp();
                        icon.setKey(ICON_PREFIX + menuId.toLowerCase());
                        icon.setName(new LocaleString(name));
                        if (StringUtils.isEmpty(iconUrl)) {
                            icon.setImageKey(DEFAULT_ICONURL);
                        } else {
                            icon.setImageKey(iconUrl);
                        }
                        icon.setHeight(new LocaleString("48px"));
                        icon.setWidth(new LocaleString("48px"));
                        icon.setRadius("6px");
                        style = new Style();
                        Margin margin = new Margin();
                        margin.setBottom("3px");
                        style.setMargin(margin);
                        icon.setStyle(style);


                        VectorAp selector = new VectorAp();
                        // The checkbox key is vectorap plus the lowercased menu id, which is
                        // exactly the selection key that click later extracts.
                        selector.setKey(VECTOR_PREFIX + menuId.toLowerCase());
                        selector.setName(new LocaleString());
                        // 从已选中获取
                        if (selMap.containsKey(menuId.toLowerCase())) {
                            selector.setfontClass(SELECTED_FONT);
                            this.getPageCache().put(selector.getKey(), SELECTED_FONT);



                        } else {
                            selector.setfontClass(UNSELECT_FONT);
                        }
                        selector.setFontSize(13);
                        selector.setForeColor("#007fff");
                        style = selector.getStyle();
                        if (style == null) {
                            style = new Style();
                        }
                        Margin selectorMargin = new Margin();
                        selectorMargin.setTop("-45px");
                        selectorMargin.setLeft("2px");
                        style.setMargin(selectorMargin);
                        selector.setStyle(style);
                        selector.setAlignSelf(CENTER);
                        // 菜单名
                        LabelAp labelMenu = new LabelAp();
                        labelMenu.setKey(LABEL_PREFIX + menuId.toLowerCase());
                        labelMenu.setName(new LocaleString(name));
                        labelMenu.setWidth(new LocaleString("90px"));
                        labelMenu.setHeight(new LocaleString("31px"));
                        labelMenu.setTextAlign(CENTER);
                        labelMenu.setAutoTextWrap(true);
                        labelMenu.setShrink(0);
                        labelMenu.setLineHeight("15px");
                        style = labelMenu.getStyle();
                        if (style == null) {
                            style = new Style();
                        }
                        Margin labelMargin = new Margin();
                        labelMargin.setLeft("-15px");
                        style.setMargin(labelMargin);
                        labelMenu.setStyle(style);

                        itemPanel.getItems().add(icon);
                        itemPanel.getItems().add(selector);
                        itemPanel.getItems().add(labelMenu);
                        outerPanel.getItems().add(itemPanel);
                    }
                    // Only the outer panel is turned into a control and added; its cards are
                    // carried inside it.
                    list.add(outerPanel.createControl());

                    c.addControls(list);

                    continue;

                }
            }

        } else {  // 点击了应用云,展开所有的一级菜单

            // App branch. The node id is an app id, translated to a number for the black list.
            // Menus are loaded with relations so each first-level menu can show its whole subtree.
            String appNum = AppMetadataCache.getAppNumberById(nodeId);
            Map<String, List<String>> menuRelationMap = new HashMap<>();
            Map<String, Map<String, String>> menuInfoMap = this.getMenuInfoMap(nodeId, menuRelationMap);


            List<Map<String, String>> firstMenu = new ArrayList<Map<String, String>>();
            for (Map.Entry<String, Map<String, String>> entry : menuInfoMap.entrySet()) {
                Map<String, String> value = entry.getValue();
                String parentId = value.get(PARENT_ID);
                // First-level menus are those whose parent id equals the clicked app id. When
                // there are none, the container stays empty after the old controls were removed.
                if (nodeId.equals(parentId)) {
                    firstMenu.add(value);
                }
            }
            if (firstMenu.isEmpty()) {
                return;
            }

            // 排序
            Collections.sort(firstMenu, new Comparator<Map<String, String>>() {
                // Same numeric seq ordering as in initCloudAppTree: a seq of 3 sorts before 10.
                @Override
                public int compare(Map<String, String> map1, Map<String, String> map2) {
                    short seq1 = Short.parseShort(map1.get("seq"));
                    short seq2 = Short.parseShort(map2.get("seq"));
                    return seq1 - seq2;
                }
            });

            // Black-list checks use the app number. A black-listed first-level menu gets neither a
            // title nor a panel.
            List<String> menuBlackList = CardUtils.getProductBlackMenus(appNum);
            for (Map<String, String> menu : firstMenu) {
                String id = menu.get(MENU_ID);
                if (menuBlackList.contains(id)) {
                    continue;
                }
                String text = menu.get("text");
                List<Map<String, Object>> list = new ArrayList<>();

                // 标题
                LabelAp labelTitle = new LabelAp();
                // The title's key is the bare lowercased menu id, unlike the prefixed panel key.
                // Both keys are recorded so the next click removes them.
                labelTitle.setKey(id.toLowerCase());

                controlKey.add(id.toLowerCase());

                labelTitle.setName(new LocaleString(text));
                labelTitle.setFontSize(18);
                labelTitle.setHeight(new LocaleString("30px"));
                labelTitle.setWidth(new LocaleString(PX));
                labelTitle.setShrink(0);
                Style style = labelTitle.getStyle();
                if (style == null) {
                    style = new Style();
                }
                Margin margin = new Margin();
                margin.setTop("20px");
                margin.setLeft("20px");
                style.setMargin(margin);
                labelTitle.setStyle(style);

                FlexPanelAp outerPanel = new FlexPanelAp();
                outerPanel.setKey(PANEL_PREFIX + id.toLowerCase());

                controlKey.add(PANEL_PREFIX + id.toLowerCase());
                outerPanel.setDirection("row");
                outerPanel.setGrow(0);
                outerPanel.setShrink(0);
                outerPanel.setWidth(new LocaleString(PX));
                outerPanel.setOverflow("auto");
                style = outerPanel.getStyle();
                if (style == null) {
                    style = new Style();
                }
                Padding padding = new Padding();
                padding.setTop("15px");
                style.setPadding(padding);
                outerPanel.setStyle(style);

                List<Map<String, String>> curAndSubMenus = this.getCurAndSubMenus(id, menuInfoMap, menuRelationMap);
                // A first-level menu with no descendant that has a form is logged and skipped.
                // Nothing has been added to the container for it yet, so its title does not appear
                // either.
                if (curAndSubMenus == null || curAndSubMenus.isEmpty()) {
                    logger.info("菜单ID为--" + id + "--的菜单查询不到有效的菜单信息或下级菜单信息");

                    continue;
                }
                for (Map<String, String> menuInfo : curAndSubMenus) {
                    String menuId = menuInfo.get(MENU_ID);
                    if (menuBlackList.contains(menuId)) {
                        continue;
                    }
                    FlexPanelAp itemPanel = new FlexPanelAp();
                    itemPanel.setKey(PANEL_PREFIX + "_item_" + menuId.toLowerCase());
                    itemPanel.setDirection("row");
                    itemPanel.setAlignItems(CENTER);
                    itemPanel.setGrow(0);
                    itemPanel.setJustifyContent(CENTER);
                    itemPanel.setAlignItems(CENTER);
                    itemPanel.setShrink(0);
                    itemPanel.setOverflow("hidden");
                    itemPanel.setWidth(new LocaleString("100px"));
                    style = itemPanel.getStyle();
                    if (style == null) {
                        style = new Style();
                    }
                    padding = new Padding();
                    padding.setLeft("5px");
                    padding.setTop("5px");
                    padding.setBottom("5px");
                    style.setPadding(padding);
                    itemPanel.setStyle(style);

                    // 文本
                    String name = menuInfo.get("text");
                    // 图标
                    String iconUrl = menuInfo.get("icon");

                    IconAp icon = new IconAp();
                    icon.setKey(ICON_PREFIX + menuId.toLowerCase());
                    icon.setName(new LocaleString(name));

                    if (StringUtils.isEmpty(iconUrl)) {
                        icon.setImageKey(DEFAULT_ICONURL);
                    } else {
                        icon.setImageKey(iconUrl);
                    }
                    icon.setHeight(new LocaleString("48px"));
                    icon.setWidth(new LocaleString("48px"));
                    icon.setRadius("6px");
                    style = new Style();
                    margin = new Margin();
                    margin.setBottom("3px");
                    style.setMargin(margin);
                    icon.setStyle(style);

                    // 选框
                    VectorAp selector = new VectorAp();
                    selector.setKey(VECTOR_PREFIX + menuId.toLowerCase());
                    selector.setName(new LocaleString());
                    // 从已选中获取
                    if (selMap.containsKey(menuId.toLowerCase())) {

                        selector.setfontClass(SELECTED_FONT);
                        this.getPageCache().put(selector.getKey(), SELECTED_FONT);

                    } else {

                        selector.setfontClass(UNSELECT_FONT);
                    }
                    selector.setFontSize(13);
                    selector.setForeColor("#007fff");
                    style = selector.getStyle();
                    if (style == null) {
                        style = new Style();
                    }
                    Margin selectorMargin = new Margin();
                    selectorMargin.setTop("-45px");
                    selectorMargin.setLeft("2px");
                    style.setMargin(selectorMargin);
                    selector.setStyle(style);
                    selector.setAlignSelf(CENTER);
                    // 菜单名
                    LabelAp labelMenu = new LabelAp();
                    labelMenu.setKey(LABEL_PREFIX + menuId.toLowerCase());
                    labelMenu.setName(new LocaleString(name));
                    labelMenu.setWidth(new LocaleString("90px"));
                    labelMenu.setHeight(new LocaleString("31px"));
                    labelMenu.setTextAlign(CENTER);
                    labelMenu.setAutoTextWrap(true);
                    labelMenu.setShrink(0);
                    labelMenu.setLineHeight("15px");
                    style = labelMenu.getStyle();
                    if (style == null) {
                        style = new Style();
                    }
                    Margin labelMargin = new Margin();
                    labelMargin.setLeft("-15px");
                    style.setMargin(labelMargin);
                    labelMenu.setStyle(style);

                    itemPanel.getItems().add(icon);
                    itemPanel.getItems().add(selector);
                    itemPanel.getItems().add(labelMenu);
                    outerPanel.getItems().add(itemPanel);
                }
                // Title first, then the card panel, so each group shows its heading above its
                // cards in the seq order sorted above.
                list.add(labelTitle.createControl());
                list.add(outerPanel.createControl());

                c.addControls(list);
            }
        }
        // Saved after either branch, so the next click can delete exactly what this one added.
        this.getPageCache().put("controlKey", SerializationUtils.toJsonString(controlKey));
    }

    /**
     * 根据菜单ID获取原菜单以及下级子孙菜单
     *
     * @param id              已选中的菜单ID
     * @param menuInfoMap     菜单ID和菜单的映射关系
     * @param menuRelationMap 菜单父子关系映射
     * @return
     */
    private List<Map<String, String>> getCurAndSubMenus(String id, Map<String, Map<String, String>> menuInfoMap, Map<String, List<String>> menuRelationMap) {
        // Walks depth-first, parent before children. The menu itself is included only when it has
        // a form, and each child is then expanded the same way in relation order. Example: folder
        // A with children B (form) and C (form, with child D that has a form) gives [B, C, D]. An
        // id missing from menuInfoMap, such as a pruned menu, adds nothing.
        List<Map<String, String>> menuItems = new ArrayList<Map<String, String>>();
        Map<String, String> menuInfo = menuInfoMap.get(id);
        if (menuInfo == null || menuInfo.isEmpty()) {
            return menuItems;
        }
        String formId = menuInfo.get(FORM_ID);
        if (StringUtils.isNotEmpty(formId)) {
            menuItems.add(menuInfo);
        }
        List<String> subMenus = menuRelationMap.get(id);
        if (subMenus == null || subMenus.isEmpty()) {
            return menuItems;
        }
        for (String subMenuId : subMenus) {
            List<Map<String, String>> subMenuInfos = getCurAndSubMenus(subMenuId, menuInfoMap, menuRelationMap);
            menuItems.addAll(subMenuInfos);
        }
        return menuItems;
    }

    // 为动态添加的选框和图标提供控件，点击均按选框处理
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // The card controls are created at run time, so the view asks the plugin for them by key.
        // Each gets a Vector wired to click.
        String key = e.getKey();
        if (key.startsWith(VECTOR_PREFIX)) {

            Vector vector = new Vector();
            vector.setKey(key);
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);

        } else if (key.startsWith(ICON_PREFIX)) {
            Vector vector = new Vector();
            // An icon key is rewritten to the matching vectorap key, so clicking the picture
            // toggles the checkbox exactly as clicking the box does; for example, iconapabc12
            // becomes vectorapabc12.
            vector.setKey(VECTOR_PREFIX + key.substring(ICON_PREFIX.length()));
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);
        }


    }

    /**
     * Opens the picture selector form modally. Its close callback carries callBackId back to
     * closedCallBack, which uses it to choose between the menu icon and the link icon.
     */
    private void showImageSelForm(String callBackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_pictureselector");

        parameter.setCloseCallBack(new CloseCallBack(this, callBackId));
        this.getView().showForm(parameter);

    }

    //------------------事件监听--------------end----------------//

    @Override
    public void listboxClick(ListboxEvent e) {
        // Switches to the tab matching the list box item ids set up in initialize. Unknown ids
        // leave the current tab as it is.
        String itemId = e.getItemId();
        switch (itemId) {
            case "appfunc":
                this.showTab("tabpage_appfunc");
                break;
            case "link":
                this.showTab("tabpage_link");
                break;
            default:
                break;
        }
    }

    /**
     * 显示列表区域
     *
     * @param key
     */
    private void showTab(String key) {
        // 拿到标签
        Tab tab = (Tab) this.getControl("tabap");
        // The activated tab is what click reads through getCurrentTab on OK to choose between menu
        // and link data.
        tab.activeTab(key);
    }
}
