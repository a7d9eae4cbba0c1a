/*
 * Fills the theme preview form with sample data: a three-level tree in "treeviewap" and twenty
 * rows in the "entryentity" grid, both made once in afterCreateNewData. Captions come from
 * language resources, so the preview shows localized text.
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class BaseThemePreviewPlugin extends AbstractFormPlugin {

    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * 定义树每一层级应该有多少个节点
     */
    private static List<Integer> treeNodeCount = Arrays.asList(4, 2, 3);

    private String getTreeName(){
        // "树"
        return ResManager.loadKDString("树", "BaseThemePreviewPlugin_0", BOS_PORTAL_PLUGIN);
    }

    private String linkString(){
        // "链接"
        return ResManager.loadKDString("链接", "BaseThemePreviewPlugin_2", BOS_PORTAL_PLUGIN);
    }

    private String centerString(){
        // "居中内容"
        return ResManager.loadKDString("居中内容", "BaseThemePreviewPlugin_3", BOS_PORTAL_PLUGIN);
    }

    private String leftString(){
        // "居左内容"
        return ResManager.loadKDString("居左内容", "BaseThemePreviewPlugin_4", BOS_PORTAL_PLUGIN);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initTreeNode();
        initTable();
    }

    private void initTreeNode() {
        TreeView treeView = getControl("treeviewap");
        // Without the tree control only the tree step is skipped; the table is still filled.
        if (treeView == null) {
            return;
        }
        List<TreeNode> nodes = buildTreeNode("", "", 0);
        treeView.addNodes(nodes);
        // Ids follow buildTreeNode's pattern. "1-2" is the second child of "1"; its three children
        // are checked, and "1-2" is focused and expanded.
        treeView.checkNode(new TreeNode("1-2", "1-2-1", ""));
        treeView.checkNode(new TreeNode("1-2", "1-2-2", ""));
        treeView.checkNode(new TreeNode("1-2", "1-2-3", ""));
        treeView.focusNode(new TreeNode("1", "1-2", ""));
        treeView.expand("1-2");
    }

    private List<TreeNode> buildTreeNode(String parentId, String id, int index) {
        // Each call makes treeNodeCount.get(index) siblings and recurses with the new node's id as
        // both parent and prefix. Trace from ("", "", 0): roots "1" to "4", then "1-1" and "1-2",
        // then "1-2-1" to "1-2-3". Recursion stops at the last index.
        int count = treeNodeCount.get(index);
        List<TreeNode> nodes = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            /**
             * 进入2级目录之后，各目录之间用 - 隔开
             */
            String splitStr = "";
            if (StringUtils.isNotEmpty(id)) {
                splitStr = "-";
            }
            String nodeId = id + splitStr + i;
            TreeNode node = new TreeNode(parentId, nodeId, getTreeName() + nodeId);
            nodes.add(node);
            if (index < treeNodeCount.size() - 1) {
                node.addChildren(buildTreeNode(nodeId, nodeId, index + 1));
            }
        }
        return nodes;
    }

    /**
     * 初始化表格数据
     */
    private void initTable() {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();

        // The batch creation runs inside the model's init block, and updateView then refreshes the
        // grid. Rows get the link caption with 1 to 20 appended, the left and center captions, and
        // a fixed amount in righttitle.
        model.beginInit();
        //批量创建数据。
        TableValueSetter vs = new TableValueSetter();
        vs.addField("link");
        vs.addField("lefttitle");
        vs.addField("centertitle");
        vs.addField("righttitle");
        for (int i = 1; i <= 20; i++) {
            vs.addRow(new Object[]{linkString() + i, leftString(), centerString(),
                268000.00});
        }

        model.batchCreateNewEntryRow(ENTRYENTITY, vs);

        model.endInit();
        getView().updateView(ENTRYENTITY);
    }

}
