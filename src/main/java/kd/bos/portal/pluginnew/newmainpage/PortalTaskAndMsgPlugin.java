/*
 * Form plugin for a portal slide panel that lists the current user's pending task notifications
 * and unread messages in two card entries. After data binding, or on an "afterShowSlideBill"
 * custom event, it queues two asynchronous client callbacks. When each callback returns, it clears
 * its entry, fetches up to DEFAULT_COUNT records from the message center and batch-loads them.
 * Clicking a row or a "more" tab item closes the panel and opens the workflow task app with tab
 * type 1 (notifications) or 2 (messages) and the row's id. When there is no main view, it opens
 * the message center form by URL instead.
 */
package kd.bos.portal.pluginnew.newmainpage;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.MyCurrentAppUtil;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.TaskAndMsgUtil;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/**
 * The class listens for row clicks on both card entries, and registerListener also adds it as the
 * tab's item click listener, so itemClick receives the "more" buttons.
 */
public class PortalTaskAndMsgPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String DATE_FORMAT = "MM-dd HH:mm";
    private static final String YEAR_DATE_FORMAT = "yyyy-MM-dd";
    private static final String NOTIFY_ENTITY = "notifyentity";
    private static final String MSG_ENTITY = "msgentity";
    /**
     * replaceHtmlLabel uses this tag to cut each list entry's content down to its first line.
     */
    private static final String HTML_NEWLINE_LABEL = "<br/>";
    /**
     * Used both as the form id in the fallback URL and as the appmainnumber passed when opening
     * the task app.
     */
    private static final String WF_TASKCENTERHOME = "wf_msg_center";
    private static final String CONTENT = "content";
    //默认拉取的消息和通知数量
    private static final int DEFAULT_COUNT = 100;

    public PortalTaskAndMsgPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both entries share this plugin as row listener; entryRowClick tells them apart by entry
        // key.
        EntryGrid entryentity = getControl(NOTIFY_ENTITY);
        if (entryentity != null){
            entryentity.addRowClickListener(this);
        }
        EntryGrid msgentity = getControl(MSG_ENTITY);
        if (msgentity != null){
            msgentity.addRowClickListener(this);
        }
        Tab tab = (Tab) getControl("tabap");
        tab.addItemClickListener(this);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Reloads both lists when the client reports that the slide panel was shown again.
        if ("afterShowSlideBill".equals(e.getKey())){
            showAllMsg();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // No data is fetched here: showAllMsg only queues client callbacks, and the lists are
        // filled in clientCallBack after the client answers.
        showAllMsg();
        Map<String, Object> cardParam = new HashMap<>();
        cardParam.put("showhov", Boolean.FALSE);
        getView().updateControlMetadata("cardentryrowap", cardParam);
        getView().updateControlMetadata("cardentryrowap11", cardParam);
    }

    /**
     *  显示全部消息、通知
     */
    private void showAllMsg() {
        //通知
        sendAction("showNotification");

        //消息
        sendAction("showMessage");
    }

    /**
     * 发送action回调
     */
    private void sendAction(String name) {
        // A zero duration with async true asks the client to send the named callback back; the
        // name comes back as ClientCallBackEvent.getName() and selects which loader runs.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>();
        param.put("name", name);
        param.put("duration",0);
        param.put("async", Boolean.TRUE);                                //是否异步回调
        proxy.addAction("addClientCallBack",param);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Each callback name triggers only its own loader, so notifications and messages load in
        // separate round trips.
        if(e == null || StringUtils.isEmpty(e.getName())){
            return;
        }

        if ("showNotification".equals(e.getName())){
            //通知
            showNotification();
        }

        if ("showMessage".equals(e.getName())){
            //消息
            showMessage();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        // Id 0 means no specific record, so only the tab type (1 notifications, 2 messages) steers
        // the opened page.
        switch (opKey){
            case "notifymore":
                showTaskForm(0L,1);
                break;
            case "msgmore":
                showTaskForm(0L,2);
                break;
            default: {}
        }
    }

    /**
     *  显示通知
     */
    private void showNotification() {
        // Tasks are looked up by the numeric current user id, while showMessage uses the string
        // user id.
        long userId = RequestContext.get().getCurrUserId();

        // 获取待办任务消息,集合大小为100
        List<Map<String, Object>> notifyList = MessageCenterServiceHelper.getToHandleTasksMessage(userId, DEFAULT_COUNT);
        // 清空old消息
        this.clearOldNotify(NOTIFY_ENTITY);

        // The entry is cleared before this check, so an empty result leaves an empty list instead
        // of the previous rows; updateView runs in both cases.
        if (!CollectionUtils.isEmpty(notifyList)) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // The fields are added in the same order as the values in each addRow array (taskid,
            // title, content, date, status), and beginInit/endInit bracket the batch insert.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("taskid");
            vs.addField("notifytitle");
            vs.addField("notification");
            vs.addField("notifydate");
            vs.addField("notifystatus");
            for (Map<String, Object> notifyMap : notifyList) {
                // String.valueOf turns a missing content into the text "null", which
                // replaceHtmlLabel returns unchanged.
                String notification = String.valueOf(notifyMap.get(CONTENT));
                notification = this.replaceHtmlLabel(notification);
                Object handlestate = notifyMap.get("handlestate");
                Object notifydate = notifyMap.get("time");
                // Only Date values are converted with TaskAndMsgUtil.caculateTime; any other value
                // is stored as received.
                if (notifydate instanceof Date){
                    notifydate = TaskAndMsgUtil.caculateTime((Date)notifydate);
                }
                vs.addRow(new Object[]{
                        notifyMap.get("id"),
                        notifyMap.get("title"),
                        notification,
                        notifydate,
                        handlestate
                });
            }
            model.batchCreateNewEntryRow(NOTIFY_ENTITY, vs);
            model.endInit();
        }

        this.getView().updateView(NOTIFY_ENTITY);
    }

    /**
     * 显示站内信
     */
    private void showMessage() {
        String userId = RequestContext.get().getUserId();
        // 获取未读的消息,集合大小为100
        List<Map<String, Object>> messageList = MessageCenterServiceHelper.getUnReadMessage(userId, DEFAULT_COUNT);

        // 清空old消息
        this.clearOldNotify(MSG_ENTITY);

        if (!CollectionUtils.isEmpty(messageList)) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.beginInit();
            // Messages have no status column, so each row array holds four values matching these
            // four fields.
            TableValueSetter vs = new TableValueSetter();
            vs.addField("messageid");
            vs.addField("msgtitle");
            vs.addField("message");
            vs.addField("msgdate");
            for (Map<String, Object> messageMap : messageList) {
                String notification = String.valueOf(messageMap.get(CONTENT));
                notification = replaceHtmlLabel(notification);
                Object notifydate = messageMap.get("createdate");
                if (notifydate instanceof Date){
                    notifydate = TaskAndMsgUtil.caculateTime((Date)notifydate);
                }
                vs.addRow(new Object[]{
                        messageMap.get("id"),
                        messageMap.get("title"),
                        notification,
                        notifydate
                });
            }
            model.batchCreateNewEntryRow(MSG_ENTITY, vs);
            model.endInit();
        }

        this.getView().updateView(MSG_ENTITY);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Any entry other than notifyentity is handled as the message entry.
        CardEntry cardEntry = (CardEntry)evt.getSource();
        if (NOTIFY_ENTITY.equals(cardEntry.getEntryKey())){
            //通知类型
            DynamicObject taskObj = getModel().getEntryRowEntity(NOTIFY_ENTITY,evt.getRow());
            // If the row cannot be read, id 0 is passed, the same as the "more" buttons.
            long taskId = 0L;
            if (taskObj != null) {
                taskId = taskObj.getLong("taskid");
            }
            showTaskForm(taskId,1);
        } else {
            //消息类型
            DynamicObject msgObj = getModel().getEntryRowEntity(MSG_ENTITY,evt.getRow());
            long messageId = 0L;
            if (msgObj != null) {
                messageId = msgObj.getLong("messageid");
            }
            showTaskForm(messageId,2);
        }

    }

    /**
     * 清空old通知、消息
     */
    private void clearOldNotify(String entryentityName) {
        getModel().deleteEntryData(entryentityName);
    }

    /**
     * 通知、消息表单
     */
    private void showTaskForm(long id, int personCenterOpenType){
        // 关闭滑窗
        closeTaskAndMsg();

        // Without a main view, only the form id goes into the URL, so tabType and the record id
        // are not passed on.
        if (this.getView().getMainView() == null){
            this.getView().openUrl("#/dform?formId=" + WF_TASKCENTERHOME);
        }else{
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("close",Boolean.TRUE);
            // This second showSlideBill action carries close=true, after closeTaskAndMsg has
            // already queued hiding the panel.
            proxy.addAction("showSlideBill", paramMap);

            Map<String,Object> map = new HashMap<>();
            map.put("view", this.getView());
            map.put("appmainnumber", WF_TASKCENTERHOME);
            String appName = AppMetadataCache.getAppInfo("wftask").getName().getLocaleValue();
            map.put("appname", appName);
            // customparameters tells the task app which tab to open and which record to focus.
            Map<String, Object> customparameters = new HashMap<>(2);
            // 1: 打开通知、2：打开消息
            customparameters.put("tabType",personCenterOpenType);
            // personCenterOpenType = 1 时，id为任务id
            // personCenterOpenType = 2 时，id为消息id
            customparameters.put("messageId",id);
            map.put("customparameters",customparameters);
            OpenPageUtils.openApp("wftask",null,map,this.getView());

            //更新全局变量数据
            AppInfo appInfo = AppMetadataCache.getAppInfo("wftask");
            if (appInfo != null) {
                String appId = appInfo.getId();
                MyCurrentAppUtil.putMyCurrentAppCache(appId);
            }
        }
    }

    /**
     * 关闭滑窗
     */
    private void closeTaskAndMsg() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> closeParam = new HashMap<>(1);
        // Identifies the slide panel form to hide; show=false closes it.
        closeParam.put("formId","bos_portal_taskandmsg");
        closeParam.put("show", Boolean.FALSE);
        proxy.addAction("showSlideBill", closeParam);
    }

    /**
     * HTML标签处理
     */
    private String replaceHtmlLabel(String content){
        // Example: "a<br/>b" gives "a..."; "<br/>a<br/>b" first drops the leading tag, then gives
        // "a..."; "<br/><br/>" recurses twice and returns "".
        int labelIndex = content.indexOf(HTML_NEWLINE_LABEL);
        if(labelIndex == -1){
            return content;
        }
        if(labelIndex==0){
            return this.replaceHtmlLabel(content.substring(HTML_NEWLINE_LABEL.length()));
        }
        return StringUtils.substringBefore(content,HTML_NEWLINE_LABEL) + "...";
    }
}
