/*
 * Passes a custom parameter whose key starts with "test-" from the list's show parameters on to
 * bill forms opened from the list, and adds a matching equality filter to the list query. Only the
 * first such key met in the key set is used, and which one is first depends on the map's iteration
 * order.
 */
package kd.bos.portal.pluginnew;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 *  扩展缺陷测试
 */
public class TestExtListPlugin extends AbstractListPlugin {

    private static final String TEST = "test-";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // When no key carries the prefix, the parent's beforeShowBill is not called.
        Set<String> keySet = getView().getFormShowParameter().getCustomParams().keySet();
        Optional<String> op = keySet.stream().filter(customKey -> customKey.startsWith(TEST)).findFirst();
        if(op.isPresent()){
            // 将带 test- 前缀的自定义参数原样传给打开的单据
            String key = op.get();
            String status = (String) getView().getFormShowParameter().getCustomParam(key);
            e.getParameter().setCustomParam(key,status);
            super.beforeShowBill(e);
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Set<String> keySet = getView().getFormShowParameter().getCustomParams().keySet();
        Optional<String> op = keySet.stream().filter(customKey -> customKey.startsWith(TEST)).findFirst();
        if(op.isPresent()){
            // 根据前缀进行过滤 逻辑 从自定义参数取出 新增 qfilter
            String key = op.get();
            // The parent sets its filters first; the extra condition is then appended to the
            // event's list.
            super.setFilter(e);
            List<QFilter> qfilterList = e.getQFilters();
            // For example, the key "test-billstatus" with the value "C" adds the filter billstatus
            // = C.
            String property = key.replace(TEST,"");
            String status = (String) getView().getFormShowParameter().getCustomParam(key);
            qfilterList.add(new QFilter(property, "=", status));
        }
    }
}
