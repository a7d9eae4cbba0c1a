/*
 * After a delete, rebuilds the gray user list for the login service. It loads the user of every
 * "gated_launch_user" record and sends those ids with the current account id to
 * LoginMCService.updateGrayUserInfo. Runs only when the operation carried entities.
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 灰度发布删除动作插件
 */
public class GatedLaunchDeleteOptPlugin extends AbstractOperationServicePlugIn {


    public void endOperationTransaction(EndOperationTransactionArgs e){
        if(e.getDataEntities() != null && e.getDataEntities().length > 0){
            updateGrayUserInfo();
        }
    }

    private void updateGrayUserInfo(){
        try{
            // The null filter loads all records, not only those tied to the deleted entities.
            DynamicObject[] users = BusinessDataServiceHelper.load("gated_launch_user",
                    "user", null);
            Map<String,Object> usermap = new HashMap<>(2);
            String accountid = RequestContext.get().getAccountId();
            // Keys are added only when there is a value: no "accountId" for a null account and no
            // "userList" when no users load, so the service can receive an empty map.
            if(accountid != null){
                usermap.put("accountId",accountid);
            }
            if(users != null && users.length > 0){
                List<String> userIdList = new ArrayList<>(users.length);
                for (DynamicObject dynamicObject : users) {
                    userIdList.add(dynamicObject.getString("user.id"));
                }
                usermap.put("userList",userIdList);
            }
            LoginMCService.create().updateGrayUserInfo(usermap);
        } catch (Exception e) {
            // Any failure is rethrown as a KDException carrying only the original message.
            throw  new KDException(e.getMessage());
        }
    }

}
