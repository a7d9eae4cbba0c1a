/*
 * Shows a portal card with a row of bill statistics and keeps each item's panel, count and config
 * in step. Items come from the card's config map, keyed by numeric index strings. reFreshCards
 * builds one panel per item, caches the item data (NODE_DATA) and the highest index (MAX_COUNT) in
 * the page cache, and shows a loading image. It then queues a client action for each item. The
 * client answers through clientCallBack with "index_flag", and updateCard fetches a count or sum
 * and writes it into the number label. Clicks open the bill list or the config form, and
 * closedCallBack saves added or edited items into the same config and page cache.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountErrorCode;
import kd.bos.portal.model.CountRst;
import kd.bos.portal.model.UnitEnum;
import kd.bos.portal.util.BillCountCardUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.operation.RecordSaveFormServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description 单据统计卡片列表
 */
public class BillStatsListPlugin extends GridCardPlugin {
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    public final static String CARDPANEL = "cardpanel";
    public final static String NODE_DATA = "nodeData";
    public final static String MAX_COUNT = "maxCount";
    public final static String CENTER = "center";
    public final static String PX = "-30px";
    public final static String DFLEXPANEL = "dflexpanel";
    public final static String TITLEFLEXPANEL = "titleflexpanel";
    public final static String DLABEL = "dlabel";
    public final static String APPNUM = "appnum";
    public final static String INDEX = "index";
    public final static String MENUID = "menuid";
    /**
     * Prefixes joined with an item index to form control keys: index 3 gives "imageloading3" and
     * "imagefresh3".
     */
    public final static String IMAGE_LOADING_PREFIX = "imageloading";
    public final static String IMAGE_FRESH_PREFIX = "imagefresh";
    /**
     * Key of the control whose click refreshes every item with forced recount and no panel
     * rebuild.
     */
    public final static String KEY_REFRESHCOUNT = "refreshlistcount";
    public final static String ISREFRESH = "isrefresh";
    /**
     * Image shown by each loading ImageAp created in createNode while its count is fetched.
     */
    public final static String IMAGE_FRESH_URL =
            "/images/pc/other/xtfw_loading_32_32.gif";
    private static Log logger = LogFactory.getLog(BillStatsListPlugin.class);

    private static final String CTRLKEY_PREFIX_STATSITEM = "vector_statsitem_";
    /**
     * Prefix of the unit label beside each number, e.g. "unit_3"; it is made visible only for a
     * sum divided by a unit other than "1".
     */
    public static final String KEY_UNIT_PREFIX = "unit_";

    /**
     * Builds the default title in the current language only, then fills the inherited plain and
     * map-entry title fields from it; super.initialize runs first.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.lstrDefaultTitle = new LocaleString();
        String quickTitle = ResManager.loadKDString("卡片标题", "BillStatsListPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]);
        lstrDefaultTitle.setItem(Lang.get().toString(), quickTitle);
        this.TITLE_DEFAULT = lstrDefaultTitle.getLocaleValue();
        this.TITLE_MAPENTRYSTR_DEFAULT = CardUtils.getMapEntryStrFromLocaleString(lstrDefaultTitle);
    }

    /**
     * Handles only "refreshFromGridContainer": it reloads the config and requests counts again
     * without forcing recount and without rebuilding panels, so the existing panels are reused.
     */
    public void customEvent(CustomEventArgs e) {
        if (e.getKey().equals("refreshFromGridContainer")) {
            Map<String, String> cardInfo = getAllConfigMap();
            reFreshCards(cardInfo, Boolean.FALSE, Boolean.FALSE);
        }
    }

    /**
     * Rebuilds every item panel; recount is forced only when the show parameter "isFreshClick"
     * parses as true, and an absent or other value lets cached counts be used.
     */
    @Override
    protected void refreshCard(Map<String, String> cardInfo) {
        super.refreshCard(cardInfo);
        Object isFreshClick = this.getView().getFormShowParameter().getCustomParam("isFreshClick");
        if (isFreshClick != null && Boolean.parseBoolean(isFreshClick.toString())) {
            reFreshCards(cardInfo, Boolean.TRUE, Boolean.TRUE);
        } else {
            reFreshCards(cardInfo, Boolean.FALSE, Boolean.TRUE);
        }
    }

