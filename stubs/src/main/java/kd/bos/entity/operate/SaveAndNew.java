// Stand-in "save and new" operation: saves, then the view gets new data.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {
}
