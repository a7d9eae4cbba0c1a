/*
 * Drives a dialog that configures a bill statistics card, and returns the chosen settings to the
 * parent page as a map. The user picks a bill form in a modal selector, then a filter scheme,
 * count or sum mode, a sum column, titles, colour, decimal scale and unit. closedCallBack writes
 * the selected form into the model, and model changes pass through propertyChanged into
 * customPropChanged. That method rebuilds the scheme combo from the filter scheme tables, the
 * sum-column combo and the preview label. Two page cache entries link the steps: "shemas" maps
 * scheme id to name for picking a scheme, and DATA_TYPE records count or sum for setReturnData.
 */
package kd.bos.portal.pluginnew;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.FilterSchemeL;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.util.StringUtils;

public class BillStatsConfigPlugin extends AbstractFormPlugin {

    /**
     * Bind-parameter label for the form id, the same text getSchemeList passes inline.
     */
    public static final String FFORMID = ":FFORMID";

    public static final String SCALE = "scale";

    public static final String CARDTITLE = "cardtitle";

    public static final String FORMNAME = "formname";

    public static final String NUMCOLOR = "numcolor";

    public static final String FILTERSCHEMA = "filterschema";

    public static final String APPNUM = "appnum";

    public static final String FORMNUM = "formnum";

    /**
     * Radio group whose value "1" means count and any other value means sum; see
     * customPropChanged.
     */
    public static final String RADIOGROUPFIELD = "radiogroupfield";

    /**
     * Resource project passed to ResManager.loadKDString for every localized message here.
     */
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * Page cache key holding "count" or "sum", written when the radio group changes and read by
     * setReturnData.
     */
    public static final String DATA_TYPE = "dataType";

    public static final String NUMTITLE = "numtitle";

    public static final String MENUID = "menuid";

    public static final String COUNT = "count";

    public static final String UNIT = "unit";

    private static Log logger = LogFactory.getLog(BillStatsConfigPlugin.class);

    public static final String BTN_PRE = "btn_pre";
    public static final String BTN_FINISH = "btn_finish";

    /**
     * Combo of decimal fields to total; loadSumFields fills it and it is shown only in sum mode.
     */
    public static final String COMBO_SUMFIELD = "cbo_sumfield";

    // 来源(单据列表)
    public static final String SOURCE_BILLSTATSLIST = "billstatslist";

