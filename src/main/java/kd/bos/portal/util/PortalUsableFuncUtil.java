/*
 * Builds the list of desktop apps a user may see. The list is an array of groups, and each group
 * is a JSON array holding a cloud entry (marked by an iscloud key) and that cloud's app entries.
 * getAllAppsInSystem fetches the full list. getApps can swap or reshape it with a personal or
 * tenant scheme. getAppsAfterFilter narrows it by licence, permission, blacklist, user type and
 * environment, and merges in gray-release apps on the way. The public getters run this chain for
 * the current request user and return the grouped array, or just the app ids or numbers. Filtering
 * removes entries from the arrays it is given and drops any group left with only one entry.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * 获取桌面可用应用服务
 */
public class PortalUsableFuncUtil {
	/** 个人方案缓存key值 */
	private static final String USERCONFIGKEY = "appPersonalList";
	/** 个性化方案租户维度默认配置 */
	private static final String TENANTCONFIGKEY = "tenantPersonalList";
	/** 插件名抽象 */
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	/**
	 * Receives timing and filter-trace output. Both constructors set it, and the methods call it
	 * without a null check.
	 */
	private Log logger = null;
	
	/**
	 * Optional. When set, failed permission or user-type lookups are shown to the user as tip
	 * notifications; without it they pass silently.
	 */
	private IFormView view = null;

	/**
	 * 记录日志情况下使用
	 * 
	 * @param logger - 日志服务
	 */
	public PortalUsableFuncUtil(Log logger) {
		this.logger = logger;
	}

	/**
	 * 同时记录日志与提示信息
	 * 
	 * @param logger
	 * @param view
	 */
	public PortalUsableFuncUtil(Log logger, IFormView view) {
		this.logger = logger;
		this.view = view;
	}
	
	/**
	 * 系统中的所有业务应用
	 * 
	 * @return 所有业务应用
	 */
	public JSONArray getAllAppsInSystem() {
		// 判断元数据中对应关系是否已经缓存，是否对应处理查询时间
		String portalAppInfo = MetadataDao.getAllPortalAppCache();
		// The cache check only chooses the log label (before or after whole caching); the fetch
		// below runs either way.
		String log = ResManager.loadKDString("整体缓存后耗时 :", "PortalUsableFuncUtil_0", BOS_PORTAL_PLUGIN);
		if (StringUtils.isBlank(portalAppInfo)) {
			log =  ResManager.loadKDString("整体缓存前耗时 :", "PortalUsableFuncUtil_1", BOS_PORTAL_PLUGIN);
		}
		long start = System.currentTimeMillis();
		JSONArray allAppsInSystem = BizAppServiceHelp.getAllAppInfo();
		// Elapsed milliseconds divided by 1000.0 give seconds, so 1500 ms is logged as 1.5秒.
		logger.warn(log + (System.currentTimeMillis() - start) / 1000.0 + "秒");
		return allAppsInSystem;
	}
	
	

	/**
	 * 根据出参中的allApps过滤符合条件的应用
	 *
	 * @param allApps - 所有应用
	 * @param runtime - 是否运行
	 * @return 过滤后的应用对象
	 */
	@Deprecated
	public JSONArray getAppsAfterFilters(JSONArray allApps, boolean runtime) {
		// Delegates with the user scheme, so at runtime this form always applies personal-scheme
		// handling.
		return getAppsFilters(allApps, runtime,AppSchemeType.USERSCHEME);

	}

	/**
	 * 根据指定运行方案，获取相应的应用列表
	 * 
	 * @param runtime 
	 * @return 过滤过的应用
	 */
	public JSONArray getAppsFilters(boolean runtime , AppSchemeType appSchemeType) {
		// Fetches the full list on every call; the overload below works on a list the caller
		// already holds.
		JSONArray allApps = getAllAppsInSystem();
		// Long.parseLong throws NumberFormatException if the context user id is not numeric.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		// The scheme step runs only at runtime and with a non-null scheme, while permission
		// filtering runs in every case.
		if(runtime && null != appSchemeType ) {
			allApps = this.getApps(allApps, userId, appSchemeType);
		}
		allApps = this.getAppsAfterFilter(allApps, userId);
		return allApps;
	}
	
