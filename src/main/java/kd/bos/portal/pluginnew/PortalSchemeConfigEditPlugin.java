/*
 * Edits a portal scheme bill whose user groups and organizations are kept in two relation tables
 * keyed by scheme id, not on the bill itself. After load, each entry grid is rebuilt from its
 * relation table. On save, both tables' rows for the scheme are deleted and rewritten from the
 * grid rows in one transaction, and a failure rolls back and cancels the save. Before a group or
 * organization picker opens, its list is filtered to leave out ids already in the matching grid.
 * registerListener hooks both pickers to beforeF7Select.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PortalSchemeConfigEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{

    private static final String ENTRY_GROUP = "usergroup";
    private static final String ENTRY_ORG = "orgentiry";
    private static final String ENTRYFIELD_GROUPID = "groupid";
    private static final String ENTRYFIELD_ORGID = "orgid";
    private static final String OP_SAVE = "save";
    private static final String TBLITEM_NEWROW = "newrow";
    private static final String CLSCALLBACK_USERGROUP = "closeCallBack_userGroup";
    private static final Log logger = LogFactory.getLog(PortalSchemeConfigEditPlugin.class);
    /**
     * 注册监听
     * @param   e  	{@link EventObject}
     */
    @Override
    public void registerListener(EventObject e) {
        // Both fields share this listener; beforeF7Select tells them apart by the close callback's
        // control key.
        super.registerListener(e);
        BasedataEdit bde = this.getControl(ENTRYFIELD_GROUPID);
        bde.addBeforeF7SelectListener(this);
        BasedataEdit bdeOrg = this.getControl(ENTRYFIELD_ORGID);
        bdeOrg.addBeforeF7SelectListener(this);
    }

    /**
     * 数据加载后刷新用户组和组织分录
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.refreshUserGroupList();//刷新用户用户组分录
        this.refreshOrgList();
    }

    /**
     * Clears the organization grid and fills it from bos_orgmainpage_rel rows whose scheme is this
     * bill's primary key. It then loads the display fields of all rows in one call, refreshes the
     * grid and resets the changed flag so the refresh does not count as an edit. With no relation
     * rows the grid stays empty.
     */
    private void refreshOrgList() {
        this.getModel().deleteEntryData(ENTRY_ORG);
        Long pkId = (Long) this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection schemeGroupRelCol = QueryServiceHelper.query("bos_orgmainpage_rel", "org",
                QFilter.of("scheme = ?", pkId).toArray());
        if(CollectionUtils.isEmpty(schemeGroupRelCol)){
            return ;
        }
        int size = schemeGroupRelCol.size();
        this.getModel().beginInit();
        // Creates one row per relation row in a single batch between beginInit and endInit; the
        // returned array gives each new row's index.
        int[] newIndexArr = this.getModel().batchCreateNewEntryRow(ENTRY_ORG,size);
        this.getModel().endInit();//结束初始化

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ORG);
        DynamicObject relationObj;
        DynamicObject rowObj;
        for(int i = 0; i< size; i++){
            relationObj = schemeGroupRelCol.get(i);
            // newIndexArr maps the i-th relation row to the grid row created for it.
            rowObj = entryEntity.get(newIndexArr[i]);
            if(relationObj != null){
                // Only the id column is set here; the referenced organization is filled in
                // afterwards by BusinessDataReader.loadRefence.
                rowObj.set(ENTRYFIELD_ORGID+"_id", relationObj.get("org"));
            }
        }
        //加载界面显示需要的字段
        BusinessDataReader.loadRefence(entryEntity.toArray(new DynamicObject[size]), entryEntity.getDynamicObjectType());
        //刷新单据视图
        this.getView().updateView(ENTRY_ORG);
        //是否已经图改变，改为false
        this.getModel().setDataChanged(false);
    }

    /**
     * Same steps as refreshOrgList for user groups, reading the "group" column of
     * protal_scheme_group_rel.
     */
    private void refreshUserGroupList(){
        //删除当前分录数据项
        this.getModel().deleteEntryData(ENTRY_GROUP);
        Long pkId = (Long) this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection schemeGroupRelCol = QueryServiceHelper.query("protal_scheme_group_rel", "group",
                QFilter.of("scheme = ?", pkId).toArray());
        if(CollectionUtils.isEmpty(schemeGroupRelCol)){
            return ;
        }

        int size = schemeGroupRelCol.size();
        this.getModel().beginInit();
        int[] newIndexArr = this.getModel().batchCreateNewEntryRow(ENTRY_GROUP,size);
        this.getModel().endInit();//结束初始化

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_GROUP);

        DynamicObject relationObj;
        DynamicObject rowObj;
        for(int i = 0; i< size; i++){
            relationObj = schemeGroupRelCol.get(i);
            rowObj = entryEntity.get(newIndexArr[i]);
            if(relationObj != null){
                rowObj.set(ENTRYFIELD_GROUPID+"_id", relationObj.get("group"));
            }
        }

        //加载界面显示需要的字段
        BusinessDataReader.loadRefence(entryEntity.toArray(new DynamicObject[size]), entryEntity.getDynamicObjectType());

        //刷新单据视图
        this.getView().updateView(ENTRY_GROUP);

        //是否已经图改变，改为false
        this.getModel().setDataChanged(false);
    }

    /**
     * 保存前在事务中重建方案与用户组、组织的关联数据，失败时取消保存。
     * @param evt	{@link kd.bos.form.events.BeforeDoOperationEventArgs}
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);

        Object source = evt.getSource();
        // Only form operations are handled; other sources pass through untouched.
        if(!(source instanceof FormOperate)){
            return ;
        }
        FormOperate op = (FormOperate) source;

        // Only the save operation rewrites the relation tables; other operation keys do nothing
        // here.
        if(op.getOperateKey().equals(OP_SAVE)){

            Long pkId = (Long) this.getModel().getDataEntity().getPkValue();

            // Both delete-and-rewrite passes share one transaction handle, so the catch's rollback
            // undoes the group and organization changes together.
            try(TXHandle txHandle = TX.required()){
                try {
                    //1.移除组折录的数据
                    int entryRowCount = this.getModel().getEntryRowCount(ENTRY_GROUP);
                    // Deleting all rows for the scheme before inserting makes the table match the
                    // grid; old groups 10 and 30 with grid groups 10 and 20 end as 10 and 20.
                    DeleteServiceHelper.delete("protal_scheme_group_rel", QFilter.of("scheme = ?", pkId).toArray());

                    List<DynamicObject> newObjs = new ArrayList<>();
                    //2.重新保存分录数据配置项
                    for(int i= 0; i < entryRowCount; i++){
                        DynamicObject group = (DynamicObject) this.getModel().getValue(ENTRYFIELD_GROUPID,i);
                        // Rows with no group chosen are skipped and leave no relation row.
                        if(group != null){
                            DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("protal_scheme_group_rel");
                            newObj.set("scheme", pkId);
                            newObj.set("group", group.getLong("id"));
                            newObjs.add(newObj);
                        }
                    }
                    if(entryRowCount > 0){
                        SaveServiceHelper.save(newObjs.toArray(new DynamicObject[0]));
                    }

                    int entryOrgRowCount = this.getModel().getEntryRowCount(ENTRY_ORG);
                    // Same delete-then-insert for organizations, using the organization grid.
                    DeleteServiceHelper.delete("bos_orgmainpage_rel", QFilter.of("scheme = ?", pkId).toArray());

                    List<DynamicObject> newOrgObjs = new ArrayList<>();
                    //2.重新保存分录数据配置项
                    for(int i= 0; i < entryOrgRowCount; i++){
                        DynamicObject org = (DynamicObject) this.getModel().getValue(ENTRYFIELD_ORGID,i);
                        if(org != null){
                            DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("bos_orgmainpage_rel");
                            newObj.set("scheme", pkId);
                            newObj.set("org", org.getLong("id"));
                            newOrgObjs.add(newObj);
                        }
                    }
                    if(entryOrgRowCount > 0){
                        SaveServiceHelper.save(newOrgObjs.toArray(new DynamicObject[0]));
                    }

                }catch (Exception ex){
                    //回滚事务 并返回错误消息
                    txHandle.markRollback();
                    // Cancelling stops the platform save, so the bill is not stored when its
                    // relations failed.
                    evt.setCancel(true);//取消平台默认保存操作
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败","PortalSchemeConfigEditPlugin_0","bos-portal-plugin", new Object[0]));
                    logger.error("保存失败", ex);
                }
            }

        }

    }

    /** 获取分录已经存在的用户组ID
     * @return
     */
    private List<Long> getAllSeletedGroupId(){
        // Gathers the group ids already present in the grid; an empty grid gives an empty list.
        List<Long> result = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_GROUP);
        if(CollectionUtils.isEmpty(entryEntity)){
            return result;
        }
        Long groupId;
        for(DynamicObject rowObj : entryEntity){
            groupId = rowObj.getLong(ENTRYFIELD_GROUPID+"_id");
            if(groupId == null){
                continue;
            }
            result.add(groupId);
        }
        return result;
    }

    private List<Long> getAllSeletedOrgId(){
        // Same as getAllSeletedGroupId for the organization grid.
        List<Long> result = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ORG);
        if(CollectionUtils.isEmpty(entryEntity)){
            return result;
        }
        Long orgId;
        for(DynamicObject rowObj : entryEntity){
            orgId = rowObj.getLong(ENTRYFIELD_ORGID+"_id");
            if(orgId == null){
                continue;
            }
            result.add(orgId);
        }
        return result;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        FormShowParameter fsp = e.getFormShowParameter();
        // Only list-style pickers get a filter; other picker types open unchanged.
        if(fsp instanceof ListShowParameter){
            ListShowParameter lsp = (ListShowParameter) fsp;

            List<QFilter> qList = new ArrayList<>();

            // The close callback's control key shows which field opened the picker.
            if(ENTRYFIELD_GROUPID.equals(fsp.getCloseCallBack().getControlKey())){
                //获取已经选择了的用户组
                List<Long> allGroupIds = getAllSeletedGroupId();

                // With groups 10 and 20 in the grid, the picker lists only groups whose id is not
                // 10 or 20.
                qList.add(new QFilter("id","not in",allGroupIds));
                ListFilterParameter lfp = new ListFilterParameter(qList, "");
                lsp.setListFilterParameter(lfp);
            }
            if(ENTRYFIELD_ORGID.equals(fsp.getCloseCallBack().getControlKey())){
                //获取已经选择了的组织
                List<Long> allSeletedOrgId = getAllSeletedOrgId();

                // Same exclusion for organizations, so an organization already in the grid is not
                // offered again.
                qList.add(new QFilter("id","not in",allSeletedOrgId));
                ListFilterParameter lfp = new ListFilterParameter(qList, "");
                lsp.setListFilterParameter(lfp);
            }

        }
    }
}
