/*
 * Configures a custom card: the user picks a form from a modal list and enters a localized title.
 * Clicking the form-name field opens the picker, and closedCallBack copies the chosen number and
 * name into the model. OK validates the title and form name, then returns a map with card type
 * bos_card_custom, the form name and number, and the title to the parent. The back button returns
 * the marker "7" instead. getCardConfigInfo exposes the card type and form fields as JSON, without
 * the title.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.plugin.ICardConfig;
import kd.bos.util.StringUtils;

/**
 * desc: 自定义卡片配置
 */
public class CustomCardConfigPlugin extends AbstractFormPlugin implements ICardConfig {
	
	/**
	 * Model field keys for the chosen form's name and number and the card's localized title.
	 */
	public static final String TEXT_CARDFORMNAME = "cardformname";
	public static final String TEXT_CARDFORMNUM = "cardformnum";
	public static final String TEXT_CARDTITLE = "cardtitle";
	
	/**
	 * Form id of the picker list, and the action id that marks its close callback.
	 */
	public static final String FORM_CUSTCARDFORMLIST = "bos_card_custformlist";
	public static final String CLOSECALLBACK_CARDFORMLIST = "cardformlist";
	
	public static final String BTN_OK = "btn_ok";
	public static final String BTN_PRE = "btn_pre";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
    	// Clicking the read-only form-name field opens the picker rather than editing text.
    	addClickListeners(new String[] {TEXT_CARDFORMNAME, BTN_OK, BTN_PRE});
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		
		if (key.equals(TEXT_CARDFORMNAME)) {
			this.showFormList();
		}
		else if (key.equals(BTN_OK)) {
			if( this.validateValue() == true ){
				Map<String,String> returnMap = new HashMap<String,String>();
				returnMap.put("cardType","bos_card_custom");
				returnMap.put("cardformname", (String)this.getModel().getValue("cardformname"));
				returnMap.put("cardformnum", (String)this.getModel().getValue("cardformnum"));
				// The title is sent as its locale entries rendered by entrySet().toString();
				// validateValue has already ruled out a null title.
				returnMap.put("cardtitle", ((OrmLocaleValue)this.getModel().getValue("cardtitle")).entrySet().toString());
				this.getView().returnDataToParent(returnMap);
				this.getView().close();
			}
		}
		else if(key.equals(BTN_PRE)){
			Map<String,Object> returnMapPre = new HashMap<String,Object>();
			// The parent gets the marker "7" under event_rtn_addcard instead of card data.
			returnMapPre.put("event_rtn_addcard", "7");
			this.getView().returnDataToParent(returnMapPre);
			this.getView().close();
		}
	}
	
	@Override
	public JSONObject getCardConfigInfo() {
		JSONObject config = new JSONObject();
		config.put("cardType", "bos_card_custom");
		config.put(TEXT_CARDFORMNAME, this.getModel().getValue(TEXT_CARDFORMNAME));
		config.put(TEXT_CARDFORMNUM, this.getModel().getValue(TEXT_CARDFORMNUM));
		return config;
	}

	/**
	 * Checks the title first and then the form name. It stops at the first failure with an error
	 * notification and returns false.
	 */
	private boolean validateValue(){
		
		OrmLocaleValue cardTitle = (OrmLocaleValue)this.getModel().getValue("cardtitle");
		String cardFormName = (String)this.getModel().getValue("cardformname");
		
		// A title whose string form is empty counts as missing.
		if(cardTitle == null || StringUtils.isEmpty(cardTitle.toString()) ){
			this.getView().showErrorNotification(
					ResManager.loadKDString("\u5361\u7247\u6807\u9898\u4e0d\u80fd\u7a7a\u3002", 
										  "CustomCardConfigPlugin_0", 
										  "bos-portal-plugin"));
			return false;
		}
		
		// Only the name is checked, since the picker callback always sets the number and name
		// together.
		if(StringUtils.isEmpty(cardFormName)){
			this.getView().showErrorNotification(
					ResManager.loadKDString("\u5361\u7247\u8868\u5355\u4e0d\u80fd\u7a7a\u3002", 
										  "CustomCardConfigPlugin_1", 
										  "bos-portal-plugin"));
			return false;
		}
		
		return true;

	}
	
	
	private void showFormList(){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(FORM_CUSTCARDFORMLIST);
	    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		// 回调
	    formShowParameter.setCloseCallBack(new CloseCallBack(this,CLOSECALLBACK_CARDFORMLIST));

	    // The picker opens modally; its result comes back through closedCallBack under
	    // CLOSECALLBACK_CARDFORMLIST.
	    this.getView().showForm(formShowParameter);		
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		super.closedCallBack(e);

		// A null return, such as the picker being closed without a choice, leaves both fields
		// unchanged.
		if (CLOSECALLBACK_CARDFORMLIST.equals(e.getActionId())) {
			@SuppressWarnings("unchecked")
			Map<String,String> returnMap = (Map<String,String>) e.getReturnData();
			if( returnMap == null )
				return;

			// The keys formNum and formName match the map that CustomCardFormListPlugin returns.
			String formNum = returnMap.get("formNum");
			String formName = returnMap.get("formName");

			this.getModel().setValue(TEXT_CARDFORMNUM, formNum);
			this.getModel().setValue(TEXT_CARDFORMNAME, formName);
		}
	}
}
