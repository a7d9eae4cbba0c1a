// Stand-in base of base-data form plug-ins.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
