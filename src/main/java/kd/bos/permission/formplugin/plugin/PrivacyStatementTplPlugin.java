/*
 * Keeps a template form's htmledit rich-text editor and its content_tag field in step, as
 * PrivacyStatementPlugin does. Stored text is put into the editor after binding. Editor text is
 * written back into the model before save, save-and-new or close. A successful save-and-new clears
 * the editor.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PrivacyStatementTplPlugin extends AbstractFormPlugin implements UploadListener {
	private static final Log logger = LogFactory.getLog(PrivacyStatementTplPlugin.class);
	private static final String KEY_MAINBAR = "tbmain";
	private static final String BTN_SAVE = "bar_save";
	private static final String BTN_SAVEANDNEW = "bar_saveandnew";
	private static final String BTN_CLOSE = "bar_close";
	private static final String CONTENT = "content_tag";

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { KEY_MAINBAR });
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 把content备注内容设置到富文本的控件，便于编辑；
		Object obj = this.getModel().getValue(CONTENT);
		// Null or blank content leaves the editor untouched, so a new template starts empty.
		if (StringUtils.isNotBlank(obj)) {
			RichTextEditor richTextEditor = (RichTextEditor)this.getView().getControl("htmledit");
			richTextEditor.setText(obj.toString());
		}
	}

	/**
	 * Runs before the button's operation so the saved record holds the current editor text; other
	 * item keys are ignored.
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

	/**
	 * copy富文本中的内容 到 备注(content)中
	 */
	private void copyRichtextedit2Content() {
		RichTextEditor richTextEditor = (RichTextEditor)this.getView().getControl("htmledit");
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
		RichTextEditor richTextEditor = (RichTextEditor)this.getView().getControl("htmledit");
		richTextEditor.setText("");
	}

}
