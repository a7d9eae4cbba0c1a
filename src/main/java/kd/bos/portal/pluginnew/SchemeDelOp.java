/*
 * Operation plugin for deleting portal schemes. Before validation it marks the card-config and
 * group-relation entities as ignorable references, so links from them do not block the delete.
 * After the main delete transaction it removes the rows in those two entities that point at the
 * deleted scheme ids.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 删除动作
 *
 */
public class SchemeDelOp extends AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs e) {
        //可忽略的验证实体
        this.getOption().setVariableValue("ignorerefentityids", "bos_mainpagecardconfig,protal_scheme_group_rel");
    }


    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] arrDObj = e.getDataEntities();

        //开启事务处理
        try (TXHandle txHandle = TX.required()) {
            // Both dependent deletes run under one transaction handle; any exception marks it for
            // rollback, so neither delete is kept on its own.
            try {
                List<Long> idList = new ArrayList<>(10);

                for (DynamicObject dObj : arrDObj) {
                    Long schemeId = dObj.getLong("id");
                    idList.add(schemeId);
                }

                //删除门户方案卡片配置表数据
                DeleteServiceHelper.delete("bos_mainpagecardconfig", new QFilter[]{new QFilter("mainpagelayout", "in", idList)});
                //删除用户组与门户方案中间表数据
                DeleteServiceHelper.delete("protal_scheme_group_rel", new QFilter[]{new QFilter("scheme", "in", idList)});

            } catch (Exception ex) {
                txHandle.markRollback();
            }
        }
    }
}
