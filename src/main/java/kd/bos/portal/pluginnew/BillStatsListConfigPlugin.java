/*
 * Drives a configuration dialog for a portal card that shows statistics for a bill list. The user
 * picks a bill form in a modal selector, chooses one of that form's filter schemes (or asks for a
 * new one), and sets a title and colour. The selector's result sets formnum, and that change makes
 * entityChanged rebuild the scheme combo and cache an id-to-name map in the page cache. Choosing a
 * scheme reads that map back to default the title, and each title or colour change redraws a
 * preview label. On finish, the entered values plus the menu id cached from the selector go back
 * to the parent view as a map.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.CloseCallBack;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.util.StringUtils;

public class BillStatsListConfigPlugin extends AbstractFormPlugin{

	/**
	 * Model field keys; APPNUM and MENUID are also keys in the returned map, and MENUID is also a
	 * page-cache key.
	 */
	public static final String FORMNAME = "formname";
	public static final String FORMNUM = "formnum";
	public static final String FILTERSCHEMA = "filterschema";
	public static final String APPNUM = "appnum";
	public static final String NUMTITLE = "numtitle";
	public static final String NUMCOLOR = "numcolor";
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	public static final String MENUID = "menuid";
	private static Log logger = LogFactory.getLog(BillStatsListConfigPlugin.class);
	/**
	 * Action id that links the bill-selector modal opened in click to its result handled in
	 * closedCallBack.
	 */
	private static final String COLSECALLBACK_ID_SELBILLFORM = "SelectBillForm";
	
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		Button btn_close = this.getControl("btn_close");
		btn_close.addClickListener(this);
		Button btn_finish = this.getControl("btn_finish");
		btn_finish.addClickListener(this);
		// The form-name text field gets a click listener, so clicking it opens the bill selector.
		TextEdit formname = (TextEdit) this.getControl(FORMNAME);
		formname.addClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e)
	{
		super.afterCreateNewData(e);
		
	}	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change-set entry is read, and its new value drives every branch below.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch(name)
		{
			case FORMNUM:
				// The scheme options are rebuilt for the new entity before the preview is redrawn.
				this.entityChanged((String)newValue);
				//切换关联数据实体
				this.updatePreview();
				break;
			case FILTERSCHEMA:
				//切换查询方案
				if(newValue == null)
					return;
				// "new_schema" is the sentinel value entityChanged appends as the last combo item;
				// picking it opens the entity's list page and closes this dialog without returning
				// data.
				if(newValue.equals("new_schema"))
				{
					//新建方案，打开列表页面
					if(this.getModel().getValue(FORMNUM) == null)
						return;
					String formNum = (String) this.getModel().getValue(FORMNUM);
					String appNum =(String) this.getModel().getValue(APPNUM);
					this.openBillListPage(appNum, formNum, "shema");
					this.getView().close();
					return;
				}
				//查询方案
				Map<String,String> schemaMap = null;
				// The id-to-name map cached by entityChanged turns the chosen scheme id into its
				// name, so picking a scheme named "Open orders" sets numtitle to "Open orders",
				// which in turn reaches the NUMTITLE branch.
				String shemaStr = this.getPageCache().get("shemas");
				schemaMap = (Map<String,String>)SerializationUtils.fromJsonString(shemaStr, Map.class);
				//设置name
				this.getModel().setValue(NUMTITLE, schemaMap.get(newValue));
				this.updatePreview();
				break;
			case NUMTITLE:
				//修改指标名称
				this.updatePreview();
				break;
			case NUMCOLOR:
				//修改指标颜色
				this.updatePreview();
				break;
		}
	}
	
	/*
	 * 修改预览效果
	 */
	private void updatePreview()
	{
		// Title and colour are read as strings, and a null model value stays null.
		String numtitle = null;
		String numcolor = null;
		if(this.getModel().getValue(NUMTITLE) != null)
			numtitle = this.getModel().getValue(NUMTITLE).toString();
		if(this.getModel().getValue(NUMCOLOR) != null)
			numcolor = this.getModel().getValue(NUMCOLOR).toString();
		
		// An empty colour leaves the label's current colour unchanged rather than resetting it.
		if(!StringUtils.isEmpty(numcolor))
		{
			// The colour is pushed into the metadata of control labelap1 under the key "fc".
			Map<String, Object> ctrl = new HashMap<>();
			ctrl.put("fc",numcolor);
			this.getView().updateControlMetadata("labelap1",ctrl);
		}
		
		Label labSchmemaName = this.getControl("labfilter");
		// An empty title falls back to the localized default caption.
		if(!StringUtils.isEmpty(numtitle))
			labSchmemaName.setText(numtitle);
		else
			labSchmemaName.setText(ResManager.loadKDString("过滤方案",  "BillStatsListConfigPlugin_0", "bos-portal-plugin", new Object[0]));
	}
	
	
	/*
	 * 监听数据实体请求过滤方案
	 */
	private void entityChanged(String entityNum)
	{

		ComboEdit filterSchema = (ComboEdit)this.getControl("filterschema");
		List<ComboItem> items = new ArrayList<ComboItem>(10);
		// With no entity, the combo is emptied, the title is cleared and the label shows the
		// default caption.
		if(StringUtils.isEmpty(entityNum))
		{
			filterSchema.setComboItems(items);
			this.getModel().setValue(NUMTITLE, null);
			Label labSchmemaName = this.getControl("labfilter");
			labSchmemaName.setText(ResManager.loadKDString("过滤方案",  "BillStatsListConfigPlugin_0", "bos-portal-plugin", new Object[0]));
			return;
		}
		
		// Each scheme becomes a combo item captioned in the current request language, with its id
		// as the value; the same id-to-name pair goes into schemaMap.
		List<FilterScheme> schemas =FilterServiceHelper.getSchemeList(entityNum);
		String local=RequestContext.get().getLang().name();
		Map<String,String> schemaMap = new HashMap<String,String>(schemas.size());
		for(int i=0;i<schemas.size();i++)
		{
			FilterScheme schema = schemas.get(i);
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(local,schema.getSchemeName()));
			item.setValue(schema.getId());
			items.add(item);
			schemaMap.put(schema.getId(), schema.getSchemeName());
		}
		// The "new scheme" sentinel item is added last, even when the entity has no schemes.
		ComboItem item = new ComboItem();
		item.setCaption(new LocaleString(local,ResManager.loadKDString("新建方案",  "BillStatsListConfigPlugin_1", "bos-portal-plugin", new Object[0])));
		item.setValue("new_schema");
		items.add(item);
		filterSchema.setComboItems(items);
		// The page cache holds strings, so the map is stored as JSON and deserialized in
		// propertyChanged.
		this.getPageCache().put("shemas", SerializationUtils.toJsonString(schemaMap));

	}
	
	@Override
	public void click(EventObject e)
	{
		super.click(e);
		String key = null;
		Object source = e.getSource();
		// For a source that is not a Control the key stays null, so neither branch below runs.
		if(source instanceof Control)
		{
			key = ((Control)source).getKey();
		}
		//完成
		if("btn_finish".equals(key))
			this.setReturnData();
		else if(FORMNAME.equals(key))
		{
			//选择单据单据(选择应用或者单据类型)
			FormShowParameter fsp = new FormShowParameter();
			// The selector opens modally, and its close callback carries the selection back to
			// closedCallBack under COLSECALLBACK_ID_SELBILLFORM.
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCloseCallBack(new CloseCallBack(this, COLSECALLBACK_ID_SELBILLFORM));
			fsp.setFormId("bos_card_billselect");
			this.getView().showForm(fsp);
		}
	}
	
	/*
	 * 完成
	 */
	private void setReturnData()
	{
//		formname  -- 单据名称,该值只用于编辑时显示
//		formnum  -- 单据实体编码
//		filterschema  --选择过滤方案，该值只用于编辑时显示
//		numtitle  --指标名
//		numcolor  --指标颜色
//		appnum  --应用编码
//		menuid  --菜单id，用于跳转单据列表时指定菜单
		Map<String,Object> returnMap = new HashMap<String,Object>();
		// cardType tells the parent which card type these settings belong to.
		returnMap.put("cardType", "bos_card_billstats_list"); 
		//验证数据
		if(this.getModel().getValue(FORMNUM) == null
				||this.getModel().getValue(FILTERSCHEMA) == null
				||this.getModel().getValue(NUMTITLE) == null
				||StringUtils.isEmpty(this.getModel().getValue(NUMTITLE).toString()))
		{
			this.getView().showTipNotification(ResManager.loadKDString("数据录入不完整！", "BillStatsListConfigPlugin_2", "bos-portal-plugin", new Object[0]));
			return;
		}
		String formNum = (String) this.getModel().getValue(FORMNUM);
		String appNum = (String) this.getModel().getValue(APPNUM);
		String filterschema = this.getModel().getValue(FILTERSCHEMA).toString();
		String numtitle = this.getModel().getValue(NUMTITLE).toString();
		// Colour is optional and is passed on as null when unset.
		String numcolor = this.getModel().getValue(NUMCOLOR) == null ? null : this.getModel().getValue(NUMCOLOR).toString();
		String filterclass = (String)this.getModel().getValue("filterclass");
		// The menu id was cached by closedCallBack; it is null if the selector never returned
		// data.
		String menuid = this.getPageCache().get(MENUID);
		returnMap.put(APPNUM, appNum);
		returnMap.put("entityid", formNum);
		returnMap.put("filterschema", filterschema);
		returnMap.put("numtitle",numtitle);
		returnMap.put("numcolor", numcolor);
		returnMap.put("filterclass", filterclass);
		returnMap.put(MENUID, menuid);
		// Data is handed to the parent first, then this dialog closes.
		this.getView().returnDataToParent(returnMap);
		this.getView().close();
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e)
	{
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if(COLSECALLBACK_ID_SELBILLFORM.equals(actionId))
		{
			//处理选择单据界面返回数据
			Map<String,String> retData = (Map<String,String>)e.getReturnData();
			if (retData == null) {
	            return;
	        }
			// The selector returns its choices under the cache_sel_* keys.
			String appNum = retData.get("cache_sel_appNum");
	        String formNum = retData.get("cache_sel_formnum");
	        String menuid = retData.get("cache_sel_menuid");
	        // Setting formnum fires propertyChanged, which rebuilds the scheme list for the new
	        // form.
	        this.getModel().setValue("appnum", appNum);
	        this.getModel().setValue("formnum", formNum);
	        // The display name comes from the form's metadata caption in the current locale.
	        String formName = FormMetadataCache.getFormConfig(formNum).getCaption().getLocaleValue();
	        this.getModel().setValue("formname", formName);
	        this.getPageCache().put("menuid", menuid);
		}
	}
	
	/**
     * 打开列表界面
     */
    private void openBillListPage(String appNum,String entityNumber,String schemaId){
    	//schemaId为空情况，没有定义查询方案
    	if(StringUtils.isNotEmpty(schemaId)){
    		AppInfo appInfo = null;
        	// If the app info lookup throws, the error is logged, a localized message with the app
        	// number is shown, and nothing is opened.
        	try{
        		//应用未启用或者不可见会报错
        		appInfo = AppMetadataCache.getAppInfo(appNum);
        	}catch(Exception e){
        		logger.error(e);
        		this.getView().showErrorNotification(String.format(ResManager.loadKDString("应用 %s 获取不到运行期信息，可能应用未启用或不可见！", "BillStatsListConfigPlugin_3", "bos-portal-plugin", new Object[0]),appNum));
        		return;
        	}
        	// The map describes the page to open: the app name, the app's home form, the target
        	// form, the ListShowParameter type and a parameter object carrying filterSchemeId.
        	Map<String, Object> map = new HashMap<String, Object>();
            map.put("view", this.getView());
            map.put("appname",  appInfo.getName().getLocaleValue());
            String formNum = appInfo.getHomeNum();
            map.put("appmainnumber", formNum);
            map.put("formnumber", entityNumber);
            map.put("parametertype", "ListShowParameter");
            JSONObject parameter = new JSONObject();
	        parameter.put("filterSchemeId", schemaId);
	        map.put("parameter",parameter);
            // The app number, scheme id and this description are handed to OpenPageUtils.openApp
            // along with the current view.
            OpenPageUtils.openApp(appNum, schemaId, map, this.getView());
    	}else{
    		 this.getView().showTipNotification(ResManager.loadKDString("不存在查询方案!", "BillStatsListConfigPlugin_4", "bos-portal-plugin", new Object[0]));
    	}
       
    }
}
