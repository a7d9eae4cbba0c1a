/*
 * Drives a tree-plus-list page of portal schemes: the left tree goes root, then clouds, then
 * applications, and the selected node narrows the right list to schemes of matching applications.
 * Only visible applications with deploy status "2" that appear in the scheme layout table get
 * nodes. getChildNode keeps a cloud-to-application-id map as JSON in the page cache, and
 * generateTreeListFilter reads it, so a cloud filter needs the tree to be built first. Toolbar
 * items either open a modal import form, whose result closedCallBack turns into one notification,
 * or export each selected scheme as a zip and offer it as a temporary download URL.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.AppPackageUtil;
import kd.bos.portal.util.AppUtils;
import kd.bos.portal.util.DevportalUtil;
import kd.bos.portal.util.MainPageSchemeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 门户方案列表插件（含：树型），支持方案的导入与导出
 */
public class PortalSchemeListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {
    /**
     * 树节点标记，表示此节点对应的为一个云
     */
    private static final String NODESUFFIX_CLOUD = "#cloud";
    /**
     * 树节点标记，表示此节点对应的为一个应用
     */
    private static final String NODESUFFIX_APP = "#app";

    /**
     * 树型右侧的主列表标识
     */
    private static final String CTRL_BILLLIST = "billlistap";
    /**
     * 左侧树型按钮面板标识
     */
    private static final String PNL_TREEBTN = "flexpanel_treebtn";
    /**
     * 左侧树型标识
     */
    private static final String CTRL_TREEVIEW = "treeview";
    /**
     * PageCache缓存：云+应用信息
     */
    private static final String PGCACHE_CLOUDAPPMAP = "pgCache_CloudAppMap";

    private static final String USER_LIST = "billlistap"; // 列表控件标识
    /**
     * Working root for exports under the JVM temp directory; each export makes its own random
     * subfolder below it and deletes it when done.
     */
    private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator
            + "KINGDEEDOWNLOAD";

    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String SOURCE_NUMBER = "number";

    private static final String TRACEID = RequestContext.get().getTraceId();

    private static final String DATAMODEL = "datamodel";
    private static final String BIZAPPID = "bizappid";
    private static final String URL_NAME = "urlname";
    private static final String URL = "url";
    /**
     * Resource project name passed to every ResManager.loadKDString call here, so the localized
     * texts are looked up in this plugin's resources.
     */
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     *logger
     */
    private static Log logger = LogFactory.getLog(PortalSchemeListPlugin.class);

    /**
     *导入方案
     */
    private static final String IMPORTSCHEME="importscheme";
    /**
     *导出方案
     */
    private static final String EXPORT_SCHEME="exportscheme";
    /**
     * 成功核心返回信息
     */
    private static final String SUCCESS_MSG="success";
    /**
     * 安装包导入页面
     */
    private static final String INSTALLAPP_SCHEME="bos_installapp_scheme";


