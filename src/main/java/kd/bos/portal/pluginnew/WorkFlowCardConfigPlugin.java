/*
 * Configuration form for a workflow card. afterCreateNewData fills a tree with four root nodes
 * with ids "1" to "4", one per process status. click handles the two buttons. btn_ok returns the
 * focused node's id and text as wf_status and wf_status_name together with cardType
 * bos_card_workflow; these are the keys WorkFlowCardPlugin reads from its config map. btn_pre
 * returns event_rtn_addcard "5" to the parent and closes.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工作流配置界面
 * 
 */
public class WorkFlowCardConfigPlugin extends AbstractFormPlugin {
    
    @Override
    public void initialize() {
        super.initialize();
    }
    
    /**
     * 流程状态列表
     */
    public static final String TREE_WF_STATUS = "tree_wf_status";
    
    /**
     * 按钮
     */
    public static final String BTN_OK = "btn_ok";
    public static final String BTN_PRE = "btn_pre";
    
    public static final String WF_STATUS = "wf_status";
    public static final String WF_STATUS_NAME = "wf_status_name";
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {BTN_OK, BTN_PRE});
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView wfStatusTree = (TreeView)this.getControl(TREE_WF_STATUS);
        // An empty parent id makes each node a root. Ids "1" to "4" must match the keys of
        // mapTaskType in WorkFlowCardPlugin, which turns them into task types.
        wfStatusTree.addNode(new TreeNode("", "1", ResManager.loadKDString("待办任务", "WorkFlowCardConfigPlugin_0", BOS_PORTAL_PLUGIN, new Object[0])));// "待办任务"
        wfStatusTree.addNode(new TreeNode("", "2", ResManager.loadKDString("已办任务", "WorkFlowCardConfigPlugin_1", BOS_PORTAL_PLUGIN, new Object[0])));// "已办任务"
        wfStatusTree.addNode(new TreeNode("", "3", ResManager.loadKDString("在办申请", "WorkFlowCardConfigPlugin_2", BOS_PORTAL_PLUGIN, new Object[0])));// "在办申请"
        wfStatusTree.addNode(new TreeNode("", "4", ResManager.loadKDString("已办申请", "WorkFlowCardConfigPlugin_3", BOS_PORTAL_PLUGIN, new Object[0])));// "已办申请"
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String ctrlKey = ctrl.getKey();
        switch (ctrlKey) {
            case BTN_PRE:
                Map<String, Object> returnMapPre = new HashMap<String, Object>();
                // The parent receives "5" under event_rtn_addcard when the user goes back; the
                // parent decides what it means.
                returnMapPre.put("event_rtn_addcard", "5");
                this.getView().returnDataToParent(returnMapPre);
                this.getView().close();
                
                break;
            case BTN_OK:
                // 获取选中的状态
                TreeView wfStatusTree = (TreeView)this.getControl(TREE_WF_STATUS);
                // The choice is the tree's focused node. With none focused, a tip is shown and the
                // form stays open.
                Map<String, Object> focusNodeMap = wfStatusTree.getTreeState().getFocusNode();
                if (focusNodeMap == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择流程状态", "WorkFlowCardConfigPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));// "请选择流程状态"
                    break;
                }
                // Choosing the second node yields wf_status "2"; its localized text becomes the
                // status label shown on the card.
                String statusType = (String)focusNodeMap.get("id");
                String statusName = (String)focusNodeMap.get("text");
                Map<String, Object> returnMap = new HashMap<String, Object>();
                returnMap.put("cardType", "bos_card_workflow");
                returnMap.put(WF_STATUS, statusType);
                returnMap.put(WF_STATUS_NAME, statusName);
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
                break;
            default:
                break;
        }
    }

}
