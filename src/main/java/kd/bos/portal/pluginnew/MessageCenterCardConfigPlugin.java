/*
 * Builds a dialog in which the current user picks message-center card options and a color for
 * each, then returns the picks to the parent view. The options come from
 * MessageCenterServiceHelper and are cached in a static map keyed by user id, so all form
 * instances share them. For each option a checkbox and a color combo are created three times: as
 * layout metadata (loadCustomControlMetas), as entity properties (getEntityType), and as runtime
 * controls (beforeBindData, onGetControl). All of these must agree on the key built by
 * getFieldKey. afterCreateNewData checks the options passed in by the caller, propertyChanged
 * keeps a running count of checked options, and the OK click returns the checked options with
 * their colors.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

public class MessageCenterCardConfigPlugin extends AbstractFormPlugin {

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	private static Log logger = LogFactory.getLog(MessageCenterCardConfigPlugin.class);

	private static final String BTN_OK = "button_ok";

	// 左边flexpanelap的标识
	private static final String CHECKBOXFLEXPANELAP = "checkboxflexpanelap";

	// 右边flexpanelap的标识
	private static final String COMBOFLEXPANELAP = "comboflexpanelap";

	// checkbox前缀
	private static final String CHECK_MSG = "check_msg_";

	/**
	 * Prefix for the color combo field keys; the checkbox for the same option uses CHECK_MSG with
	 * the same id.
	 */
	private static final String CO_MSG = "co_msg_";

	/**
	 * Page-cache key that holds the checked count as a string, so it survives between
	 * propertyChanged calls.
	 */
	private static final String SELECT_NUM = "selectNum";

	private static final String NODE_ID = "nodeId";

	private static final String NODE_COLOR = "nodeColor";

	/**
	 * These three hex strings are both the combo item values and the colors written into the
	 * returned data.
	 */
	private static final String ORANGLE = "#FF991C";

	private static final String RED = "#FB2323";

	private static final String GRAY = "#666666";

	/**
	 * 消息中心卡片数据，根据当前登录用户账号存储
	 */
	private static Map<String, List<Map<String, Object>>> msgCenterCardOptionsMap = new ConcurrentHashMap<>(16);

	/**
	 * Lowercases the id with a fixed locale so every builder derives the same key, for example
	 * "check_msg_" + "AbC" gives "check_msg_abc"; a null id throws.
	 */
	private String getFieldKey(String prefix, String nodeId) {
		return prefix + nodeId.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * 查询当前用户的卡片数据
	 */
	private List<Map<String, Object>> loadMsgCenterCardOptions() {
		// The numeric user id is turned into a string so it can serve as the cache map key.
		String userId = RequestContext.get().getCurrUserId() + "";
		List<Map<String, Object>> msgCenterCardOptions = msgCenterCardOptionsMap.get(userId);
		// On a cache miss it fetches once and reads again; the result is still null if the service
		// returned null.
		if (msgCenterCardOptions == null) {
			initMsgCenterCardOptions();
			msgCenterCardOptions = msgCenterCardOptionsMap.get(userId);
		}
		return msgCenterCardOptions;
	}

	/**
	 * Always refetches and overwrites this user's entry; a null result leaves any earlier entry in
	 * place and only logs.
	 */
	private void initMsgCenterCardOptions() {
		String userId = RequestContext.get().getCurrUserId() + "";
		List<Map<String, Object>> msgCenterCardOptions = MessageCenterServiceHelper.getMsgCenterCardOptions(userId + "");
		if (msgCenterCardOptions != null) {
			msgCenterCardOptionsMap.put(userId, msgCenterCardOptions);
		} else {
			logger.info("loadMsgCenterCardOptions is empty");
		}
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { BTN_OK });
	}

	/**
	 * 动态构建flexpanelap
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		// Refreshes the cached options before the layout is built, so the panels reflect current
		// data rather than an older cached list.
		initMsgCenterCardOptions();
		// 构建消息选项区
		buildFlexPanel(CHECKBOXFLEXPANELAP, e.getItems());
		// 构建颜色下拉框
		buildFlexPanel(COMBOFLEXPANELAP, e.getItems());
	}

	/**
	 * 构建客户化的flexpanelap动态布局
	 *
	 */
	private void buildFlexPanel(String flexPanelKey, List<Map<String, Object>> items) {
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey(flexPanelKey);
		List<Map<String, Object>> msgCenterCardOptions = loadMsgCenterCardOptions();
		if (msgCenterCardOptions != null) {
			for (Map<String, Object> map : msgCenterCardOptions) {
				// Every option map must hold a non-null "id"; it is read with toString, so any id
				// type is accepted.
				String id = map.get("id").toString();
				String name = (String) map.get("name");
				if (CHECKBOXFLEXPANELAP.equals(flexPanelKey)) {
					flexPanelAp.getItems().add(buildCheckBoxAp(id, name));
				} else if (COMBOFLEXPANELAP.equals(flexPanelKey)) {
					flexPanelAp.getItems().add(buildComboAp(id, name));
				}
			}
		}
		// 将生成的flexPanelAp加入容器
		Map<String, Object> mapHead = new HashMap<>();
		mapHead.put("id", flexPanelKey);
		// Only the "items" of the generated panel are merged, under the panel key, into the form's
		// layout items.
		mapHead.put("items", flexPanelAp.createControl().get("items"));
		items.add(mapHead);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		List<Map<String, Object>> msgCenterCardOptions = loadMsgCenterCardOptions();
		// With no options it shows a tip and stops, so no values are set and the count label is
		// left as is.
		if (msgCenterCardOptions == null || msgCenterCardOptions.size() <= 0) {
			getView().showTipNotification(ResManager.loadKDString("当前用户无可用的消息中心卡片服务。", "MessageCenterCardConfigPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		// 已选中的消息类型
		Map<String, Map<String, String>> selectMsgType = (Map<String, Map<String, String>>) this.getView()
				.getFormShowParameter().getCustomParam("selectMsgType");
		// 消息类型id-消息颜色
		Map<String, String> nodeMap = getSelectMsgIdAndColor(selectMsgType);
		// 已选中的消息类型勾选并设置其颜色，其余颜色默认为深灰（统计类数字）
		for (Map<String, Object> map : msgCenterCardOptions) {
			String nodeId = map.get("id").toString();
			// The lookup is by the string form of the id, matching the nodeId strings from
			// selectMsgType.
			String color = nodeMap.get(nodeId);
			if (color != null) {
				this.getModel().setValue(getFieldKey(CHECK_MSG, nodeId), true);
				this.getModel().setValue(getFieldKey(CO_MSG, nodeId), color);
			} else {
				// Options not already selected get gray and their checkbox is not set here.
				this.getModel().setValue(getFieldKey(CO_MSG, nodeId), GRAY);
			}
		}
		//更新已选的消息类型数量
		updateLabelNum(nodeMap.size() + "");
	}

	/**
	 * 获取已选中的卡片id与颜色
	 */
	private Map<String, String> getSelectMsgIdAndColor(Map<String, Map<String, String>> selectMsgType) {
		// Only the values of the outer map are read and its keys are ignored; a repeated nodeId
		// keeps the last color, and a missing color becomes orange.
		Map<String, String> nodeMap = new HashMap<>();
		if (selectMsgType != null) {
			selectMsgType.values().forEach(msgType -> {
				String nodeId = msgType.get(NODE_ID);
				String nodeColor = msgType.get(NODE_COLOR);
				// 如果nodeColor未配置，那么默认为deepOrange
				if (nodeColor == null) {
					nodeColor = ORANGLE;
				}
				nodeMap.put(nodeId, nodeColor);
			});
		}
		return nodeMap;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// With no options it returns without sending data back and without closing the dialog.
		List<Map<String, Object>> msgCenterCardOptions = loadMsgCenterCardOptions();
		if (msgCenterCardOptions == null) {
			return;
		}
		List<Map<String, String>> returnData = new ArrayList<>();
		// 从checkbox&colorCombo中获取卡片标识与颜色
		for (Map<String, Object> map : msgCenterCardOptions) {
			String id = map.get("id").toString();
			Object isCheck = this.getModel().getValue(getFieldKey(CHECK_MSG, id));
			// 只返回已勾选的消息类型
			if (isCheck != null && "true".equals(isCheck.toString())) {
				Map<String, String> returnMap = new HashMap<>();
				String name = (String) map.get("name");
				// 获取颜色的枚举值
				String color = this.getModel().getValue(getFieldKey(CO_MSG, id)).toString();
				// Each returned entry carries a fixed card type plus nodeId, nodeText and
				// nodeColor, the same keys afterCreateNewData reads back.
				returnMap.put("cardType", "bos_card_msgcenter");
				returnMap.put(NODE_ID, id);
				returnMap.put("nodeText", name);
				returnMap.put(NODE_COLOR, color);
				returnData.add(returnMap);
			}
		}
		// Data is handed to the parent before the view closes.
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only checkbox fields change the count; combo changes are ignored.
		String name = e.getProperty().getName();
		if (name.startsWith(CHECK_MSG)) {
			Object isCheck = this.getModel().getValue(name);
			if (isCheck == null) {
				return;
			}
			int num = 0;
			String selectNum = this.getPageCache().get(SELECT_NUM);
			if (selectNum != null) {
				num = Integer.parseInt(selectNum);
			}
			// 是否选中的加减数量
			num = "true".equals(isCheck.toString()) ? num + 1 : num - 1;
			updateLabelNum(num + "");
		}
	}

	/**
	 * 更新编辑时消息类型数量
	 */
	private void updateLabelNum(String num) {
		// Writes the count to the "numlabelap" label and stores it in the page cache for the next
		// toggle.
		Label label = this.getView().getControl("numlabelap");
		label.setText(num);
		this.getPageCache().put(SELECT_NUM, num);
	}

	/**
	 * checkboxap动态构造
	 *
	 */
	private FieldAp buildCheckBoxAp(String id, String name) {
		String key = getFieldKey(CHECK_MSG, id);
		FieldAp fieldAp = new FieldAp();
		fieldAp.setFontSize(14);
		fieldAp.setKey(key);
		fieldAp.setId(key);
		fieldAp.setName(new LocaleString(name));
		fieldAp.setHeight(new LocaleString("18px"));
		fieldAp.setWidth(new LocaleString("100px"));
		// With update events turned on, each toggle reaches propertyChanged.
		fieldAp.setFireUpdEvt(true);
		Margin margin = new Margin();
		margin.setTop("13px");
		margin.setBottom("13px");
		Style style = new Style();
		style.setMargin(margin);
		fieldAp.setStyle(style);
		// 配置复选框字段
		final CheckBoxField checkBoxField = new CheckBoxField();
		checkBoxField.setKey(key);
		checkBoxField.setId(key);
		checkBoxField.setName(new LocaleString(name));
		checkBoxField.setDefValue(true);
		checkBoxField.setShowStyle(2);
		fieldAp.setField(checkBoxField);
		return fieldAp;
	}

	private FieldAp buildComboAp(String id, String name) {
		// Builds the color combo for one option, using the same id as its checkbox and the CO_MSG
		// prefix.
		String key = getFieldKey(CO_MSG, id);
		FieldAp fieldAp = new FieldAp();
		fieldAp.setKey(key);
		fieldAp.setId(key);
		fieldAp.setName(new LocaleString(name));
		fieldAp.setFireUpdEvt(true);
		fieldAp.setShowTitle(false);
		fieldAp.setFieldStyle(2);
		fieldAp.setHeight(new LocaleString("28px"));
		fieldAp.setWidth(new LocaleString("200px"));
		fieldAp.setComboShowStyle(2);
		Margin margin = new Margin();
		margin.setTop("8px");
		margin.setBottom("8px");
		Style style = new Style();
		style.setMargin(margin);
		fieldAp.setStyle(style);
		ComboField comboField = new ComboField();
		comboField.setKey(key);
		comboField.setId(key);
		// The combo cannot be empty and defaults to gray, so a checked option always has a color
		// when read on OK.
		comboField.setEnableNull(false);
		comboField.setMustInput(true);
		// 设置下来框选项数据
		comboField.setItems(getComboItems());
		comboField.setDefValue(GRAY);
		fieldAp.setField(comboField);
		return fieldAp;
	}

	/**
	 * Builds three items (gray, red, orange), whose values are the hex colors stored in the model.
	 */
	private List<ComboItem> getComboItems() {
		List<ComboItem> comboItemList = new ArrayList<>(3);
		// deepGray
		ComboItem grayComboItem = new ComboItem(1,
				new LocaleString(ResManager.loadKDString("深灰（统计类数字）", "MessageCenterCardConfigPlugin_1", BOS_PORTAL_PLUGIN, new Object[0])), GRAY);
		grayComboItem.setImageKey("/images/pc/other/Dark grey.png");
		comboItemList.add(grayComboItem);

		// deepRed
		ComboItem redComboItem = new ComboItem(2,
				new LocaleString(ResManager.loadKDString("红色（重要警示）", "MessageCenterCardConfigPlugin_2", BOS_PORTAL_PLUGIN, new Object[0])), RED);
		redComboItem.setImageKey("/images/pc/other/Red.png");
		comboItemList.add(redComboItem);

		// deepOrangle
		ComboItem orangleComboItem = new ComboItem(3,
				new LocaleString(ResManager.loadKDString("橙色（需要重点强调的数字或金额）",
						"MessageCenterCardConfigPlugin_3", BOS_PORTAL_PLUGIN, new Object[0])), ORANGLE);
		orangleComboItem.setImageKey("/images/pc/other/orange.png");
		comboItemList.add(orangleComboItem);

		return comboItemList;
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
		try {
			// Properties are added to a clone, so the original entity type is not changed; if
			// cloning fails, it only logs and the original type stays in use.
			MainEntityType newMainType = (MainEntityType) oldMainType.clone();
			buildFieldProp(newMainType);
			e.setNewEntityType(newMainType);
		} catch (CloneNotSupportedException ex) {
			logger.info("MessageCenterCardConfigPlugin--getEntityType:" + ex.getMessage());
		}
	}

	/**
	 * Registers one Boolean and one combo property per option, keyed like the layout fields;
	 * dbIgnore keeps them out of storage.
	 */
	private void buildFieldProp(MainEntityType newMainEntityType) {
		List<Map<String, Object>> msgCenterCardOptions = loadMsgCenterCardOptions();
		if (msgCenterCardOptions == null) {
			return;
		}
		for (Map<String, Object> map : msgCenterCardOptions) {
			String id = map.get("id").toString();
			String name = (String) map.get("name");
			final BooleanProp langProp = new BooleanProp();
			langProp.setName(getFieldKey(CHECK_MSG, id));
			langProp.setDisplayName(new LocaleString(name));
			langProp.setDbIgnore(true);
			langProp.setAlias("");
			langProp.setDefValue(Boolean.FALSE);
			newMainEntityType.registerSimpleProperty(langProp);
			final ComboProp comboProp = new ComboProp();
			comboProp.setName(getFieldKey(CO_MSG, id));
			comboProp.setDisplayName(new LocaleString(name));
			comboProp.setDbIgnore(true);
			comboProp.setAlias("");
			comboProp.setDefValue(GRAY);
			newMainEntityType.registerSimpleProperty(comboProp);
		}
	}

	@Override
	public void onGetControl(final OnGetControlArgs e) {
		super.onGetControl(e);
		// Dynamic field keys have no control in the saved form, so a FieldEdit bound to the same
		// key is created on demand.
		if (e.getKey().startsWith(CO_MSG) || e.getKey().startsWith(CHECK_MSG)) {
			final FieldEdit textEdit = new FieldEdit();
			textEdit.setKey(e.getKey());
			textEdit.setFieldKey(e.getKey());
			textEdit.setView(this.getView());
			e.setControl((Control) textEdit);
		}
	}

	@Override
	public void beforeBindData(final EventObject e) {
		super.beforeBindData(e);
		buildEdit(CHECKBOXFLEXPANELAP, CHECK_MSG);
		buildEdit(COMBOFLEXPANELAP, CO_MSG);
	}

	/**
	 * 动态构建checkboxap&flexpanelap
	 */
	private void buildEdit(String panelKey, String fieldKeyPrefix) {
		List<Map<String, Object>> msgCenterCardOptions = loadMsgCenterCardOptions();
		if (msgCenterCardOptions == null) {
			return;
		}
		// The panel key must match a panel added in loadCustomControlMetas, or getControl has
		// nothing to return.
		final Container container = this.getView().getControl(panelKey);
		final List<Control> items = container.getItems();
		for (Map<String, Object> map : msgCenterCardOptions) {
			String id = map.get("id").toString();
			String key = getFieldKey(fieldKeyPrefix, id);
			String name = (String) map.get("name");
			final FieldEdit fieldEdit = new FieldEdit();
			fieldEdit.setKey(key);
			fieldEdit.setFieldKey(key);
			fieldEdit.setView(this.getView());
			fieldEdit.setCaption(new LocaleString(name));
			items.add(fieldEdit);
		}
		// Re-indexes the container items so later getControl calls can find the new FieldEdits.
		this.getView().createControlIndex(items);
	}

}
