/*
 * Form plugin declared as a click listener, with no members of its own.
 */
package kd.bos.portal.plugin;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizAppMainPlugin extends AbstractFormPlugin implements ClickListener {

}
