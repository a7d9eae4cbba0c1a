/*
 * Holds a response's message, expiry time, access token and error code, set through the
 * constructor or the setters and read back unchanged.
 */
package kd.bos.portal.model;

public class CloudLadderResp {
    private String msg;
    private Integer expireTime;
    private String accessToken;
    /**
     * Boxed, so an absent error code reads as null rather than 0.
     */
    private Integer error;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Integer getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Integer expireTime) {
        this.expireTime = expireTime;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Integer getError() {
        return error;
    }

    public void setError(Integer error) {
        this.error = error;
    }

    /**
     * The only constructor, so all four values must be supplied at creation; any of them may be
     * null.
     */
    public CloudLadderResp(String msg,Integer expireTime,String accessToken,Integer error){
        this.msg = msg;
        this.expireTime = expireTime;
        this.accessToken = accessToken;
        this.error = error;
    }
}
