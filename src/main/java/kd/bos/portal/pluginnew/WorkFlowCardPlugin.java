/*
 * Portal card showing how many workflow tasks the current user has in one configured status.
 * initialize builds mapTaskType, which maps status ids "1" to "4" to task-type names, and sets a
 * localized default title. refreshCard reads wf_status and wf_status_name from the config, shows
 * the name and shows the count returned by WorkflowServiceHelper. Clicking the count label opens
 * the wftask app on the page for that task type through OpenPageUtils.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class WorkFlowCardPlugin extends GridCardPlugin{

    /**
     * 控件名称
     */
    public static final String LBL_WF_STATUS = "label_wf_status";// 流程状态名称
    public static final String LBL_WF_NUM = "label_num";// 流程对应状态的数量

    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * Per-instance lookup filled in initialize; refreshCard and showTaskForm both resolve the
     * configured status through it.
     */
    private Map<String, String> mapTaskType = null;
    @Override
    public void initialize() {
        super.initialize();
        if(mapTaskType == null){
            mapTaskType = new HashMap<String, String>();
            mapTaskType.put("1", "toHandle");
            mapTaskType.put("2", "handled");
            mapTaskType.put("3", "toApply");
            mapTaskType.put("4", "applyed");
        }

        // The default title holds the same localized text for zh_CN and zh_TW; it is then
        // converted to a plain value and to a map-entry string form.
        lstrDefaultTitle = new LocaleString();
        lstrDefaultTitle.setItem("zh_CN", ResManager.loadKDString("流程信息", "WorkFlowCardPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
        lstrDefaultTitle.setItem("zh_TW", ResManager.loadKDString("流程信息", "WorkFlowCardPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
        TITLE_DEFAULT = lstrDefaultTitle.getLocaleValue();
        TITLE_MAPENTRYSTR_DEFAULT = CardUtils.getMapEntryStrFromLocaleString (lstrDefaultTitle);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label lab_num = this.getControl(LBL_WF_STATUS);
        // Both labels get click listeners, but click acts only on the count label.
        lab_num.addClickListener(this);
        Label lab_fieldName = this.getControl(LBL_WF_NUM);
        lab_fieldName.addClickListener(this);
    }

    @Override
    protected void refreshCard(Map<String, String> allConfigMap) {
        super.refreshCard(allConfigMap);
        String statusNum = allConfigMap.get("wf_status");
        String statusName = allConfigMap.get("wf_status_name");
        // 刷新配置的流程状态
        Label lblStatus = this.getControl(LBL_WF_STATUS);
        lblStatus.setText(statusName);

        Label lblNum = this.getControl(LBL_WF_NUM);
        // Status "1" resolves to "toHandle", and the count is taken for the user of the current
        // request.
        String taskType = mapTaskType.get(statusNum);
        String userId = RequestContext.get().getUserId();
        Long taskCount = WorkflowServiceHelper.getTaskCountByType(userId, taskType);
        lblNum.setText(String.valueOf(taskCount));
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = "";
        // The key defaults to an empty string, so a source that is not a Control simply matches
        // nothing.
        Object source = e.getSource();
        if (source instanceof Control) {
            key = ((Control) source).getKey();
        }
        if (key.equals(LBL_WF_NUM) ) {
            this.showTaskForm();
        }
    }

    /**
     * 显示任务页面
     */
    private void showTaskForm(){
        // The status comes from the stored config rather than the label text, so it matches what
        // refreshCard counted.
        String statusNum = (String)this.getAllConfigMap().get("wf_status");
        String taskType = mapTaskType.get(statusNum);
        // When no app metadata exists for wftask, a tip is shown and nothing opens.
        AppInfo app = AppMetadataCache.getAppInfo("wftask");
        if (app == null) {
            this.getView().showTipNotification(ResManager.loadKDString("跳转失败，请联系管理员", "WorkFlowCardPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
            return;
        }
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("view", this.getView());
        map.put("appmainnumber", app.getHomeNum());
        map.put("appname", app.getName());
        // openPage carries the task type, so status "3" opens the app on its "toApply" page.
        map.put("openPage", taskType);
        OpenPageUtils.openApp(app.getNumber(), null, map, this.getView());
    }

}
