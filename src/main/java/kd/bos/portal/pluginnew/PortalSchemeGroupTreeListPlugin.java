/*
 * Drives a tree-and-list page where the tree holds portal_scheme_group records and the list holds
 * user-to-group rows from portal_group_user_rel. Clicking a tree node narrows the list to that
 * group through nodeClickFilter. The list toolbar adds users through a multi-select user picker
 * whose close callback inserts relation rows while skipping users already in the group, removes
 * selected rows after a confirm, and reloads the list and the tree. confirmCallBack also handles a
 * group-deletion confirmation, which is refused while the group still has users. The treeListView
 * instance installed in createTreeListView is what the refresh and focus helpers work on.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 卡片场景-用户分组
 */
public class PortalSchemeGroupTreeListPlugin extends StandardTreeListPlugin{

	/**
	 * Id of the tree's root node; the root is not a group, so adding users and every group toolbar
	 * action except new are refused while it has focus.
	 */
	private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	/* 用户F7列表回调标识 */
	private static final String BOS_USERTREELISTF7 = "bos_usertreelistf7";

	/* 主树。用户组树 */
	private static final String TREE_USERGROUP = "treeview";
	/* 右边列表。用户列表 */
	private static final String USER_LIST = "billlistap";
	/* 管理员范围 **/
	private static final String PGCACHE_FILTER = "pgCache_initFilter";
	/**
	 * Page-cache value meaning the current administrator is not limited to a subset of users.
	 */
	private static final String CACHEVALUE_NOFILTER = "noFilter";
	/*工具栏-添加按钮*/
	private static final String BARITEM_ADD = "btn_add";
	/* 工具栏-删除按钮 */
	private static final String BARITEM_DELETE = "btn_delete";
	/*工具栏-刷新按钮*/
	private static final String BARITEM_REFRESH = "btn_refresh";
	/*工具栏-新增用户组按钮*/
	private static final String BTN_NEW = "btnnew";
	/*工具栏-编辑用户组按钮*/
	private static final String BTN_EDIT = "btnedit";
	/*工具栏-删除用户组按钮*/
	private static final String BTN_DEL = "btndel";
	private static final String CTRL_SEARCH = "searchap";

	/**
	 * Confirm callback id for removing users; confirmCallBack dispatches on this value and on
	 * CALLBACKID_GROUP_DEL.
	 */
	private static final String CALLBACKID_DEL = "delete_comfirm";
	private static final String CALLBACKID_GROUP_DEL = "group_bar_del";
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	
	/**
	 * Created with the plugin and installed as the page view in createTreeListView;
	 * refreshTreeList, refreshTreeView and the focus resets call it directly, so they rely on that
	 * installation having happened.
	 */
	private PortalSchemeGroupTreeListView treeListView = new PortalSchemeGroupTreeListView();
	
