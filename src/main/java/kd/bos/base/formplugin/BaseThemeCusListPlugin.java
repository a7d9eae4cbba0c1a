/*
 * List plugin for the UI theme list, open only to admin users. The add-new item, the modify item
 * and row opening all show the bas_uitheme_editor form in a new main tab. When an existing record
 * is opened, its tab's page id is cached under the record key. A later open of the same record
 * then activates that tab while its view still exists, instead of opening another. Enabling one
 * fixed theme id while it is disabled waits behind a yes/no confirm, and a yes runs the enable
 * operation. After enable or disable, the client is sent the user's current theme.
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class BaseThemeCusListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(BaseThemeCusListPlugin.class);
    private static final String KEY_HIDE_JSON_KEY = "content";
    private static final String KEY_COLOR_KEY = "color";
    private static final String KEY_JSON_KEY = "jsonedit";
    private static final String KEY_MAINBAR = "toolbarap";
    private static final String BTN_SAVE = "bar_save";
    private static final String BTN_ENABLE = "tblenable";
    private static final String KEY_ISDEFAULT_KEY = "isdefault";
    private static final String KEY_ENABLE_KEY = "enable";
    private static final String TBL_NAME = "T_BAS_UITheme";
    private static final String KEY_NUMBER_KEY = "number";
    private static final String KEY_THEME_TYPE="ispreset";
    private static final String KEY_MODIFY_KEY = "btnupdate";
    public static final String BOS_BASE_FORMPLUGIN = "bos-portal-plugin";
    private static final String NAME = "name";

	@Override
	public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tblenable","btnaddnew"});
        this.addClickListeners(new String[]{"preview", "edit"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // Add-new opens a blank editor tab with no caption or pkid, and nothing is cached for it.
        if("btnaddnew".equals(key)){
            showThemeEditForm(true, null);
        }else if(KEY_MODIFY_KEY.equals(key)){
            openEditPage();

        }

    }

    private void openEditPage() {
        ListSelectedRowCollection rows = this.getSelectedRows();
        // With nothing selected, the user is asked to pick one row and nothing opens.
        if(CollectionUtils.isEmpty(rows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录修改。", "BaseThemeCusListPlugin_1", "bos-portal-plugin", new Object[0]));
            return;
        }

        // Only the first selected row is opened; beforeItemClick cancels modify when more than one
        // row is selected.
        String pkid = rows.get(0).getPrimaryKeyValue().toString();
        String pageId = (String)this.getPageCache().get(pkid);
        // A cached page id whose view no longer exists falls back to a new tab, and
        // showThemeEditForm overwrites the cache entry.
        if(pageId != null) {
            IFormView pageView = this.getView().getView(pageId);
            if(pageView != null) {
                this.activePage(pageId);
            } else {
                this.showThemeEditForm(false, pkid);
            }
        } else {
            this.showThemeEditForm(false, pkid);
        }
    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The default bill form is cancelled so that opening a row goes through the same tab-reuse
        // path as modify.
        e.setCancel(true);
        this.openEditPage();
    }

    /**
     * Queues a call to activeTab with the page id on the parent view's _submaintab_ control, then
     * sends the queued action to the parent view.
     */
    private void activePage(String pageId) {
        IFormView appView = this.getView().getParentView();
        String method = "activeTab";
        List<String> styleList = new ArrayList();
        styleList.add(pageId);
        Map<String, Object> lastMap = new HashMap();
        lastMap.put("args", styleList);
        lastMap.put("methodname", method);
        lastMap.put("key", "_submaintab_");
        ((IClientViewProxy)appView.getService(IClientViewProxy.class)).addAction("InvokeControlMethod", lastMap);
        this.getView().sendFormAction(appView);
    }


    private void showThemeEditForm(boolean isnew, String key) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bas_uitheme_editor");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // An existing record gets its localized name as the tab caption, and its key is passed as
        // the pkid custom param.
        if(!isnew && key != null) {
            DynamicObject userThemeInfo = BusinessDataServiceHelper.loadSingle(key, "bas_uitheme","name");
            ILocaleString name = (ILocaleString)userThemeInfo.getLocaleString("name");
            fsp.setCaption(name.getLocaleValue());
            // The page id is cached before showForm so openEditPage can find this tab next time.
            this.getPageCache().put(key, fsp.getPageId());
            fsp.setCustomParam("pkid", key);
        }
        this.getView().showForm(fsp);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Enable and disable both send the theme action, whatever the operation's result.
        if (StringUtils.equals("disable", formOperate.getOperateKey()) || StringUtils.equals("enable", formOperate.getOperateKey())) {
            this.switchTheme();
        }
    }


    public void beforeItemClick(BeforeItemClickEvent evt){
        String key=evt.getItemKey();
        ListSelectedRowCollection col= ((ListView) this.getView()).getSelectedRows();
        if(StringUtils.equals(KEY_MODIFY_KEY,key)&&col!=null&&col.size()>1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录修改。", "BaseThemeCusListPlugin_1", "bos-portal-plugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // Every selected row is checked, and only the row whose primary key equals this fixed id
        // gets the confirm.
        if(BTN_ENABLE.equals(key)&&col!=null){
            col.forEach(row->{
                Object pkId=row.getPrimaryKeyValue();
                if(pkId==null)return;
                if("1394191290278625280".equals(pkId.toString())){
                    DynamicObject dyObj= BusinessDataServiceHelper.loadSingle(pkId, "bas_uitheme");
                    Object status=dyObj.get("enable");
                    // status must be the String "0" to match; only then is the confirm shown.
                    if("0".equals(status)){
                        this.getView().showConfirm(ResManager.loadKDString("紧凑主题beta为灰度功能，该主题下可能存在部分页面不适配情况（不影响其他主题使用）。确认要启用该主题吗？", "BaseThemeCusListPlugin_2", "bos-portal-plugin", new Object[0]),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("tblenableCallBack"));
                        // Cancelling here stops the whole click, so the other selected rows are
                        // not enabled either until the confirm is answered.
                        evt.setCancel(true);
                    }
                }
            });
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
        if ("tblenableCallBack".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            // Runs enable as an operation rather than a toolbar click, on the current selection.
            this.getView().invokeOperation("enable");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Non-admins have the form open cancelled, with a localized message.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
        if(!isAdmin){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "BaseThemeCusListPlugin_0", "bos-portal-plugin", new Object[0]));
        }
    }


    /**
     * Same as the editor plugin: sends the current user's theme map as a modifyTheme client
     * action.
     */
    private void switchTheme() {

        long userId = Long.parseLong(RequestContext.get().getUserId());
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String,Object> defaultThemeMap = UserServiceHelper.getUserThemeNumAndVerNew(userId);
        proxy.addAction("modifyTheme",defaultThemeMap);
    }


}
