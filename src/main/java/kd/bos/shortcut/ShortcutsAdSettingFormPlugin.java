/*
 * Edits the current user's advanced input settings, which are four boolean switches kept in
 * bd_advancesetting records filtered by user id. afterCreateNewData copies the stored flags into
 * the form. The confirm button writes the form values back, creating a record when the user has
 * none. It then saves and notifies the parent view before closing.
 */
package kd.bos.shortcut;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ShortcutsAdSettingFormPlugin extends AbstractFormPlugin
{
	//参数设置中加载数据
	private DynamicObject[] loadDataFromDB() {
		// The filter on the current user id limits every load to that user's records.
		return BusinessDataServiceHelper.load("bd_advancesetting", "id,nextfield,nextfieldentry,autotonext,autoaddentry",
				new QFilter[]{new QFilter("user.id","=", RequestContext.get().getCurrUserId())});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btn_confirm");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = getModel();
		IFormView view = getView();

		DynamicObject[] dynamicObject = loadDataFromDB();
		// When several records match, later ones overwrite earlier values. When none match, the
		// form keeps its defaults.
		for (DynamicObject dataObject : dynamicObject) {
			// Values pass through toString and Boolean.valueOf, so only the text true, in any
			// case, turns a switch on.
			model.setValue("nextfield", Boolean.valueOf(dataObject.get("nextfield").toString()));
			model.setValue("nextfieldentry", Boolean.valueOf(dataObject.get("nextfieldentry").toString()));
			model.setValue("autotonext", Boolean.valueOf(dataObject.get("autotonext").toString()));
			model.setValue("autoaddentry", Boolean.valueOf(dataObject.get("autoaddentry").toString()));
		}
		view.updateView("bos_advancesetting");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		DynamicObject[] dynamicObjects = loadDataFromDB();
		DynamicObject data = null;
		if (ObjectUtils.isEmpty(dynamicObjects) && dynamicObjects.length <= 0) {
			data = BusinessDataServiceHelper.newDynamicObject("bd_advancesetting");
			data.set("user", RequestContext.get().getCurrUserId());
		} else {
			// On confirm, only the first matching record is updated.
			data = dynamicObjects[0];
		}
		data.set("nextfield", getModel().getValue("nextfield"));
		data.set("nextfieldentry", getModel().getValue("nextfieldentry"));
		data.set("autotonext", getModel().getValue("autotonext"));
		data.set("autoaddentry", getModel().getValue("autoaddentry"));
		SaveServiceHelper.save(new DynamicObject[]{data});

		// The parent view is fetched by its page id so the success message appears there, since
		// this form closes right after.
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		parentView.showSuccessNotification(
				ResManager.loadKDString("保存成功", "ShortcutsFromPlugin_3", "bos-portal-plugin", new Object[0]));
		getView().sendFormAction(parentView);
		getView().close();
	}
}
