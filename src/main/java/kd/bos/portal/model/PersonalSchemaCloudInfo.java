/*
 * Describes one cloud group inside a personal portal scheme: display fields such as the background
 * and page images, a sequence number, and the list of app entries that belong to the cloud. The
 * property annotations on the getters tell the dataentity serialization which properties to read
 * and write. The collection annotation names PersonalSchemaAppInfo as the element type, so nested
 * app entries are written and read back together with their cloud.
 */
package kd.bos.portal.model;

import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class PersonalSchemaCloudInfo {
	public PersonalSchemaCloudInfo() {
	}

    private String backGroundImage;
    private String cloudId;
    private String industryName;
    private String cloudName;
    private String pgimage;
    private short seq;

    /**
     * Starts as null and nothing here creates an empty list, so callers that read it before a
     * setter or deserialization runs must handle null.
     */
    private List<PersonalSchemaAppInfo> appInfoList;

    @SimplePropertyAttribute
    public String getBackGroundImage() {
        return this.backGroundImage;
    }

    public void setBackGroundImage(String backGroundImage) {
        this.backGroundImage = backGroundImage;
    }

    /**
     * cloudId is the only property of this type flagged as the primary key.
     */
    @SimplePropertyAttribute(isPrimaryKey = true)
    public String getCloudId() {
        return this.cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    @SimplePropertyAttribute
    public String getIndustryName() {
        return this.industryName;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    @SimplePropertyAttribute
    public String getCloudName() {
        return this.cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    @SimplePropertyAttribute
    public String getPgimage() {
        return this.pgimage;
    }

    public void setPgimage(String pgimage) {
        this.pgimage = pgimage;
    }

    @SimplePropertyAttribute
    public short getSeq() {
        return this.seq;
    }

    public void setSeq(short seq) {
        this.seq = seq;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType=PersonalSchemaAppInfo.class)
    public List<PersonalSchemaAppInfo> getAppInfoList() {
        return this.appInfoList;
    }

    public void setAppInfoList(List<PersonalSchemaAppInfo> appInfoList) {
        this.appInfoList = appInfoList;
    }
}
