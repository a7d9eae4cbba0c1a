/*
 * Builds the left-hand tree of a list page from the portal_scheme_group entity and hands its setup
 * and toolbar clicks to the list plugins. initialize registers this view with the plugin proxy,
 * wires the toolbar buttons, and gets the tree model from getTreeModel, which creates and caches
 * it in the inherited field on first use. If the model has no root, plugins build one;
 * custom-parameter and toolbar events then fire and one fixed id is filtered out. click forwards
 * every toolbar click to the proxy, while refreshTreeNode and setFocusNode push node changes to
 * the client and restore focus from the saved tree state.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

/**
 * 门户方案列表插件
 * 
 */
public class PortalSchemeGroupTreeListView extends AbstractTreeListView implements ClickListener {
    /**
     * Set in initialize; click and the plugin-built root depend on it, so initialize must run
     * before any toolbar click arrives.
     */
    private ListViewPluginProxy pluginProxy;

    //响应区域注册
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);

        this.pluginProxy = ((ListViewPluginProxy) view.getService(FormViewPluginProxy.class));
        // Lets list plugins reach this tree view back through the proxy, for example to call
        // refreshTreeNode after editing a group.
        this.pluginProxy.setTreeListView(this);

        // Keys with no matching control on the form are skipped by addButtonClickListener.
        addButtonClickListener(new String[]{"btnnew", "btnedit", "btndel"});

        // 获取treeModel和root
        this.treeModel = getTreeModel();
        root = this.treeModel.getRoot();

        // 如果没有设置根节点，则由插件初始化树
        if (root == null) {
            // Plugins get the chance to build the root only when the model has none; the result is
            // re-read from the model and added to the client tree only if a plugin actually set
            // one.
            pluginProxy.fireInitializeTree();
            root = this.treeModel.getRoot();
            if (root != null) {
                tv.addNode(root);
            }

            this.treeModel.setRoot(root);
        }
        //设置树列表自定义过滤条件
        this.pluginProxy.fireSetCustomerParam();
        //初始化左侧树列表工具栏菜单
        pluginProxy.fireInitTreeToolbar();

        // Keeps one fixed group id out of every tree query; the save-as dialog filters its group
        // picker by the same id, so that group is neither shown nor selectable.
        getTreeModel().getTreeFilter().add(new QFilter("id","<>",641718110033824768L));
    }

    /**
     * 注册事件
     * @param ctlKeys
     */
    private void addButtonClickListener(String... ctlKeys) {
        for (String ctlKey : ctlKeys) {
            Button btn = (Button) view.getControl(ctlKey);
            if (btn != null)
                btn.addClickListener(this);
        }
    }

    //响应点击
    public void click(EventObject e) {
        pluginProxy.fireTreeToolbarClick(e);
    }

    //刷新节点 子节点为0时删除节点的children属性
    public void refreshTreeNode(String nodeId) {
        // The node is looked up from the root with a depth argument of 20; an id that is not found
        // leaves the tree untouched.
        TreeNode node = getRoot().getTreeNode(nodeId, 20);
        if (node == null)
            return;
        List<TreeNode> childNodes = node.getChildren();
        // An empty child list is replaced with null so the node goes to the client without a
        // children list; a non-empty list or an existing null is left as is.
        if ((childNodes != null) && (childNodes.size() == 0)) {
            node.setChildren(null);
        }
        getTreeView().updateNode(node);
        // Focus is re-applied only when the focused node is a direct child of the refreshed node;
        // childNodes still points at the old list, so a node whose empty list was just nulled
        // never matches.
        Map focusNodeMap = getTreeView().getTreeState().getFocusNode();
        if ((focusNodeMap != null) && (focusNodeMap.size() > 0)) {
            String focusNodeId = focusNodeMap.get("id").toString();
            TreeNode focusNode = getRoot().getTreeNode(focusNodeId, 20);
            if ((childNodes != null) && (childNodes.contains(focusNode))) {
                getTreeView().focusNode(focusNode);
            }
        }
    }

    //设置焦点节点
    public void setFocusNode() {
        Map focusNodeMap = getTreeView().getTreeState().getFocusNode();
        if ((focusNodeMap != null) && (focusNodeMap.size() > 0)) {
            String focusNodeId = focusNodeMap.get("id").toString();
            TreeNode focusNode = getRoot().getTreeNode(focusNodeId, 20);
            if (focusNode != null) {
                getTreeView().focusNode(focusNode);
            }
        }
    }

    //TreeListModel
    public ITreeModel getTreeModel() {
        // Created once per view and then reused; binding it to the page id, page cache and the
        // same plugin proxy lets the tree state survive later requests on the page.
        if (this.treeModel == null) {
            //可以指定具体Portal_scheme_group 实体
            MainEntityType groupType = EntityMetadataCache.getDataEntityType("portal_scheme_group");
            this.treeModel = new TreeListModel(this.view.getPageId(), groupType);
            IPageCache pageCache = (IPageCache) this.view.getService(IPageCache.class);
            ((TreeListModel) this.treeModel).setCache(pageCache);
            ((TreeListModel) this.treeModel).setPluginProxy((ListViewPluginProxy) this.view.getService(FormViewPluginProxy.class));
        }
        return this.treeModel;
    }
}
