/*
 * Drives a step-by-step wizard that builds a personal portal card from an existing card
 * definition. Panels flexpanelap1, flexpanelap2, flexpanelap3 and flexpanelap4 are shown one at a
 * time. Each forward step embeds a child form in a container and caches that form's page id. Each
 * back step closes that child page by its id and swaps the panels back. The page cache carries
 * state between requests: the step-one mode ("type"), the child page ids, the chosen card id and
 * the generated card key. The wizard ends in finish or publish. Each may save a
 * bos_card_personalcard record, then returns a map to the parent with the card id and key joined
 * by "&" and closes.
 */
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.DevportalUtil;
import kd.bos.portal.util.MetaDataUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Listens for clicks on buttons and card-type images, and for tab switches; the selected tab
 * decides how step one filters the card list.
 */
public class CardNewPlugin extends AbstractFormPlugin implements ClickListener, TabSelectListener {
	
	/**
	 * Classpath resource that DevportalUtil.readXML parses in step3next; it maps a card template
	 * id to its configuration page form when the card record names no configuration page.
	 */
	private final static String CARD_TEMPLATE = "/CardTemplate.xml";
	
	/**
	 * Model field, control and page-cache keys shared by the steps; some serve several roles, for
	 * example CARDID is a cache key, a custom parameter name and a key in the map returned to the
	 * parent.
	 */
	public static final String TITLEIMG = "titleimg";
	public static final String CARDTYPE = "cardtype";
	public static final String BOS_DEVP_ENTITY = "bos_devp_entity";
	public static final String APPID_ID = "appid.id";
	public static final String RADIOGROUPFIELD = "radiogroupfield";
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	public static final String APPID = "appid";
	public static final String CARDPAGEID = "cardpageid";
	public static final String FLEXPANELAP_2 = "flexpanelap2";
	public static final String PAGE_ID = "pageId";
	public static final String CARDID = "cardid";
	public static final String FORMID = "formid";
	public static final String PREVIEWPAGEID = "previewpageid";
	public static final String NUMBER = "number";
	public static final String TITLE = "title";
	public static final String LABEL = "label";
	public static final String ISSHOWTITLEAREA = "isshowtitlearea";
	public static final String TITLEIMGURL = "titleimgurl";
	public static final String FLEXPANELAP_3 = "flexpanelap3";
	public static final String CONFIGPAGEID = "configpageid";
	public static final String CARDKEY = "cardkey";
	public static final String CARDCONFIG = "cardconfig";
	public static final String ISNEWPERSONALCARD = "isnewpersonalcard";
	public static final String ENTITYID = "entityid";
	public static final String CARDSIZE = "cardsize";
	
	/**
	 * Registers every key that the click switch handles, plus the tab listener; a key left out
	 * here would never reach click.
	 */
	public void registerListener(EventObject e) {
		addClickListeners("btncancel", "btnnext1", "btnlast2", "btnnext2",
				"btnlast3", "btnnext3", "btnfinish", "btnlast4", "btnnext4",
				TITLEIMG,"btnpublish","imageap","imageap1","imageap2","imageap3","imageap4","imageap5");
		Tab tab=this.getView().getControl("tabap");
		tab.addTabSelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//设置卡片创建类型标识
		this.getPageCache().put("type", CARDTYPE);
		// 查询所有卡片所属的业务应用
		DynamicObject[] bizApps= BusinessDataServiceHelper.load(BOS_DEVP_ENTITY, "id,appid", null);
		JSONArray bizAppIds = new JSONArray();
		for (DynamicObject dynamicObject : bizApps) {
			bizAppIds.add(dynamicObject.getString(APPID_ID));
		}
		QFilter qFilter=new QFilter("id", "in", bizAppIds);
		ListShowParameter parameter = new ListShowParameter();
		ListFilterParameter fParameter=new ListFilterParameter();
		fParameter.setFilter(qFilter);
		parameter.setMultiSelect(false);
		parameter.setListFilterParameter(fParameter);
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey("flexpanelap8");
		parameter.setBillFormId("bos_devportal_app_layout");
		String appPageId = UUID.randomUUID().toString();
		// The list's page id is cached so that step1next can look up this list view and read its
		// selection when the app tab is active.
		this.getPageCache().put("apppageid", appPageId);
		parameter.setPageId(appPageId);
		this.getView().showForm(parameter);
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// Keys are lowercased before matching, so every case label must be lowercase; the six
		// image cases only set the card-type radio value that step1next reads.
		switch (c.getKey().toLowerCase()) {
		case "btncancel":
			cancel();
			break;
		case "btnnext1":
			step1next();
			break;
		case "btnlast2":
			step2last();
			break;
		case "btnnext2":
			step2next();
			break;
		case "btnlast3":
			step3last();
			break;
		case "btnnext3":
			step3next();
			break;
		case "btnfinish":
			finish();
			break;
		case "btnlast4":
			step4last();
			break;
		case "btnpublish":
			publish();
			break;
		case "titleimg":
			selectImg();
			break;
		case "imageap":
			this.getModel().setValue("radiogroupfield", "LinkCard");
			break;
		case "imageap1":
			this.getModel().setValue("radiogroupfield", "StatementCard");
			break;
		case "imageap2":
			this.getModel().setValue("radiogroupfield", "ListStatisticsCard");
			break;
		case "imageap3":
			this.getModel().setValue("radiogroupfield", "YunZhiJiaCard");
			break;
		case "imageap4":
			this.getModel().setValue("radiogroupfield", "BillDigestCard");
			break;
		case "imageap5":
			this.getModel().setValue("radiogroupfield", "CustomCard");
			break;
		default:
			break;
		}
	}
	