	/**
	 * * 根据指定运行方案，获取相应的应用列表 
	 * 
	 * @param runtime
	 * @return 过滤过的应用
	 */
	public JSONArray getAppsFilters(boolean runtime , AppSchemeType appSchemeType, JSONArray allApps) {
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		if(runtime && null != appSchemeType ) {
			allApps = this.getApps(allApps, userId, appSchemeType);
		}
		allApps = this.getAppsAfterFilter(allApps, userId);
		return allApps;
	}
	
	/**
	 * 根据条件获取
	 *
	 * @param allApps - 所有需要过滤的应用
	 * @param runtime - 是否再运行环境中
	 * @param appSchemeType - 获取应用的方案
	 * @return 过滤过的应用
	 */
	public JSONArray getAppsFilters(JSONArray allApps, boolean runtime,AppSchemeType appSchemeType) {
		// Same as the overload it calls; only the parameter order differs.
		return getAppsFilters( runtime, appSchemeType,  allApps);
	}

	/**
	 * 根据出参中的allApps过滤
	 * @param allApps - 所有应用
	 * @return 过滤后的应用
	 */
	public JSONArray getAppsAfterFilter(JSONArray allApps, Long userId) {
		// 如果返回值不为空
		if (allApps != null && allApps.size() > 0) {
			// Steps run in a fixed order: licence filter, permission and user-type lookups,
			// blacklist, gray-app merge, per-app rules, then the private-cloud rule. The lookup
			// failures below return early with only the licence filter applied.
			logger.info("PortalUsableFuncUtil--allApps:" + SerializationUtils.toJsonString(allApps));
		}
		// 过滤出可用的应用
		allApps = getAvailableApps(allApps);
		logger.info("PortalUsableFuncUtil--getAvailableApps:" + SerializationUtils.toJsonString(allApps));
		// 获取用户拥有的应用的权限
		List<String> userBizApps = PermissionServiceHelper.getUserBizApps(userId);
		// A null or empty permission list ends filtering here, and the caller gets the
		// licence-filtered list, with a tip if a view is set.
		if (userBizApps == null || userBizApps.size() == 0) {
			if (this.view != null) {
				this.view.showTipNotification(ResManager.loadKDString("查询用户权限应用失败，请稍后再试...",
						"PortalUsableFuncUtil_4", BOS_PORTAL_PLUGIN));
			}
			return allApps;
		} else {
			logger.info("获取有权限的应用：" + SerializationUtils.toJsonString(userBizApps));
		}
		String userTypeInContext = RequestContext.get().getUserType();
		// Same early return when the request carries no user type.
		if (kd.bos.util.StringUtils.isEmpty(userTypeInContext)) {
			if (this.view != null) {
				this.view.showTipNotification(ResManager.loadKDString("查询用户类型失败",
						"PortalUsableFuncUtil_5", BOS_PORTAL_PLUGIN));
			}
			return allApps;
		}
		// User types arrive comma-separated and empty pieces are dropped, so "1,,3" becomes [1,
		// 3].
		String[] userType = userTypeInContext.split(",");
		List<String> userTypeList = Stream.of(userType).filter(StringUtils::isNotEmpty).collect(Collectors.toList());

		// Admin users and user id 10 also get type "1", so apps whose usertype lists "1" pass the
		// user-type check for them.
		if (PermissionServiceHelper.isAdminUser(userId) || userId.equals(10L)) {
			userTypeList.add("1");
		}

		// 判断是否是超级管理员
		boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
		// User id 10 counts as super admin whatever the lookup says, and super admins lose
		// all-user apps in filterApp.
		if (userId.equals(10L)) {
			isSuperAdmin = true;
		}

		if (!CollectionUtils.isEmpty(userTypeList)) {
			logger.info("人员类型：" + SerializationUtils.toJsonString(userTypeList));
		}

		// 黑名单过滤
		PermissionServiceImpl permissionService = new PermissionServiceImpl();
		// Blacklisted ids are removed before any other per-app rule, so permission cannot keep
		// them.
		Set<String> appBlackSet = permissionService.getAppBlackSet(userId);
		if (appBlackSet != null && appBlackSet.size() > 0) {
			logger.info("全员应用黑名单：" + SerializationUtils.toJsonString(appBlackSet));
		}
		// 添加云灰度应用
		List<String> appGroups = AppGroupUtils.getAppGroups(userId);
		//云id-应用id-应用信息
		Map<String, Map<String, JSONObject>> cloudAppMap = new HashMap<String, Map<String, JSONObject>>(20);
		// Gray apps are indexed by cloud id and then by app id; a later entry with the same ids
		// replaces an earlier one.
		for (String appGroup : appGroups) {
			String cloudAppJsonStr = BizAppServiceHelp.getAppGroupAllAppInfo(appGroup);
			JSONArray cloudAppJson = JSONArray.parseArray(cloudAppJsonStr);
			for (Object appJson : cloudAppJson) {
				JSONObject jsob = (JSONObject) appJson;
				String id = jsob.getString("cloudid");
				Map<String, JSONObject> appMap = cloudAppMap.get(id);
				if (appMap == null) {
					appMap = new HashMap<String, JSONObject>(20);
					cloudAppMap.put(id, appMap);
				}
				appMap.put(jsob.getString("id"), jsob);
			}
		}
		logger.info("PortalUsableFuncUtil--allGrayApps: " + SerializationUtils.toJsonString(cloudAppMap));
		if(!cloudAppMap.isEmpty()){
			// For each group, apps it already lists are struck from the gray index by their own
			// cloudid. Whatever remains for the group's cloud is then appended, so listed apps are
			// not added again. Gray apps whose cloud has no group are never added.
			Iterator iterAllApp = allApps.iterator();
			while (iterAllApp.hasNext()) {
				JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
				String cloudId = "";
				Iterator iterCloudAndApp = cloudAndApp.iterator();
				while (iterCloudAndApp.hasNext()) {
					JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
					if (cloudOrApp.get("iscloud") != null) {
						// The group's cloud id comes from its iscloud entry; if several entries
						// carry that key, the last one wins.
						cloudId = cloudOrApp.getString("id");
					} else if (cloudOrApp.get("iscloud") == null) {
						String appId = cloudOrApp.getString("id");
						String cloudid = cloudOrApp.getString("cloudid");
						Map<String, JSONObject> appMap = cloudAppMap.get(cloudid);
						//全部应用已经包含
						if (appMap != null) {
							appMap.remove(appId);
						}
					}
				}
				if (StringUtils.isNotBlank(cloudId)) {
					Map<String, JSONObject> cloudApp = cloudAppMap.get(cloudId);
					if (cloudApp != null) {
						cloudAndApp.addAll(cloudApp.values());
					}
				}
			}
		}
			// 过滤应用
			Iterator iterAllApp = allApps.iterator();
			while (iterAllApp.hasNext()) {
				JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
				Iterator iterCloudAndApp = cloudAndApp.iterator();
				while (iterCloudAndApp.hasNext()) {
					JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
					if (cloudOrApp.get("iscloud") == null) {
						// 同时满足存在于有权限的应用集合和没有在人员应用黑名单中的应用即为有效的应用
						String appId = cloudOrApp.getString("id");
						if (appBlackSet != null && appBlackSet.contains(appId)) {
							iterCloudAndApp.remove();
						} else {
							boolean removed = filterApp(cloudOrApp, false, userBizApps, userTypeList, isSuperAdmin);
							if (removed) {
								iterCloudAndApp.remove();
							}
						}
					}
				}
				// A group reduced to a single entry is dropped, so a cloud whose apps were all
				// removed disappears.
				if(cloudAndApp.size()==1) {
					iterAllApp.remove();
				}
			}

		// 根据私有云和公有云进行区分
		allApps = filterAppsByPrivateOrPublicCloud(allApps);
		return allApps;
	}

