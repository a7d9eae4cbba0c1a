/*
 * Lets an administrator view and edit the stored keyboard shortcut records of "bd_shortcuts" in
 * the "entryentity" grid. Records flow from loadDataFromDB through fillData into the grid, and
 * refresh clears and refills the grid after saves, resets and searches. Shortcut keys and
 * operation types are picked in modal popups whose close callbacks write the results back to the
 * row index carried as "rownum". The page cache holds the ids of rows deleted in beforeDeleteRow
 * under "shortCutId", which saveData deletes from the database, and the last clicked row under
 * "selectRow". After a save or a confirmed reset, updateShortCutSetting pushes the reloaded
 * shortcut settings to the client.
 */
package kd.bos.shortcut;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.portal.service.IPortalParamService;
import kd.bos.portal.service.impl.PortalParamServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ShortcutsFormPlugin extends AbstractFormPlugin
        implements SearchEnterListener, RowClickEventListener, CellClickListener {
    /**
     * Key under which a grid row index is passed to a popup and read back from its returned data.
     */
    private static final String ROWNUM = "rownum";
    /**
     * Grid field holding the id of the stored record a row was loaded from; it is empty for rows
     * added in the grid and not yet saved.
     */
    private static final String KEYID = "keyid";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 管理员才能使用
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Routes toolbar clicks to itemClick, and passes this plugin as the button click listener
        // of the "operationtype" text field.
        this.addItemClickListeners("toolbarap");
        TextEdit textEdit = (TextEdit) this.getView().getControl("operationtype");
        textEdit.addButtonClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        fillData(this.loadDataFromDB());
        this.getView().updateView("entryentity");
        // Marks the freshly loaded grid as unchanged, so closeTipMessage closes without asking
        // until the user edits something.
        this.getModel().setDataChanged(false);
    }

    private DynamicObject[] loadDataFromDB() {
        return this.loadDataFromDB(null);
    }

    /**
     * Loads the listed fields of the matching "bd_shortcuts" records sorted by createdate; the
     * no-argument overload passes a null filter and is used wherever all records are wanted.
     */
    private DynamicObject[] loadDataFromDB(QFilter[] qFilters) {
        return BusinessDataServiceHelper.load("bd_shortcuts",
                "id,operationnum,type,shortcut,defaultshortcut,opinstructions,keycode,modifier,createdate,modifydate,issystem,operationtype,defaultkeycode", qFilters,
                "createdate");
    }

    /**
     * Appends one grid row per record and copies its fields, storing the record id as "keyid" so
     * that saveData can tell stored rows from new ones. Lock states are set with the loop index i,
     * which lines up with newEntryRow only when the grid starts empty, as refresh makes sure by
     * clearing it first.
     */
    private void fillData(DynamicObject[] dynamicObjects) {
        IDataModel model = this.getModel();
        // 查询记录为空，直接返回
        if (dynamicObjects.length == 0) {
            return;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject object = dynamicObjects[i];
            int newEntryRow = model.createNewEntryRow("entryentity");
            // Each row's writes happen inside the model's init mode, from beginInit until endInit
            // at the end of the iteration.
            this.getModel().beginInit();
            model.setValue("operationnum", object.get("operationnum"), newEntryRow);
            model.setValue("operationtype", object.get("operationtype"), newEntryRow);
            model.setValue("type", object.get("type"), newEntryRow);
            model.setValue("keyid", object.get("id"), newEntryRow);
            // shortcut=默认快捷键，则显示快捷键
            if (object.get("shortcut").equals(object.get("defaultshortcut"))) {
                model.setValue("shortcut", object.get("defaultshortcut"), newEntryRow);
            } else {
                model.setValue("shortcut", object.get("shortcut"), newEntryRow);
            }
            if (object.get("modifier") != null) {
                model.setValue("modifier", object.get("modifier"), newEntryRow);
            } else {
                model.setValue("modifier", null, newEntryRow);
            }
            if (object.get("keycode") != null) {
                model.setValue("keycode", object.get("keycode"), newEntryRow);
            }
            model.setValue("opinstructions", object.get("opinstructions"), newEntryRow);
            if (object.get("modifydate") != null) {
                model.setValue("modifydate", object.get("modifydate"), newEntryRow);
            } else {
                model.setValue("modifydate", null, newEntryRow);
            }
            //系统预设项不可修改操作编码，操作类型，操作名称，备注
            model.setValue("issystem", object.get("issystem"), newEntryRow);
            // Rows whose issystem value prints as "true" get their operation code, operation type,
            // name and remark cells disabled; cellClick likewise refuses the operation type popup
            // for such rows.
            if ("true".equals(object.get("issystem").toString())) {
                getView().setEnable(false, i, "operationnum");
                getView().setEnable(false, i, "operationtype");
                getView().setEnable(false, i, "type");
                getView().setEnable(false, i, "opinstructions");
            }
            this.getModel().endInit();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_save":
                this.saveData();
                // The client refresh runs even when saveData returned early on a validation
                // message.
                updateShortCutSetting();
                break;
            case "btn_reset":
                resetTipMessage();
                break;
            case "btn_close":
                closeTipMessage();
                break;
            case "btn_adadvance":
                showAdvanceSettingForm();
                break;
            // Deletion needs no handling here; removed rows are collected in beforeDeleteRow and
            // deleted from the database by saveData.
            case "baritemap_del":
                break;
            default:
                break;
        }

    }

    @Override
    public void cellClick(CellClickEvent evt) {

        Integer row = evt.getRow();
        // 点击快捷键列，弹出快捷键录入窗口
        if ("shortcut".equals(evt.getFieldKey())) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", row);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bos_shortcut_quickinput");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> params = new HashMap<String, Object>(8);
            params.put("name", dynamicObject.get("shortcut"));
            params.put("info", dynamicObject.get("keycode"));
            params.put("keyid", dynamicObject.get("keyid"));
            params.put(ROWNUM, row);
            formShowParameter.setCustomParams(params);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "bos_shortcut_quickinput"));
            this.getView().showForm(formShowParameter);
        } else if ("operationtype".equalsIgnoreCase(evt.getFieldKey())) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", row);
            // Only rows that exist and are not system presets may change their operation type,
            // which matches the cells fillData disables.
            if (!ObjectUtils.isEmpty(dynamicObject)
                    && !("true".equals(dynamicObject.get("issystem").toString()))) {
                selectOperateType(row);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Map<String, Object> values = (Map<String, Object>) e.getReturnData();

        // 快捷键录入窗口返回
        if ("bos_shortcut_quickinput".equals(actionId)) {
            // JSONUtils.toString declares IOException; when it is thrown, the shortcut text has
            // already been written and only the keycode is left unchanged.
            try {
                if (values != null && !ObjectUtils.isEmpty(values.get(ROWNUM))) {
                    Integer row = Integer.parseInt(values.get(ROWNUM).toString());
                    EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity",
                            Integer.parseInt(values.get(ROWNUM).toString()));
                    this.getModel().setValue("shortcut", values.get("name").toString(), row);
                    if (!ObjectUtils.isEmpty(values.get("info"))) {
                        this.getModel().setValue("keycode", JSONUtils.toString(values.get("info")), row);
                    }
                }
            } catch (IOException e1) {
            }
        } else if ("selectOperateType".equalsIgnoreCase(actionId)) {
            if (values != null) {
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
                Integer row = Integer.parseInt(values.get(ROWNUM).toString());
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity",
                        Integer.parseInt(values.get(ROWNUM).toString()));
                this.getModel().setValue("operationnum", values.get("FType").toString(), row);
                this.getModel().setValue("operationtype", values.get("FType").toString(), row);
                this.getModel().setValue("opinstructions", values.get("FCode").toString(), row);
                this.getModel().setValue("type", values.get("FName").toString(), row);
            }
        }
    }

    // 保存方法
    public void saveDataToDB() {
        // Pairs the i-th record from loadDataFromDB with the i-th grid row and copies the row's
        // property at index 4 into shortcut. This relies on the grid listing rows in the same
        // createdate order and having at least as many rows as there are stored records.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // 加载所有记录
        DynamicObject[] dynamicObjects = this.loadDataFromDB();
        for (int i = 0; i < dynamicObjects.length; i++) {
            dynamicObjects[i].set("shortcut", ((DynamicObject) entryEntity.get(i)).get(4));
        }
        SaveServiceHelper.save(dynamicObjects);
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("保存成功", "ShortcutsFromPlugin_3", "bos-portal-plugin", new Object[0]));
        this.getModel().setDataChanged(false);
    }

    // 保存方法
    public void saveData() {
        // Only the rows the collection reports as inserted are validated and written. Deletes are
        // applied afterwards from the page cache, and the grid is then reloaded from the database.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<DynamicObject> insertRowsList = entryEntity.getInsertRows();
        List<DynamicObject> saveData = new ArrayList<>(8);
        List<DynamicObject> updateData = new ArrayList<>(8);
        List<String> typeList = new ArrayList<>(8);

        for (DynamicObject dynamicObject : insertRowsList) {
            // Returns on the first invalid row, before any insert, update or delete is run, so a
            // failed check writes nothing.
            if (StringUtils.isEmpty(dynamicObject.getString("operationnum"))) {
                this.getView().showTipNotification(ResManager.loadKDString("操作编码不能为空。", "ShortcutsFromPlugin_8", "bos-portal-plugin", new Object[0]));
                return;
            }

            // The uniqueness key is operation type text followed by operation code, for example
            // type "bill" and code "save" give "billsave". A second row with the same key stops
            // the save.
            StringBuilder stringBuilder = new StringBuilder(dynamicObject.getString("operationtype")).append(dynamicObject.getString("operationnum"));
            if (typeList.contains(stringBuilder.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("【类型编码】【操作编码】组合值不能重复。", "ShortcutsFromPlugin_10", "bos-portal-plugin", new Object[0]));
                return;
            }

            // A row without a stored id is new and gets a fresh record; a row with an id updates
            // the record it was loaded from.
            if (ObjectUtils.isEmpty(dynamicObject.get("keyid"))) {
                saveData.add(dynamicObject);
            } else {
                updateData.add(dynamicObject);
            }
            typeList.add(stringBuilder.toString());
        }

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bd_shortcuts");
        if (!ObjectUtils.isEmpty(saveData)) {
            DynamicObject[] data = wrapData(saveData, "1");
            SaveServiceHelper.save(mainEntityType, data);
        }
        if (!ObjectUtils.isEmpty(updateData)) {
            DynamicObject[] data = wrapData(updateData, "2");
            SaveServiceHelper.update(data);
        }

        //执行删除
        String ids = this.getView().getPageCache().get("shortCutId");
        if (!ObjectUtils.isEmpty(ids)) {
            DeleteServiceHelper.delete(mainEntityType, ids.split(","));
        }

        this.getView()
                .showSuccessNotification(ResManager.loadKDString("保存成功", "ShortcutsFromPlugin_3", "bos-portal-plugin", new Object[0]));
        // Reloading replaces the grid with database state, so saved rows get their ids and the
        // changed flag is cleared.
        this.refresh(this.loadDataFromDB());
    }

    /**
     * Builds the records to write from grid rows. Type "1" creates new "bd_shortcuts" objects;
     * type "2" loads the existing records in one call by their keyid values and edits them in
     * place. Only six fields are copied, so fields such as issystem, defaultshortcut and
     * createdate keep their stored values on update.
     */
    private DynamicObject[] wrapData(List<DynamicObject> dataEntities, String optionType) {
        DynamicObject[] data = new DynamicObject[dataEntities.size()];
        Map<Object, DynamicObject> map = new HashMap<>(16);

        // The first object is used for its type when loading, and each loop pass overwrites the
        // variable.
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bd_shortcuts");
        //编辑时需要加载原有数据
        if ("2".equals(optionType)) {
            List<Object> pks = new ArrayList<>(dataEntities.size());
            dataEntities.forEach(entity -> pks.add(entity.getLong(KEYID)));
            DynamicObject[] col = BusinessDataServiceHelper.load(pks.toArray(), dyn.getDynamicObjectType());
            for (DynamicObject dynamicObject : col) {
                map.put(dynamicObject.getPkValue(), dynamicObject);
            }
        }

        for (int i = 0; i < dataEntities.size(); i++) {
            DynamicObject dynamicObject = dataEntities.get(i);
            if ("2".equals(optionType)) {
                // Looks up the loaded record by the row's keyid; this relies on load returning one
                // record per requested id.
                dyn = map.get(dynamicObject.getLong(KEYID));
            } else {
                dyn = BusinessDataServiceHelper.newDynamicObject("bd_shortcuts");
            }
            dyn.set("operationnum", dynamicObject.get("operationnum"));
            dyn.set("type", dynamicObject.get("type"));
            dyn.set("shortcut", dynamicObject.get("shortcut"));
            dyn.set("opinstructions", dynamicObject.get("opinstructions"));
            dyn.set("keycode", dynamicObject.get("keycode"));
            dyn.set("operationtype", dynamicObject.get("operationtype"));
            data[i] = dyn;
        }
        return data;
    }

    //恢复默认方法
    private void resetTipMessage() {
        // The reset runs only from confirmCallBack, under the callback id "continue_reset".
        this.getView().showConfirm(
                ResManager.loadKDString("确定恢复默认吗？", "ShortcutsFromPlugin_1", "bos-portal-plugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("continue_reset", this)
        );
    }

    //关闭方法
    private void closeTipMessage() {
        // Asks for confirmation only when the model reports unsaved edits; otherwise the form
        // closes at once.
        if (this.getModel().getDataChanged()) {
            this.getView().showConfirm(
                    ResManager.loadKDString("数据已经改变，是否继续退出？", "ShortcutsFromPlugin_2", "bos-portal-plugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("continue_close", this)
            );
        } else {
            this.getView().close();
        }
    }

    //高级设置弹窗
    private void showAdvanceSettingForm() {
        FormShowParameter ShowParameter = new FormShowParameter();
        ShowParameter.setFormId("bos_advancesetting");
        ShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(ShowParameter);
    }

    //恢复数据库快捷键
    private void resetDBData() {
        // Only system preset records are restored. Each record whose current shortcut differs from
        // its default gets both the default shortcut and the default key code back.
        DynamicObject[] dynamicObjects = this.loadDataFromDB(new QFilter[]{new QFilter("issystem", "=", "1")});
        boolean flag = false;
        for (DynamicObject dynamicObject : dynamicObjects) {
            // shortcut定制快捷键 defaultshortcut默认快捷键
            if (!dynamicObject.get("shortcut").equals(dynamicObject.get("defaultshortcut"))) {
                dynamicObject.set("shortcut", dynamicObject.get("defaultshortcut"));
                dynamicObject.set("keycode", dynamicObject.get("defaultkeycode"));
                flag = true;
            }
        }
        // Saves and reloads only when at least one record changed, while the success message is
        // shown in both cases.
        if (flag) {
            SaveServiceHelper.save(dynamicObjects);
            this.refresh(this.loadDataFromDB());
        }
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("恢复默认数据成功。", "ShortcutsFromPlugin_4", "bos-portal-plugin", new Object[0]));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 恢复默认
        if ("continue_reset".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.resetDBData();
            updateShortCutSetting();
        }
        // 关闭
        if ("continue_close".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getView().close();
        }
        //删除
        if ("continue_del".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Attaches the search box and the grid's row and cell click handlers to this plugin;
        // without this, search, entryRowClick and cellClick would not run.
        Search searchap = this.getControl("searchap");
        searchap.addEnterListener(this);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void search(SearchEnterEvent search) {
        String searchText = search.getText();
        // A null text leaves the grid as it is. Any other text, including an empty one, runs the
        // query.
        if (searchText == null) {
            return;
        }
        // 查找操作编码、快捷键、备注
        QFilter qFilter = new QFilter("operationnum", "ftlike", searchText);
        QFilter qFilter1 = new QFilter("shortcut", "ftlike", searchText);
        QFilter qFilter2 = new QFilter("opinstructions", "ftlike", searchText);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_shortcuts",
                "id,operationnum,type,shortcut,defaultshortcut,opinstructions,keycode,modifier,createdate,modifydate,issystem,operationtype,defaultkeycode",
                new QFilter[]{qFilter.or(qFilter1).or(qFilter2)}, "createdate");
        this.refresh(dynamicObjects);
    }

    @Override
    public List<String> getSearchList(SearchEnterEvent evt) {
        // Returning null supplies no suggestion list for the search box.
        return null;
    }

    @Override
    public List<Object> getComPlexSearchList(SearchEnterEvent evt) {
        return null;
    }

    @Override
    public void cellDoubleClick(CellClickEvent paramCellClickEvent) {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Remembers the last clicked row index as text under "selectRow", which delShortCut reads.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if ("entryentity".equals(entryGrid.getKey())) {
            Integer row = evt.getRow();
            this.getView().getPageCache().put("selectRow", row.toString());
        }
    }

    // 目前没有删除按钮，删除改为勾选，保存才执行删除，不需要单独删除
    private void delShortCut() {
        // Works on the row stored by entryRowClick. A stored, non-preset record is deleted from
        // the database at once and the grid is reloaded. A row with no id is only removed from the
        // model.
        String selectRow = this.getView().getPageCache().get("selectRow");
        if (StringUtils.isNotEmpty(selectRow)) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", Integer.parseInt(selectRow));
            Object id = dynamicObject.get("keyid");
            if (!ObjectUtils.isEmpty(id)) {
                if ("true".equals(dynamicObject.getString("issystem"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("预设数据不允许删除。", "ShortcutsFromPlugin_5", "bos-portal-plugin", new Object[0]));
                    return;
                }
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bd_shortcuts");
                DeleteServiceHelper.delete(mainEntityType, new Object[]{id});
                this.refresh(this.loadDataFromDB());
            } else {
                this.getModel().deleteEntryRow("entryentity", Integer.parseInt(selectRow));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ShortcutsFromPlugin_6", "bos-portal-plugin", new Object[0]));
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择待删除的数据。", "ShortcutsFromPlugin_7", "bos-portal-plugin", new Object[0]));
        }
    }

    /**
     * Opens the operation type selector with the row index, and closedCallBack handles its result
     * under the id "selectOperateType".
     */
    private void selectOperateType(Integer row) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_operationtypeselect");
        parameter.setCloseCallBack(new CloseCallBack(this, "selectOperateType"));
        Map<String, Object> params = new HashMap<String, Object>(8);
        params.put(ROWNUM, row);
        parameter.setCustomParams(params);
        this.getView().showForm(parameter);
    }

    /**
     * 刷新页面缓存数据
     *
     * @param dynamicObjects
     */
    private void refresh(DynamicObject[] dynamicObjects) {
        // Clears every grid row before refilling, which keeps fillData's loop index equal to the
        // new row index; unsaved grid edits are dropped.
        this.getModel().deleteEntryData("entryentity");
        fillData(dynamicObjects);
        this.getView().updateView("entryentity");
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        int[] row = e.getRowIndexs();
        // Every selected row is checked. When any of them is system preset, the whole delete
        // is cancelled.
        int selectRow = row[0];
        if (!ObjectUtils.isEmpty(selectRow)) {
            List<Object> delIds = new ArrayList<>(row.length);
            for (int rowIndex : row) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);

                // Rows with no stored id are not collected, because removing them from the grid is
                // enough and there is no record to delete.
                if (!ObjectUtils.isEmpty(dynamicObject) && !ObjectUtils.isEmpty(dynamicObject.get("keyid"))) {
                    Object id = dynamicObject.get("keyid");
                    if ("true".equals(dynamicObject.getString("issystem"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("预设数据不允许删除。", "ShortcutsFromPlugin_5", "bos-portal-plugin", new Object[0]));
                        e.setCancel(true);
                        // The whole check loop finishes before any id is written to the cache, so
                        // a cancelled delete leaves "shortCutId" unchanged.
                        return;
                    }
                    delIds.add(id);
                }
            }

            //添加要删除的数据
            for (Object id : delIds) {
                StringBuilder ids = new StringBuilder();
                // Appends to the ids already pending from earlier deletes, for example "101" plus
                // ids 102 and 103 becomes "101,102,103"; the database delete waits until saveData.
                if (!ObjectUtils.isEmpty(this.getView().getPageCache().get("shortCutId"))) {
                    ids.append(this.getView().getPageCache().get("shortCutId")).append(",").append(id);
                } else {
                    ids.append(id);
                }
                this.getView().getPageCache().put("shortCutId", ids.toString());
            }

        } else {
            e.setCancel(false);
            this.getView().showTipNotification(ResManager.loadKDString("请选择待删除的数据。", "ShortcutsFromPlugin_7", "bos-portal-plugin", new Object[0]));
            return;
        }
    }

    /**
     * 更新客户端快捷键缓存数据
     */
    private void updateShortCutSetting() {
        // Loads the current shortcut base data through the portal service and sends its
        // "btnSetting" entry to the client as an "updateShortCutSetting" action. Nothing is sent
        // when the service returns null.
        IPortalParamService portalParamService = new PortalParamServiceImpl();
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> result = portalParamService.loadShortcutsBasedata();
        if (null != result) {
            proxy.addAction("updateShortCutSetting", result.get("btnSetting"));
        }
    }

}
