/*
 * Keeps a privacy statement form's htmledit rich-text editor and its content_tag field in step.
 * afterBindData loads the stored text into the editor. beforeItemClick writes the editor text back
 * into the model before save, save-and-new or close runs. A successful save-and-new empties the
 * editor for the next record. The importbytpl toolbar item opens the privacystatementtpl list as a
 * modal, and closedCallBack puts the chosen template's content_tag into the editor, so it reaches
 * the model only on the next save.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PrivacyStatementPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(PrivacyStatementPlugin.class);
	private static final String KEY_MAINBAR = "tbmain";
	private static final String BTN_SAVE = "bar_save";
	private static final String BTN_SAVEANDNEW = "bar_saveandnew";
	private static final String BTN_CLOSE = "bar_close";
	private static final String CONTENT = "content_tag";
	private static final String PRIVACY_STATEMENT_TPL = "privacystatementtpl"; // 隐私政策模版
	
    private static final String HTMLEDIT = "htmledit"; //富文本编辑器

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the main toolbar so both beforeItemClick and itemClick receive its button
		// keys.
		this.addItemClickListeners(new String[] { KEY_MAINBAR });
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 把content备注内容设置到富文本的控件，便于编辑；
		Object obj = this.getModel().getValue(CONTENT);
		// Null or blank content leaves the editor as it is, so a new record opens with an empty
		// editor.
		if (StringUtils.isNotBlank(obj)) {
			RichTextEditor richTextEditor = (RichTextEditor)this.getView().getControl(HTMLEDIT);
			richTextEditor.setText(obj.toString());
		}
	}

	/**
	 * The copy happens before the button's operation runs, so the save reads the current editor
	 * text; any other toolbar key falls through the switch untouched.
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		switch (evt.getItemKey()) {
		case BTN_SAVE:
		case BTN_CLOSE:
		case BTN_SAVEANDNEW:
			// 把富文本的内容设置到备注
			copyRichtextedit2Content();
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		switch (evt.getItemKey()) {
		case "importbytpl":
			importByTpl();
			break;
		}
	}

	private void importByTpl() {
		ListShowParameter lsp = ShowFormHelper.createShowListForm(PRIVACY_STATEMENT_TPL, false);
		lsp.getOpenStyle().setShowType(ShowType.Modal);

		// 设置回调函数和标志
		lsp.setCloseCallBack(new CloseCallBack(this, PRIVACY_STATEMENT_TPL));

		// 显示弹窗
		this.getView().showForm(lsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// 判断处理返回值
		String actionId = e.getActionId();
		// 导入隐私政策
		if (PRIVACY_STATEMENT_TPL.equals(actionId)) {
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
			// Zero or several returned rows, including a popup closed without a selection, leave
			// the editor unchanged.
			if (selectedRows != null && selectedRows.size() == 1) {
				// 读取所选模版的内容
				Object pkId = selectedRows.getPrimaryKeyValues()[0];
				DynamicObject dyObj = BusinessDataServiceHelper.loadSingle(pkId, PRIVACY_STATEMENT_TPL);
				String content = dyObj.getString(CONTENT);
				RichTextEditor richTextEditor = (RichTextEditor)this.getView().getControl(HTMLEDIT);
				richTextEditor.setText(content);
			}
		}
	}

	/**
	 * copy富文本中的内容 到 备注(content)中
	 */
	private void copyRichtextedit2Content() {
		// Overwrites content_tag with whatever the editor holds, even an empty string.
		RichTextEditor richTextEditor = (RichTextEditor)this.getView().getControl(HTMLEDIT);
		String content = richTextEditor.getText();
		this.getModel().setValue(CONTENT, content);
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 保存并新增后
        if(args.getSource() instanceof SaveAndNew && args.getOperationResult().isSuccess()){
        	clearRichtextedit();
        }
    }


	/**
	 * 清除富文本中内容
	 */
	private void clearRichtextedit() {
		RichTextEditor richTextEditor = (RichTextEditor)this.getView().getControl(HTMLEDIT);
		richTextEditor.setText("");
	}

}