    /**
     * Action id tying the bill selector's close callback back to closedCallBack.
     */
    private static final String COLSECALLBACK_ID_SELBILLFORM = "SelectBillForm";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Besides the two buttons, the form name text box gets a click listener, so clicking it opens
     * the bill selector rather than accepting typed input.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn_pre = (Button)this.getControl(BTN_PRE);
        btn_pre.addClickListener(this);
        Button btn_finish = (Button)this.getControl(BTN_FINISH);
        btn_finish.addClickListener(this);
        TextEdit formname = (TextEdit)this.getControl(FORMNAME);
        formname.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sum-only fields start hidden because a new configuration starts in count mode; the radio
        // handler shows them again for sum.
        super.afterCreateNewData(e);
        // 初始化，隐藏合计列
        this.getView().setVisible(Boolean.FALSE, new String[] {COMBO_SUMFIELD});
        // 初始化，小数位数
        this.getView().setVisible(Boolean.FALSE, new String[] {SCALE});
        // 初始化，单位
        this.getView().setVisible(Boolean.FALSE, new String[] {UNIT});
        // 来自统计列表，去掉卡片标题
        String source = getSourceFromFSP();
        // When opened from the statistics list the card has no own title, so the field is hidden;
        // validateConfig and setReturnData skip it for that source.
        if (SOURCE_BILLSTATSLIST.equals(source)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"cardtitle"});
        }
        // 重新编辑
        boolean isEditAgain = "true".equals(this.getView().getFormShowParameter().getCustomParam("edit"));
        // In edit mode the stored configuration JSON (the map setReturnData produced earlier) is
        // replayed into the model field by field.
        if (isEditAgain) {
            String configJson = (String)this.getView().getFormShowParameter().getCustomParam("configJson");
            if (StringUtils.isNotEmpty(configJson)) {
                @SuppressWarnings("unchecked")
                Map<String, String> configMap = (Map<String, String>)SerializationUtils.fromJsonString(configJson, Map.class);
                String entityid = configMap.get("entityid");
                // formid送回给前端得到的就是单据标识
                FormConfig fc = FormMetadataCache.getFormConfig(entityid);
                // The caption is read from form metadata rather than stored, so the name follows
                // the form's current caption in the user's language.
                String formname = fc.getCaption().getLocaleValue();
                String filterschema = configMap.get("filterschema");
                String cardtitle = configMap.get("cardtitle");
                String datatype = configMap.get("datatype");
                String sumfield = configMap.get("sumfield");
                String numtitle = configMap.get("numtitle");
                String numcolor = configMap.get("numcolor");
                String scale = configMap.get("scale");
                String filterclass = configMap.get("filterclass"); // 这里filterclass用不到
                String menuid = configMap.get("menuid");
                String appnum = configMap.get("appnum");
                String unit = configMap.get("unit");
                this.getModel().setValue("appnum", appnum);
                // 表示实体标识，用户方案清单取得
                this.getModel().setValue("formnum", entityid);
                // 判断用户是否有方案使用权限
                if (StringUtils.isNotEmpty(filterschema) && CardUtils.isHaveSchemeRecord(filterschema)
                    && OpenPageUtils.isHaveSchemeAuth(filterschema, RequestContext.get().getCurrUserId())) {
                    // 看去掉脏数据
                    this.getModel().setValue("filterschema", filterschema);
                }
                // 这里调用的目的在于取得当前用户有权限的方案清单
                this.customPropChanged("formnum", entityid);
                this.getModel().setValue("formname", formname);
                this.getModel().setValue("menuid", menuid);
                if (StringUtils.isNotEmpty(unit)) {
                    this.getModel().setValue("unit", unit);
                }
                // Titles were saved as an entry-set string such as "[zh_CN=Sales]"; if it parses,
                // the current-language value is used, otherwise the raw text is put back.
                LocaleString lsCardTitle = CardUtils.getLocaleStrFromMapEntryStr(cardtitle);
                if (lsCardTitle != null) {
                    this.getModel().setValue("cardtitle", lsCardTitle.getLocaleValue());
                } else {
                    this.getModel().setValue("cardtitle", cardtitle);
                }
                // Only the sum branch calls customPropChanged, which caches "sum" and shows the
                // sum fields; for count the cache may stay empty, and setReturnData then defaults
                // to "count".
                if ("count".equals(datatype)) {
                    this.getModel().setValue(RADIOGROUPFIELD, "1");
                } else if ("sum".equals(datatype)) {
                    this.getModel().setValue(RADIOGROUPFIELD, "2");
                    // 合计列初始显示
                    this.customPropChanged(RADIOGROUPFIELD, "2");
                }
                // Set after loadSumFields has run, so the combo already holds the item matching
                // the stored field path.
                this.getModel().setValue(COMBO_SUMFIELD, sumfield);
                LocaleString lsNumTitle = CardUtils.getLocaleStrFromMapEntryStr(numtitle);
                if (lsNumTitle == null) {
                    this.getModel().setValue("numtitle", numtitle);
                } else {
                    this.getModel().setValue("numtitle", lsNumTitle);
                }
                this.getModel().setValue("numcolor", numcolor);
                // updatePreview
                this.updatePreview();
                this.getModel().setValue(SCALE, scale);
            }
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = null;
        Object source = e.getSource();
        if (source instanceof Control) {
            key = ((Control)source).getKey();
        }
        // The control key decides the action: finish validates and returns data, the form name
        // opens the selector modally, and back notifies the parent and closes.
        if (BTN_FINISH.equals(key)) {
            setReturnData();
        } else if (FORMNAME.equals(key)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The callback id lets closedCallBack tell this selector's result apart from other
            // closing child forms.
            fsp.setCloseCallBack(new CloseCallBack(this, COLSECALLBACK_ID_SELBILLFORM));
            fsp.setFormId("bos_card_billselect");
            this.getView().showForm(fsp);
        } else if (BTN_PRE.equals(key)) {
            // 来源(单据列表)
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object obj = fsp.getCustomParam("source");
            // Back from a card-adding flow sends event_rtn_addcard = "2" so the parent can react;
            // from the statistics list the dialog just closes.
            if (!SOURCE_BILLSTATSLIST.equals(obj)) {
                Map<String, Object> returnMap = new HashMap<>();
                returnMap.put("event_rtn_addcard", "2");
                this.getView().returnDataToParent(returnMap);
            }
            this.getView().close();
        }
    }

    // 获取当前标识(记录从哪个菜单进来的，用作返回时标识)
    private String getSourceFromFSP() {
        // Returns the "source" custom parameter, or null when the opener did not set one.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String source = (String)fsp.getCustomParam("source");
        return source;
    }

    /**
     * Checks run in order (form, statistic name, card title) and stop at the first failure; the
     * finally block shows that one message once, whichever return is taken.
     */
    private boolean validateConfig() {
        String msg = "";
        try {
            boolean emptyForm = StringUtils.isEmpty((String)this.getModel().getValue("formnum"));
            if (emptyForm) {
                msg = ResManager.loadKDString("请选择“单据界面”。", "BillStatsConfigPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]);
                return false;
            }
            // numtitle is a localized value, so it counts as empty when null or when its
            // current-language text is empty.
            boolean emptyNumTitle = this.getModel().getValue("numtitle") == null
                || StringUtils.isEmpty(((OrmLocaleValue)this.getModel().getValue("numtitle")).getLocaleValue());
            if (emptyNumTitle) {
                msg = ResManager.loadKDString("请填写“统计名称”。", "BillStatsConfigPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]);
                return false;
            }
            // The card title is required only outside the statistics list, matching the hidden
            // field in afterCreateNewData.
            boolean emptyCardTitleFromSingleBill = (!SOURCE_BILLSTATSLIST.equals(getSourceFromFSP()))
                && (this.getModel().getValue("cardtitle") == null
                || StringUtils.isEmpty(((OrmLocaleValue)this.getModel().getValue("cardtitle")).getLocaleValue()));
            if (emptyCardTitleFromSingleBill) {
                msg = ResManager.loadKDString("请填写“卡片标题”。", "BillStatsConfigPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]);
                return false;
            }
            return true;
        } finally {
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
            }
        }

    }

    /**
     * cardType is added before validation; if validation fails the map is dropped and the dialog
     * stays open.
     */
    private void setReturnData() {
        Map<String, Object> returnMap = new HashMap<>();
        if (!SOURCE_BILLSTATSLIST.equals(getSourceFromFSP())) {
            returnMap.put("cardType", "bos_card_billstats");
        }
        if (!validateConfig()) {
            return;
        }
        String formNum = (String)this.getModel().getValue("formnum");
        String appNum = (String)this.getModel().getValue("appnum");
        Object filterSchema = this.getModel().getValue("filterschema");
        String strFilterschema = "";
        if (filterSchema != null) {
            strFilterschema = filterSchema.toString();
        }
        // 临时变量，获取值为不为空即可
        String cardtitle = null;
        if (!SOURCE_BILLSTATSLIST.equals(getSourceFromFSP())) {
            // The localized titles are sent as the entry-set string of the locale map, for example
            // "[zh_CN=Sales, en_US=Sales]", the format afterCreateNewData parses back.
            cardtitle = ((OrmLocaleValue)this.getModel().getValue("cardtitle")).entrySet().toString();
        }
        String numtitle = ((OrmLocaleValue)this.getModel().getValue("numtitle")).entrySet().toString();
        String numcolor = this.getModel().getValue("numcolor") == null ? null : this.getModel().getValue("numcolor").toString();
        // A missing scale is sent as "0"; any other value is sent as its toString text.
        String scale = (String)Optional.ofNullable(this.getModel().getValue(SCALE)).map(s -> {
            return s.toString();
        }).orElse("0");
        String menuId = (String)this.getModel().getValue(MENUID);
        String unit = (String)this.getModel().getValue("unit");

        // 单据标识,用于菜单返回是区别
        returnMap.put(APPNUM, appNum);
        returnMap.put(UNIT, unit);
        returnMap.put("entityid", formNum);
        returnMap.put("filterschema", strFilterschema);
        if (!SOURCE_BILLSTATSLIST.equals(getSourceFromFSP())) {
            returnMap.put(CARDTITLE, cardtitle);
        }

        returnMap.put(NUMTITLE, numtitle);
        returnMap.put(NUMCOLOR, numcolor);
        returnMap.put(SCALE, scale);
        returnMap.put(MENUID, menuId);
        // Mode comes from the page cache, not the radio field; empty means the radio never
        // switched to sum, so "count" is used.
        String dataType = this.getPageCache().get(DATA_TYPE);
        if (StringUtils.isEmpty(dataType)) {
            dataType = "count";
        }
        // Sum mode needs a sum column; without one a 2500 ms tip is shown and the method returns
        // without returning data or closing.
        if (dataType.equals("sum")) {
            String sumField = (String)this.getModel().getValue(COMBO_SUMFIELD);
            if (StringUtils.isEmpty(sumField)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择“合计列”。", "BillStatsConfigPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]),
                        2500);
                return;
            }
            returnMap.put("sumfield", sumField);
        }
        returnMap.put("datatype", dataType);
        // Edit results carry edit = "true"; from the statistics list the row "index" passed in on
        // opening is echoed back so the parent can replace that row.
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("edit"))) {
            returnMap.put("edit", "true");
            if (SOURCE_BILLSTATSLIST.equals(getSourceFromFSP())) {
                String index = (String)this.getView().getFormShowParameter().getCustomParam("index");
                returnMap.put("index", index);
            }
        }
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Results from other child forms are ignored; a null result means the selector closed
        // without a choice.
        if (COLSECALLBACK_ID_SELBILLFORM.equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, String> retData = (Map<String, String>)e.getReturnData();
            if (retData == null) {
                return;
            }
            // 接收App，Form，MenuId
            String appNum = retData.get("cache_sel_appNum");
            String formNum = retData.get("cache_sel_formnum");
            String menuId = retData.get("cache_sel_menuid");
            this.getModel().setValue(APPNUM, appNum);
            // 根据formNum获取标准名称
            String formName = FormMetadataCache.getFormConfig(formNum).getCaption().getLocaleValue();
            // The name is set before formnum, so when the formnum change reaches entityChanged,
            // the default card title is built from the new form's name.
            this.getModel().setValue(FORMNAME, formName);
            this.getModel().setValue(FORMNUM, formNum);
            this.getModel().setValue(MENUID, menuId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is passed on, so each event handles a single
        // field change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        customPropChanged(name, newValue);
    }

    private void customPropChanged(String name, Object newValue) {
        switch (name) {
            // A new form refreshes the scheme combo, then the preview, then the sum-column list
            // for that form.
            case FORMNUM:
                entityChanged((String)newValue);
                updatePreview();
                loadSumFields(); // 更新合计列清单
                break;
            case "showentityname":
                this.getView().setVisible((Boolean)newValue, new String[] {"entityname"});
                updatePreview();
                break;
            case FILTERSCHEMA:
                // A cleared scheme field changes nothing else.
                if (newValue == null) {
                    return;
                }
                // "new_schema" is the extra combo item appended by entityChanged; choosing it
                // opens the form's bill list to create a scheme and closes this dialog.
                if (newValue.equals("new_schema")) {
                    if (this.getModel().getValue(FORMNUM) == null) {
                        return;
                    }
                    String formNum = (String)this.getModel().getValue(FORMNUM);
                    String appNum = (String)this.getModel().getValue(APPNUM);
                    String menuid = (String)this.getModel().getValue(MENUID);
                    openBillListPage(appNum, formNum, menuid);
                    // 关闭当前页面
                    this.getView().close();
                } else {
                    // 选择已有的方案，自动设置输出标题
                    Map<String, String> schemaMap = null;
                    // The cached map is the one entityChanged stored for the current form; the
                    // picked scheme id looks up its name, which becomes the default statistic
                    // title.
                    String shemaStr = this.getPageCache().get("shemas");
                    schemaMap = (Map<String, String>)SerializationUtils.fromJsonString(shemaStr, Map.class);
                    this.getModel().setValue(NUMTITLE, schemaMap.get(newValue));
                    updatePreview();
                }
                break;
            case NUMTITLE:
            case NUMCOLOR:
                updatePreview();
                break;
            case RADIOGROUPFIELD:
                // 选择合计类型,1:计数;2:合计
                if ("1".equals(newValue)) {
                    this.getPageCache().put(DATA_TYPE, COUNT);
                    this.getView().setVisible(Boolean.FALSE, new String[] {COMBO_SUMFIELD});
                    this.getView().setVisible(Boolean.FALSE, new String[] {SCALE});
                    this.getView().setVisible(Boolean.FALSE, new String[] {UNIT});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[] {COMBO_SUMFIELD});
                    this.getView().setVisible(Boolean.TRUE, new String[] {SCALE});
                    this.getView().setVisible(Boolean.TRUE, new String[] {UNIT});
                    this.getPageCache().put(DATA_TYPE, "sum");
                    if (this.getModel().getValue(FORMNUM) == null) {
                        return;
                    }
                    loadSumFields();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when no form is chosen, which loadSumFields treats as nothing to load.
     */
    private String getEntityNum() {
        String formNum = (String)this.getModel().getValue(FORMNUM);
        if (StringUtils.isEmpty(formNum)) {
            return null;
        }
        String entityNumber = getEntityNum(formNum);
        return entityNumber;

    }

    private String getEntityNum(String formNum) {
        // Forms without a bound entity type report an empty id or the word "empty"; the form
        // number itself is then used as the entity number.
        String entityNumber = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        if (StringUtils.isEmpty(entityNumber) || "empty".equals(entityNumber)) {
            entityNumber = formNum;
        }
        return entityNumber;
    }

    // 加载合计列清单字段
    private void loadSumFields() {
        // Only bill entity types get sum columns; other types leave the combo's current items
        // unchanged.
        String entityNumber = getEntityNum();
        if (entityNumber == null) {
            return;
        }
        // 取得表单实体
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
        if (!(met instanceof BillEntityType)) {
            return;
        }
        ComboEdit cboSumField = (ComboEdit)this.getControl(COMBO_SUMFIELD);
        List<ComboItem> cboSumItems = new ArrayList<ComboItem>();
        Map<String, EntityType> entityTypeHashMap = met.getAllEntities();
        // Each entity with a table alias is scanned: header fields keep their plain name, entry
        // fields become "entry.field", sub-entry fields become "entry.subentry.field".
        for (EntityType entityType : entityTypeHashMap.values()) {
            String entityName = null;
            // Entities without an alias are skipped entirely.
            if (StringUtils.isEmpty(entityType.getAlias())) {
                continue;
            }
            if (entityType instanceof SubEntryType) {
                // 根分录表体标识
                entityName = entityType.getParent().getName() + "." + entityType.getName();
            } else if (entityType instanceof EntryType) {
                entityName = entityType.getName();
            }
            DataEntityPropertyCollection properties = entityType.getProperties();
            for (IDataEntityProperty item : properties) {
                // 去掉分录中的seq字段
                if ((entityType instanceof EntryType) && "seq".equals(item.getName())) {
                    continue;
                }
                // Only decimal properties that are not masterid and have a column alias are
                // offered.
                if (!(item instanceof DecimalProp)) {
                    continue;
                }
                String name = item.getName();
                if (name.equals("masterid")) {
                    continue;
                }
                String dbFieldName = item.getAlias();
                if (StringUtils.isEmpty(dbFieldName)) {
                    continue;
                }
                if (StringUtils.isNotEmpty(entityName)) {
                    // For example field "amount" in entry "entryentity" gets the value
                    // "entryentity.amount", displayed as entry caption, underscore, field caption.
                    name = entityName + "." + name;
                }
                String displayName = null;
                if (entityType instanceof SubEntryType) {
                    displayName = entityType.getParent().getDisplayName() + "_" + entityType.getDisplayName().getLocaleValue()
                        + "_" + item.getDisplayName().getLocaleValue();
                } else if (entityType instanceof EntryType) {
                    displayName = entityType.getDisplayName().getLocaleValue() + "_" + item.getDisplayName().getLocaleValue();
                } else {
                    displayName = item.getDisplayName().getLocaleValue();
                }
                LocaleString lstTitle = new LocaleString();
                // The caption is stored under the current language only.
                lstTitle.setItem(Lang.get().toString(), displayName);
                ComboItem cboItem = new ComboItem(lstTitle, name);
                cboSumItems.add(cboItem);
            }
        }
        // The whole list replaces earlier items, so switching forms drops the previous form's
        // columns.
        cboSumField.setComboItems(cboSumItems);
    }

    private void updatePreview() {
        String numtitle = null, numcolor = null;
        // Both values are read as text; a localized numtitle shows its toString form.
        if (this.getModel().getValue(NUMTITLE) != null) {
            numtitle = this.getModel().getValue(NUMTITLE).toString();
        }
        if (this.getModel().getValue(NUMCOLOR) != null) {
            numcolor = this.getModel().getValue(NUMCOLOR).toString();
        }
        // The colour is pushed as the "fc" property of control labelap1 only when one is set; an
        // empty colour leaves the last colour in place.
        if (!StringUtils.isEmpty(numcolor)) {
            Map<String, Object> ctrl = new HashMap<String, Object>();
            ctrl.put("fc", numcolor);
            this.getView().updateControlMetadata("labelap1", ctrl);
        }
        Label labSchmemaName = (Label)this.getControl("labfilter");
        // The preview label shows the statistic title, or a default "filter scheme" caption when
        // it is empty.
        if (!StringUtils.isEmpty(numtitle)) {
            labSchmemaName.setText(numtitle);
        } else {
            labSchmemaName.setText(ResManager.loadKDString("过滤方案", "BillStatsConfigPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
        }
    }

    // 选择实体主键变更后，动态更新对应的方案清单
    private void entityChanged(String formNum) {
        String userId = RequestContext.get().getUserId();
        ComboEdit filterSchema = (ComboEdit)this.getControl("filterschema");
        List<ComboItem> items = new ArrayList<>(10);
        // 如果实体清单什么都不选择，则方案清单空白
        if (StringUtils.isEmpty(formNum)) {
            filterSchema.setComboItems(items);
            // 清空输出项
            this.getModel().setValue(NUMTITLE, null);
            // 清空卡片标题
            this.getModel().setValue(CARDTITLE, null);
            // 初始化过滤方案显示
            Label labSchmemaName = (Label)this.getControl("labfilter");
            labSchmemaName.setText(ResManager.loadKDString("显示名称", "BillStatsConfigPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
            // 清空合计列内容
            ComboEdit cboSumField = (ComboEdit)this.getControl(COMBO_SUMFIELD);
            cboSumField.setComboItems(new ArrayList<ComboItem>());
            return;
        }
        // 更新卡片标题default name
        String formName = (String)this.getModel().getValue(FORMNAME);
        String langName = RequestContext.get().getLang().name();
        String cardTitleMapEntryStr = "[" + langName + "=" + formName + "]";
        LocaleString localeStrCardTitle = CardUtils.getLocaleStrFromMapEntryStr(cardTitleMapEntryStr);
        this.getModel().setValue(CARDTITLE, localeStrCardTitle);
        // Schemes come back newest first with duplicate ids merged; the combo keeps that order,
        // value being the scheme id and caption its name.
        List<FilterScheme> schemas = getSchemeList(formNum);
        String local = RequestContext.get().getLang().name();
        Map<String, String> schemaMap = new HashMap<String, String>(schemas.size());
        for (int i = 0; i < schemas.size(); i++) {
            FilterScheme schema = schemas.get(i);
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(local, schema.getSchemeName()));
            item.setValue(schema.getId());
            items.add(item);
            schemaMap.put(schema.getId(), schema.getSchemeName());
        }
        // The "new scheme" entry is always appended last, even when the form has no schemes.
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(local, ResManager.loadKDString("新建方案", "BillStatsConfigPlugin_7", BOS_PORTAL_PLUGIN, new Object[0])));
        item.setValue("new_schema");
        items.add(item);
        filterSchema.setComboItems(items);
        // 将当前清单放入cache中
        this.getPageCache().put("shemas", SerializationUtils.toJsonString(schemaMap));
    }

    private void openBillListPage(String appNum, String entityNumber, String menuid) {
        AppInfo appInfo = null;
        try {
            // The app may have no runtime info; the error is logged, a notification names the app
            // number, and nothing opens.
            appInfo = AppMetadataCache.getAppInfo(appNum);
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("应用 %1$s 获取不到运行期信息，可能应用未启用或不可见！", "BillStatsConfigPlugin_8",
                    BOS_PORTAL_PLUGIN, new Object[0]), appNum));
            return;

        }
        // Parameters for OpenPageUtils.openApp: the current view, app name and home form, and the
        // target form to open as a list.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("view", this.getView());
        map.put("appname", appInfo.getName().getLocaleValue());
        String formNum = appInfo.getHomeNum();
        map.put("appmainnumber", formNum);
        map.put("formnumber", entityNumber);
        map.put("parametertype", "ListShowParameter");
        OpenPageUtils.openApp(appNum, menuid, map, this.getView());
    }

    /**
     * Counts join rows where the scheme is fixed, owned by the user, or shared with the user; one
     * match is enough to return true.
     */
    public static boolean isHaveSchemeAuth(String schemeId, Long userId) {
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":FSCHEMEID", Types.VARCHAR, schemeId);
        params[1] = new SqlParameter(":FUSERID", Types.BIGINT, userId);
        // The user id is bound twice, once for ownership and once for the share-user match, in the
        // order of the two user ? markers.
        params[2] = new SqlParameter(":FBASEDATAID", Types.BIGINT, userId);
        // Left joins keep unshared schemes in the result, so fixed or owned schemes still match
        // without any share rows.
        String sql =
            "SELECT COUNT(1) FROM T_BAS_FILTERSCHEME T1 LEFT JOIN T_BAS_SHAREFILTERSCHEME T3 ON T1.FSCHEMEID = T3.FSCHEMEID LEFT JOIN T_BAS_SCHEMESHAREUSERS T4 ON T3.FID = T4.FID WHERE T1.FSCHEMEID = ? AND (T1.FISFIXED = '1' OR T1.FUSERID = ? OR T4.FBASEDATAID = ?)";
        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next() && rs.getInt(1) > 0) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        };
        Boolean isHaveSchemeAuth = DB.query(DBRoute.basedata, sql, params, action);
        return isHaveSchemeAuth;
    }

    public List<FilterScheme> getSchemeList(String formId) {
        String userId = RequestContext.get().getUserId();
        // Parameters bind by position to the five ? markers: form id, form id and user id, form id
        // and user id; their order must follow the query text.
        SqlParameter[] params = new SqlParameter[5];
        params[0] = new SqlParameter(":FFORMID", Types.VARCHAR, formId);
        params[1] = new SqlParameter(":FFORMID", Types.VARCHAR, formId);
        // The session user id is parsed as a long; a non-numeric id throws NumberFormatException
        // before the query runs.
        params[2] = new SqlParameter(":FUSERID", Types.BIGINT, Long.parseLong(userId));
        params[3] = new SqlParameter(":FFORMID", Types.VARCHAR, formId);
        params[4] = new SqlParameter(":FBASEDATAID", Types.BIGINT, Long.parseLong(userId));
        // Three UNION ALL branches return fixed schemes, the user's own schemes and schemes shared
        // with the user, each joined to its localized names; a scheme can recur across branches
        // and locales.
        String sql =
            "SELECT T1.FSCHEMEID,T1.FFORMID,T1.FSCHEMENAME,T1.FUSERID,T1.FISDEFAULT,T1.FSCHEME,T1.FISSHARE,T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID,T1.FCREATETIME,T1.FMODIFYTIME " +
                " FROM T_BAS_FILTERSCHEME T1 " + "LEFT JOIN T_BAS_FILTERSCHEME_L T2 ON T1.FSCHEMEID = T2.FID " +
                "WHERE T1.FFORMID=? AND T1.FISFIXED='1'" + " UNION ALL" + " SELECT T1.FSCHEMEID,T1.FFORMID,T1.FSCHEMENAME,T1.FUSERID,T1.FISDEFAULT,T1.FSCHEME,T1.FISSHARE,T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID,T1.FCREATETIME,T1.FMODIFYTIME " +
                " FROM T_BAS_FILTERSCHEME T1 " + "LEFT JOIN T_BAS_FILTERSCHEME_L T2 ON T1.FSCHEMEID = T2.FID " +
                "WHERE T1.FFORMID=? AND T1.FUSERID=?" + " UNION ALL " +
                "SELECT T1.FSCHEMEID,T1.FFORMID,T1.FSCHEMENAME,T1.FUSERID,T1.FISDEFAULT,T1.FSCHEME,T1.FISSHARE,T1.FNEXTENTRYSCHEME,T1.FSEQ,T1.FENTRYENTITY,T1.FISFIXED,T2.FLOCALEID,T2.FNAME,T2.FDESCRIPTION,T2.FID,T2.FPKID,T2.FSCHEMEID,T1.FCREATETIME,T1.FMODIFYTIME " +
                " FROM T_BAS_FILTERSCHEME T1 " + "LEFT JOIN T_BAS_FILTERSCHEME_L T2 ON T1.FSCHEMEID = T2.FID " +
                " LEFT JOIN T_BAS_SHAREFILTERSCHEME T3 ON T1.FSCHEMEID = T3.FSCHEMEID " +
                "LEFT JOIN T_BAS_SCHEMESHAREUSERS T4 ON T3.FID = T4.FID " + "WHERE T1.FFORMID=? AND " +
                " T4.FBASEDATAID =? " + " ORDER BY FCREATETIME DESC";
        return getSchemeList(params, sql);
    }

    /**
     * Any failure, including SQL errors from the handler, is rethrown as a KDException whose
     * message holds the original message and the SQL text.
     */
    private List<FilterScheme> getSchemeList(SqlParameter[] params, String sql) {
        List<FilterScheme> list = new ArrayList<FilterScheme>();
        try {
            List<FilterScheme> schemeList = (List<FilterScheme>)DB.query(DBRoute.basedata, sql, params,
                new ResultSetHandler<List<FilterScheme>>() {
                    public List<FilterScheme> handle(ResultSet rs) throws KDException {
                        List<FilterScheme> list = new ArrayList<FilterScheme>();
                        // Rows for one scheme repeat per locale and per union branch; the map
                        // keyed by FSCHEMEID merges them so each scheme appears once.
                        Map<String, FilterScheme> map = new HashMap<String, FilterScheme>();

                        try {
                            while (rs.next()) {
                                FilterScheme filterScheme;
                                // A scheme already seen only gains a locale entry from columns 12
                                // to 17; its base fields keep the values from its first row.
                                if (map.containsKey(rs.getString(1))) {
                                    filterScheme = (FilterScheme)map.get(rs.getString(1));
                                    if (rs.getString(12) != null) {
                                        FilterSchemeL filterSchemeL = new FilterSchemeL();
                                        filterSchemeL.setDescription(rs.getString(14));
                                        filterSchemeL.setId(rs.getString(15));
                                        filterSchemeL.setLocaleId(rs.getString(12));
                                        filterSchemeL.setName(rs.getString(13));
                                        filterSchemeL.setPkId(rs.getString(16));
                                        filterSchemeL.setSchemeId(rs.getString(17));
                                        // The description follows the current language's entry;
                                        // rows for other locales only fill the locale map.
                                        if (filterSchemeL.getLocaleId().equals(Lang.get().getLocale().toString())) {
                                            filterScheme.setDescription(filterSchemeL.getDescription());
                                        }

                                        filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
                                    }
                                } else {
                                    // The first row of a scheme builds it from columns 1 to 11, 18
                                    // and 19 and adds it to the list, so the list keeps the
                                    // query's newest-first order.
                                    filterScheme = new FilterScheme();
                                    filterScheme.setId(rs.getString(1));
                                    filterScheme.setFormId(rs.getString(2));
                                    filterScheme.setSchemeName(rs.getString(3));
                                    filterScheme.setUserId(rs.getLong(4));
                                    filterScheme.setDefault(rs.getBoolean(5));
                                    filterScheme.setScheme(rs.getString(6));
                                    filterScheme.setShare(rs.getBoolean(7));
                                    filterScheme.setNextEntryScheme(rs.getBoolean(8));
                                    filterScheme.setSeq(rs.getInt(9));
                                    filterScheme.setEntryEntity(rs.getString(10));
                                    filterScheme.setFixed(rs.getBoolean(11));
                                    filterScheme.setCreateTime(rs.getDate(18));
                                    filterScheme.setModifyTime(rs.getDate(19));
                                    // Column 12 is the locale id from the left join; null means
                                    // the scheme has no localized names and none are added.
                                    if (rs.getString(12) != null) {
                                        FilterSchemeL filterSchemeL = new FilterSchemeL();
                                        filterSchemeL.setDescription(rs.getString(14));
                                        filterSchemeL.setId(rs.getString(15));
                                        filterSchemeL.setLocaleId(rs.getString(12));
                                        filterSchemeL.setName(rs.getString(13));
                                        filterSchemeL.setPkId(rs.getString(16));
                                        filterSchemeL.setSchemeId(rs.getString(17));
                                        if (filterSchemeL.getLocaleId().equals(Lang.get().getLocale().toString())) {
                                            filterScheme.setDescription(filterSchemeL.getDescription());
                                        }

                                        filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
                                    }

                                    map.put(rs.getString(1), filterScheme);
                                    list.add(filterScheme);
                                }
                            }

                            return list;
                        } catch (SQLException sqlEx) {
                            throw new KDException(sqlEx, BosErrorCode.sQL,
                                new Object[] {String.format("Error:%s", sqlEx.getMessage())});
                        }
                    }
                });
            return schemeList;
        } catch (Exception ex) {
            String msg = String.format("error:%s;  sql:%s", ex.getMessage(), sql);
            throw new KDException(ex, BosErrorCode.sQL, new Object[] {msg});
        }
    }

    // 判断是否为单据预定义方案
    private static boolean isBillPreSchema(String entityId, String schemaId) {
        // Returns true only when the given id is among the form's preset schemes; a null or empty
        // preset list gives false.
        List<FilterScheme> schemeList = FilterServiceHelper.getPreSchemeList(entityId);
        List<String> schemeIdList = new ArrayList<String>();
        if (schemeList == null || schemeList.size() <= 0) {
            return false;
        }
        for (FilterScheme scheme : schemeList) {
            schemeIdList.add(scheme.getId());
        }
        if (!schemeIdList.contains(schemaId)) {
            return false;
        }
        return true;
    }

}