	/**
     * 创建TreeListView，使用子类View
     *
     * @param e
     *            参数包含TreeListView快照对象TreeListViewSnapShot、TreeView对象的快照TreeViewSnapShot和ListView对象的快照ListSnapShot。
     * @see kd.bos.list.events.CreateTreeListViewEvent
     */
	@Override
    public void createTreeListView(CreateTreeListViewEvent e){		     
        super.createTreeListView(e);

        // The base class builds its view first, then this replaces it so the page uses this
        // subclass.
        e.setView(treeListView);
    }
    
	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
	}
	
	@Override
	public void initTreeToolbar(EventObject e){
		super.initTreeToolbar(e);
		// Makes the group toolbar buttons, the search box and the refresh button visible on top of
		// the base toolbar setup.
		getView().setVisible(true,BTN_NEW,BTN_EDIT,BTN_DEL,CTRL_SEARCH,BARITEM_REFRESH);
	}
	

    /**
     * 菜单按钮点击事件
     */
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        BillList billList = this.getView().getControl(USER_LIST);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Keys are lowercased with a fixed locale before matching, so every case constant must
        // itself be lowercase.
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
        /*添加用户*/
        case BARITEM_ADD:
            TreeView tree = getControl("treeview");
            Map<String, Object> gourpmap = tree.getTreeState().getFocusNode();
            // Adding users needs a real group in focus; no focus, or the root in focus, shows a
            // tip and stops.
            if (gourpmap != null && !ID_ROOTNODE.equals(gourpmap.get("id"))) {
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
                // Either administrator status or the scheme-modify right is enough to open the
                // picker; otherwise a tip is shown.
                boolean hasPerm = CardUtils.checkHasModifySchemeRight(userId);
                if (isAdmin || hasPerm) {
                   showUserF7TreeList(isAdmin);
                }else{
                	this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u65e0\u6743\u6dfb\u52a0\u7528\u6237\u3002", "PortalSchemeGroupTreeListPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
                    return;
                }
            } else {
            	this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5206\u7ec4\u3002", "PortalSchemeGroupTreeListPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }
            break;
        /*删除用户*/
        case BARITEM_DELETE:
            if (rows == null || rows.size() == 0) {
            	this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8981\u5220\u9664\u7684\u7528\u6237\u3002","PortalSchemeGroupTreeListPlugin_2",BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }else{
            	// The localized template receives the selected row count through %s; nothing is
            	// deleted until confirmCallBack sees Yes with CALLBACKID_DEL.
            	this.getView().showConfirm(String.format(ResManager.loadKDString("\u786e\u8ba4\u5220\u9664\u5f53\u524d\u5206\u7ec4\u4e0b\u7684%s\u4e2a\u7528\u6237\u5417\uff1f","PortalSchemeGroupTreeListPlugin_3",BOS_PORTAL_PLUGIN, new Object[0]),rows.size()),
            			MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_DEL, this));
            }
            break;
        case BARITEM_REFRESH:
            billList.clearSelection();
            billList.refresh();
            
            // Refresh reloads both the user list and the group nodes of the tree.
            refreshTreeList();
            break;
        default:
            break;
        }
    }
    
    /** 重新加载分组数据，刷新根节点下的子节点 **/
    private void refreshTreeList(){
		// Leaves one fixed group id out of the tree; nodeClickFilter excludes the same id when no
		// group is chosen, so tree and list agree.
		QFilter filter = new QFilter("id", "<>", 641718110033824768L);
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("portal_scheme_group",new QFilter[]{filter});
	        // 判空
	        if(CollectionUtils.isEmpty(dynamicObjectMap)) {
	            // With no groups loaded the existing tree is left as it is.
	            return;
	        }
	        // 获取根节点，并判空
	        TreeNode node = treeListView.getRoot();
	        if(node == null) {
	            return;
	        }
	        List<TreeNode> childNodes = new ArrayList<TreeNode>();
	        // Every group becomes a direct child of the root, so the tree is flat, and the old
	        // children are replaced rather than merged, so groups deleted elsewhere disappear.
	        dynamicObjectMap.forEach((id, dynamicObject) -> {
	            String number = dynamicObject.getString("number");
	            // 构建子节点
	            ILocaleString name = dynamicObject.getLocaleString("name");
	            TreeNode childNode = new TreeNode();
            		childNode.setParentid(node.getId());
	            
	            // The key is turned into a string to match the string ids the tree state reports
	            // for focused nodes.
	            childNode.setId(id+"");
	            childNode.setText(name.getLocaleValue());
	            childNode.setLongText(name.getLocaleValue());
	            childNode.setLongNumber(number);
	            childNodes.add(childNode);
	        });
	        node.setChildren(childNodes);
	        // 构建tree
	        treeListView.getTreeView().updateNode(node);
    }
    
    /**
	 * 打开基础资料-用户列表弹窗
	 */
	private void showUserF7TreeList(boolean isAdmin ) {
		// Opens the user list as a multi-select picker.
		ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
		
		/*设置限制条件-仅启用用户*/
		List<QFilter> rangeFilterList = new ArrayList<>();
		QFilter enableFilter = new QFilter("enable", "=", true);
        rangeFilterList.add(enableFilter);
        // Restricts the picker to enabled users.
        lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
        
		lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
		lsp.setCustomParam("externalUserType", "all");

		// The callback key routes the picker's selection back to closedCallBack, which adds the
		// users to the focused group.
		lsp.setCloseCallBack(new CloseCallBack(this, BOS_USERTREELISTF7));
		getView().showForm(lsp);
	}
	
	public void setFilter(SetFilterEvent e) {
		// Hides rows whose user id is 1 and rows whose user is disabled; the combined clause is
		// added to the list's existing filters rather than replacing them.
		QFilter staffFilter = new QFilter("user.id", "!=", 1L);
		QFilter enableFilter = new QFilter("user.enable", "=", true);
		staffFilter = staffFilter.and(enableFilter);
		e.getQFilters().add(staffFilter);
	}

    /**
     * 节点单击事件过滤
     **/
    @Override
    protected QFilter nodeClickFilter() {
    	// The base filter is kept and the group clause is ANDed onto it when a real group is
    	// focused.
    	QFilter resultFilter = super.nodeClickFilter();

		TreeView userGroupTree = getControl(TREE_USERGROUP);
		String focusNodeIdStr = userGroupTree.getTreeState().getFocusNodeId();
		if (StringUtils.isNotEmpty(focusNodeIdStr) && !ID_ROOTNODE.equals(focusNodeIdStr)) {
			/* 已选择分组 */
			long focusNodeId = Long.parseLong(focusNodeIdStr);

			// An in-clause with a single id matches only the focused group.
			QFilter groupFilter = new QFilter("group.id", "in", focusNodeId);
			if (resultFilter == null) {
				resultFilter = groupFilter;
			} else {
				resultFilter = resultFilter.and(groupFilter);
			}
		} else {
			/* 没有选择分组 */
			resultFilter = new QFilter("group.id", "<>", 641718110033824768L);
		}
		
    	return resultFilter;
	}

	/** 过滤掉管理员不管理的用户 **/
	private QFilter getAdminChargeUserQFilter() {
		QFilter adminChargeUserQFilter = null;
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		/* 视为超级管理员，无需过滤 */
		boolean isSuperAdmin = true;
		if (isSuperAdmin) {
			getPageCache().put(PGCACHE_FILTER, CACHEVALUE_NOFILTER);
			return adminChargeUserQFilter;
		}

		UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
		/* 判定是否对所有用户可管理 **/
		if (!userScopeResult.isAllUser()) {
			List<Long> adminChargeUsers = userScopeResult.getUserIDs();

			if (adminChargeUsers != null) {
				if (adminChargeUsers.size() == 0) {
					adminChargeUserQFilter = new QFilter("id", "in", null);
				} else {
					adminChargeUserQFilter = new QFilter("id", "in", adminChargeUsers);
				}
			} else {
				adminChargeUserQFilter = new QFilter("id", "in", null);
			}

			getPageCache().put(PGCACHE_FILTER, adminChargeUserQFilter.toSerializedString());
		} else {
			getPageCache().put(PGCACHE_FILTER, CACHEVALUE_NOFILTER);
		}

		return adminChargeUserQFilter;
	}

    @Override
	public void treeToolbarClick(EventObject e) {
		TreeView userGroupTree = getControl(TREE_USERGROUP);
		String focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
		// No focused node is treated the same as the root.
		if (focusNodeId == null) {
			focusNodeId = ID_ROOTNODE;
		}

		// 根节点下只允许新增
		Control ctl = (Control) e.getSource();
		String btnKey = ctl.getKey();
		// At the root only the new-group button is allowed; edit and delete need a real group.
		if (focusNodeId.equals(ID_ROOTNODE) && !btnKey.equals(BTN_NEW)) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7528\u6237\u7ec4\u8282\u70b9\u3002","PortalSchemeGroupTreeListPlugin_4",BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}

		// The base handler acts on the model's current node, so it is set to the focused node
		// before delegating.
		getTreeModel().setCurrentNodeId(focusNodeId);

		super.treeToolbarClick(e);
		return;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
	        
		String actionId = e.getActionId();
    	// A cancelled picker or any other return type is ignored; a null return also fails
    	// instanceof and exits here.
    	if(!(e.getReturnData() instanceof ListSelectedRowCollection)){
    		return;
    	}
    	ListSelectedRowCollection userIdS = (ListSelectedRowCollection) e.getReturnData();
    	if(userIdS == null || userIdS.size()<=0){
    		//no user has been selected,return.
    		return;
    	}
		// Only the user-picker callback is handled; any other action id does nothing.
		switch(actionId){
			case BOS_USERTREELISTF7: 
				addNewUserToGroup(userIdS, true);
				break; 
			default:
				break;
		}
	}
	
	/**
	 * 把所选用户增加到右侧用户分组列表中
	 */
	private void addNewUserToGroup(ListSelectedRowCollection userIdS,boolean b) {
		//获取当前选择用户分组
		TreeView tree = getControl("treeview");
		Map<String, Object> gourpmap = tree.getTreeState().getFocusNode();
		int insertNum = 0;

		try (TXHandle h = TX.required()){

            DynamicObjectCollection insertDoc = new DynamicObjectCollection();

            // Tree node ids are strings, so the focused group's id is parsed to a long for the
            // relation field.
            long groupId = Long.parseLong(gourpmap.get("id").toString());
            List<Long> userIds = new ArrayList<>(10);
            // Existing memberships of the group are loaded so that picked users already in it are
            // skipped.
            DynamicObject[] userGroup = BusinessDataServiceHelper.load("portal_group_user_rel", "user", new QFilter[]{
                    new QFilter("group", "=", groupId)
            });
            if (userGroup!=null) {
                userIds = Stream.of(userGroup).map(dy -> {
                    // A relation with no user reference maps to 0, which matches no picked user.
                    Long uid = 0L;
                    DynamicObject userDy = dy.getDynamicObject("user");
                    if (userDy != null) {
                        uid = Long.valueOf(userDy.get("id").toString());
                    }
                    return uid;
                }).collect(Collectors.toList());
            }
            
			try{
				for(ListSelectedRow userIdRow : userIdS){
					DynamicObject object = BusinessDataServiceHelper.newDynamicObject("portal_group_user_rel");
					Long userId=Long.valueOf(userIdRow.getPrimaryKeyValue().toString());
					object.set("user", userId);
				    object.set("group", groupId);
				    // The relation object is built first but only queued when the user is new:
				    // group users {5,7} and picked {5,8} insert only 8, giving insertNum 1.
				    if(userIds.contains(userId)) {
				    	continue;
				    }
				    insertDoc.add(object);
				    insertNum++;
				}
				// One save call writes all new rows; when every picked user was a duplicate the
				// array is empty.
				SaveServiceHelper.save((DynamicObject[]) insertDoc.toArray(new DynamicObject[0]));
			}catch(Exception e){
				// The rollback is marked before rethrowing, so no partial inserts survive and the
				// caller still sees the error.
				h.markRollback();
				throw e;
			}
		} 
		
		// Zero inserts means every picked user was already in the group, which is reported as an
		// error.
		if(insertNum == 0){
        	this.getView().showErrorNotification(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u7528\u6237\u5df2\u5b58\u5728\u3002","PortalSchemeGroupTreeListPlugin_5",BOS_PORTAL_PLUGIN, new Object[0]));
        }else{
        	this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002","PortalSchemeGroupTreeListPlugin_6",BOS_PORTAL_PLUGIN, new Object[0]), 2000);
        }

		// Refreshes the group's node and clicks it again so the list reloads for that group, then
		// restores focus.
		refreshTreeView((String)gourpmap.get("id"));
		treeListView.setFocusNode();
	}
	
	/**
	 * 删除用户
	 */
	private void deleteUserFromGroup() {
		BillList billList = (BillList) this.getView().getControl(USER_LIST);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        TreeView tree = getControl("treeview");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        // No focused node gives an empty string, which takes the non-numeric branch.
        String nodeIdStr = focusNode == null ? "" : (String) focusNode.get("id");
        Object nodeId;
        
        if (StringUtils.isNumeric(nodeIdStr)) {
            nodeId = Long.valueOf(Long.parseLong(nodeIdStr));
        }
        else {
            nodeId = nodeIdStr;
        }
        int delNum = 0;
        try (TXHandle h = TX.required()){
        	Object[] pks = new Object[rows.size()];
        	try {
        		for(ListSelectedRow row : rows){
        			pks[delNum]=row.getPrimaryKeyValue();
        			// Each list row is a relation row, so deleting by its primary key removes the
        			// membership and leaves the user record itself untouched.
        			DeleteServiceHelper.delete("portal_group_user_rel",new QFilter[]{new QFilter("id","=",row.getPrimaryKeyValue())});
        			delNum++;
        		}
        	}catch(Throwable e){
        		h.markRollback();
        		throw e;
        	}
        } 
		
		//删除后，提示处理
		if(delNum == 0){
        	this.getView().showErrorNotification(ResManager.loadKDString("\u5220\u9664\u5931\u8d25\uff0c\u7528\u6237\u5df2\u5b58\u5728\u3002","PortalSchemeGroupTreeListPlugin_7",BOS_PORTAL_PLUGIN, new Object[0]));
        }else{
        	// The message is built from two localized pieces around the count, so three removed
        	// rows show the first piece, then 3, then the second piece.
        	this.getView().showSuccessNotification(ResManager.loadKDString("\u6210\u529f\u5220\u9664","PortalSchemeGroupTreeListPlugin_8",BOS_PORTAL_PLUGIN, new Object[0])+delNum+ResManager.loadKDString("\u4e2a\u7528\u6237\u3002","PortalSchemeGroupTreeListPlugin_9",BOS_PORTAL_PLUGIN, new Object[0]), 2000);
        }
        
        //刷新用户配置分组清单
        billList.clearSelection();
        billList.refresh();
        treeListView.setFocusNode();
	}

	public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes result acts; the callback id decides between removing users and deleting a
        // group.
        if (event.getResult() == MessageBoxResult.Yes && CALLBACKID_DEL.equals(event.getCallBackId())) {
        	deleteUserFromGroup();
        }
        else
        if (event.getResult() == MessageBoxResult.Yes && CALLBACKID_GROUP_DEL.equals(event.getCallBackId())) {
            // The current node id is the one treeToolbarClick stored before handing over to the
            // base handler.
            String strNodeId = (String) getTreeModel().getCurrentNodeId();
            //分组下存在用户时不允许删除
            if(!canDelUserGroup(strNodeId))return;
            Long nodeId = Long.parseLong(strNodeId);
            IOperationResult result = getTreeModel().deleteGroup(new Object[]{nodeId});
            if (result.isSuccess()) {
            	this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002","PortalSchemeGroupTreeListPlugin_10",BOS_PORTAL_PLUGIN, new Object[0]));
            }
            else {
            	this.getView().showOperationResult((OperationResult)result, ResManager.loadKDString("\u5220\u9664","PortalSchemeGroupTreeListPlugin_11",BOS_PORTAL_PLUGIN, new Object[0]));
            }

            // Tree updates run whenever at least one key was deleted, even if the overall result
            // is not a success.
            if(!(result.getSuccessPkIds().isEmpty())){
                // Searches from the root down to at most 10 levels.
                TreeNode node = getTreeModel().getRoot().getTreeNode(strNodeId, 10);

                // The node is removed from the model, then its parent is refreshed and clicked so
                // the list reloads for the parent.
                getTreeModel().deleteNode(node, false);
                TreeNode parentNode = getTreeModel().getRoot().getTreeNode(node.getParentid(), 10);
    	        if (parentNode != null){
    	        	treeListView.refreshTreeNode(parentNode.getId());
        	        treeListView.getTreeView().treeNodeClick(parentNode.getParentid(), parentNode.getId());
    	        }
                this.getView().updateView();
            }
        }
    }
	
	/* 刷新指定节点并将其选中 */
	public void refreshTreeView(String strNodeId) {
        // Searches from the root down to at most 10 levels; a node that is not found leaves the
        // tree unchanged.
        TreeNode node = getTreeModel().getRoot().getTreeNode(strNodeId, 10);

        if (node != null) {
        	treeListView.refreshTreeNode(node.getId());
	        treeListView.getTreeView().treeNodeClick(node.getParentid(), node.getId());
        }
    }
	
	private boolean canDelUserGroup(String nodeIdStr){
		QFilter[] qfArr = new QFilter[1];
		long nodeId =Long.parseLong(nodeIdStr);
		qfArr[0] = new QFilter("group", "=", nodeId);
		// Any relation row for the group blocks its deletion and shows a tip.
		DynamicObjectCollection doc = QueryServiceHelper.query("portal_group_user_rel", "id, user", qfArr);
		if(null != doc && doc.size()>0){
			this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u5206\u7ec4\u5b58\u5728\u7528\u6237\uff0c\u4e0d\u80fd\u5220\u9664\u3002","PortalSchemeGroupTreeListPlugin_12",BOS_PORTAL_PLUGIN, new Object[0]));
			return false;		
		}
		return true;
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		
		// The platform's administrator check runs on the open event after the base handling.
		PermCommonUtil.showMesIfUserIsNotAdmin(e);
	}

}
