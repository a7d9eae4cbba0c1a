/*
 * Converts a user's portal layout between three forms: a JSON array of groups, a
 * PersonalSchemaInfo tree, and a diff XML taken against a base tree by the "AppModel" metadata
 * serializer. Each group in the JSON is an inner array holding one cloud entry plus that cloud's
 * app entries. getPersonalSchemaInfo(String) parses that JSON into the tree for the current
 * request's user. changePersonalSchemaInfoToJsonArray builds a base tree from runtime apps,
 * applies the personal diff XML to it, then sorts and re-emits the JSON for the front end.
 * Multilingual names travel through the tree as JSON-object strings and become LocaleString values
 * on output.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.portal.model.PersonalSchemaAppInfo;
import kd.bos.portal.model.PersonalSchemaCloudInfo;
import kd.bos.portal.model.PersonalSchemaInfo;

/**
 * 
 * 自个性化功能用于appinfo 的解析
 */
public class PersonalSchemaTemplateUtil {
	/**
	 * Resource project name passed to ResManager when loading the localized error messages below.
	 */
	public  static final String BOS_PORTAL_PLUGIN="bos-portal-plugin";
	public static final String INDUSTRY="industry";

	public PersonalSchemaTemplateUtil(){
		// Field initializers run before the constructor body, so the null assigned at the
		// declaration below runs first and this serializer is what every method uses.
		metaSerializer=new MetadataSerializer("AppModel");
	}
	private MetadataSerializer metaSerializer = null;

	/**
	 * 和参照版本比较，构造diff
	 * 
	 * @param personalSchemaInfo
	 * @param basePersonalSchemaInfo
	 * @param onlyLocaleValue
	 */
	public String buildDiffXml(PersonalSchemaInfo personalSchemaInfo, PersonalSchemaInfo basePersonalSchemaInfo,
			boolean onlyLocaleValue) {
		// Delegates the comparison to the serializer, passing onlyLocaleValue through unchanged.
		String xml = metaSerializer.buildDiffXml(personalSchemaInfo, basePersonalSchemaInfo, onlyLocaleValue, true);
		return xml;
	}

