/*
 * Turns collected user-event records into websocket push messages and also publishes them to a
 * message queue. addBatchData converts the incoming records to DataCollectSave objects by a JSON
 * round-trip and cuts the list into chunks of 200. Each chunk is published whole to the queue. It
 * is then grouped by project id, and prepareAndSend splits each group into sub-chunks of 20. For
 * each sub-chunk, sendMessage builds a "sendKDBussinessData" action and pushes it to the form
 * view's root page or, without a view, to one websocket id. The queue publisher is opened once per
 * addBatchData call and closed in its finally block.
 */
package kd.bos.data.collect.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.model.DataCollectSave;
import kd.bos.data.collect.service.IDataCollectService;
import kd.bos.data.collect.service.ListUtils;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.id.IDService;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.MsgSessionUtil;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.pushservice.WebSocketIdReader;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class DataCollectServiceImpl<T> implements IDataCollectService {
    private static Log logger = LogFactory.getLog(DataCollectServiceImpl.class);
    /**
     * Chunk size for queue publishing; each chunk is also the unit that is grouped by project
     * before pushing.
     */
    private static int BATCH_SIZE = 200;

    /**
     * Wraps one non-null record in a one-element list so it takes the same batch path; null is
     * ignored.
     */
    public void addData(DataCollect dataCollect, IFormView view){
        if(dataCollect!=null){
           List<DataCollect> list= new ArrayList<>();
           list.add(dataCollect);
           addBatchData(list, view);
        }
    }



    @Override
    public void addBatchData(List<DataCollect> dataTempList,IFormView view){
        if(dataTempList==null||dataTempList.isEmpty()){
            return;
        }
        // Created before the try so the finally block can close it, including when an exception
        // ends the chunk loop early.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("base", "data_c_service");
        List<DataCollectSave> dataList=copy(dataTempList,DataCollectSave.class);
        try{
            //list分割为多个
            int i=1;
            boolean isOk=true;
            while(isOk) {
                List<DataCollectSave> needList=null;
                // Chunk i covers offsets (i-1)*200 onward. With 450 records: i=1 gives 0..199, i=2
                // gives 200..399, and at i=3 600 is not below 450, so the tail of 50 is copied and
                // the loop stops.
                if((i*BATCH_SIZE)<dataList.size()){
                    needList=ListUtils.copyList(dataList,(i-1)*BATCH_SIZE,BATCH_SIZE);
                }else {
                    // The strict "<" test makes an exact multiple end cleanly: with 400 records,
                    // i=2 fails 400<400 and copies 200 items from offset 200, so no empty chunk
                    // follows.
                    needList=ListUtils.copyList(dataList,(i-1)*BATCH_SIZE,dataList.size()-(i-1)*BATCH_SIZE);
                    isOk=false;
                }
                pub.publish(needList);
                Map<String, List<DataCollectSave>> map = new HashMap<>();
                for (DataCollectSave save : needList) {
                    // Each push message then carries records of a single project. A null project
                    // id forms its own group, because HashMap accepts a null key.
                    map.computeIfAbsent(save.getProjectId(), k -> new ArrayList<>()).add(save);
                }
                Iterator<Map.Entry<String, List<DataCollectSave>>> entries = map.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, List<DataCollectSave>> entry = entries.next();
                    prepareAndSend(view,entry.getValue());
                }
                i++;
            }

        }catch (Exception e){
             return;
        }finally {
            if (pub != null) {
                pub.close();
            }
        }
    }



    private void prepareAndSend(IFormView view, List<DataCollectSave> dataList){
        int i=1;
        boolean isOk=true;
        int batchSize=20;
        while(isOk) {
            List<DataCollectSave> needList=null;
            // Same slicing as addBatchData with a size of 20; a group of 45 is sent as 20, 20 and
            // 5.
            if((i*batchSize)<dataList.size()){
                needList=ListUtils.copyList(dataList,(i-1)*batchSize,batchSize);
            }else {
                needList=ListUtils.copyList(dataList,(i-1)*batchSize,dataList.size()-(i-1)*batchSize);
                isOk=false;
            }
            // Passing null makes every sub-chunk get a newly generated group id.
            sendMessage(needList,view,null);
            i++;

       }

    }


    private void sendMessage(List<DataCollectSave> needList,IFormView view,Long oldGroupId){
        if(CollectionUtils.isEmpty(needList)){
            return;
        }

        Map<String, Object> parentMap = new HashMap<>();
        // An id is always generated, and it is replaced when a group id is passed in.
        Long groupId = IDService.get().genLongId();
        if (oldGroupId!=null){
            groupId=oldGroupId;
        }
        List<Map<String, Object>> dataList = new ArrayList<>(needList.size());
        String storeId = null;
        String projectId = null;
        String instanceCode = null;
        Map<String, String> map = LicenseServiceHelper.getProductInfo();
        if (map != null && map.size() > 0) {
            // Takes the value of whichever entry comes first in the map's iteration order; the
            // keys are not used.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (StringUtils.isEmpty(instanceCode)) {
                    instanceCode = entry.getValue();
                    break;
                }
 
            }
        }
        for (DataCollectSave dataCollect : needList) {
            Map<String, Object> config = new HashMap<>();
            config.put("uid", RequestContext.get().getCurrUserId());
            config.put("event_id", getEventId());
            config.put("dc_id",RequestContext.get().getAccountId());
            config.put("tenant_id", RequestContext.get().getTenantId());
            config.put("tenant_code", RequestContext.get().getTenantId());
             String appId=dataCollect.getAppId();
             try {
                 // cloud_id is added only when the app lookup succeeds. A lookup failure is logged
                 // and the row is still built without it.
                 if(appId!=null){
                     AppInfo app= AppMetadataCache.getAppInfo(appId);
                     config.put("cloud_id", app.getCloudNum());
                 }

             }catch (Exception e){
                 logger.error("getAppInfo error", e);
             }
            config.put("app_id", appId);
            config.put("form_id", dataCollect.getFormId());
            config.put("bill_form_id",dataCollect.getBillformId());
            config.put("event_name", dataCollect.getEventName());
            config.put("var", dataCollect.getCusData());
            // Event time as epoch milliseconds.
            config.put("time", dataCollect.getCreatTime().getTime());
            config.put("instance_number", instanceCode);
            // Project and store are taken from the first row that supplies a project. Rows
            // arriving from prepareAndSend were grouped by project, so they all share it.
            if(kd.bos.util.StringUtils.isEmpty(projectId)){
                projectId =dataCollect.getProjectId();
                storeId=dataCollect.getStoreId();
            }
                dataList.add(config);
        }
        parentMap.put("project", projectId);
        parentMap.put("store", storeId);
        parentMap.put("groupid", groupId);
        parentMap.put("data", dataList);
        String msg = MsgSessionUtil.buildWebSocketAction("sendKDBussinessData", parentMap);
        // With a view, the message goes to the root page; the main view's page id is preferred
        // over the view's own.
        if(view!=null) {
            String pageId= view.getPageId();
            if(view.getMainView()!=null){
                pageId= view.getMainView().getPageId();
            }
            PushMessage pushMessage = new PushMessage(PushMessageRange.RootPage, pageId, msg);
            PushMessagePublisher.sendPushMessage(pushMessage);
        }else {
            // When the random string is numeric, it is used as an index into the websocket id
            // list.
            String currentSockid =  kd.bos.util.StringUtils.randomNumber(1);
            int sendIndex=0;
            if(kd.bos.util.StringUtils.isNumericString(currentSockid)){
                sendIndex=Integer.parseInt(currentSockid);
            }
            List<String> wsIds= WebSocketIdReader.getWebSocketIdsTen();
            String pageId="";
            // An index beyond the list falls back to the first id: with 3 ids and an index of 7,
            // id 0 is used. With no ids, pageId stays empty.
            if(wsIds!=null&&wsIds.size()>sendIndex){
                pageId=wsIds.get(sendIndex);
            }
            else if(wsIds!=null&&wsIds.size()>0){
                pageId=wsIds.get(0);
            }
            // An empty pageId means the message is not sent.
            if(kd.bos.util.StringUtils.isNotEmpty(pageId)){
                List<String> webSocketList = new ArrayList<>(8);
                webSocketList.add(pageId);
                PushMessage pushMessage = new PushMessage(PushMessageRange.RootPage, pageId, msg);
                PushMessagePublisher.sendPushMessage(webSocketList,pushMessage);
            }

        }

    }


    private String getEventId() {
        // Cluster name followed by a freshly generated long id, so each row gets a distinct event
        // id.
        return Instance.getClusterName() + IDService.get().genLongId();
    }


    /**
     * Serializes the list to JSON and parses it back as the given class, yielding new objects
     * whose fields are matched by their JSON names.
     */
    public static List   copy(List list,Class clazz){
        String oldOb = JSON.toJSONString(list);
        return JSON.parseArray(oldOb,clazz);
    }
}