    /**
     * Supplies a Button for keys of controls built at runtime, so the framework can route their
     * clicks to click(); in design mode "iconap" keys are taken by the first branch before the
     * wider check.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (this.isDesignMode() && key.startsWith("iconap")) {
            newButtonForClick(key, e);
            return;
        }
        if (key.startsWith("iconap") || key.startsWith("icon_del") || key.startsWith("addbtn")
                || key.equalsIgnoreCase("buttonap") || key.equalsIgnoreCase("vectorap") || key.startsWith(DFLEXPANEL) || key.startsWith(DLABEL) || key.startsWith(KEY_REFRESHCOUNT)) {
            newButtonForClick(key, e);
        }
    }

    /**
     * "vectorap" still gets a Button but no click listener, so its clicks never reach click().
     */
    private void newButtonForClick(String key, OnGetControlArgs e) {
        Button button = new Button();
        button.setKey(key);
        button.setView(this.getView());
        if (!key.equalsIgnoreCase("vectorap")) {
            button.addClickListener(this);
        }
        e.setControl(button);
    }

    /**
     * Resolves the clicked key and turns panel and title clicks into number clicks: "dflexpanel4"
     * and "dlabel4" both become "iconap4", so every part of an item opens the same list.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            key = ((Control)source).getKey();
        }

        // In design mode a number or title click opens the config form in edit mode for that item
        // instead of the list.
        if (this.isDesignMode() && (key.startsWith("iconap") || key.startsWith(DLABEL))) {
            String index = key.substring("iconap".length());
            showConfigForm(index);
            return;
        } else if ("addbtn".equals(key)) {
            showConfigForm(null);
            return;
        } else if (key.startsWith(DFLEXPANEL)) {
            String index = key.substring(DFLEXPANEL.length());
            key = "iconap" + index;
        } else if (key.startsWith(DLABEL)) {
            String index = key.substring(DLABEL.length());
            key = "iconap" + index;
        }

        if(key.startsWith("iconap")) {
            Map<String, Map<String, String>> nodeData = null;
            // Item data is read back from the page cache JSON written by reFreshCards, deleteNode
            // and closedCallBack, keyed by index string.
            Object obj = this.getPageCache().get(NODE_DATA);
            if(obj == null) {
                nodeData = new HashMap<>();
            } else {
                nodeData = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(obj.toString(), Map.class);
            }
            // For "iconap6" the index is "6", the same key used in NODE_DATA and in the card
            // config.
            String index = key.substring("iconap".length());
            Map<String, String> nodeInfo = nodeData.get(index);
            String entityNumber = nodeInfo.get("entityid");
            String schemaId = nodeInfo.get("filterschema");

            //根据formshowparam的appId优先取，其次取孩子的appnum，最后再看有没有孩子的appid转换成appnum
            String appNum = this.getView().getFormShowParameter().getAppId();
            if (StringUtils.isEmpty(appNum)) {
                appNum = nodeInfo.get(APPNUM);
                if (StringUtils.isEmpty(appNum)) {
                    String appId = nodeInfo.get("appid");
                    if (StringUtils.isNotEmpty(appId)) {
                        appNum = AppMetadataCache.getAppNumberById(appId);
                    }
                }
            }
            // With no app number from any source, only an error notification is shown and no page
            // opens.
            if (StringUtils.isEmpty(appNum)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前卡片的应用ID为空，建议重现添加卡片", "BillStatsListPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }
            openBillListPage(appNum, entityNumber, schemaId, nodeInfo);
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
            String appId = null;
            if (appInfo != null) {
                appId = appInfo.getId();
            }

        } else if (key.startsWith("icon_del")) {
            deleteNode(key);
        }
        // Passing null makes reFreshCards reload the config itself.
        if (KEY_REFRESHCOUNT.equals(key)) {
            reFreshCards(null, Boolean.TRUE, Boolean.FALSE);
        }
    }


    /**
     * Walks the card config and, for each item, may build its panel, records its data, shows the
     * loading image and queues a client action. curStatsItemIndex is the item's 1-based position,
     * used by createNode to draw a divider, while statsItemIndex is the stored key. For keys "2"
     * and "5" positions are 1 and 2 and maxIndex becomes 5, so the next added item gets 6.
     */
    private void reFreshCards(Map<String, String> cardInfo,Boolean isReFresh,Boolean isRebuildNode){

        if(cardInfo == null) {
            cardInfo = getAllConfigMap();
        }
        //设置"+"按钮
        boolean isDesignMode = this.isDesignMode();
        // Runs before the empty-config return, so the add panel still shows on an empty card in
        // design mode.
        this.getView().setVisible(isDesignMode, new String[]{"flexpanelap10"});

        if(cardInfo == null || cardInfo.size() == 0) {
            return;
        }
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
        if(configMap == null || configMap.size() == 0) {
            return;
        }
        Map<String, String> itemMap = null;

        int curStatsItemIndex = 0;
        int maxIndex = 0;
        Map<String, Map<String, String>> nodeData = new HashMap<>(8);
        Iterator<Map.Entry<String, Object>> it = configMap.entrySet().iterator();
        while(it.hasNext()) {
            curStatsItemIndex++;
            Map.Entry<String, Object> entry = it.next();
            // Config keys must be integer strings; any other key throws NumberFormatException
            // here.
            int statsItemIndex = Integer.parseInt(entry.getKey());
            if (maxIndex < statsItemIndex) {
                maxIndex = statsItemIndex;
            }
            itemMap = (Map<String, String>) entry.getValue();
            if (isRebuildNode) {
                createNode(curStatsItemIndex, statsItemIndex, itemMap, isDesignMode);
            }
            nodeData.put(Integer.toString(statsItemIndex), itemMap);

            //打开图标loading
            setLoadingImage(String.valueOf(statsItemIndex), Boolean.TRUE);
            //发送后台action请求
            sendActionReFresh(String.valueOf(statsItemIndex), isReFresh);
        }

        // These two entries are what click, deleteNode and closedCallBack read back; writing them
        // after the loop replaces any earlier content.
        this.getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeData));
        this.getPageCache().put(MAX_COUNT, Integer.toString(maxIndex));
    }

    /**
     * Shows the loading image and hides the number and unit labels together, or the reverse, by
     * setting the "vi" metadata to opposite values.
     */
    private void setLoadingImage(String index, Boolean isVisible) {
        Map<String, Object> controlMetadata = new HashMap<>();
        controlMetadata.put("vi", isVisible);
        this.getView().updateControlMetadata("imageloading" + index, controlMetadata);
        Map<String, Object> numMap = new HashMap<>();
        numMap.put("vi", !isVisible);
        this.getView().updateControlMetadata("iconap" + index, numMap);
        this.getView().updateControlMetadata(KEY_UNIT_PREFIX + index, numMap);
    }

    //当index为null时，认为添加卡片的动作，不然认为修改动作
    private void showConfigForm(String index) {
        // In edit mode the item's config JSON, an "edit" flag and its index are passed in, and the
        // form returns them so closedCallBack can tell edit from add.
        FormShowParameter fsp = new FormShowParameter();
        if (StringUtils.isNotEmpty(index)) {
            Map<String, String> allConfigMap = getAllConfigMap();
            Map<String, Object> configMap = CardUtils.getDetailConfigMap(allConfigMap);
            String showConfigMapStr = SerializationUtils.toJsonString(configMap.get(index));
            fsp.setCustomParam("configJson", showConfigMapStr);
            fsp.setCustomParam("edit", "true");
            fsp.setCustomParam("index", index);
        }
        fsp.setFormId("bos_card_billstatsconfig");
        fsp.setCustomParam("source", "billstatslist");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        // Action id matched in closedCallBack to handle the form's return data.
        fsp.setCloseCallBack(new CloseCallBack(this, "Card_Config"));
        this.getView().showForm(fsp);
    }

    /**
     * Removes one item everywhere: from NODE_DATA, from the saved card config and from the page.
     * For "icon_del3" the index is "3". MAX_COUNT is left as is here.
     */
    private void deleteNode(String id) {

        Map<String, String> cardInfo = getAllConfigMap();
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
        // With no config nothing is removed, not even the panel on the page.
        if(configMap == null) {
            return;
        }
        Map<String, Map<String, String>> nodeData = null;
        Object obj = this.getPageCache().get(NODE_DATA);
        if(obj == null) {
            nodeData = new HashMap<>();
        } else {
            nodeData = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(obj.toString(), Map.class);
        }
        String index = id.substring("icon_del".length());
        nodeData.remove(index);
        this.getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeData));

        configMap.remove(index);
        String config = SerializationUtils.toJsonString(configMap);
        cardInfo.put("config", config);
        updateAllConfigMap(cardInfo);

        index = id.substring("icon_del".length());
        Container c = this.getView().getControl(CARDPANEL);
        c.deleteControls(new String[] {DFLEXPANEL + index});
    }

    /**
     * Handles only "Card_Config"; a null return means the form closed without data. An edit keeps
     * its index, fills a blank appnum or menuid from the item's previous config and redraws the
     * count at once without forced recount. An add takes MAX_COUNT plus one as its key. Both paths
     * save the returned data into NODE_DATA and, as a JSON string, into the card config.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        if(e.getActionId().equals("Card_Config")) {
            @SuppressWarnings("unchecked")
            Map<String, String> retData = (Map<String, String>)e.getReturnData();
            if(retData == null) {
                return;
            }

            Map<String, String> cardInfo = getAllConfigMap();
            Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
            if(configMap == null) {
                configMap = new HashMap<>();
            }

            //获取最大序列号
            int maxCount = 0;
            Object obj = this.getPageCache().get(MAX_COUNT);
            if(obj != null) {
                maxCount = Integer.parseInt(obj.toString());
            }
            Map<String, Map<String, String>> nodeData = null;
            obj = this.getPageCache().get(NODE_DATA);
            if(obj == null) {
                nodeData = new HashMap<>();
            } else {
                nodeData = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(obj.toString(), Map.class);
            }
            int index = 0;
            if("true".equals(retData.get("edit"))) {
                //编辑
                String indexStr = retData.get("index");
                index = Integer.parseInt(indexStr);
                // The flags exist only to carry edit state back from the form and are removed so
                // they are not saved with the item.
                retData.remove("edit");
                retData.remove("index");
                Map<String,String> cardConfig = (Map<String, String>) configMap.get(indexStr);
                if(StringUtils.isEmpty(retData.get(APPNUM))) {
                    String appnum = cardConfig.get(APPNUM);
                    retData.put(APPNUM, appnum);
                }
                if(StringUtils.isEmpty(retData.get(MENUID))) {
                    String menuid = cardConfig.get(MENUID);
                    retData.put(MENUID, menuid);
                }
                updateCard(indexStr, retData, Boolean.FALSE);

            } else {
                //添加
                maxCount++;
                createNode(nodeData.size() + 1, maxCount, retData, this.isDesignMode());
                index = maxCount;
                this.getPageCache().put(MAX_COUNT, Integer.toString(maxCount));
                //发送后台action请求
                sendActionReFresh(String.valueOf(maxCount), Boolean.TRUE);
            }
            nodeData.put(Integer.toString(index), retData);
            this.getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeData));

            configMap.put(Integer.toString(index), SerializationUtils.toJsonString(retData));
            String config = SerializationUtils.toJsonString(configMap);
            cardInfo.put("config", config);
            updateAllConfigMap(cardInfo);

        }
    }

    /**
     * Builds one item panel and adds it to "cardpanel". A column flex panel keyed
     * dflexpanel+maxCount holds a row with the loading image, the number label, the unit label
     * and, in design mode, a delete icon, and then the title label below. index is the item's
     * position and maxCount the key suffix shared by all of its controls, e.g. "iconap6" and
     * "unit_6".
     */
    private void createNode(int index, int maxCount, Map<String, String> nodeInfo, boolean isDesignMode) {
        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey(DFLEXPANEL + maxCount);
        flexAp.setDirection("column");
        flexAp.setGrow(1);
        flexAp.setJustifyContent(CENTER);
        flexAp.setAlignItems(CENTER);
        flexAp.setAlignContent(CENTER);
        flexAp.setShrink(0);
        flexAp.setOverflow("hidden");
        Style sty = new Style();
        Margin mrg = new Margin();
        mrg.setTop(PX);
        sty.setMargin(mrg);
        // mrg is already attached to sty, so this right margin still takes effect.
        mrg.setRight("15px");
        Padding padding = new Padding();
        padding.setTop("16px");
        sty.setPadding(padding);
        flexAp.setStyle(sty);

        FlexPanelAp subFlexAp = new FlexPanelAp();
        subFlexAp.setKey("dsubflexpanel" + maxCount);
        subFlexAp.setJustifyContent("space-between");
        subFlexAp.setGrow(0);
        subFlexAp.setAlignContent(CENTER);
        subFlexAp.setAlignItems(CENTER);

        // Every item after the first gets a new style with a left border, which replaces the one
        // above while repeating its margin and padding.
        if (index > 1) {
            Style style = new Style();
            Border border = new Border();
            border.setLeft("1px_solid_#E2E2E2");
            style.setBorder(border);
            Margin mrge =  new Margin();
            mrge.setTop(PX);
            mrge.setRight("15px");
            style.setMargin(mrge);
            Padding padding1 = new Padding();
            padding1.setTop("16px");
            style.setPadding(padding1);
            flexAp.setStyle(style);
        }
        ImageAp imageAp = new ImageAp();
        String imageKey = IMAGE_LOADING_PREFIX + maxCount;
        imageAp.setKey(imageKey);
        imageAp.setImageKey(IMAGE_FRESH_URL);
        imageAp.setHeight(new LocaleString("32px"));
        imageAp.setWidth(new LocaleString("32px"));
        imageAp.setGrow(0);
        imageAp.setClickable(false);
        imageAp.setIndex(0);
        subFlexAp.getItems().add(imageAp);

        LabelAp numAp = new LabelAp();
        String iconKey = "iconap" + maxCount;
        numAp.setKey(iconKey);
        // A value cached under the number key and its "_forecolor" entry lets a rebuilt panel show
        // the last count at once; "0" is drawn grey and an empty value shows "--".
        String statsValue = this.getPageCache().get(iconKey);
        if (StringUtils.isEmpty(statsValue)) {
            numAp.setName(new LocaleString("--"));
            numAp.setFontSize(60);
            numAp.setForeColor("#bbbbbb");
        } else {
            numAp.setName(new LocaleString(statsValue));
            numAp.setFontSize(60);
            String forecolor = this.getPageCache().get(iconKey + "_forecolor");
            numAp.setForeColor("0".equals(statsValue) ? "#bbbbbb" : forecolor);
        }
        numAp.setGrow(0);
        numAp.setClickable(true);
        numAp.setIndex(0);
        subFlexAp.getItems().add(numAp);

        LabelAp unitAp = new LabelAp();
        String unitKey = KEY_UNIT_PREFIX + maxCount;
        unitAp.setKey(unitKey);
        unitAp.setName(new LocaleString("--"));
        unitAp.setFontSize(16);
        unitAp.setForeColor("#ABABAB");
        unitAp.setTextAlign("center");
        unitAp.setFontWeight("bold");
        unitAp.setGrow(0);
        unitAp.setClickable(true);
        unitAp.setIndex(0);
        Style styleUnit = unitAp.getStyle();
        if (styleUnit == null) {
            styleUnit = new Style();
        }
        Margin marginUnit =  new Margin();
        marginUnit.setLeft("4px");
        marginUnit.setTop("20px");
        styleUnit.setMargin(marginUnit);
        unitAp.setStyle(styleUnit);
        subFlexAp.getItems().add(unitAp);

        // In design mode the top margin is reset to 0, replacing the whole margin, and a delete
        // icon is added above the number.
        if (isDesignMode) {
            Style style1 = flexAp.getStyle();
            if (style1 == null) {
                style1 = new Style();
            }
            Margin margin =  new Margin();
            margin.setTop("0px");
            style1.setMargin(margin);
            flexAp.setStyle(style1);
            IconAp icondel = new IconAp();
            icondel.setKey("icon_del" + maxCount);
            icondel.setName(new LocaleString(ResManager.loadKDString("删除", "BillStatsListPlugin_3", BOS_PORTAL_PLUGIN, new Object[0])));
            icondel.setImageKey("/icons/pc/other/deleteicon_normal.png");
            icondel.setHeight(new LocaleString("19px"));
            icondel.setWidth(new LocaleString("19px"));
            icondel.setZIndex(1);
            Style style2 = new Style();
            margin =  new Margin();
            margin.setTop("-50px");
            style2.setMargin(margin);
            icondel.setStyle(style2);
            subFlexAp.getItems().add(icondel);
        }
        flexAp.getItems().add(subFlexAp);
        LabelAp numTitle = new LabelAp();
        numTitle.setKey(DLABEL + maxCount);
        // "numtitle" may be a localized map-entry string; when it does not parse, the raw text is
        // used as the title.
        String numTitleMapEntryStr = nodeInfo.get("numtitle");
        LocaleString lsNumTitle = CardUtils.getLocaleStrFromMapEntryStr(numTitleMapEntryStr);
        if(lsNumTitle == null) {
            numTitle.setName(new LocaleString(numTitleMapEntryStr));
        } else {
            numTitle.setName(lsNumTitle);
        }
        numTitle.setTextAlign(CENTER);
        numTitle.setForeColor("#666666");
        numTitle.setFontSize(14);
        numTitle.setClickable(true);
        flexAp.getItems().add(numTitle);
        // At runtime the whole panel is clickable, so its clicks go through the dflexpanel branch
        // of click().
        if(!isDesignMode) {
            //设置flex面板可点击
            flexAp.setClickable(true);
        }
        Container c = this.getView().getControl(CARDPANEL);
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        list.add(flexAp.createControl());
        // In design mode the panel is inserted through insertControls with -1, at runtime it is
        // appended with addControls.
        if(isDesignMode) {
            c.insertControls(-1, list);
        } else {
            c.addControls(list);
        }
    }

    /**
     * Opens the item's bill list inside its app through OpenPageUtils.openAppForCardCount. The map
     * carries the view, app name and home form, entity number and a list parameter with the filter
     * scheme. It also carries menu name, open type and permission when the configured menu is
     * found. "IsolationOrg" is set to "false" when there is no menu and the app is for all users,
     * or when the menu's isolation setting is off.
     */
    public void openBillListPage(String appNum, String entityNumber, String schemaId, Map<String, String> nodeInfo) {
        AppInfo appInfo = null;
        try {
            //获取应用信息
            appInfo = AppMetadataCache.getAppInfo(appNum);
        } catch (Exception e) {
            // When the app info lookup throws, the error is logged and the user is told the app
            // may be disabled or hidden; nothing opens.
            logger.error(e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("应用 %1$s 获取不到运行期信息，可能应用未启用或不可见。", "BillStatsListPlugin_4", BOS_PORTAL_PLUGIN),appNum));
            return;
        }
        //获取应用主页
        Map<String, Object> map = new HashMap<>();
        JSONObject parameter = new JSONObject();
        String menuId = nodeInfo.get(MENUID);
        if (StringUtils.isNotEmpty(menuId)) {
            AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appNum, menuId);
            if (Objects.nonNull(menu)) {
                map.put("menuname", menu.getName());
                map.put("openType", menu.getOpenType());
                map.put("permItem", menu.getPermission());
                if (Objects.nonNull(menu.getParams())) {
                    // Menu parameters are merged first, so the "filterSchemeId" put later
                    // overrides any value of the same key.
                    JSONObject menuParamJson = JSONObject.parseObject(menu.getParams());
                    parameter.putAll(menuParamJson);
                }
            }
        }

        map.put("view", this.getView());
        map.put("appname", appInfo.getName().getLocaleValue());
        String formNum = appInfo.getHomeNum();
        map.put("appmainnumber", formNum);
        map.put("formnumber", entityNumber);
        map.put("parametertype", "ListShowParameter");
        parameter.put("filterSchemeId", schemaId);
        map.put("parameter", parameter);
        if (StringUtils.isEmpty(menuId) ) {
            //没有menuId时，按应用和实体查找一个menuId
            menuId = CardUtils.findMenuId(appNum, entityNumber);
            // When no menu fits the app and entity, only a tip is shown and nothing opens.
            if (StringUtils.isEmpty(menuId)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前卡片找不到菜单ID的信息，建议重新配置卡片", "BillStatsListPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }
            boolean isAllUserApp = appInfo.isAllUserApp();
            if (isAllUserApp) {
                parameter.put("IsolationOrg", "false");
            }
        } else {
            //根据菜单的数据隔离设置传组织参数
            boolean isolationOrg = CardUtils.getIsolationOrg(appNum,menuId);
            if (isolationOrg== false) {
                parameter.put("IsolationOrg", "false");
            }
        }
        OpenPageUtils.openAppForCardCount(appNum, menuId, map, getView());
    }

    /**
     * Receives the action queued by sendActionReFresh; its name is "index_flag", so "3_true" means
     * item "3" with forced recount. The matching config entry has its form recorded and its card
     * updated. When no key matches, nothing happens.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (e == null || StringUtils.isEmpty(e.getName())) {
            return;
        }
        String[] names = e.getName().split("_");
        String eventName = names[0];
        Boolean isReFresh = Boolean.parseBoolean(names[1]);

        String curStatsItemIndex = eventName;

        Map<String, Object> configMap = CardUtils.getDetailConfigMap(getAllConfigMap());
        if(configMap == null || configMap.size() == 0) {
            return;
        }
        Map<String, String> itemMap = null;

        Iterator<Map.Entry<String, Object>> it = configMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String statsItemIndex = entry.getKey();
            if(statsItemIndex.equals(curStatsItemIndex)) {
                itemMap = (Map<String, String>) entry.getValue();
                RecordSaveFormServiceHelper.recordForm(itemMap.get("entityid"));
                updateCard(eventName, itemMap, isReFresh);
                break;
            }
        }
    }

    /**
     * Fetches a count when "datatype" is empty or "count" and a sum otherwise, then writes the
     * result into the number label. A cached result older than the form's last update triggers a
     * new request and returns early. A value that is not a number is shown as returned with no
     * unit. Zero, or a deleted filter scheme, is shown grey without a unit. A sum with unit
     * "10000" turns 25000 into "2.5" and shows the unit's name.
     */
    private void updateCard(String index, Map<String, String> itemMap, Boolean isReFresh) {
        //获取统计模式
        String dataType = itemMap.get("datatype");
        CountRst countRst = new CountRst();
        String number = null;
        BillCountCardUtils billCountCardUtils = new BillCountCardUtils(this.getView(), this.getPageCache(), this.getModel(), logger);
        if (StringUtils.isEmpty(dataType) || "count".equals(dataType)) {
            countRst = billCountCardUtils.getBillCountWithCache(itemMap, isReFresh, CardCountType.COUNT);
        } else {
            countRst = billCountCardUtils.getBillCountWithCache(itemMap, isReFresh, CardCountType.SUM);
        }
        number = countRst.getCount();
        String iconKey = "iconap" + index;
        String unit = itemMap.get("unit"); //单位
        String scale = itemMap.get("scale"); //精度
        //数据可能来自缓存，缓存已过期时发送action重新刷新
        if (countRst != null && StringUtils.isNotEmpty(countRst.getTimeStamp())) {
            String entityId = itemMap.get("entityid");
            if (expireTimeUpdate(entityId, index, countRst.getTimeStamp())){
                return;
            }
        }
        //转换统计结果
        BigDecimal billCountBigDecimal = null;
        try {
            billCountBigDecimal = new BigDecimal(number);

        } catch (Exception exception) {
            logger.info("单据统计返回错误，转换失败，结果：" + number);
        }
        String color = itemMap.get("numcolor");  //颜色
        boolean isEnd = false;
        if (billCountBigDecimal == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_UNIT_PREFIX + index});
            isEnd = true;
        }
        //如果是0，显示0，不显示单位
        if ((billCountBigDecimal != null && BigDecimal.ZERO.compareTo(billCountBigDecimal) == 0) || CountErrorCode.SCHEMEDELETE.name().equals(countRst.getErrorCode())) {
            color = "#bbbbbb";
            if (CountErrorCode.SCHEMEDELETE.name().equals(countRst.getErrorCode())) {
                number = countRst.getCount();
            } else {
                number = "0";
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_UNIT_PREFIX + index});
            isEnd =  true;
        }
        if (!isEnd) {
            //如果是金额，设置单位和精度
            if (billCountBigDecimal != null && billCountBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                if (StringUtils.isNotEmpty(dataType) && dataType.equals("sum")) {
                    if (StringUtils.isNotEmpty(unit) && !"1".equals(unit)) {
                        billCountBigDecimal = billCountBigDecimal.divide(new BigDecimal(unit));
                        number = billCountBigDecimal.toPlainString();
                        String unitName = UnitEnum.getName(Integer.valueOf(unit));
                        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_UNIT_PREFIX + index});
                        Map<String, Object> propUnit = new HashMap<>();
                        propUnit.put("caption", new LocaleString(unitName));
                        this.getView().updateControlMetadata(KEY_UNIT_PREFIX + index, propUnit);
                    } else {
                        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_UNIT_PREFIX + index});
                    }
                    if (StringUtils.isNotEmpty(scale)) {
                        // The scale text is appended to the pattern, so it must be a valid
                        // DecimalFormat tail. With "0.00" the pattern is ",##0.00" and 12345.678
                        // prints as "12,345.68": comma grouping, HALF_EVEN rounding. With an empty
                        // scale the plain number string is kept.
                        DecimalFormat df = new DecimalFormat(",##" + scale);//format 返回的是字符串，千分位
                        number = df.format(billCountBigDecimal);
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{KEY_UNIT_PREFIX + index});
                }
            }
        }
        Map<String, Object> controlMetadata = new HashMap<>();
        // "fs" is the font size and "fc" the fore color sent as control metadata.
        if (CountErrorCode.SCHEMEDELETE.name().equals(countRst.getErrorCode())) {
            //过滤方案删除场景使用较小字号
            controlMetadata.put("fs", 18);
        } else {
            controlMetadata.put("fs", 60);
        }
        controlMetadata.put("caption", new LocaleString(number));
        controlMetadata.put("fc", color);
        this.getView().updateControlMetadata("iconap" + index, controlMetadata);
        //关闭图标loading
        setLoadingImage(index, Boolean.FALSE);
    }

    /**
     * Returns true only when it has queued a forced refresh. When the tenant property
     * "portal.card.use.cache.enable" is set to false the result is taken as current. Otherwise
     * both timestamps are compared as longs: a result stamped 1000 against a form update of 2000
     * is stale. Non-numeric stamps throw NumberFormatException.
     */
    private Boolean expireTimeUpdate(String entityId, String index, String updateTime) {
        String useCache = RecordSaveFormServiceHelper.getProptyByTenant("portal.card.use.cache.enable");
        if (StringUtils.isNotEmpty(useCache) && !Boolean.parseBoolean(useCache)) {
            return false;
        }
        String updateTimeRedisCache = RecordSaveFormServiceHelper.getFormUpdateTimeCache(entityId);
        if(StringUtils.isNotEmpty(updateTime)  && StringUtils.isNotEmpty(updateTimeRedisCache)
                && Long.parseLong(updateTime) < Long.parseLong(updateTimeRedisCache)) {
            //发送后台action请求
            sendActionReFresh(index, Boolean.TRUE);
            return true;
        }
        return false;
    }

    /**
     * Queues the client action "addClientCallBack" named "index_flag" with no delay and async,
     * which makes the client call clientCallBack with that name. The loading image is shown here
     * only for forced refresh, since reFreshCards shows it for every item itself.
     */
    private void sendActionReFresh(String name, Boolean isFresh) {
        if(isFresh){
            setLoadingImage(name, Boolean.TRUE);
        }
        IClientViewProxy proxy = ((IClientViewProxy)this.getView().getService(IClientViewProxy.class));
        Map<String, Object> param = new HashMap<>();
        param.put("name", name + "_" + isFresh.toString());
        param.put("duration",0);
        param.put("async",true);
        proxy.addAction("addClientCallBack",param);
    }

    /**
     * Sets visibility of the "imagefresh" control for the given index through its "vi" metadata.
     */
    private void updateFreshImage(String eventName, Boolean isVisble) {
        Map<String, Object> controlMetadata = new HashMap<>();
        controlMetadata.put("vi", isVisble);
        this.getView().updateControlMetadata("imagefresh" + eventName, controlMetadata);
    }
}