	public Set<String> getUserHasPerAppIds() {
	    Map<String, String> appIdsWithCloud = getHasPerAppIdsWithCloud();
	    // Returns null rather than an empty set when no app survives filtering.
	    if(appIdsWithCloud == null || appIdsWithCloud.size() == 0) {
	        return null;
	    }
		return appIdsWithCloud.keySet();
	}
	
	/**
	 * Maps each visible app id to its cloudid for the current user. Blank ids are skipped, and
	 * null is returned when filtering leaves no groups.
	 */
	public Map<String, String> getHasPerAppIdsWithCloud() {
		JSONArray allApps = getAllAppsInSystem();
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		allApps = getAppsAfterFilter(allApps, userId);
		if(allApps == null || allApps.size() == 0) {
			return null;
		}
		Map<String, String> appMaps = new HashMap<>(16);
		Iterator iterAllApp = allApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					String id = cloudOrApp.getString("id");
					if(StringUtils.isNotBlank(id)) {
						String cloudId = cloudOrApp.getString("cloudid");
						// An id found in two groups keeps the cloudid of the later one.
						appMaps.put(id,cloudId );
					}
				}
			}
		}
		return appMaps;
	}
	
	/**
	 * 获取用户有权限的应用编码
	 *
	 * @return 有权限的应用编码
	 */
	public  Set<String> getUserHasPerAppNumbers() {
		// Runs the same fetch-and-filter chain but collects app numbers, skipping blank ones;
		// returns null when no groups remain.
		JSONArray allApps = getAllAppsInSystem();

		Long userId = Long.parseLong(RequestContext.get().getUserId());
		allApps = getAppsAfterFilter(allApps, userId);
		if(allApps == null || allApps.size() == 0) {
			return null;
		}

		Set<String> appsSets = new HashSet<>();

		Iterator iterAllApp = allApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					String id = cloudOrApp.getString("number");
					if(StringUtils.isNotBlank(id)) {
						appsSets.add(id);
					}
				}
			}
		}
		return appsSets;
	}

	/**
	 * 获取用户有权限的应用
	 *
	 * @return 有权限的应用
	 */
	public JSONArray getUserHasPerApp(){
		// Returns the filtered grouped array itself, or null when it is empty.
		JSONArray allApps = this.getAllAppsInSystem();
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		allApps = getAppsAfterFilter(allApps, userId);
		if(allApps == null || allApps.size() == 0) {
			return null;
		}
		return allApps;
	}

	/**
	 * 获取特定配置下应用的数据
	 *
	 * @param allApps    - 所有应用
	 * @param userId
	 * @param appSchemeType - 需要获取的应用的方案
	 * @return 应用列表
	 */
	public JSONArray getFilterBySchemeApps(JSONArray allApps, Long userId, AppSchemeType appSchemeType) {
		// Public entry to the scheme step alone, without licence or permission filtering.
		return this.getApps(allApps, userId, appSchemeType);
	}



	/**
	 * 根据方案获取相应的应用列表
	 *
	 * @param allApps - 所有应用列表
	 * @param userId - 用户Id
	 * @return 应用列表
	 */
	private JSONArray getApps(JSONArray allApps, Long userId, AppSchemeType appSchemeType) {
		// 根据获取当前用户可以看到的应用， 该操作可能会影响性能
		PersonalSchemaTemplateUtil personalSchemaTemplateUtil = new PersonalSchemaTemplateUtil();
		// The personal setting is read for every scheme type but is used only with the user
		// scheme.
		String personalApps = UserConfigServiceHelper.getSetting(userId, USERCONFIGKEY);
		if (appSchemeType.getValue().equals(AppSchemeType.USERSCHEME.getValue()) && StringUtils.isNotBlank(personalApps) && personalApps != null) {
			// A setting without the XML declaration is parsed as JSON and replaces allApps
			// entirely. An XML setting is merged against allApps by PersonalSchemaTemplateUtil.
			if (!personalApps.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
				allApps = JSONArray.parseArray(personalApps);
			} else {
				long start = System.currentTimeMillis();
				String log = ResManager.loadKDString("个性化方案耗时 :", "PortalUsableFuncUtil_2", BOS_PORTAL_PLUGIN);
				JSONArray allPersonInfo = personalSchemaTemplateUtil.changePersonalSchemaInfoToJsonArray(allApps, personalApps);
				logger.info(log + (System.currentTimeMillis() - start) / 1000.0 + "秒");
				allApps = allPersonInfo;
			}
		} else {
			// Falls back to the tenant-wide setting, stored under user id 0. It applies to the
			// user and default schemes; any other scheme type returns allApps unchanged.
			String tenantApps = UserConfigServiceHelper.getSetting(0L, TENANTCONFIGKEY);
			if ((appSchemeType.getValue().equals(AppSchemeType.USERSCHEME.getValue()) || appSchemeType.getValue().equals(AppSchemeType.DEFAULTSCHEME.getValue())) && StringUtils.isNotBlank(tenantApps)) {
				long start = System.currentTimeMillis();
				String log = ResManager.loadKDString("默认方案个性化耗时 :", "PortalUsableFuncUtil_3", BOS_PORTAL_PLUGIN);
				JSONArray allPersonInfo = personalSchemaTemplateUtil.changePersonalSchemaInfoToJsonArray(allApps, tenantApps);
				logger.info(log + (System.currentTimeMillis() - start) / 1000.0 + "秒");
				allApps = allPersonInfo;
			}
		}
		return allApps;
	}

	/**
	 * 判读是否是可以显示的应用
	 * @param allApps - 所有应用
	 * @return 只包含可使用的应用
	 */
	private JSONArray getAvailableApps(JSONArray allApps) {
		// 获取配置中”只购买应用可见“的开关,只有开关非false都需要进行应用购买与否的过滤
		boolean onlyShowBuyApp = false;
		try {
			SystemParamService systemParamService = (SystemParamService) ServiceFactory.getService(SystemParamService.class);
			// The switch is on only when the parameter's text parses as true (case-insensitive). A
			// missing value or an exception from the lookup leaves it off.
			Object only_show_buy_app = systemParamService.loadPublicParameterFromCache("only_show_buy_app");
			if (only_show_buy_app != null && Boolean.parseBoolean(only_show_buy_app.toString())) {
				onlyShowBuyApp = true;
			}
		} catch (Exception e) {
			String errMsg = ResManager.loadKDString("获取只显示购买应用开关异常,错误信息：",
					"PortalUsableFuncUtil_8", BOS_PORTAL_PLUGIN);
			logger.info(errMsg + e.getMessage());
		}
		if (!onlyShowBuyApp) {
			return allApps;
		}
		// An empty licence set skips the filter instead of hiding everything.
		Set<String> apps = LicenseServiceHelper.getAvailableApps();
		if (apps == null || apps.size() == 0) {
			logger.info("根据许可获取应用返回为空");
			return allApps;
		}else {
			logger.info("根据许可获取应用：" + apps.toString());
		}
		Iterator iterAllApp = allApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					// Only apps whose isv equals this vendor string are checked against the
					// licence; apps from any other isv always stay.
					String isv = cloudOrApp.getString("isv");
					if (!"kingdee".equals(isv)) {
						continue;
					}
					// 标准应用不在许可范围内时移除
					String appId = cloudOrApp.getString("id");
					if (!apps.contains(appId)) {
						iterCloudAndApp.remove();
					}
				}
			}
			// As in getAppsAfterFilter, groups reduced to one entry are dropped.
			if(cloudAndApp.size()==1) {
				iterAllApp.remove();
			}
		}
		return allApps;
	}

	/**
	 * 根据私有云和公有云的情况判断是否需要向前端返回设定的应用
	 *
	 * @param allApps - 所有应用
	 * @return 私有云和公有云的过滤
	 */
	private JSONArray filterAppsByPrivateOrPublicCloud(JSONArray allApps) {
		// Boolean.parseBoolean treats null or any text other than true as false, so the app
		// numbered ladder is hidden unless the tenant type reads true.
		String pubTenantType = LicenseServiceHelper.getPubTenantType();
		String env = ResManager.loadKDString("获取环境是公有云还是私有云:",
				"PortalUsableFuncUtil_6", BOS_PORTAL_PLUGIN);
		logger.info(env+ pubTenantType);
		Iterator iterAllApp = allApps.iterator();
		while (iterAllApp.hasNext()) {
			JSONArray cloudAndApp = (JSONArray) iterAllApp.next();
			Iterator iterCloudAndApp = cloudAndApp.iterator();
			while (iterCloudAndApp.hasNext()) {
				JSONObject cloudOrApp = (JSONObject) iterCloudAndApp.next();
				if (cloudOrApp.get("iscloud") == null) {
					// 需要清除私有云的情况
					String number = cloudOrApp.getString("number");
					if (!Boolean.parseBoolean(pubTenantType)) {
						if ("ladder".equals(number)) {
							String log =  ResManager.loadKDString("私有云隐藏运维服务",
									"PortalUsableFuncUtil_7", BOS_PORTAL_PLUGIN);
							logger.info(log);
							iterCloudAndApp.remove();
						}
					}
				}
			}
			if(cloudAndApp.size()==1) {
				iterAllApp.remove();
			}
		}
		return allApps;
	}

	/**
	 * 根据规则过滤应用
	 *
	 * @param appObject       应用JSON对象
	 * @param hasPersonalApps 是否有个性化方案数据
	 * @param userBizApps     用户的权限点
	 * @param userTypeList    用户类型数组
	 * @param isSuperAdmin    是否为系统管理员
	 * @return 是否过滤应用
	 */
	private boolean filterApp(JSONObject appObject, boolean hasPersonalApps, List<String> userBizApps, List<String> userTypeList, boolean isSuperAdmin) {
		// Returns true when the app should be removed. A super admin loses all-user apps. Other
		// users lose apps missing from userBizApps unless they are all-user apps. Then any app
		// whose usertype shares no value with the user's types is removed.
		boolean isRemoveApp = false;
		String appId = appObject.getString("id");
		// 判断应用是否需要系统管理员过滤
		String allUserApp = appObject.getString("alluserapp");
		// 判断用户类型对应用的过滤
		String userType = appObject.getString("usertype");
		// A missing usertype leaves this list empty, and an empty list is disjoint from any list,
		// so such an app is always removed.
		List<String> appUserTypeList = new ArrayList<>(8);
		if (userType != null) {
			String[] appUserType = appObject.getString("usertype").split(",");
			appUserTypeList = new ArrayList<>(Arrays.asList(appUserType));
		}
		if (isSuperAdmin && allUserApp.equals("true")) {
			// 超级管理员不显示全员应用
			isRemoveApp = true;
		}
		// A null userBizApps skips this rule; getAppsAfterFilter already returns before reaching
		// here in that case.
		if (!isRemoveApp && userBizApps != null && !userBizApps.contains(appId) && !allUserApp.equals("true")) {
			// 用户没有该应用的权限且该应用不是全员应用，则需要移除
			isRemoveApp = true;
		}
		Iterator<String> iterator = appUserTypeList.iterator();
		while (iterator.hasNext()) {
			String appUserTypeId = iterator.next();
			if (StringUtils.isEmpty(appUserTypeId)) {
				iterator.remove();
			}
		}
		// This also strips empty entries from the caller's userTypeList, which is the same list
		// for every app in the filtering loop.
		Iterator<String> iterator1 = userTypeList.iterator();
		while (iterator1.hasNext()) {
			String userTypeId = iterator1.next();
			if (StringUtils.isEmpty(userTypeId)) {
				iterator1.remove();
			}
		}
		// With user types [1, 3] and app usertype "2,3", the shared 3 keeps the app; with usertype
		// "2" it is removed.
		if (!isRemoveApp && Collections.disjoint(appUserTypeList, userTypeList)) {
			// 应用的用户类型中不存在人员所属类型，则需要移除
			isRemoveApp = true;
		}
		return isRemoveApp;
	}

}