	/**
	 * 根据diff内容替换提供的参照版本内容
	 * 
	 * @param diffXml
	 * @param basePersonalSchemaInfo
	 */
	public PersonalSchemaInfo getPersonalSchemaInfo(String diffXml, PersonalSchemaInfo basePersonalSchemaInfo) {

		// The serializer lays the diff over the base and returns an Object; the cast means a diff
		// describing another metadata type fails here with ClassCastException.
		PersonalSchemaInfo personalSchemaInfo = (PersonalSchemaInfo) metaSerializer.deserializeFromXml(diffXml,
				basePersonalSchemaInfo, true);

		return personalSchemaInfo;
	}
	/**
	 * 根据云/独立应用表内的应用，构造前端所需要的json数组
	 * @param runtimeApps
	 * @param personalApps
	 */
	public JSONArray changePersonalSchemaInfoToJsonArray(JSONArray runtimeApps,String personalApps){
		JSONArray allPersonInfo = new JSONArray();
		// The runtime apps are turned back into text so the String overload can parse them; that
		// overload also stamps the current user's id on the base.
		PersonalSchemaInfo basePersonalSchemaInfo = getPersonalSchemaInfo(runtimeApps.toString());
		// A fresh instance is used, but it builds the same "AppModel" serializer, so the result
		// matches calling this instance.
		PersonalSchemaInfo personalSchemaInfo =  new PersonalSchemaTemplateUtil().getPersonalSchemaInfo(personalApps,basePersonalSchemaInfo);
		List<PersonalSchemaCloudInfo> personalSchemaCloudInfoList = personalSchemaInfo.getCloudInfoList();
		// Sorts the tree's own cloud list ascending by seq, so the tree itself is reordered; e.g.
		// seq 3 against seq 1 gives 2, placing the seq 1 cloud first.
		Collections.sort(personalSchemaCloudInfoList,new Comparator<PersonalSchemaCloudInfo>(){
			@Override
			public int compare(PersonalSchemaCloudInfo o1, PersonalSchemaCloudInfo o2) {
				return o1.getSeq()-o2.getSeq();
			}
		});
		// Each cloud becomes one inner array, cloud object first and its apps after it, the same
		// shape getPersonalSchemaInfo(String) reads back.
		for(PersonalSchemaCloudInfo cloudInfo :personalSchemaCloudInfoList){
			JSONObject cloudObj = new JSONObject();
			JSONArray cloudArr = new JSONArray();
			List<PersonalSchemaAppInfo> personalSchemaAppInfo = cloudInfo.getAppInfoList();
			Collections.sort(personalSchemaAppInfo,new Comparator<PersonalSchemaAppInfo>(){
				@Override
				public int compare(PersonalSchemaAppInfo o1, PersonalSchemaAppInfo o2) {
					return o1.getSeq()-o2.getSeq();
				}
			});
			String backGroundImage = cloudInfo.getBackGroundImage();
			String cloudId = cloudInfo.getCloudId();
			String cloudName = cloudInfo.getCloudName();
			String industryName = cloudInfo.getIndustryName();
			String pageImage = cloudInfo.getPgimage();
			int seq = cloudInfo.getSeq();
			LocaleString cloudNameLocale = null;
			LocaleString industryNameLocale =null;
			// Names are held as JSON strings of a locale-to-text map; a blank string leaves the
			// LocaleString null.
			try {
				if(StringUtils.isNotBlank(cloudName)){
					 HashMap<String, String> cloudNameMap = JSONUtils.cast(cloudName,HashMap.class);
					 cloudNameLocale = LocaleString.fromMap(cloudNameMap);
				}
				if(StringUtils.isNotBlank(industryName)){
					HashMap<String, String> industryNameMap = JSONUtils.cast(industryName,HashMap.class);
					industryNameLocale = LocaleString.fromMap(industryNameMap); 
				}
			} catch (IOException e) {
				 // A name that cannot be parsed aborts the whole conversion with a localized
				 // business error rather than skipping the cloud.
				 throw new KDBizException(ResManager.loadKDString("多语言行业名称或描述转换出错！", "PersonalSchemaTemplateUtil_0", BOS_PORTAL_PLUGIN, new Object[0]));
			}
			
			cloudObj.put("id", cloudId);
			cloudObj.put("name", cloudNameLocale);
			cloudObj.put("seq", seq);
			cloudObj.put("pgimage", pageImage);
			cloudObj.put("bgimage", backGroundImage);
			// The parser checks iscloud to tell the cloud entry apart from app entries.
			cloudObj.put("iscloud", true);
			cloudObj.put("industry",industryNameLocale);
			cloudArr.add(cloudObj);
			// Apps follow their cloud in the inner array, already in seq order from the sort
			// above.
			for(PersonalSchemaAppInfo appInfo :personalSchemaAppInfo){
				JSONObject appObj = new JSONObject();
				String allUserApp = appInfo.getAllUserApp();
				String bizAppId = appInfo.getBizAppId();
				String bizAppCloudId = appInfo.getCloudId();
				String image = appInfo.getImage();
				String bizAppNum = appInfo.getNumber();
				String userType = appInfo.getUserType();
				String bizAppName = appInfo.getName();
				String description = appInfo.getDescription();
				String bizAppIndustry = appInfo.getIndustry();
				Short appSeq = appInfo.getSeq();
				String homeURL= appInfo.getHomeURL();
				String mainFormType = appInfo.getMainFormType();
				String isv = appInfo.getIsv();
				LocaleString bizAppNameLocale = null;
				LocaleString bizAppDescription = null;
				LocaleString bizAppIndustryNameLocale = null;
				try {
					// Same map-to-LocaleString conversion as for the cloud, applied to name,
					// description and industry.
					if(StringUtils.isNotBlank(bizAppName)){
						 HashMap<String, String> bizAppNameMap = JSONUtils.cast(bizAppName,HashMap.class);
						 bizAppNameLocale = LocaleString.fromMap(bizAppNameMap);
					}
					if(StringUtils.isNotBlank(description)){
						HashMap<String, String> descriptionMap = JSONUtils.cast(description,HashMap.class);
						bizAppDescription = LocaleString.fromMap(descriptionMap); 
					}
					if(StringUtils.isNotBlank(bizAppIndustry)){
						HashMap<String, String> bizAppIndustryMap = JSONUtils.cast(bizAppIndustry,HashMap.class);
						bizAppIndustryNameLocale = LocaleString.fromMap(bizAppIndustryMap);
					}
				} catch (IOException e) {
					throw new KDBizException(ResManager.loadKDString("多语言名称或描述转换出错！", "PersonalSchemaTemplateUtil_1", BOS_PORTAL_PLUGIN, new Object[0]));
				}
				appObj.put("cloudid", bizAppCloudId);
				appObj.put("id", bizAppId);
				appObj.put("number", bizAppNum);
				appObj.put("seq", appSeq);
				appObj.put("image", image);
				appObj.put("name", bizAppNameLocale);
				appObj.put("alluserapp", allUserApp);
				appObj.put("usertype", userType);
				appObj.put("description", bizAppDescription);
				appObj.put("industry", bizAppIndustryNameLocale);
				// The key is camelCase, matching what the parser reads; homenum and opentype are
				// read by the parser but not written here.
				appObj.put("homeURL", homeURL);
				appObj.put("mainformtype",mainFormType);
				appObj.put("isv", isv);
				cloudArr.add(appObj);
			}
			allPersonInfo.add(cloudArr);
		}
	
		return allPersonInfo;
		
	}
	/**
	 * 根据从查询模板app的字段，生成appinfo
	 * 
	 * @param apps
	 */
	public PersonalSchemaInfo getPersonalSchemaInfo(String apps) {
		// Expects an array of arrays of JSON objects; any element that is not of that type fails
		// at the casts below with ClassCastException.
		JSONArray allAppsInSystem = JSONArray.parseArray(apps);
		Iterator<Object> iterAppsInSystem = allAppsInSystem.iterator();
		// The request's user id must parse as a long, otherwise NumberFormatException is thrown.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		PersonalSchemaInfo personalSchemaInfo = new PersonalSchemaInfo();
		personalSchemaInfo.setUserId(userId);		
		List<PersonalSchemaCloudInfo> cloudInfoList = new ArrayList<>();
		while (iterAppsInSystem.hasNext()) {
			// One cloud info per inner array: every cloud entry in the group writes into this same
			// object, and a group with none leaves its cloud fields unset.
			PersonalSchemaCloudInfo personSchemaCloudInfo = new PersonalSchemaCloudInfo();
			List<PersonalSchemaAppInfo> appInfoList = new ArrayList<>();;
			JSONArray cloudAndApp = (JSONArray) iterAppsInSystem.next();
			Iterator<Object> iterCloudAndApp = cloudAndApp.iterator();
			//内层遍历，云或者应用
			while (iterCloudAndApp.hasNext()) {
			    // Created for every element, but only the app branch adds it to the list.
			    PersonalSchemaAppInfo personalSchemaAppInfo =new PersonalSchemaAppInfo();
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				//如果是云
				if (StringUtils.isNotBlank(cloudOrApp.getBoolean("iscloud"))) {
					String bgImage = cloudOrApp.getString("bgimage");
					String bizCloudId = cloudOrApp.getString("id");				
					JSONObject industry = (JSONObject)cloudOrApp.get("industry");
					JSONObject cloudName = (JSONObject)cloudOrApp.get("name");
					try {
					// Localized names are stored back as JSON text, so the output side can cast
					// them to maps again.
					if(StringUtils.isNotBlank(industry)){
						String industryStr = JSONUtils.toString(industry);
					    personSchemaCloudInfo.setIndustryName(industryStr);
					}
					if(StringUtils.isNotBlank(cloudName)){
						String cloudNameStr = JSONUtils.toString(cloudName);
						personSchemaCloudInfo.setCloudName(cloudNameStr);
					}
					} catch (IOException e) {
						throw new KDBizException(ResManager.loadKDString("多语言行业名称或描述转换出错！", "PersonalSchemaTemplateUtil_0", BOS_PORTAL_PLUGIN, new Object[0]));
					}					
					String pgImage = cloudOrApp.getString("pgimage");
					Short seq = cloudOrApp.getShort("seq");
					personSchemaCloudInfo.setBackGroundImage(bgImage);
					personSchemaCloudInfo.setCloudId(bizCloudId);
					personSchemaCloudInfo.setPgimage(pgImage);
					// seq is applied only when present, so an entry without it keeps the cloud
					// info's default.
					if(StringUtils.isNotBlank(seq)){
						personSchemaCloudInfo.setSeq(seq);
					}
				} else {
					//如果是应用（非云）
					String allUserApp = cloudOrApp.getString("alluserapp");
					String cloudId = cloudOrApp.getString("cloudid");
					String bizAppId = cloudOrApp.getString("id");
					String bizAppImage = cloudOrApp.getString("image");
					String bizAppNum = cloudOrApp.getString("number");
					String userType = cloudOrApp.getString("usertype");
					Short appSeq = cloudOrApp.getShort("seq");
					JSONObject description =  (JSONObject)cloudOrApp.get("description");
					JSONObject bizAppName = (JSONObject)cloudOrApp.get("name");
					JSONObject bizAppIndustry = (JSONObject)cloudOrApp.get("industry");
					String homeNum= cloudOrApp.getString("homenum");
					String openType = cloudOrApp.getString("opentype");
					String mainFormType =  cloudOrApp.getString("mainformtype");
					String homeURL = cloudOrApp.getString("homeURL");
					String isv = cloudOrApp.getString("isv");
					try {
						if(StringUtils.isNotBlank(description)){
							String descriptionStr = JSONUtils.toString(description);
							personalSchemaAppInfo.setDescription(descriptionStr);
						}
						if(StringUtils.isNotBlank(bizAppName)){
							String bizAppNameStr = JSONUtils.toString(bizAppName);
							personalSchemaAppInfo.setName(bizAppNameStr);
						}
						if(StringUtils.isNotBlank(bizAppIndustry)){
							String bizAppIndustryStr = JSONUtils.toString(bizAppIndustry);
							personalSchemaAppInfo.setIndustry(bizAppIndustryStr);
						}
					} catch (IOException e) {
						throw new KDBizException(ResManager.loadKDString("多语言名称或描述转换出错！", "PersonalSchemaTemplateUtil_1", BOS_PORTAL_PLUGIN, new Object[0]));
					}
					personalSchemaAppInfo.setAllUserApp(allUserApp);
					personalSchemaAppInfo.setCloudId(cloudId);
					personalSchemaAppInfo.setBizAppId(bizAppId);
					personalSchemaAppInfo.setImage(bizAppImage);
					personalSchemaAppInfo.setNumber(bizAppNum);
					personalSchemaAppInfo.setUserType(userType);					
					personalSchemaAppInfo.setHomeNum(homeNum);
					personalSchemaAppInfo.setOpenType(openType);
					personalSchemaAppInfo.setMainFormType(mainFormType);
					personalSchemaAppInfo.setHomeURL(homeURL);
					personalSchemaAppInfo.setIsv(isv);
					// As for clouds, an app without seq keeps its default.
					if(StringUtils.isNotBlank(appSeq)){
					    personalSchemaAppInfo.setSeq(appSeq);
					    }
					// Apps join the list in array order; ordering by seq happens only on output.
					appInfoList.add(personalSchemaAppInfo);

				}
			}	
			personSchemaCloudInfo.setAppInfoList(appInfoList);
			cloudInfoList.add(personSchemaCloudInfo);
		}	
		// An empty input array yields an info that carries just the user id and an empty cloud
		// list.
		personalSchemaInfo.setCloudInfoList(cloudInfoList);
		return personalSchemaInfo;
	}
}