    @Override
    public  void itemClick(ItemClickEvent evt) {
        // The key is lower-cased with a fixed English locale so matching the lower-case case
        // labels does not depend on the server locale.
        String itemkey = evt.getItemKey();//操作项标识
        switch (itemkey.toLowerCase(Locale.ENGLISH)){
            case IMPORTSCHEME:
                // Import opens the install form modally; the close callback key lets
                // closedCallBack receive whatever that form returns.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(INSTALLAPP_SCHEME);
                fsp.setCloseCallBack(new CloseCallBack(this, INSTALLAPP_SCHEME));
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
                break;
            case EXPORT_SCHEME:
                BillList billList = (BillList)this.getView().getControl(CTRL_BILLLIST);
                ListSelectedRowCollection rows = billList.getSelectedRows();
                //当前使用对象是方案字段
                Object[] rowPKKeyArr = rows.getPrimaryKeyValues();
                // With nothing selected only a tip is shown; the loop below then runs over an
                // empty array and exports nothing.
                if(rowPKKeyArr.length==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                            "PortalSchemeListPlugin_0", BOS_PORTAL_PLUGIN));
                }
                // Each selected primary key is cast to Long and exported on its own, so several
                // selections produce several zips and downloads.
                for (Object rowPKKey : rowPKKeyArr) {
                    exportScheme((Long) rowPKKey);
                }
                break;
            default:
                break;
        }
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        // The import form is expected to return a map whose "installmsg" entry groups results into
        // success, repeated-script and error lists; a missing map or entry ends here with no
        // notification.
        @SuppressWarnings("unchecked")
        Map<String,Object> retData = (Map<String,Object>)e.getReturnData();
        if(Objects.isNull(retData)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String,List<Map<String,String>>> installmsgMap = (Map<String,List<Map<String,String>>>) retData.get("installmsg");
        if(Objects.isNull(installmsgMap)){
            return;
        }
        List<Map<String,String>> successlist = installmsgMap.get("successlist");
        // All three groups are appended to one builder that starts with the scheme prefix text.
        // Only the keys of each result map are used; values are ignored. For example, a success
        // list of {A=...} and {B=...} gives the prefix, then "A,B," and then the success text.
        StringBuilder sbSuccess = new StringBuilder(ResManager.loadKDString("方案:",
                "PortalSchemeListPlugin_1", BOS_PORTAL_PLUGIN));
        if(Objects.nonNull(successlist)&&successlist.size()>0){
            for(Map<String,String> success:successlist) {
                for(String key:success.keySet()){
                    sbSuccess.append(key).append(",");
                }
            }
            sbSuccess.append(ResManager.loadKDString("已被成功执行，已生效。",
                    "PortalSchemeListPlugin_2", BOS_PORTAL_PLUGIN));
        }
        List<Map<String,String>> repeatsqllist = installmsgMap.get("repeatsqllist");
        // A script already run is reported in its own group after the successes, with its own
        // message, in the same notification.
        if(Objects.nonNull(repeatsqllist)&&repeatsqllist.size()>0){
            for(Map<String,String> repeatsql:repeatsqllist) {
                for(String key:repeatsql.keySet()){
                    sbSuccess.append(key).append(",");
                }
            }
            sbSuccess.append(ResManager.loadKDString("该方案脚本已执行过，不能重复执行。",
                    "PortalSchemeListPlugin_3", BOS_PORTAL_PLUGIN));
        }
        List<Map<String,String>> errorlist = installmsgMap.get("errorlist");
        if(Objects.nonNull(errorlist)&&errorlist.size()>0){
            for(Map<String,String> error:errorlist) {
                for(String key:error.keySet()){
                    sbSuccess.append(key).append(",");
                }
            }
            sbSuccess.append(ResManager.loadKDString("发生错误，未生效。",
                    "PortalSchemeListPlugin_4", BOS_PORTAL_PLUGIN));
        }
        // The prefix is shown even when all three lists are empty or missing.
        this.getView().showTipNotification(sbSuccess.toString());
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tree control may be absent, so the listener is added only when it exists.
        TreeView tv = (TreeView) this.getControl(CTRL_TREEVIEW);
        if(tv != null){
            tv.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView treeView = (TreeView) this.getControl(CTRL_TREEVIEW);
        if(treeView!=null){
            // Focuses the root node so the tree opens on it.
            treeView.focusNode(this.getTreeModel().getRoot());
        }
        // When MainPageSchemeUtil.isIgnoreSql() is true the import item is hidden, since importing
        // runs scheme scripts.
        if(MainPageSchemeUtil.isIgnoreSql()){
            this.getView().setVisible(Boolean.FALSE,new String[]{IMPORTSCHEME});
        }
    }

    /**
     * 初始化树根和第一层节点，节点树型结构：根节点 -> 云 -> 应用 -> 方案
     */
    public void initializeTree(EventObject e) {
        // Builds the root and asks getChildNode for its children in one go, which also fills the
        // cloud/application map in the page cache.
        TreeNode root = this.getTreeModel().createRootNode();
        String rootId = root.getId();

        // getChildNode only returns clouds when this root id equals the fixed id it checks; any
        // other id gives an empty tree.
        List<TreeNode> forAddTreeNodes = getChildNode(rootId);
        root.addChildren(forAddTreeNodes);
        this.getTreeModel().setRoot(root);
        //展开树
        this.getTreeModel().setCurrentNodeId(root.getId());
    }

    /**
     * 生成下一层节点函数
     */
    public List<TreeNode> getChildNode(String curNodeId) {
        // Returns child nodes for one node id. The fixed id gives every cloud that has at least
        // one matching application, with its application nodes already attached. An id ending in
        // "#cloud" gives that cloud's applications. An id ending in "#app", or anything else,
        // gives none.
        List<TreeNode> forAddTreeNodes = new ArrayList<>();
        // 云 -> 应用 map
        Map<String, List<String>> cloudAppMap = new HashMap<>();

        // curNodeId为空或者传入再往下就是非法节点
        if(StringUtils.isEmpty(curNodeId)) {
            return new ArrayList<>();
        }

        // 主树所有应用
        List<String> allDistinctAppIdInScheme = new ArrayList<>(10);

        // The layout table is queried only for the root and cloud cases, because only they build
        // application nodes.
        if(curNodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689") || curNodeId.endsWith(NODESUFFIX_CLOUD)) {  //根节点、云节点
            allDistinctAppIdInScheme = getAllDistinctAppIdInScheme();
        }


        if(curNodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) { // 根节点返回所有云树
            // 获取最新的所有云并构造树
            DynamicObjectCollection allBizClouds = BizCloudServiceHelp.getAllBizClouds();
            // Fills cloudAppMap as a side effect while building the application nodes per cloud
            // id.
            Map<String, List<TreeNode>> cloudAppNodes = getCloudAppNodes(cloudAppMap, allDistinctAppIdInScheme);

            for(DynamicObject cloud:allBizClouds) {
                String cloudId = cloud.getString("id");
                String cloudName = cloud.getString("name");

                TreeNode cloudNode = new TreeNode();
                cloudNode.setParentid(curNodeId);
                String cloudNodeId = cloudId + NODESUFFIX_CLOUD;
                cloudNode.setId(cloudNodeId);
                cloudNode.setText(cloudName);

                List<TreeNode> appNodes = cloudAppNodes.get(cloudId);
                // Clouds without any eligible application are left out of the tree, so every cloud
                // node shown has children.
                if(appNodes == null || appNodes.size() == 0) {
                    continue;
                }
                cloudNode.addChildren(appNodes);

                forAddTreeNodes.add(cloudNode);
            }

            // pagecache保存下云+应用映射
            getPageCache().put(PGCACHE_CLOUDAPPMAP, SerializationUtils.toJsonString(cloudAppMap));

        } else if(curNodeId.endsWith(NODESUFFIX_CLOUD)) { // 云节点返回所有对应应用树
            // Strips the suffix: "123#cloud" gives cloud id "123".
            String cloudId = curNodeId.substring(0, curNodeId.indexOf('#'));

            List<String> appIds = new ArrayList<>();
            forAddTreeNodes = getAppNodes(cloudId, appIds, allDistinctAppIdInScheme);

            // Refreshing one cloud replaces only that cloud's entry in the cached map and keeps
            // the other clouds' entries.
            cloudAppMap = SerializationUtils.fromJsonString(getPageCache().get(PGCACHE_CLOUDAPPMAP), Map.class);
            cloudAppMap.put(cloudId, appIds);
            getPageCache().put(PGCACHE_CLOUDAPPMAP, SerializationUtils.toJsonString(cloudAppMap));

        } else if(curNodeId.endsWith(NODESUFFIX_APP)) { // 应用节点
            return new ArrayList<>();
        }

        return forAddTreeNodes;
    }

    // pageCache保存信息，返回值保存云+应用的map
    private Map<String, List<TreeNode>> getCloudAppNodes(Map<String, List<String>> cloudAppMap, List<String> allDistinctAppIdInScheme) {
        // Groups every application by the string form of its bizcloud value, then keeps only
        // visible ones with deploy status "2" that have at least one scheme. Every cloud gets an
        // entry in the returned map, even an empty one, but cloudAppMap only gets clouds with at
        // least one kept application.
        Map<String, List<TreeNode>> cloudAppNodes = new HashMap<>();

        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        if(allBizApps.size() == 0) {
            return cloudAppNodes;
        }

        Map<String, List<DynamicObject>> cloudAppDyObj = allBizApps.stream().collect(Collectors.groupingBy(appObj -> appObj.get("bizcloud").toString()));
        cloudAppDyObj.forEach((cloudId, appList) -> {
            List<String> appIds = new ArrayList<>();
            List<TreeNode> appTreeNodes = new ArrayList<>();

            appList.forEach(app -> {
                String appId = app.getString("id");
                String appName = app.getString("name");

                boolean visible = app.getBoolean("visible");
                String deployStatus = app.getString("deploystatus");
                // 非部署应用 或 非可见应用
                if(!visible || !"2".equals(deployStatus)) {
                    return;
                }

                // 方案中没有对应的应用而没有数据
                if(!allDistinctAppIdInScheme.contains(appId)) {
                    return;
                }

                TreeNode appNode = new TreeNode();
                // Node ids carry a suffix so getChildNode and generateTreeListFilter can tell
                // cloud nodes from application nodes by id alone.
                appNode.setParentid(cloudId + NODESUFFIX_CLOUD);
                appNode.setId(appId + NODESUFFIX_APP);
                appNode.setText(appName);
                appTreeNodes.add(appNode);
                appIds.add(appId);
            });
            if(appIds.size()>0){
                cloudAppMap.put(cloudId, appIds);
            }
            cloudAppNodes.put(cloudId, appTreeNodes);
        });

        return cloudAppNodes;
    }

    // 指定云下面的应用树
    private List<TreeNode> getAppNodes(String cloudId, List<String> appIds, List<String> allDistinctAppIdInScheme) {
        // Same eligibility rules as getCloudAppNodes, but for one cloud only; the kept ids are
        // also added to appIds when it is given, which lets the caller update the cached map.
        List<TreeNode> result = new ArrayList<>();

        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
        if(allBizApps.size() == 0) {
            return result;
        }

        for (DynamicObject app : allBizApps) {
            String appId = app.getString("id");
            String appName = app.getString("name");

            boolean visible = app.getBoolean("visible");
            String deployStatus = app.getString("deploystatus");
            // 非部署应用 或 非可见应用
            if(!visible || !"2".equals(deployStatus)) {
                continue;
            }

            // 方案中没有对应的应用而没有数据
            if(!allDistinctAppIdInScheme.contains(appId)) {
                continue;
            }

            TreeNode appNode = new TreeNode();
            appNode.setParentid(cloudId + NODESUFFIX_CLOUD);
            appNode.setId(appId + NODESUFFIX_APP);
            appNode.setText(appName);
            if(appIds != null) {
                appIds.add(appId);
            }
            result.add(appNode);
        }

        return result;
    }

    // 获取方案中有的去重的应用ID
    private List<String> getAllDistinctAppIdInScheme() {
        // Reads every distinct application id in the layout table and skips null or empty ones.
        // The handler returns null and collects rows into the captured list, so the result comes
        // from allAppIds, not from the query's return value.
        List<String> allAppIds = new ArrayList<>();
        String sql = "select distinct fbizappid from t_bas_mainpagelayout";

        DB.query(DBRoute.basedata, sql, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {

                while(rs.next()){
                    String appId = rs.getString("fbizappid");
                    if(StringUtils.isEmpty(appId)) {
                        continue;
                    }

                    allAppIds.add(appId);
                }

                return null;
            }

        });

        return allAppIds;
    }



    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // The event is marked cancelled and this plugin adds its own filter from the node id; if
        // no filter is built, none is added and the list is not narrowed by application.
        e.setCancel(true);
        QFilter subOrgFilter = generateTreeListFilter(e.getNodeId().toString());
        if(subOrgFilter != null) {
            e.addQFilter(subOrgFilter);
        }
    }

    /**
     * 初始化树型工具栏
     */
    public void initTreeToolbar(EventObject e) {
        // Hides the tree's button panel, so the tree offers no add, edit or delete buttons.
        this.getView().setVisible(false,new String[] { PNL_TREEBTN });
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        String curNodeId = (String) e.getNodeId();
        // Expanding or refreshing a node reuses getChildNode, so a cloud refresh also updates the
        // cached map.
        e.setChildNodes(this.getChildNode(curNodeId));
    }

    // 根据左侧选中节点构建右侧列表
    private QFilter generateTreeListFilter(String nodeId) {
        // An "#app" node filters on that single application. A "#cloud" node uses the application
        // ids cached for that cloud. Any other node, or a cloud missing from the cache, gives
        // null, so the list is not filtered by application.
        QFilter filter = null;

        if(StringUtils.isEmpty(nodeId)) {
            return filter;
        }

        // Relies on getChildNode having stored the map earlier; the map is read before the node
        // type is checked.
        Map<String, List<String>> cloudAppMap = SerializationUtils.fromJsonString(getPageCache().get(PGCACHE_CLOUDAPPMAP), Map.class);
        List<String> appIds = null;

        if(nodeId.endsWith(NODESUFFIX_APP)) {	// 应用节点
            // For "456#app" this gives application id "456".
            String appId = nodeId.substring(0, nodeId.indexOf('#'));
            appIds = new ArrayList<>();
            appIds.add(appId);
        } else if(nodeId.endsWith(NODESUFFIX_CLOUD)) {	// 云节点
            String cloudId = nodeId.substring(0, nodeId.indexOf('#'));
            appIds = cloudAppMap.get(cloudId);
        }

        if(appIds != null) {
            // Matches schemes whose bizapp value is in the list, for example ["456"] for one
            // application node.
            filter = new QFilter("bizapp", "in", appIds);
        }

        return filter;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Every list query also keeps only schemes whose ismultiorg value equals the mode string
        // from CardUtils.convertModeType.
        String modeType = CardUtils.convertModeType();
        e.getQFilters().add(new QFilter("ismultiorg", "=", modeType));
    }

    /**
     * 导出方案
     */
    private void exportScheme(Long pKkEY) {
        // Loads the scheme only to get its name, which becomes the download file name.
        String selectFields = "id,number,name,schemetype,bizapp";
        QFilter qId = new QFilter("id", "=", pKkEY);
        QFilter[] filters = {qId};
        DynamicObject protalSchemaObject = BusinessDataServiceHelper.loadSingle("portal_scheme", selectFields, filters);
        String zipName=protalSchemaObject.getString("name");
        String defaultAppVersion = "1.5.0";
        String defaultAppPackageName = "defaultAppPackage-dm";

        // A SHA-256 of a random UUID gives each export its own folder, so exports running at the
        // same time do not share files. The layout beneath is
        // <tmp>/KINGDEEDOWNLOAD/defaultAppPackage-dm/<hash>/datamodel/1.5.0/main/package.
        String defaultZipPath = LOCALPATH + File.separator + defaultAppPackageName + File.separator + ShaSignUtils.getSHA256StrJava1(UUID.randomUUID().toString());
        String defaultAppPath = defaultZipPath + File.separator + DATAMODEL + File.separator + defaultAppVersion
                + File.separator + "main";

        String selectCloudNum = "cloudNum";
        String selectAppNum="selectAppNum";
        String selectAppPath = defaultAppPath + File.separator + "package";
        List<String> sqlNameList = new ArrayList<String>();
        List<Long> listIds=new ArrayList<>(3);
        listIds.add(pKkEY);
        boolean hasXmlFlag = false;
        if (!listIds.isEmpty()) {
            // Writes the scheme files into the package folder and collects the generated SQL file
            // names in sqlNameList; the returned flag says whether an XML file was written and is
            // passed on to createAppXML.
            hasXmlFlag = AppPackageUtil.exportPageScheme(listIds, selectAppPath, sqlNameList);
        }
        // 生成方案的appXml和datamodelxml文件
        JSONArray dbschemaMsg = new JSONArray();
        JSONArray preinsdataMsg = new JSONArray();
        // Writes the datamodel and app descriptors; the app descriptor lists the SQL names
        // gathered above, so these calls must run after the scheme export.
        AppPackageUtil.createDataModelXML("", selectAppNum, selectCloudNum, defaultAppVersion, defaultZipPath);
        AppPackageUtil.createAppXML("", selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg, sqlNameList, hasXmlFlag);


        List<String> fileList = new ArrayList<>();
        String datamodelPath = defaultZipPath + File.separator + DATAMODEL;
        List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
        StringBuilder appRelPathBuilder = new StringBuilder();

        // Turns each file under datamodel into a path relative to it by cutting after the first
        // "datamodel". For example, ".../datamodel/1.5.0/main/x" becomes "/1.5.0/main/x". Any
        // existing filelist.txt is skipped so the list does not name itself.
        appSourceList.forEach(appSource -> {
            int datamodelIndex = appSource.indexOf(DATAMODEL);
            String appRelPath = appSource.substring(datamodelIndex + DATAMODEL.length());

            if (appRelPath.endsWith("filelist.txt")) {
                return;
            }

            appRelPathBuilder.append(appRelPath).append(System.lineSeparator());
        });

        String appInfoPath = datamodelPath + File.separator + "filelist.txt";
        // Writes the relative paths, one per line, into datamodel/filelist.txt before zipping, so
        // the list goes into the package.
        AppPackageUtil.createLogInfo(defaultZipPath, appRelPathBuilder.toString(), appInfoPath);

        //打包给客户的zip
        createDMZip(defaultZipPath, selectAppPath, defaultAppPackageName);

        //生成客户zip文件及下载地址
        createFileDownloadUrl(defaultZipPath, defaultAppPackageName, zipName);
        // Returns "success" to the parent view after every scheme export, even when a step above
        // reported an error.
        getView().returnDataToParent(SUCCESS_MSG);
    }


    private void createDMZip(String defaultZipPath, String selectAppPath, String defaultAppPackageName) {
        // Zips the work folder as "appPackageName-dm" with zipDMFile, then wraps that result into
        // the outer package zip named after defaultAppPackageName.
        String appPackageName = "appPackageName" + "-dm";
        AppPackageUtil.zipDMFile(defaultZipPath, appPackageName);
        List<String> appZipNames = new ArrayList<>();
        appZipNames.add(appPackageName);

        //打包后从原先的安装包生成的路径中删除方案文件夹
        String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
        InputStream appMD5Input = null;
        File selectAppFile = new File(selectAppPath);
        try {
            if (!selectAppFile.exists()) {
                selectAppFile.mkdirs();
            }
            //计算app文件的md5
            appMD5Input = new FileInputStream(dmPath);
            DigestUtils.md5Hex(appMD5Input);
            if (selectAppFile.exists()) {
                AppUtils.deleteKd(selectAppFile);
            }
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
            return;
        } finally {
            // The stream is closed on every path; a close failure is only logged, so it cannot
            // hide the original outcome.
            if (appMD5Input != null) {
                try {
                    appMD5Input.close();
                } catch (Exception excepiton) {
                    AppUtils.addLog("bos_devportal_bizapp", "io", excepiton.getMessage());
                }
            }
        }
        // Builds <work folder>/defaultAppPackage-dm.zip, the file that createFileDownloadUrl then
        // publishes.
        DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
    }


    private void createFileDownloadUrl(String defaultZipPath, String defaultAppPackageName, String zipName) {
        InputStream zipInput = null;
        InputStream input = null;
        try {
            String downloadPath = defaultZipPath + File.separator + defaultAppPackageName + ".zip";
            File downloadFile = new File(downloadPath);
            if (downloadFile.exists()) {
                input = new FileInputStream(downloadFile);
                // The buffer is sized by available() and only the number of bytes read is used,
                // for logging the size. For example, 1536 bytes divided by 1024 gives 1.5 and logs
                // "1.5kb". Dividing by 1024 always ends in a finite decimal, so divide without a
                // scale does not throw.
                byte[] b = new byte[input.available()];
                int len = input.read(b);
                BigDecimal zipBigDecimal = new BigDecimal(len);
                BigDecimal kbBigDecimal = new BigDecimal(1024);
                BigDecimal kb = zipBigDecimal.divide(kbBigDecimal);
                logger.info("安装包zip文件大小为：" + kb.setScale(1, BigDecimal.ROUND_HALF_UP) + "kb");
            }
            // Opened even when the existence check above failed; a missing file then raises
            // FileNotFoundException, which is shown as an error.
            zipInput = new FileInputStream(downloadPath);
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String dataFormat = sdf.format(date);
            // Saves the stream in the temporary file cache under "<scheme
            // name>-<yyyyMMddHHmmss>.zip" with 5000 as the last argument, and opens the returned
            // URL in the browser.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(zipName + "-" + dataFormat + ".zip",
                            zipInput, 5000);
            logger.info(url);
            this.getView().openUrl(url);
        } catch (FileNotFoundException e) {
            getView().showErrorNotification(e.getMessage());
        } catch (IOException e) {
            getView().showErrorNotification(e.getMessage());
        } finally {
            // Clears page-cache keys used by the export pages whether or not the upload worked.
            this.getPageCache().remove("schemaarray");
            this.getPageCache().remove("selecttreenodes");
            this.getPageCache().remove("leftroot");
            this.getPageCache().remove("detailerrorinfo");
            this.getPageCache().remove("appidsvalue");
            this.getPageCache().remove("selectappids");
            try {
                // Deletes this export's folder. It then removes the shared defaultAppPackage-dm
                // parent only when it has become empty, so another export still running keeps its
                // folder. Errors here are logged, not shown.
                File zipFile = new File(defaultZipPath);
                if (zipFile.exists()) {
                    AppUtils.deleteKd(zipFile);
                    String appNumberStr = LOCALPATH + File.separator + defaultAppPackageName;
                    File appNumberPath = new File(appNumberStr);
                    if (appNumberPath.listFiles().length == 0) {
                        boolean deleteFlag = appNumberPath.delete();
                        logger.info(String.format("delete Flag:%s", deleteFlag));
                    }
                }
            } catch (Exception ioExp) {
                AppUtils.addLog("bos_devportalexportPageScheme_bizapp", "io", ioExp.getMessage());
            } finally {
                // Both streams are closed last, in an inner finally, so a failed folder delete
                // still releases them.
                if (zipInput != null) {
                    try {
                        zipInput.close();
                    } catch (IOException e) {
                        logger.error("zipInput关闭异常");
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        logger.error("input关闭异常");
                    }
                }
            }
        }

    }

}
