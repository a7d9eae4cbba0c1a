/*
 * Handles deletion of gated-launch app records. Before the transaction it loads records by primary
 * key through GatedLaunchUtils.loadGateLaunch and swaps them in as the operation's entities,
 * keeping the originals when nothing loads. After the transaction it passes the entities to
 * GatedLaunchUtils.updateGrayAppUserInfo with the DELETE type.
 */
package kd.bos.base.formplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.param.constant.OperationTypeEnum;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.portal.util.GatedLaunchUtils;

/**
 * 灰度发布删除动作插件
 */
public class GatedLaunchAppDeleteOptPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        if(e.getDataEntities() != null && e.getDataEntities().length > 0){
            // A null or empty entity array skips the load entirely.
            List<Object> ids = Arrays.stream(e.getDataEntities())
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            DynamicObject[] grayApps = GatedLaunchUtils.loadGateLaunch(ids);
            if(grayApps != null && grayApps.length > 0){
                e.setDataEntities(grayApps);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        if(e.getDataEntities() != null && e.getDataEntities().length > 0){
            GatedLaunchUtils.updateGrayAppUserInfo(e.getDataEntities(),
                    OperationTypeEnum.DELETE);
        }
    }

}
