/*
 * A popup page that puts the title and message from its custom parameters into two Html controls
 * and closes when the close button is clicked.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 消息推送弹窗内容页面
 */
public class MessagePushFormPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String CLOSEBTN = "closebtn";
    
    public static final String MESSAGE = "message";
    
    public static final String TITLE = "title";
    
    
    
    @Override
    public void registerListener(EventObject e) {
        // The listener is attached to the close button directly, and click checks the source key
        // before closing.
        Button btn = this.getView().getControl(CLOSEBTN);
        btn.addClickListener(this);

    }

    @Override
    public void click(EventObject e) {
        Control control = (Control)e.getSource();
        String key = control.getKey();
        if (CLOSEBTN.equals(key)) {
        	 getView().close();
        }
        
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        this.getView().getFormShowParameter().getPageId();
        Html htmlMsg = this.getView().getControl(MESSAGE);
        Html htmlTittle = this.getView().getControl(TITLE);
        // Both parameters must be present; if either is missing, neither control is filled.
        if (Objects.isNull(params.get(MESSAGE))) {
			return;
		}
        if (Objects.isNull(params.get(TITLE))) {
			return;
		}
        // The text is set as-is with toString, so it is shown as Html content rather than plain
        // text.
        htmlMsg.setConent(params.get(MESSAGE).toString());
        htmlTittle.setConent(params.get(TITLE).toString());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

}
