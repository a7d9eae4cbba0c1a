// Stand-in form operation (the source of before/afterDoOperation events).
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
