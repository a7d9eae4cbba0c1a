/*
 * Root of a personal portal scheme for one user, holding the user and configuration identifiers, a
 * key, a version string and the list of cloud groups, each with its apps. toDeployFile turns the
 * whole tree into indented XML text through DcxmlSerializer using the shared PersonalSchemaBinder.
 * It then wraps that text, under a file name chosen by the caller, in a DeployFile.
 */
package kd.bos.portal.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.portal.util.PersonalSchemaBinder;

public class PersonalSchemaInfo implements Serializable
{
  private static final long serialVersionUID = -7661260191718344336L;
  /**
   * Every PersonalSchemaInfo shares this one binder instance, which getDCBinder hands out.
   */
  private static final PersonalSchemaBinder DEPLOY_PERSONALSCHEAM_BINDER = new PersonalSchemaBinder();

  private List<PersonalSchemaCloudInfo> cloudInfoList;
  private Long userId;
  private String userConfigId;
  private String key;
  private String BOSVersion;

  @CollectionPropertyAttribute(collectionItemPropertyType=PersonalSchemaCloudInfo.class)
  public List<PersonalSchemaCloudInfo> getCloudInfoList()
  {
    return this.cloudInfoList;
  }
  public void setCloudInfoList(List<PersonalSchemaCloudInfo> cloudInfoList) {
    this.cloudInfoList = cloudInfoList;
  }
  @SimplePropertyAttribute
  public Long getUserId() {
    return this.userId;
  }
  public void setUserId(Long userId) {
    this.userId = userId;
  }
  @SimplePropertyAttribute
  public String getUserConfigId() {
    return this.userConfigId;
  }
  public void setUserConfigId(String userConfigId) {
    this.userConfigId = userConfigId;
  }

  @SimplePropertyAttribute
  public String getKey()
  {
    return this.key;
  }
  public void setKey(String key) {
    this.key = key;
  }

  @SimplePropertyAttribute
  public String getBOSVersion() {
    // A missing version is filled in with "1.0" and stored, so reading the property changes the
    // object and serialized output always carries a version.
    if (this.BOSVersion == null) {
      this.BOSVersion = "1.0";
    }
    return this.BOSVersion;
  }
  public void setBOSVersion(String bOSVersion) {
    this.BOSVersion = bOSVersion;
  }

  public static DcBinder getDCBinder() {
    return DEPLOY_PERSONALSCHEAM_BINDER;
  }

  public DeployFile toDeployFile(String fileName) {
    DcxmlSerializer serializer = new DcxmlSerializer(getDCBinder());
    // Indentation and newlines only shape the text layout of the produced XML.
    serializer.setIndent(true);
    serializer.setNewlines(true);
    String fileContent = serializer.serializeToString(this, null);
    return new DeployFile(fileName, fileContent);
  }
}
