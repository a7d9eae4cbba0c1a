/*
 * Plain mutable record of one event: every field starts null and holds whatever its setter last
 * received, with no validation or defaults. DataCollectSave extends it with who sent the event and
 * the push group, so these fields are the event's own part of a saved row.
 */
package kd.bos.data.collect.model;

import java.util.Date;
import java.util.Map;

/**
 * One usage event as a caller hands it to DataCollectServiceHelper.
 */
public class DataCollect {

    private String appId;
    private String formId;
    private String billformId;
    private String projectId;
    private String storeId;
    private String eventName;
    private String instanceNum;
    /**
     * Stores the caller's Date object itself, so changing that Date afterwards also changes this
     * event's time.
     */
    private Date creatTime;
    /**
     * Free-form key/value extras from the caller; the getter hands back the very map that was set,
     * not a copy.
     */
    private Map<String, String> cusData;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBillformId() {
        return billformId;
    }

    public void setBillformId(String billformId) {
        this.billformId = billformId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getInstanceNum() {
        return instanceNum;
    }

    public void setInstanceNum(String instanceNum) {
        this.instanceNum = instanceNum;
    }

    public Date getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }

    public Map<String, String> getCusData() {
        return cusData;
    }

    public void setCusData(Map<String, String> cusData) {
        this.cusData = cusData;
    }
}
