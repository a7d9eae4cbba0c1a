/*
 * Edits one shortcut key in a dialog. When the dialog opens, it passes the caller's custom
 * parameters to a custom control and stores the key id and row number in the model. The control
 * reports each edit through a changeShortCutKeyInfo event, and its text is kept in customparam.
 * Pressing btnok parses that text as JSON, adds the stored row number and returns the map to the
 * parent view before closing.
 */
package kd.bos.shortcut;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.JSONUtils;

/**
 * 快捷键编辑界面
 *
 */
public class ShortcutsQuickInputFormPlugin extends AbstractFormPlugin {
	/**rownum  行号*/
	private static final String ROWNUM = "rownum";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// btnok has to be registered here, or click() is never called for it.
		this.addClickListeners("btnok") ;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Object params = fsp.getCustomParams();
		CustomControl control = (CustomControl)this.getView().getControl("customcontrolap");
		control.setData(params);
		// With no custom parameters, the control still receives null and the key id and row number
		// stay empty in the model.
		if(params != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)params;
			this.getModel().setValue("shortcutsid", map.get("keyid"));//主表id
			//保存行号
			this.getModel().setValue(ROWNUM, map.get(ROWNUM));
		}
	}
	
	@Override
	public void customEvent(CustomEventArgs e) {
		if("changeShortCutKeyInfo".equals(e.getEventName())) {
			// The event payload is taken as JSON text and replaces any earlier value, so only the
			// latest edit is kept.
			String params = (String)e.getEventArgs();
			this.getModel().setValue("customparam", params);
		} 
	}

	@Override
	public void click(EventObject evt) {
        if(!(evt instanceof ClickEvent)){
            return;
        }
        Control c = (Control)evt.getSource();
        String clickKey = c.getKey();
        if("btnok".equals(clickKey)) {
			Object params = this.getModel().getValue("customparam");
			getModel().getValue("shortcutsid");
			try {
				Map<String, Object> value = new HashMap<String, Object>(8); 
				// If no edit event ever arrived, customparam is empty and the dialog closes
				// without returning anything to the parent.
				if(!ObjectUtils.isEmpty(params)) {
					value = (Map<String, Object>)JSONUtils.cast(params.toString(), HashMap.class);
					//添加行号
					value.put(ROWNUM,getModel().getValue(ROWNUM));
					this.getView().returnDataToParent(value);
					this.getView().close();
					return;
				} 	
				this.getView().close();
			} catch (IOException e) {
				this.getView().close();
			}
			
		}
	}
}
