/*
 * Embeds a list of the bills of the entity named in the custom parameter "entity" inside this
 * form's "billlist" container when the form's data is created, and saves that embedded page's id
 * in the page cache. When the toolbar's "confirm" item is clicked, it finds the embedded page by
 * the saved id and reads the selected rows of its "billlistap" list. It then returns the first
 * row's primary key to the parent as a string and closes. afterCreateNewData must have shown the
 * list before confirm runs, since confirm depends on the saved page id.
 */
package kd.bos.portal.plugin;

import java.util.EventObject;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;

public class BillSelectPlugin extends AbstractFormPlugin implements ItemClickListener {

	@Override
	public void initialize() {
		// Registering on the "toolbarap" toolbar is what routes its item clicks to itemClick.
		Toolbar toolbar = (Toolbar) this.getControl("toolbarap");
		toolbar.addItemClickListener(this);
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		
		FormShowParameter param = this.getView().getFormShowParameter();
		String entity = (String)param.getCustomParam("entity");
		// With no entity key, no list is shown and no page id is saved.
		if(StringUtils.isEmpty(entity))return;
		
		ListShowParameter parameter = new ListShowParameter();
        // A fresh random id names the embedded list page, and the page cache keeps it under
        // "billselectpageid" so confirm can look up this exact view later.
        String billSelectPageId = UUID.randomUUID().toString();
        this.getPageCache().put("billselectpageid",billSelectPageId);
        parameter.setPageId(billSelectPageId);
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        // InContainer with target key "billlist" renders the list inside this form's "billlist"
        // control instead of opening a separate window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("billlist");
        this.getView().showForm(parameter);
	}
	

	@Override
	public void itemClick(ItemClickEvent e) {

		Control control = (Control) e.getSource();
        if (control.getKey().equals("toolbarap")) {
        	 switch (e.getItemKey()) {
             case "confirm":
                 this.confirm();
                 break;
             // Any other toolbar item is ignored.
             default:

        	}
        }
        
	}
	
	private void confirm() {
		
		String billSelectPageId = (String)this.getPageCache().get("billselectpageid");
		IFormView billSelectPage = this.getView().getView(billSelectPageId);
		BillList list = (BillList) billSelectPage.getControl("billlistap");
		ListSelectedRowCollection rows = list.getSelectedRows();
		// An empty selection shows a tip and leaves the form open, so nothing is returned.
		if(rows.size() == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条单据!", "BillSelectPlugin_0", "bos-portal-plugin", new Object[0]));
			return;
		}
		
		// When several rows are selected, only the first is used; a primary key of 1001, for
		// example, is returned as the string "1001".
		ListSelectedRow row = rows.get(0);
		String billId = String.valueOf(row.getPrimaryKeyValue());
		this.getView().returnDataToParent(billId);
		this.getView().close();
		
	}
	
}
