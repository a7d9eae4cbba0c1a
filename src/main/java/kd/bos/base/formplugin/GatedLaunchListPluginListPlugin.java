/*
 * Manages the list of users admitted to a gated launch, and only admins may use it. preOpenForm
 * refuses to open the list for anyone who is not an admin. The add button opens a multi-select
 * user list. That list shows only enabled users and, unless the admin's scope covers all users,
 * only the users that admin manages. The closed callback passes the picked rows to addNewUser,
 * which stores the users that are not yet in gated_launch_user. It then sends the full stored id
 * list to the login service and reports how many users were added or were already present.
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class GatedLaunchListPluginListPlugin extends AbstractListPlugin
{
    private static final String BOS_USERTREELISTF7 = "bos_usertreelistf7";
    private static final String TREE_USERGROUP = "treeview";
    private static final String GATEDLAUNCH_LIST = "billlistap";
    /**
     * Page-cache key written by getAdminChargeUserQFilter. It holds either "noFilter" or a
     * serialized QFilter.
     */
    private static final String PGCACHE_FILTER = "pgCache_initFilter";
    private static final String CACHEVALUE_NOFILTER = "noFilter";
    private static final String BARITEM_ADD = "btn_add";
    private static final String BARITEM_DELETE = "btn_delete";
    private static final String CALLBACKID_DEL = "delete_comfirm";

    public void registerListener(EventObject e)
    {
        super.registerListener(e);
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args)
    {
        // Shows rows through the custom provider so the department-name column gets filled.
        args.setListDataProvider(new GatedLaunchListDataProvider());
    }

    public void preOpenForm(PreOpenFormEventArgs e)
    {
        super.preOpenForm(e);

        // The request context holds the user id as a numeric string. Long.parseLong throws
        // NumberFormatException if it is not numeric.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));

        if (!isAdmin) {
            // Cancelling here stops the form from opening and shows the loaded not-admin message
            // instead.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "GatedLaunchListPluginListPlugin_0", "IpManagementEditPlugin", new Object[0]));
        }
    }
    //---------操作区----------------
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.getSelectedRows();

        // Lowercasing with a fixed English locale keeps the match stable under locales such as
        // Turkish. Only btn_add is handled; any other key falls through and does nothing.
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case BARITEM_ADD:
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                // Admin status is checked again at click time, not only when the form opens.
                boolean isAdmin = PermissionServiceHelper.isAdminUser(userId.longValue());
                if (isAdmin) {
                    showUserF7TreeList(isAdmin);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户无权添加用户", "GatedLaunchListPluginListPlugin_1", "bos-portal-plugin", new Object[0]));
                }
                break;
        }
    }

    private void showUserF7TreeList(boolean isAdmin) {
        // The second argument selects multi-select mode, so the return data comes back as a row
        // collection that closedCallBack expects.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);

        long userId = Long.parseLong(RequestContext.get().getUserId());
        List rangeFilterList = new ArrayList();
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        rangeFilterList.add(enableFilter);
        UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);

        // When the admin manages only some users, this adds a filter that requires the user to be
        // enabled and to have an id among the admin's managed ids.
        if (!userScopeResult.isAllUser()) {
            List userIds = userScopeResult.getUserIDs();
            rangeFilterList.add(enableFilter.and(new QFilter("id", "in", userIds)));
        }

        lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));

        lsp.setCustomParam("externalUserType", "all");

        // This action id must match the case in closedCallBack, otherwise the picked users are
        // never saved.
        lsp.setCloseCallBack(new CloseCallBack(this, "bos_usertreelistf7"));
        getView().showForm(lsp);
    }

    /**
     * Builds a filter that limits ids to the users the current admin manages, and records it in
     * the page cache: "noFilter" when there is no limit, otherwise the serialized filter. A null
     * or empty managed list becomes an "id in null" filter. With isSuperAdmin set to true, the
     * method stores "noFilter" and returns null before it consults the scope.
     */
    private QFilter getAdminChargeUserQFilter()
    {
        QFilter adminChargeUserQFilter = null;
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean isSuperAdmin = true;
        if (isSuperAdmin) {
            getPageCache().put("pgCache_initFilter", "noFilter");
            return adminChargeUserQFilter;
        }
        UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
        if (!userScopeResult.isAllUser()) {
            List adminChargeUsers = userScopeResult.getUserIDs();
            if (adminChargeUsers != null) {
                if (adminChargeUsers.size() == 0) {
                    adminChargeUserQFilter = new QFilter("id", "in", null);
                }
                else {
                    adminChargeUserQFilter = new QFilter("id", "in", adminChargeUsers);
                }
            } else adminChargeUserQFilter = new QFilter("id", "in", null);
            getPageCache().put("pgCache_initFilter", adminChargeUserQFilter.toSerializedString());
        } else {
            getPageCache().put("pgCache_initFilter", "noFilter");
        }
        return adminChargeUserQFilter;
    }

    public void closedCallBack(ClosedCallBackEvent e)
    {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A null return also fails instanceof, so closing the picker without choosing anyone exits
        // here.
        if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection users = (ListSelectedRowCollection)e.getReturnData();
        if ((users == null) || (users.size() <= 0)) return;

        switch (actionId) {
            case "bos_usertreelistf7":
                addNewUser(users);
                ((IListView) this.getView()).refresh();
                break;
        }
    }

    private void addNewUser(ListSelectedRowCollection users)
    {
        RequestContext.get().getAccountId();
        // These counters are read after the transaction to choose the message: insertNum counts
        // new users and isHave counts users already stored.
        int insertNum = 0; int isHave = 0;
        // Both the save and the gray-user update run inside this transaction handle, which closes
        // at the end of the try block.
        try (TXHandle h = TX.required())
        {
            DynamicObjectCollection insertDoc = new DynamicObjectCollection();
            try {
                String groupIdStr = ""; long groupId = 0L;
                for (ListSelectedRow user : users) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject("gated_launch_user");
                    object.set("user", user.getPrimaryKeyValue());
                    // Each selected user needs its own query to see whether a record already
                    // exists. Users that exist are only counted, not saved.
                    DynamicObject userExist = BusinessDataServiceHelper.loadSingle("gated_launch_user", "id", new QFilter[] { new QFilter("user", "=", user.getPrimaryKeyValue()) });

                    if (userExist != null) {
                        isHave++;
                    }
                    else {
                        insertDoc.add(object);
                        insertNum++;
                    }
                }

                // All new records are saved in one call. If every picked user already exists, the
                // array is empty.
                SaveServiceHelper.save((DynamicObject[])insertDoc.toArray(new DynamicObject[0]));

                // This runs even when nothing was inserted, and it sends the whole table rather
                // than just the new users.
                updateGrayUserInfo();
            } catch (Exception e1) {
                // Marking rollback and then rethrowing undoes the inserts when the save or the
                // gray-user update fails.
                h.markRollback();
                throw e1;
            }
        }
        // With a single pick, an error is shown only if that user already exists; a successful
        // single add shows nothing. With several picks, a plain success message is shown when none
        // existed. Otherwise a confirm box shows both counts: for example, 5 picked with 2 already
        // stored gives the success text, then 3, then the users text, then 2 and the already-exist
        // text.
        if (users.size() == 1) {
            if (isHave == 1)
                getView().showErrorNotification(ResManager.loadKDString("保存失败，用户已存在", "GatedLaunchListPluginListPlugin_2", "bos-portal-plugin", new Object[0]));
        }
        else
        {
            String saveSuccess = ResManager.loadKDString("保存成功", "GatedLaunchListPluginListPlugin_3", "bos-base-formplugin", new Object[0]);
            if (isHave == 0)
                getView().showSuccessNotification(saveSuccess);
            else {
                String user = ResManager.loadKDString("个用户", "GatedLaunchListPluginListPlugin_4", "bos-base-formplugin", new Object[0]);
                String existUser = ResManager.loadKDString("个用户已存在", "GatedLaunchListPluginListPlugin_5", "bos-base-formplugin", new Object[0]);
                getView().showConfirm(saveSuccess + insertNum + user + "，" + isHave + existUser, MessageBoxOptions.OK);
            }
        }
    }

    private void updateGrayUserInfo() {
        try {
            // Loads the user field of every gated_launch_user record, with no filter.
            DynamicObject[] users = BusinessDataServiceHelper.load("gated_launch_user", "user", null);
            if ((users != null) && (users.length > 0)) {
                // The map carries accountId (only when it is non-null) and userList, which holds
                // each user id as a string read through the "user.id" path.
                Map usermap = new HashMap(2);

                String accountid = RequestContext.get().getAccountId();
                if (accountid != null) {
                    usermap.put("accountId", accountid);
                }
                List userIdList = new ArrayList(users.length);

                for (DynamicObject dynamicObject : users) {
                    userIdList.add(dynamicObject.getString("user.id"));
                }
                usermap.put("userList", userIdList);
                LoginMCService.create().updateGrayUserInfo(usermap);
            }
        }
        catch (Exception e)
        {
            // Any failure is rethrown as a KDException carrying only the original message. Because
            // this is called inside addNewUser's try block, the rethrow also rolls back the
            // inserts.
            throw new KDException(e.getMessage());
        }
    }
}
