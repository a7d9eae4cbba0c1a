/*
 * Carries the parameters of a knowledge query. KnowledgeServiceHelper serializes it with fastjson,
 * so each getter name becomes a JSON key (getAuthcode gives "authcode", getBizentity gives
 * "bizentity"). The constructor sets every field except location, which stays null until
 * setLocation is called. Only type, label and location have setters; all other values are fixed
 * once the object is built.
 */
package kd.bos.sysint.servicehelper.dto;

/**
 * 知识搜索参数：发布内容类型、云、模块、实体领域、标签、限定字段、搜索内容、授权码、分页、是否保留html、搜索范围及系统位置。
 */
public class KnowledgeSearchParams {
    private String type;
    private String domain;
    private String module;
    private String bizentity;
    private String label;
    private String restrictIn;
    private String content;
    private String authcode;
    /**
     * page and pageSize are primitives, so they are always present in the JSON, even when the
     * caller passes 0.
     */
    private int page;
    private int pageSize;
    /**
     * Boxed so it can be null; under fastjson's default settings a null value is left out of the
     * JSON rather than sent as false.
     */
    private Boolean allowHtml;
    private String searchScope;
    /**
     * Not a constructor argument, so a search built without setLocation is sent with no location.
     */
    private String location;

    public KnowledgeSearchParams(String type, String domain, String module, String bizentity, String label,
        String restrictIn, String content, String authcode, int page, int pageSize, Boolean allowHtml,
        String searchScope) {
        this.type = type;
        this.domain = domain;
        this.module = module;
        this.bizentity = bizentity;
        this.label = label;
        this.restrictIn = restrictIn;
        this.content = content;
        this.authcode = authcode;
        this.page = page;
        this.pageSize = pageSize;
        this.allowHtml = allowHtml;
        this.searchScope = searchScope;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDomain() {
        return domain;
    }

    public String getModule() {
        return module;
    }

    public String getBizentity() {
        return bizentity;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRestrictIn() {
        return restrictIn;
    }

    public String getContent() {
        return content;
    }

    public String getAuthcode() {
        return authcode;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public Boolean getAllowHtml() {
        return allowHtml;
    }

    public String getSearchScope() {
        return searchScope;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
