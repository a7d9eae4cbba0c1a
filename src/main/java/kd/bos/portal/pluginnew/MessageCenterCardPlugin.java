/*
 * Shows message-center counts as a row of tiles inside the PANEL_MSGCARD container. Each tile is a
 * flex panel holding a large count label and a title label. The tile setup is kept in the card's
 * config entry as a map from a numeric index to node data (nodeId, nodeColor), and is read and
 * saved through getAllConfigMap and updateAllConfigMap. refreshCard builds tiles from the stored
 * setup and seeds the page cache, so later additions continue the index sequence. Clicking a tile
 * opens the "wftask" app. In design mode, the config dialog's result is compared with the stored
 * setup to delete, add or recolour tiles, and drop events swap two tiles' data.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.StringUtils;

public class MessageCenterCardPlugin extends GridCardPlugin {

	/**
	 * Tile label keys are built as prefix + index + "#" + nodeId, and click and the metadata
	 * updates depend on that layout.
	 */
	public static final String ICON_PREFIX = "iconap";
	public static final String LABEL_PREFIX = "label";
	public static final String TITLE = "title";

	public static final String BTN_ADD = "btn_add";
	public static final String PANEL_ADDBTN = "flexpanel_addbtn";
	public static final String PANEL_MSGCARD = "msgcentercard_panel";

	public static final String CLOSECALLBACK_CARDCONFIG = "Card_Config";
	public static final String CLOSECALLBACK_TITLEEDIT = "ModifyCardCaption";

	public static final String FORM_CAPTION_MODIFY = "bos_card_modifycaption";

	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	public static final String ITEM_COUNT = "itemCount";
	public static final String ITEM_DATA = "itemData";

	public static final String CENTER = "center";
	/**
	 * Negative top margin given to the add-button panel that refreshFromGridContainer rebuilds.
	 */
	public static final String PX = "-30px";
	
	private static final String NODE_ID = "nodeId";
	private static final String NODE_COLOR = "nodeColor";
	/**
	 * Colour used when a node's data carries no nodeColor, both when drawing and when comparing
	 * colours in getUpdateData.
	 */
	private static final String ORANGLE = "#FF991C";
	private static final String DFLEXPANEL = "dflexpanel";
	/**
	 * Page-cache key for a JSON map of tile index to nodeId; only createNode writes it, and only
	 * in design mode.
	 */
	private static final String ITEM_INDEX = "itemIndex";
	
	/**
	 * Built lazily by getAllMsgCenterOpIds from the cached options.
	 */
	private List<String> opIdList = null;
	/**
	 * Options for the current user, fetched once per plugin instance by getMsgCentreCardOptions
	 * and then reused; each option map is read for "id", "billFormId", "count" and "name".
	 */
	private List<Map<String, Object>> mMsgCenterCardOptions = null;

	private static final Log logger = LogFactory.getLog(MessageCenterCardPlugin.class);

	/**
	 * Sets the same localized "message center" text for both zh_CN and zh_TW, then derives the
	 * default title string and its map-entry form from that LocaleString.
	 */
	@Override
	public void initialize() {
		super.initialize();
		lstrDefaultTitle = new LocaleString();
		lstrDefaultTitle.setItem("zh_CN",
				ResManager.loadKDString("消息中心","MessageCenterCardPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
		lstrDefaultTitle.setItem("zh_TW",
				ResManager.loadKDString("消息中心","MessageCenterCardPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
		TITLE_DEFAULT = lstrDefaultTitle.getLocaleValue();
		TITLE_MAPENTRYSTR_DEFAULT = CardUtils.getMapEntryStrFromLocaleString(lstrDefaultTitle);
	}

	/**
	 * Key shared by every tile panel; for example, card id "c1" gives "c1#dflexpanel", and tile 3
	 * becomes "c1#dflexpanel3". dragMessageCenterCard strips this prefix back off to recover
	 * indices.
	 */
	private String getMessageCenterCardKeyPrefix() {
		return getCardId() + "#" + DFLEXPANEL;
	}

	private List<Map<String, Object>> getMsgCentreCardOptions() {
		if (mMsgCenterCardOptions == null) {
			String userId = RequestContext.get().getUserId();
			mMsgCenterCardOptions = MessageCenterServiceHelper.getMsgCenterCardOptions(userId);
		}
		return mMsgCenterCardOptions;
	}

	/**
	 * Only the add button is registered here; delete icons and tile labels get their listeners
	 * when onGetControl builds Button controls for them.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		String[] ids = { BTN_ADD };
		addClickListeners(ids);
	}

	/**
	 * The branch order matters. "btn_add" is tested first, then the "iconap" and "label" tile
	 * keys, and "icon_del" keys fall through to the last branch because they do not begin with
	 * "iconap".
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String operate = "";
		Object source = evt.getSource();

		if (source instanceof Control) {
			operate = ((Control) source).getKey();
		}
		if (BTN_ADD.equals(operate)) {
			openCardConfigPage();
		} else if (operate.startsWith(ICON_PREFIX) || operate.startsWith(LABEL_PREFIX)) {
			// Takes the nodeId after "#", so "iconap3#abc" yields "abc"; a key without "#" yields
			// the whole key, because indexOf returns -1.
			String id = operate.substring(operate.indexOf("#") + 1);
            // Restores the option id's original casing by a case-insensitive match; an id with no
            // match is used unchanged.
            id = getOriginalOpId(this.getAllMsgCenterOpIds(), id);
			String billFormId = null;
			List<Map<String, Object>> msgCenterCardOptions = getMsgCentreCardOptions();
			// billFormId stays null when no option has this id.
			for (Map<String, Object> map : msgCenterCardOptions) {
				if (map.get("id").toString().equals(id)) {
					billFormId = map.get("billFormId").toString();
					break;
				}
			}
			AppInfo app = AppMetadataCache.getAppInfo("wftask");
			// Without metadata for the "wftask" app there is nothing to open, so the user gets a
			// tip and nothing else happens.
			if (app == null) {
				getView().showTipNotification(ResManager.loadKDString("跳转失败，请联系管理员","MessageCenterCardPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
				return;
			}
			Map<String, Object> customParam = new HashMap<>();
			customParam.put("id", id);
			customParam.put("billFormId", billFormId);
			customParam.put("view", getView());
			customParam.put("appmainnumber", app.getHomeNum());
			customParam.put("appname", app.getName());
			Map<String, Object> customparameters = new HashMap<>();
			customparameters.put("openPage", id);
			customparameters.put("billFormId", billFormId);
			// The "wf_msg_message" form gets tab type 2; every other value gets 1, and so does a
			// null billFormId, since equalsIgnoreCase(null) is false.
			if ("wf_msg_message".equalsIgnoreCase(billFormId)) {
				customparameters.put("tabType", 2);
			} else {
				customparameters.put("tabType", 1);
			}
			customParam.put("customparameters", customparameters);
			OpenPageUtils.openApp(app.getNumber(), null, customParam, getView());
		}else if(operate.startsWith("icon_del")){
			deleteNode(operate);
		}
	}
	
	/**
	 * Expects a delete-icon key. For example, "icon_del4" removes config entry "4" and control
	 * "<cardId>#dflexpanel4", and nothing happens if no detail config exists. The page-cache
	 * ITEM_DATA and ITEM_COUNT are left as they are, so the next added tile keeps counting up from
	 * the cached count.
	 */
	private void deleteNode(String id){
		Map<String, String> cardInfo = getAllConfigMap();
		Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
		if (configMap == null) {
			return;
		}
		String index = id.substring("icon_del".length());
		configMap.remove(index);
		String config = SerializationUtils.toJsonString(configMap);
		cardInfo.put("config", config);
		this.updateAllConfigMap(cardInfo);
		Container c = ((Container) (Container) this.getView().getControl(PANEL_MSGCARD));
		c.deleteControls(new String[] {this.getMessageCenterCardKeyPrefix()+index});
	}

	/**
	 * Opens the modal config form with the current detail config as "selectMsgType"; closing it
	 * brings the result back through closedCallBack under CLOSECALLBACK_CARDCONFIG.
	 */
	private void openCardConfigPage() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bos_card_msgcenterconfig");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setShowTitle(true);
		fsp.setCustomParam("selectMsgType", CardUtils.getDetailConfigMap(getAllConfigMap()));
		fsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_CARDCONFIG));
		getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (CLOSECALLBACK_CARDCONFIG.equals(actionId)) {
			Object returnDataObj = e.getReturnData();
			// A dialog that returns no data leaves the card unchanged.
			if (returnDataObj == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<Map<String, String>> returnData = (List<Map<String, String>>) returnDataObj;
			this.refreshMessageCard(returnData);
		}
	}

	/**
	 * All three diffs compare against one snapshot taken before any change. Deletions run first,
	 * then additions, then recolours, and each step reloads and saves the config itself. Example:
	 * stored {1:A, 2:B} and returned [B with a new colour, C] delete 1, add C at the next index,
	 * and recolour 2.
	 */
	private void refreshMessageCard(List<Map<String, String>> returnData) {
		Map<String, String> oldDataMap = getAllConfigMap();
		Map<String, Object> oldConfigMap = CardUtils.getDetailConfigMap(oldDataMap);
		List<String> oldDatas = getOldDatas(returnData, oldConfigMap);
		oldDatas.forEach(index->{
			deleteNode("icon_del"+index);
		});

		List<Map<String, String>> newDatas = getNewDatas(returnData, oldConfigMap);
		newDatas.forEach(this::createNode);

		Map<String, Map<String, String>> updateDatas = getUpdateData(returnData, oldConfigMap);
		updateDatas.forEach(this::updateNode);
	}
	

	/**
	 * With no stored config, every returned node counts as new; otherwise only nodes whose nodeId
	 * is absent from the stored entries. Duplicate returned nodeIds are each added.
	 */
	private List<Map<String, String>> getNewDatas(List<Map<String, String>> returnData, Map<String, Object> oldConfigMap) {
		if(oldConfigMap == null){
			return returnData;
		}
		Set<String> oldNodeIds = oldConfigMap.values().stream().map(mapData -> {
			return ((Map)mapData).get(NODE_ID).toString();
		}).collect(Collectors.toSet());
		return returnData.stream().filter(data->{
			return !oldNodeIds.contains(data.get(NODE_ID));
		}).collect(Collectors.toList());
	}

	/**
	 * Groups stored indices by nodeId, then maps each index whose colour differs from the returned
	 * node's colour to that returned node's data. Example: stored "2" is {B, no colour}, which
	 * counts as #FF991C, and returned {B, #0000FF} gives {"2": returned data}. A returned node
	 * with no colour always differs, because equals(null) is false.
	 */
	private Map<String, Map<String, String>> getUpdateData(List<Map<String, String>> returnData, Map<String, Object> oldConfigMap) {
		Map<String, Map<String, String>> updateNodeMap = new HashMap<>();
		if(oldConfigMap == null){
			return updateNodeMap;
		}
		Map<String, List<Map<String, String>>> oldNodeMap = new HashMap<>();
		oldConfigMap.forEach((index, mapData)->{
			Map<String, String> oldMap = (Map<String, String>) mapData;
			String nodeId = oldMap.get(NODE_ID);
			String nodeColor = oldMap.getOrDefault(NODE_COLOR, ORANGLE);
			List<Map<String, String>> nodeList = oldNodeMap.get(nodeId);
			if(nodeList == null){
				nodeList = new ArrayList<>();
			}
			Map<String, String> map = new HashMap<>();
			map.put("index", index);
			map.put("color", nodeColor);
			nodeList.add(map);
			oldNodeMap.put(nodeId, nodeList);
		});

		returnData.forEach(data->{
			String nodeId = data.get(NODE_ID);
			if(oldNodeMap.containsKey(nodeId)){
				List<Map<String, String>>  nodeList = oldNodeMap.get(nodeId);
				nodeList.forEach(map->{
					String index = map.get("index");
					String oldColor = map.get("color");
					String newColor = data.get("nodeColor");
					if(!oldColor.equals(newColor)){
						updateNodeMap.put(index, data);
					}
				});
			}
		});
		return updateNodeMap;
	}

	/**
	 * Returns the stored indices whose nodeId does not appear anywhere in the returned list; an
	 * empty list is returned when nothing is stored.
	 */
	private List<String> getOldDatas(List<Map<String, String>> returnData, Map<String, Object> oldConfigMap) {
		List<String> list = new ArrayList<>();
		if(oldConfigMap == null){
			return list;
		}
		Set<String> nodeIds = returnData.stream().map(data->data.get(NODE_ID)).collect(Collectors.toSet());
		oldConfigMap.forEach((index, data)->{
			Map<String, String> beforeData = (Map<String, String>) data;
			String nodeId = beforeData.get(NODE_ID);
			if(!nodeIds.contains(nodeId)){
				list.add(index);
			}
		});
		return list;
	}

	/**
	 * Saves the node data under its index, then sets only the foreground colour ("fc") of that
	 * tile's count label. The label key uses the lowercased nodeId that ITEM_INDEX recorded for
	 * the index, and is empty when ITEM_INDEX has none.
	 */
	private void updateNode(String index, Map<String, String> data){
		Map<String, String> cardInfo = getAllConfigMap();
		Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
		if (configMap == null) {
			configMap = new HashMap<>();
		}
		configMap.put(index, SerializationUtils.toJsonString(data));
		String config = SerializationUtils.toJsonString(configMap);
		cardInfo.put("config", config);
		this.updateAllConfigMap(cardInfo);
		Map<String, Object> controlMetadata = new HashMap<>();
		String color = data.get("nodeColor");
		controlMetadata.put("fc", color);
		String originNodeId = getNodeIdByIndex(index).toLowerCase(Locale.ENGLISH);
		this.getView().updateControlMetadata("iconap"+index+"#"+originNodeId, controlMetadata);
	}

	/**
	 * The new index is the cached ITEM_COUNT plus one, so a cached "3" gives tile "4". The panel's
	 * position for border styling is the cached item count plus one, and the panel is appended
	 * with insert position -1. Both page-cache entries and the stored config are then updated.
	 */
	private void createNode(Map<String, String> dataMap){
		int itemCount = 0;
		Object count = this.getPageCache().get(ITEM_COUNT);
		if (count != null) {
			itemCount = Integer.parseInt(count.toString());
		}
		itemCount++;
		Map<String, Map<String, String>> itemData = null;
		Object data = this.getPageCache().get(ITEM_DATA);
		if (data == null){
			itemData = new HashMap<>();
		}else{
			// The page cache holds strings, so itemData round-trips through JSON here and when it
			// is stored back.
			itemData = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(data.toString(), Map.class);
		}
		Map<String, String> cardInfo = getAllConfigMap();
		Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
		if (configMap == null) {
			configMap = new HashMap<>();
		}
		String index = Integer.toString(itemCount);
		createNode(itemData.size()+1, Integer.parseInt(index), dataMap, this.isDesignMode(), -1);
		itemData.put(index, dataMap);
		this.getPageCache().put(ITEM_DATA, SerializationUtils.toJsonString(itemData));
		this.getPageCache().put(ITEM_COUNT, Integer.toString(itemCount));
		configMap.put(index, SerializationUtils.toJsonString(dataMap));
		String config = SerializationUtils.toJsonString(configMap);
		cardInfo.put("config", config);
		this.updateAllConfigMap(cardInfo);
	}

	/**
	 * Returns the position of index in the key set's iteration order, but -1 when that position is
	 * the last. Example with keys [a, b, c]: "b" gives 1 and "c" gives -1. A key that is not found
	 * gives 0, or -1 if the set has one element.
	 */
	private int getTrueIndex(Set<String> keySet, String index){
		int j = 0;
		List<String> list = new ArrayList<>(keySet);
		for(int i = 0; i < list.size(); i++){
			String value = list.get(i);
			if(index.equals(value)){
				j = i;
				break;
			}
		}
		if(keySet.size() == j+1){
			j = -1;
		}
		return j;
	}

	/**
	 * Supplies Button controls so clicks on these keys reach click. Delete icons get one in any
	 * mode; count and title labels, and "vectorap", get one only outside design mode. "vectorap"
	 * gets no click listener.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		if (key.startsWith("icon_del")) {
			Button button = new Button();
			button.setKey(key);
			button.setView(getView());
			button.addClickListener(this);
			e.setControl(button);
		}
		if (isDesignMode()) {
			return;
		}
		if (key.startsWith(ICON_PREFIX) || key.startsWith(LABEL_PREFIX) || key.equals("vectorap")) {
			Button button = new Button();
			button.setKey(key);
			button.setView(getView());
			if (!key.equals("vectorap")) {
				button.addClickListener(this);
			}
			e.setControl(button);
		}
	}
	
	/**
	 * The total argument is the tile's position and decides styling: any tile after the first gets
	 * a style with a left border, and this replaces the plain margin style. The index argument is
	 * only used as the insert position in design mode.
	 */
	private void createNode(int total, int itemCount, Map<String, String> returndata, boolean designMode, int index){
		FlexPanelAp flexAp = new FlexPanelAp();
		flexAp.setKey(getMessageCenterCardKeyPrefix() + itemCount);
		flexAp.setDirection("column");
		flexAp.setGrow(1);
		flexAp.setJustifyContent("center");
		flexAp.setAlignItems("center");
		flexAp.setAlignContent("center");
		flexAp.setShrink(0);
		flexAp.setOverflow("hidden");
		kd.bos.metadata.form.Style sty = new kd.bos.metadata.form.Style();
		Margin mrg = new Margin();
		mrg.setTop("-30px");
		sty.setMargin(mrg);
		flexAp.setStyle(sty);
		if(total > 1){
			Style style = new Style();
			Border border = new Border();
			border.setLeft("1px_solid_#E2E2E2");
			style.setBorder(border);
			Margin mrge = new Margin();
			mrge.setTop("-30px");
			style.setMargin(mrge);
			flexAp.setStyle(style);
		}

		String nodeId = returndata.get(NODE_ID);
		String obj = getItem(nodeId);
		// getItem gives "count|name", split at the first "|", so a name containing "|" stays
		// whole. A nodeId missing from the options shows "null" for both the count and the title.
		String count = obj.substring(0, obj.indexOf("|"));
		String title = obj.substring(obj.indexOf("|") + 1);
		String nodeColor = returndata.get(NODE_COLOR);
		if(nodeColor == null){
			nodeColor = ORANGLE;
		}
		LabelAp numAp = new LabelAp();
		numAp.setKey(ICON_PREFIX+itemCount+"#"+nodeId);
		numAp.setName(new LocaleString(count));
		numAp.setFontSize(60);
		numAp.setGrow(0);
		numAp.setForeColor(nodeColor);
		numAp.setClickable(true);

		LabelAp numTitle = new LabelAp();
		numTitle.setKey(LABEL_PREFIX+itemCount+"#"+nodeId);
		numTitle.setName(new LocaleString(title));
		numTitle.setTextAlign("center");
		numTitle.setForeColor("#666666");
		numTitle.setFontSize(14);
		numTitle.setClickable(true);
		
		// In design mode the top margin is reset to 0px, and a delete icon keyed "icon_del" +
		// itemCount is placed before the labels; clicking it reaches deleteNode through click.
		if(designMode){
			kd.bos.metadata.form.Style style1 = flexAp.getStyle();
			if (style1 == null) {
				style1 = new Style();
			}
			Margin margin = new Margin();
			margin.setTop("0px");
			style1.setMargin(margin);
			flexAp.setStyle(style1);
			
			IconAp icondel = new IconAp();
			icondel.setKey("icon_del"+itemCount);
			icondel.setName(new LocaleString(ResManager.loadKDString("删除","MessageCenterCardPlugin_2", BOS_PORTAL_PLUGIN, new Object[0])));
			icondel.setImageKey("/icons/pc/other/deleteicon_normal.png");
			icondel.setHeight(new LocaleString("19px"));
			icondel.setWidth(new LocaleString("19px"));
			icondel.setZIndex(1);
			icondel.setClickable(true);
			Style style2 = new Style();
			margin = new Margin();
			margin.setBottom("-20px");
			margin.setLeft("50px");
			style2.setMargin(margin);
			icondel.setStyle(style2);
			flexAp.getItems().add(icondel);
		}
		flexAp.getItems().add(numAp);
		flexAp.getItems().add(numTitle);
		Container c = ((Container) (Container) this.getView().getControl(PANEL_MSGCARD));
		ArrayList<Map<String, Object>> list = new ArrayList<>();
		list.add((flexAp.createControl()));
		// Design mode inserts at the given position, records index to nodeId in ITEM_INDEX, and
		// marks the panel draggable and droppable so drops reach customEvent. Outside design mode
		// the panel is simply appended.
		if(designMode){
			c.insertControls(index, list);
			setItemIndexPageCache(itemCount+"", nodeId);
			Map<String, Object> item = new HashMap<>();
			item.put("draggable", true);
			item.put("droppable", true);
			this.getView().updateControlMetadata(getMessageCenterCardKeyPrefix()+itemCount, item);
		}else{
			c.addControls(list);
		}
	}
	
	/**
	 * Reads the JSON map from the page cache, or starts an empty one, adds the entry and writes
	 * the whole map back.
	 */
	private void setItemIndexPageCache(String index, String nodeId){
		Map<String, String> itemIndexMap;
		String itemIndex = this.getPageCache().get(ITEM_INDEX);
		if(StringUtils.isNotEmpty(itemIndex)){
			itemIndexMap = (Map<String, String>) SerializationUtils.fromJsonString(itemIndex, Map.class);
		}else{
			itemIndexMap = new HashMap<>();
		}
		itemIndexMap.put(index, nodeId);
		this.getPageCache().put(ITEM_INDEX, SerializationUtils.toJsonString(itemIndexMap));
	}

	/**
	 * Takes the first option whose id equals nodeId exactly. A missing name becomes "null", and
	 * when no option matches, both parts become "null".
	 */
	private String getItem(String nodeId) {
		String count = null;
		String name = null;
		List<Map<String, Object>> msgCenterCardOptions = getMsgCentreCardOptions();
		for (Map<String, Object> map : msgCenterCardOptions) {
			if (map.get("id").toString().equals(nodeId)) {
				count = map.get("count").toString();
				name = map.get("name")!=null?map.get("name").toString():"null";
				break;
			}
		}
		return count + "|" + name;
	}

	@Override
	protected void refreshCard(Map<String, String> allConfigMap) {
		// The add-button panel is shown only in design mode, and this happens before the early
		// returns, so an empty config still sets it.
		super.refreshCard(allConfigMap);
		boolean isDesignMode = isDesignMode();
		String[] addbtncontrol = { PANEL_ADDBTN };
		this.getView().setVisible(isDesignMode, addbtncontrol);
		if (allConfigMap == null || allConfigMap.size() == 0) {
			return;
		}
		Map<String, Object> configMap = CardUtils.getDetailConfigMap(allConfigMap);
		if (configMap == null || configMap.size() == 0) {
			return;
		}
		Map<String, String> itemMap = new HashMap<>();
		int itemCount = 0;
		// index counts tiles in iteration order and feeds the border styling. itemCount is the
		// parsed key of the last entry visited, so ITEM_COUNT holds that key; for example, keys
		// visited as "1" and "3" cache "3", and the next added tile gets "4".
		int index = 0;
		Map<String, Map<String, String>> itemData = new HashMap<>(16);
		for (Iterator<Map.Entry<String, Object>> it = configMap.entrySet().iterator(); it
				.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			index++;
			// Every config key must parse as an integer, or parseInt throws.
			itemCount = Integer.parseInt(entry.getKey());
			itemMap = (Map<String, String>) configMap.get(entry.getKey());
			this.createNode(index, itemCount, itemMap, isDesignMode, -1);
			itemData.put(Integer.toString(itemCount), itemMap);
		}
		this.getPageCache().put(ITEM_DATA, SerializationUtils.toJsonString(itemData));
		this.getPageCache().put(ITEM_COUNT, Integer.toString(itemCount));
	}
	
    /**
     * Filled once from the cached options, in option order.
     */
    private List<String> getAllMsgCenterOpIds() {
        if (this.opIdList == null) {
            this.opIdList = new ArrayList<String>(10);
            List<Map<String, Object>> msgCenterCardOptions = getMsgCentreCardOptions();
            String id = null;
            for (Map<String, Object> map : msgCenterCardOptions) {
                id = map.get("id").toString();
                this.opIdList.add(id);
            }
        }
        return this.opIdList;
    }

    private String getOriginalOpId(List<String> pOpIdList, String pOpId) {
        // 忽略大小写查找OpId对应的原始大小写字符串，找不到则原样返回
        for (String originalOpId : pOpIdList) {
            if (originalOpId.equalsIgnoreCase(pOpId)) {
                return originalOpId;
            }
        }
        return pOpId;
    }
    
    /**
     * The drop handling runs whatever the event key is, and drag failures are only logged, so the
     * view is not interrupted.
     */
    public void customEvent(CustomEventArgs e){
    	String key = e.getKey();
    	if("refreshFromGridContainer".equals(key)){
    		this.refreshFromGridContainer();
    	}
    	
		String eventName = e.getEventName();
		if ("drop".equals(eventName)) {
			String data = e.getEventArgs();
			try {
				dragMessageCenterCard(data);
			} catch (Exception ex) {
				logger.error("dragMessageCenterCard error", ex);
			}
		}
    }

	/**
	 * The drop arguments are a JSON array of two panel keys, and both must belong to this card.
	 * Example: "c1#dflexpanel2" and "c1#dflexpanel5" give indices "2" and "5". Their stored
	 * entries are swapped and saved, and then each tile's labels are refreshed with the other's
	 * data; the panels themselves stay where they are.
	 */
	private void dragMessageCenterCard(String data) throws Exception{
		String[]  exchangeData = (String[]) SerializationUtils.fromJsonString(data, String[].class);
		String key1 = exchangeData[0];
		String key2 = exchangeData[1];
		
		String cardId = getCardId();
		if(!key1.startsWith(cardId) || !key2.startsWith(cardId)){
			this.getView().showTipNotification(ResManager.loadKDString("只能在同一个消息中心卡片中拖拽。","MessageCenterCardPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		
		String key = getMessageCenterCardKeyPrefix();
		String index1 = key1.replace(key, "");
		String index2 = key2.replace(key, "");
		
		Map<String, String> cardInfo = getAllConfigMap();
		Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
		
		Object exchangeData1 = configMap.get(index1);
		Object exchangeData2 = configMap.get(index2);
		
		// If either index has no stored entry, the drop is logged and ignored and nothing is
		// saved.
		if(exchangeData1 == null || exchangeData2 == null){
			logger.info("exchangeData is null");
			return;
		}
		configMap.put(index1, exchangeData2);
		configMap.put(index2, exchangeData1);
		cardInfo.put("config", SerializationUtils.toJsonString(configMap));
		updateAllConfigMap(cardInfo);
		// Data that was at index1 now belongs at index2, so index2's labels show it, and the
		// reverse follows on the next line.
		updateMsgCenterCardMetadata((Map<String, String>)exchangeData1, index2);
		updateMsgCenterCardMetadata((Map<String, String>)exchangeData2, index1);
	}
	
	/**
	 * Re-reads the current count and title from the options and writes the colour and count
	 * caption to the count label and the title caption to the title label. Label keys use the
	 * nodeId that ITEM_INDEX holds for the index; the swap does not change it, so the keys still
	 * name the controls created at that index.
	 */
	private void updateMsgCenterCardMetadata(Map<String, String> nodeData, String index){
		Map<String, Object> colorAndNumData = new HashMap<>();
		String nodeId = nodeData.get(NODE_ID);
		String nodeColor = nodeData.get(NODE_COLOR);
		String obj = getItem(nodeId);
		String count = obj.substring(0, obj.indexOf("|"));
		if(nodeColor == null){
			nodeColor = ORANGLE;
		}
		colorAndNumData.put("fc", nodeColor);
		colorAndNumData.put("caption", this.getCaption(count));
		
		String originNodeId = this.getNodeIdByIndex(index).toLowerCase(Locale.ENGLISH);
		this.getView().updateControlMetadata("iconap"+index+"#"+originNodeId, colorAndNumData);
		
		Map<String, Object> msgTypeCaption = new HashMap<>();
		String title = obj.substring(obj.indexOf("|") + 1);
		msgTypeCaption.put("caption", this.getCaption(title));
		this.getView().updateControlMetadata("label"+index+"#"+originNodeId, msgTypeCaption);
	}
	
	/**
	 * Returns an empty string, and logs, when ITEM_INDEX is absent or has no entry for the index.
	 */
	private String getNodeIdByIndex(String index){
		String itemIndex = this.getPageCache().get(ITEM_INDEX);
		String nodeId = null;
		if(StringUtils.isNotEmpty(itemIndex)){
			Map<String, String> itemIndexMap = (Map<String, String>) SerializationUtils.fromJsonString(itemIndex, Map.class);
			nodeId = itemIndexMap.get(index);
		}
		if(nodeId == null){
			logger.info("getNodeIdByIndex nodeId is null");
			nodeId = "";
		}
		return nodeId;
	}
	
	/**
	 * Builds a one-entry caption map keyed by the current request's language name.
	 */
	private Map<String, String> getCaption(String text){
		Map<String, String> caption = new HashMap<>();
		String lang = RequestContext.get().getLang().name();
		caption.put(lang, text);
		return caption;
	}

	/**
	 * Empties the container's items and clears ITEM_DATA and ITEM_COUNT, so numbering restarts at
	 * 1; ITEM_INDEX is not cleared. In design mode the add-button panel is recreated, and then
	 * refreshCard rebuilds the tiles from the stored config. Any exception is logged rather than
	 * rethrown.
	 */
	private void refreshFromGridContainer(){
 		try {
 			  Map<String, Object> prop = new HashMap<>(1);
              prop.put("items", new ArrayList<Object>());
              this.getView().updateControlMetadata(PANEL_MSGCARD, prop);
              this.getPageCache().put(ITEM_DATA, null);
              this.getPageCache().put(ITEM_COUNT, null);
		        boolean isDesignMode = isDesignMode();
		        if (isDesignMode) {
		            FlexPanelAp flexAp = new FlexPanelAp();
		            flexAp.setKey(PANEL_ADDBTN);
		            flexAp.setDirection("column");
		            flexAp.setJustifyContent("center");
		            flexAp.setGrow(0);
		            kd.bos.metadata.form.Style sty = new kd.bos.metadata.form.Style();
		            Margin mrg = new Margin();
		            mrg.setTop(PX);
		            sty.setMargin(mrg);
		            flexAp.setStyle(sty);

		            IconAp icondel = new IconAp();
		            icondel.setKey(BTN_ADD);
		            icondel.setName(new LocaleString(ResManager.loadKDString("添加","MessageCenterCardPlugin_3", BOS_PORTAL_PLUGIN, new Object[0])));
		            icondel.setImageKey("/icons/pc/entrance/addicon_48_48.png");
		            icondel.setHeight(new LocaleString("48px"));
		            icondel.setWidth(new LocaleString("48px"));
		            icondel.setRadius("0px");
		            flexAp.getItems().add(icondel);
		            Container c = ((Container) (Container) this.getView().getControl(PANEL_MSGCARD));
		            ArrayList<Map<String, Object>> list = new ArrayList<>();
		            list.add((flexAp.createControl()));
		            c.addControls(list);
		        }
		        Map<String, String> cardInfo = getAllConfigMap();
		        refreshCard(cardInfo);
 		} catch (Exception exception) {
			logger.error("切换页签刷新消息中心卡片出错", exception);
		}
    }
}
