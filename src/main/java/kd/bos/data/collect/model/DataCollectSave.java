package kd.bos.data.collect.model;

import java.util.Date;

import kd.bos.context.RequestContext;

/**
 * One row of t_bas_data_collect_temp: a usage event (DataCollect) with who sent it and the group it was pushed in.
 */
public class DataCollectSave extends DataCollect {

    private Long id;
    private Long accountId;
    private String clientIp;
    private String eventId;
    private String tenantId;
    private Long userId;
    private Long groupId;
    private Date sendTime;

    /**
     * A record is made in the sender's request, so it names the signed-in user, account and tenant.
     */
    public DataCollectSave() {
        RequestContext rc = RequestContext.get();
        userId = rc.getCurrUserId();
        // The account id is converted to Long here, so it must be numeric.
        accountId = Long.valueOf(rc.getAccountId());
        // The id, client IP, event id, group id and send time stay null until they are set.
        tenantId = rc.getTenantId();
    }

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

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }
}
