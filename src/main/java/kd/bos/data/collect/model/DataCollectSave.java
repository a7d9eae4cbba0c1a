package kd.bos.data.collect.model;

import java.util.Date;
import java.util.Map;

/**
 * One row of t_bas_data_collect_temp: a usage event with who sent it and the group it was pushed in.
 */
public class DataCollectSave {

    private Long id;
    private Long accountId;
    private String appId;
    private String formId;
    private String billformId;
    private String clientIp;
    private String eventId;
    private String eventName;
    private String instanceNum;
    private String projectId;
    private String storeId;
    private String tenantId;
    private Long userId;
    private Long groupId;
    private Date creatTime;
    private Date sendTime;
    private Map<String, String> cusData;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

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

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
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

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Date getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public Map<String, String> getCusData() {
        return cusData;
    }

    public void setCusData(Map<String, String> cusData) {
        this.cusData = cusData;
    }
}
