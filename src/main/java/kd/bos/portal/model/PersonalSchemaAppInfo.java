/*
 * Bean for one app shown in a personal scheme, holding fifteen fields behind plain getter and
 * setter pairs. Getters carrying @SimplePropertyAttribute declare their value as a simple
 * data-entity property, and the one on getBizAppId marks bizAppId as the primary key.
 */
package kd.bos.portal.model;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class PersonalSchemaAppInfo {
	/**
	 * Every field but seq is a String and starts as null.
	 */
	private String allUserApp;
    private String cloudId;
    private String description;
    private String industry;
    private String bizAppId;
    private String image;
    private String name;
    private String number;
    private String userType;
    /**
     * A short, so only -32768 to 32767 fit.
     */
    private short seq;
    private String homeNum;
    private String openType;
    private String mainFormType;
    private String homeURL;
    private String isv;

    @SimplePropertyAttribute
    public String getAllUserApp() {
        return allUserApp;
    }

    /**
     * Setters store values as given, with no check; null is accepted for every String field.
     */
    public void setAllUserApp(String allUserApp) {
        this.allUserApp = allUserApp;
    }

    /**
     * Unannotated, unlike every other getter here, so cloudId is not declared as a data-entity
     * property.
     */
    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    @SimplePropertyAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @SimplePropertyAttribute
    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    /**
     * The primary key flag makes bizAppId the value that identifies each app record.
     */
    @SimplePropertyAttribute(isPrimaryKey = true)
    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    @SimplePropertyAttribute
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @SimplePropertyAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    @SimplePropertyAttribute
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @SimplePropertyAttribute
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * Returns a primitive, so an unset seq reads as 0 rather than null.
     */
    @SimplePropertyAttribute
    public short getSeq() {
        return seq;
    }

    /**
     * An int argument needs an explicit cast, which silently wraps values outside the short range;
     * for example (short) 40000 is -25536.
     */
    public void setSeq(short seq) {
        this.seq = seq;
    }

    @SimplePropertyAttribute
    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    @SimplePropertyAttribute
    public String getMainFormType() {
        return mainFormType;
    }

    public void setMainFormType(String mainFormType) {
        this.mainFormType = mainFormType;
    }

    @SimplePropertyAttribute
    public String getHomeNum() {
        return homeNum;
    }

    public void setHomeNum(String homeNum) {
        this.homeNum = homeNum;
    }

    @SimplePropertyAttribute
    public String getHomeURL() {
        return homeURL;
    }

    public void setHomeURL(String homeURL) {
        this.homeURL = homeURL;
    }

	@SimplePropertyAttribute
	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}
}