	/*取消按钮*/
	private void cancel(){
		this.getView().close();
	}
	
	/*下一步1按钮*/
	private void step1next(){
		QFilter qFilter=null;
		String type = this.getPageCache().get("type");
		if(CARDTYPE.equals(type)){
			String cardType = (String)this.getModel().getValue(RADIOGROUPFIELD);
			if(StringUtils.isBlank(cardType)){
				this.getView().showTipNotification(ResManager.loadKDString("请选择一个卡片类型！", "CardNewPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
	        	return;
			}
			qFilter=new QFilter("type", "=", cardType);
		}else{
			// Any cached mode other than CARDTYPE, including "bizapp" set by tabSelected, falls
			// through to app mode.
			IFormView view = this.getView().getView(this.getPageCache().get("apppageid"));
			// 获取业务应用列表对象中选中对象
			ListSelectedRowCollection selectedRows = ((IListView)view).getSelectedRows();
			if(selectedRows==null || selectedRows.size()!=1){
				this.getView().showTipNotification(ResManager.loadKDString("请选择一个应用！", "CardNewPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
				return;
			}
			ListSelectedRow selectedRow = selectedRows.get(0);
			String bizAppId = (String)selectedRow.getPrimaryKeyValue();
			qFilter=new QFilter(APPID, "=", bizAppId);
		}
		ListShowParameter parameter = new ListShowParameter();
		ListFilterParameter fParameter=new ListFilterParameter();
		fParameter.setFilter(qFilter);
		parameter.setMultiSelect(false);
		parameter.setListFilterParameter(fParameter);
		StyleCss sc = new StyleCss();
	    sc.setHeight("360px");
		parameter.getOpenStyle().setInlineStyleCss(sc);
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey("flexpanelap15");
		parameter.setBillFormId(BOS_DEVP_ENTITY);
		// A fresh page id is made on each entry and cached, so step2last and step2next always
		// address the list opened most recently.
		String cardPageId = UUID.randomUUID().toString();
		this.getPageCache().put(CARDPAGEID, cardPageId);
		parameter.setPageId(cardPageId);
		this.getView().showForm(parameter);
		this.getView().setVisible(false, new String[] { "flexpanelap1" });
		this.getView().setVisible(true, new String[] { FLEXPANELAP_2 });
	}
	
	/*上一步2按钮*/
	private void step2last(){
		String pageId=(String)this.getPageCache().get(CARDPAGEID);
		this.getPageCache().remove(CARDPAGEID);
		if(pageId != null){
			Map<String ,Object> pageIds = new HashMap<>();
			pageIds.put(PAGE_ID, pageId);
			((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("closeWindow", pageIds);
		}
		this.getView().setVisible(false, new String[] { FLEXPANELAP_2 });
		this.getView().setVisible(true, new String[] { "flexpanelap1" });
	}
	
	/*下一步2按钮*/
	private void step2next(){
		IFormView view = this.getView().getView(this.getPageCache().get(CARDPAGEID));
		// 获取卡片列表对象中选中对象
		ListSelectedRowCollection selectedRows = ((IListView)view).getSelectedRows();
		if(selectedRows != null && selectedRows.size() == 1) {
			ListSelectedRow selectedRow = selectedRows.get(0);
			String cardId = (String)selectedRow.getPrimaryKeyValue();
			this.getPageCache().put(CARDID, cardId);
			DynamicObject card = BusinessDataServiceHelper.loadSingle(cardId, BOS_DEVP_ENTITY);
			FormShowParameter param = new FormShowParameter();
			param.setFormId(card.getString(FORMID));
			param.getOpenStyle().setShowType(ShowType.InContainer);
			//在Panel或者TabPage中设置Key，内嵌打开。
			//基本打开方式还有TabAdd，MainNewTabPage， InContainer，FullPage，Default等
			param.getOpenStyle().setTargetKey("flexpanelap12");
			String pageId = UUID.randomUUID().toString();
			this.getPageCache().put(PREVIEWPAGEID, pageId);
			param.setPageId(pageId);
			param.setCustomParam("cardid", cardId);
			//卡片内切，标识属于卡片管理场景
			param.setCustomParam("scene", "cardmanage");
			this.getView().showForm(param);
			IDataModel model=this.getModel();
			model.setValue(NUMBER, card.getString("number"));
			model.setValue(TITLE,card.getLocaleString("name").getLocaleValue());
			model.setValue(LABEL, card.getString("label"));
			model.setValue(ISSHOWTITLEAREA, card.getString(ISSHOWTITLEAREA));
			// When the card has no title image, TITLEIMGURL and the image control keep whatever
			// values they already held.
			if(StringUtils.isNotBlank(card.getString(TITLEIMG))){
				    model.setValue(TITLEIMGURL, card.getString(TITLEIMG));
					Image image = this.getControl(TITLEIMG);
					image.setUrl(card.getString(TITLEIMG));
			}
			this.getView().setVisible(false, new String[] { FLEXPANELAP_2 });
			this.getView().setVisible(true, new String[] { FLEXPANELAP_3 });
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个卡片！", "CardNewPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
	}
	
	/*上一步3按钮*/
	private void step3last(){
		String pageId=(String)this.getPageCache().get(PREVIEWPAGEID);
		this.getPageCache().remove(PREVIEWPAGEID);
		if(pageId != null){
			Map<String ,Object> pageIds = new HashMap<>();
			pageIds.put(PAGE_ID, pageId);
			((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("closeWindow", pageIds);
		}
		Image image = this.getControl(TITLEIMG);
		image.setUrl("20170628/89ed/0f/0c/e6d513d8886b4c42b2628fa31a936806.png");
		this.getView().setVisible(false, new String[] { FLEXPANELAP_3 });
		this.getView().setVisible(true, new String[] { FLEXPANELAP_2 });
	}
	
	/*下一步3按钮*/
	private void step3next(){
		IDataModel model=this.getModel();
		String title = model.getValue(TITLE).toString();
		String titleImg = model.getValue(TITLEIMGURL).toString();
		String cardId = (String)this.getPageCache().get(CARDID);
		DynamicObject card = BusinessDataServiceHelper.loadSingle(cardId, BOS_DEVP_ENTITY);
		String cardTemplateFormId =card.getString(FORMID);
		FormShowParameter parameter = new FormShowParameter();
		if(StringUtils.isNotBlank(card.getString("widgetnumber"))){
			 cardTemplateFormId=card.getString("widgetnumber");
		}
		// The double negation means this branch runs when configpagenumber is blank; if no
		// template entry matches, the form id stays unset and checkNumber decides.
		if(!StringUtils.isNotBlank(card.getString("configpagenumber"))){
			JSONArray cardTemplateList = DevportalUtil.readXML(CARD_TEMPLATE);
			for (int i = 0; i < cardTemplateList.size(); i++) {
				JSONObject map = (JSONObject) cardTemplateList.get(i);
				if(cardTemplateFormId !=null && cardTemplateFormId.equals(map.getString("Id"))){
					String configPageFormId = map.getString("ConfigPage");
					parameter.setFormId(configPageFormId);
					break;
				}
			}
		}else{
			String configPageFormId = card.getString("configpagenumber");
			parameter.setFormId(configPageFormId);
		}
		//新建卡片和维护卡片中参数配置元数据检查
		MetaDataUtil metaDataUtil=new MetaDataUtil();
		// Stops with a message and keeps panel three visible when MetaDataUtil rejects the
		// resolved form id.
		if(!metaDataUtil.checkNumber(parameter.getFormId())){
			this.getView().showMessage(ResManager.loadKDString("此卡片没有参数配置页面！", "CardNewPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
	    StyleCss sc = new StyleCss();
	    sc.setHeight("360px");
	    String pageId = UUID.randomUUID().toString();
	    this.getPageCache().put(CONFIGPAGEID, pageId);
	    parameter.setPageId(pageId);
	    parameter.getOpenStyle().setInlineStyleCss(sc);
	    parameter.getOpenStyle().setShowType(ShowType.InContainer);
	    //在Panel或者TabPage中设置Key，内嵌打开。
	    //基本打开方式还有TabAdd，MainNewTabPage， InContainer，FullPage，Default等
	    parameter.getOpenStyle().setTargetKey("flexpanelap111");
	    //设置自定义参数
	    parameter.setCustomParam(APPID, card.getString(APPID_ID));//应用ID
	    // A new key is made on every entry to step four and cached; publish later saves this
	    // cached key. Both here and there it is joined as "cardid&key", for example "abc" and "k1"
	    // give "abc&k1".
	    String cardKey = Uuid8.generateShortUuid();
	    this.getPageCache().put(CARDKEY, cardKey);
	    parameter.setCustomParam(CARDID, cardId +"&"+ cardKey);
	    parameter.setCustomParam("cardconfig", card.getString(CARDCONFIG));//卡片参数
	    parameter.setCustomParam("cardtemplateformid", cardTemplateFormId);//卡片模板标识
	    parameter.setCustomParam("cardname", title);//页面传参-卡片标题名称
	    parameter.setCustomParam("titleimg", titleImg);//页面传参-卡片标题图片
	    parameter.setCustomParam("isshowtitlearea", model.getValue(ISSHOWTITLEAREA));//页面传参-卡片是否显示标题区域
	    parameter.setCustomParam("type", "addcard");//页面传参-卡片参数配置页面打开方式标识（addcard新建卡片）
		this.getView().showForm(parameter);
		this.getView().setVisible(false, new String[] { FLEXPANELAP_3 });
		this.getView().setVisible(true, new String[] { "flexpanelap4" });
	}
	
	/*完成按钮*/
	private void finish(){
		IDataModel model= this.getView().getModel();
		String cardId = (String)this.getPageCache().get(CARDID);
		// A new key is generated here instead of reading CARDKEY, so the returned "cardid&key"
		// carries the same key that the saved personal card stores.
		String cardKey = Uuid8.generateShortUuid();
		String title=(String)model.getValue(TITLE);
	    String label=(String)model.getValue(LABEL);
	    String isShowTitleArea=(String)model.getValue(ISSHOWTITLEAREA);
	    String titleImgUrl=(String)model.getValue(TITLEIMGURL);
	    DynamicObject card = BusinessDataServiceHelper.loadSingle(cardId, BOS_DEVP_ENTITY);
	    String cardTemplate=card.getString(FORMID);
	    Map<String, Object> map=new HashMap<>();
		if(!title.equals(card.getLocaleString("name").getLocaleValue_zh_CN())||!label.equals(card.getString(LABEL))
				||!isShowTitleArea.equals(card.get(ISSHOWTITLEAREA))||!titleImgUrl.equals(card.getString(TITLEIMG))){
				//保存信息到个人卡片实体
				DynamicObject personalCard = BusinessDataServiceHelper.newDynamicObject("bos_card_personalcard");
				// The current user id from the request context is stored as a long.
				personalCard.set("userid", Long.parseLong(RequestContext.get().getUserId()));
			    personalCard.set(NUMBER, model.getValue(NUMBER));
			    personalCard.set("name", title);
			    personalCard.set(FORMID, cardTemplate);
			    personalCard.set("type", card.getString("type"));
			    personalCard.set(CARDCONFIG, card.getString(CARDCONFIG));
			    personalCard.set("entityid", card.getString(ENTITYID));
			    personalCard.set(LABEL, label);
			    personalCard.set(APPID, card.getString(APPID_ID));
			    personalCard.set(TITLEIMG, titleImgUrl);
			    personalCard.set(ISSHOWTITLEAREA, isShowTitleArea);
			    personalCard.set(CARDKEY, cardKey);
			    DynamicObject[] personalCards = new DynamicObject[] { personalCard };
			    SaveServiceHelper.save(personalCards);
			    map.put(ISNEWPERSONALCARD, true);
		}else{
			 map.put(ISNEWPERSONALCARD, false);
		}
		map.put("cardtemplate", cardTemplate);
		map.put(CARDSIZE, model.getValue(CARDSIZE));
		map.put(CARDID, cardId +"&"+ cardKey);
		this.getView().returnDataToParent(map);
		this.getView().close();
	}
	
	/*上一步4按钮*/
	private void step4last(){
		this.getView().showTipNotification(ResManager.loadKDString("刚配置的卡片配置信息将清空！", "CardNewPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
		String pageId=(String)this.getPageCache().get(CONFIGPAGEID);
		this.getPageCache().remove(CONFIGPAGEID);
		if(pageId != null){
			Map<String ,Object> pageIds = new HashMap<>();
			pageIds.put(PAGE_ID, pageId);
			((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("closeWindow", pageIds);
		}
		this.getView().setVisible(false, new String[] { "flexpanelap4" });
		this.getView().setVisible(true, new String[] { FLEXPANELAP_3 });
	}
	
	/*发布按钮*/
	private void publish(){
		IDataModel model= this.getView().getModel();
		String cardId = (String)this.getPageCache().get(CARDID);
	    String cardKey = (String) this.getPageCache().get(CARDKEY);
	    DynamicObject card = BusinessDataServiceHelper.loadSingle(cardId, BOS_DEVP_ENTITY);
	    DynamicObject personalCard = BusinessDataServiceHelper.newDynamicObject("bos_card_personalcard");
	    String cardTemplate=card.getString(FORMID);
		// Relies on CONFIGPAGEID cached by step3next; the page's first plugin must implement
		// ICardConfig, or a tip is shown and nothing is saved.
		IFormView view = this.getView().getView(this.getPageCache().get(CONFIGPAGEID));
	    List<IFormPlugin> list = ((FormViewPluginProxy)view.getService(FormViewPluginProxy.class)).getPlugIns();
	    if(!(list.get(0) instanceof ICardConfig)){
	    	this.getView().showTipNotification(ResManager.loadKDString("卡片参数配置信息读取失败！", "CardNewPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
	      return;
	    }
	    ICardConfig iCardConfig = (ICardConfig)list.get(0);
		JSONObject configInfo = iCardConfig.getCardConfigInfo();
		//保存信息到个人卡片实体
		personalCard.set(CARDCONFIG, configInfo.toJSONString());
		personalCard.set("userid", Long.parseLong(RequestContext.get().getUserId()));
	    personalCard.set(NUMBER, model.getValue(NUMBER));
	    personalCard.set("name", model.getValue(TITLE));
	    personalCard.set(FORMID, cardTemplate);
	    personalCard.set("type", card.getString("type"));
	    personalCard.set(ENTITYID, card.getString(ENTITYID));
	    personalCard.set(LABEL, model.getValue(LABEL));
	    personalCard.set(APPID, card.getString(APPID_ID));
	    personalCard.set(TITLEIMG, model.getValue(TITLEIMGURL));
	    personalCard.set(ISSHOWTITLEAREA, model.getValue(ISSHOWTITLEAREA));
	    personalCard.set(CARDKEY, cardKey);
	    DynamicObject[] personalCards = new DynamicObject[] { personalCard };
	    SaveServiceHelper.save(personalCards);
	    Map<String, Object> map = new HashMap<>();
	    map.put(ISNEWPERSONALCARD, true);
	    map.put(CARDSIZE, model.getValue(CARDSIZE));
	    map.put("cardtemplate", cardTemplate);
	    map.put(CARDID, cardId +"&"+ cardKey);
	    this.getView().returnDataToParent(map);
	    this.getView().close();
	}
	
	/*选择标题图片按钮*/
	private void selectImg() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("ide_pictureselector");
		CloseCallBack ccb = new CloseCallBack(this, "selectImgCloseCallBack");
		parameter.setCloseCallBack(ccb);
		this.getView().showForm(parameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if ("selectImgCloseCallBack".equals(e.getActionId())) {
			@SuppressWarnings("unchecked")
			Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
			if (ret != null) {
				String titleImg = (String)ret.get("value");
				Image image = this.getControl(TITLEIMG);
				image.setUrl(titleImg);
				this.getModel().setValue(TITLEIMGURL, titleImg);
			}
		}
	}
	
	/*点击tab页切换事件*/
	@Override
	public void tabSelected(TabSelectEvent event) {
		String tabKey=event.getTabKey();
		if("tabpageap".equals(tabKey)){
			this.getPageCache().put("type", CARDTYPE);
		}else if("tabpageap1".equals(tabKey)){
			this.getPageCache().put("type", "bizapp");
		}
	}
}
