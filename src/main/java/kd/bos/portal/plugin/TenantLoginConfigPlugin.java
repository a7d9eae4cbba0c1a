/*
 * Backs a tenant login-page settings form. It loads stored settings into the model, lets an admin
 * upload three kinds of zip package (custom scripts, iconfont, login page) and three images, and
 * writes everything back on save. On creation the settings JSON comes from the login-config
 * service when LoginConfigUtils enables it, and from the MC data store otherwise; each stored file
 * list is also parked in the page cache. afterUpload validates each upload and records a pass/fail
 * flag and an error text per panel, and save2MC checks those flags before writing files, images,
 * the settings JSON and then clearing the login caches. The page cache is the state shared between
 * these events: file lists, validation flags, link data, the advanced-panel status and the
 * image-change flag all live there.
 */
package kd.bos.portal.plugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.model.UserSourceTypeEnum;
import kd.bos.portal.service.IBasLoginConfigService;
import kd.bos.portal.service.impl.BasLoginConfigServiceImpl;
import kd.bos.portal.util.LoginConfigUtils;
import kd.bos.portal.util.LoginMCServiceUtil;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FilenameUtils;

public class TenantLoginConfigPlugin extends AbstractFormPlugin implements UploadListener {

	/**
	 * Cache and store key parts: clearLoginPageCache, saveImage2MC and getUniqueId append a tenant
	 * or account id to these to form the real keys, and MC names the CacheLoginData region they
	 * are removed from.
	 */
	private static final String _MC_ICONFONT_DATA = "_mcIconfontData_";
	private final static String _TENANT_LOGIN_CONFIG = "_tenant_login_config_";
	private final static String IMAGE_MCDATA = "image_mcdata";
	private final static String MC = "mc";
	/**
	 * Page-cache key recording where the loaded settings came from: "0" when the login-config
	 * service returned them, "1" when afterCreateNewData fell back to the MC data; saveImage2MC
	 * re-saves the images when the service is on and this is "1".
	 */
	private final static String IS_COMMON = "is_common";

	/**
	 * Fallback value for the default user source type, used when the stored value is empty or is
	 * not among the combo options built by getCaptionMethod.
	 */
	public final static String DEFAULT_SOURCE_TYPE_COSMIC = "2";
	public final static String ADVLABEL = "advlabel";
	public final static String ADVCLOSE = "advclose";
	public final static String ADVOPEN = "advopen";
	/**
	 * Key of the link list in the sys_linksetting form's custom params and in its return data, as
	 * opposed to LINK_DATA, which is the key inside the saved settings JSON.
	 */
	public final static String LINK_DATA1 = "linkData";
	private final static String URL = "url";
	/**
	 * Record field holding the file-server path with the server prefix; getListFile prefers it and
	 * saveImage2MC reads it back to delete the previous image zip.
	 */
	private final static String FILE_SERVER_URL = "fileServerUrl";



	private static Log logger = LogFactory.getLog(TenantLoginConfigPlugin.class);
	// 附件面板文件mc key
	private final static String FILE_KEY = "_tenant_login_config_files_";
	/**
	 * 平台级租户自定义属性mc Key， 每个环境一个属性
	 */
	private final static String CONFIG_KEY = "_tenant_login_config_values_";

	// 平台级字段名称定义
	private final static String TAB_WORD = "tabword";
	private final static String BG_IMG = "bgimg";
	private final static String LOGO_IMG = "logoimg";
	private final static String TAB_IMG = "tabimg";
	private final static String LEFT_TOP_LOGO_IMG = "lefttoplogoimg";
	private final static String ACCOUNT_TYPE_DESC = "accounttypedesc";
	private final static String WELCOME_MSG = "welcomemsg";
	private final static String ACCOUNT_PLACEHOLDER = "accountplaceholder";
	private final static String RESET_PD= "resetpwd";
	private final static String HIDDEN_RESET_PD= "hiddenresetpwd";
	private final static String LINK_DATA = "linkdata";

	// 页面面板key定义
	private final static String ATTACH_FILES = "attachfiles";
	private final static String GLOBAL_PATH = "globalfiles";
	private final static String FILE_PANEL_KEY = "filepanel";
	// 用户名密码隐藏
	private final static String USER_NAME_PSW = "usernamepsw";
	// 默认用户来源类型
	private final static String LOGIN_SOURCE_TYPE_VALUE = "defaultusersourcetype";
	// 密码显隐按钮
	private final static String SHOWVIEWPWDBTN = "showviewpwdbtn";

	/**
	 * Model fields that save2MC serialises into the settings JSON, one entry per field; link data
	 * is added separately, and RESET_PD is only shown or hidden, never stored.
	 */
	private final static String [] wordTypeArray = {TAB_WORD,BG_IMG,LOGO_IMG,TAB_IMG,LEFT_TOP_LOGO_IMG,ACCOUNT_TYPE_DESC,WELCOME_MSG,ACCOUNT_PLACEHOLDER,HIDDEN_RESET_PD,USER_NAME_PSW,LOGIN_SOURCE_TYPE_VALUE,SHOWVIEWPWDBTN};


	// 校验对应的缓存key
	private final static String VALIDATE = "validate";
	/**
	 * Each upload panel has a pair of page-cache keys like this one: a flag holding "true" or
	 * "false" from its last validation and a tips key holding the last error text, which save2MC
	 * shows when the flag is "false".
	 */
	private final static String VALIEDATA_TIPS = "validate_tips";
	// 多语言资源所属工程
	private final static String BOS_PORTAL_PLUGIN= "bos-portal-plugin";
	// 高级设置展示面板key
	private final static String ADV_SETTING_PANEL_KEY = "advsetting";
	/**
	 * Page-cache value "true" or "false" for whether the advanced panel is open; a missing value
	 * parses as false, so the first click opens it.
	 */
	private final static String ADV_SETTING_PANEL_STATUS = "__advsetting_status__";
	// 链接配置展示key
	private final static String LINK_KEY = "_tenantlogin_linksetting_";
	// 链接展示key
	private final static String LINK_ZOON_KEY = "linkzoon";
	/**
	 * Key of the cached custom-logo URL; save2MC removes it unsuffixed from getCache, and
	 * clearLoginPageCache removes it suffixed with the tenant id and each account id.
	 */
	private final static String URL_CACHE_KEY = "_custom_logo_url_";
	// iconfont相关
	private final static String ICONFONT_KEY = "_tenant_iconfont_config_files_";

	private final static String ICONFONT_FILES = "iconfontfiles";
	private final static String ICONFONT_PANEL_KEY = "iconfontpanel";
	private final static String ICONFONT_VALIDATE = "iconfont_validate";
	private final static String ICONFONT_VALIEDATA_TIPS = "iconfont_validate_tips";

	// 登录页面自定义
	private final static String LOGINPAGE_FILE_KEY = "_tenant_loginpage_config_files_";

	private final static String LOGINPAGE_ATTACH_FILES = "loginpageattachfiles";
	private final static String LOGINPAGE_FILE_PANEL_KEY = "loginpagefilepanel";
	private final static String LOGINPAGE_VALIDATE = "loginpage_validate";
	private final static String LOGINPAGE_VALIEDATA_TIPS = "loginpage_validate_tips";
	private final static String LOGINPAGE_PATH = "logincustomjs";
	// 图片自定义
	private final static String[] imageArray = { BG_IMG, LOGO_IMG, TAB_IMG};
	/**
	 * Set to "true" by propertyChanged whenever one of the image fields changes, read by
	 * saveImage2MC to decide whether to rebuild the image zip, and removed after a successful
	 * save.
	 */
	private final static String IMAGE_FLAG = "image_flag";
	/**
	 * Destination path given to the web-client file entry of the image zip.
	 */
	private final static String IMAGE_PATH = "loginImage";
	private final static String IMAGE_FILE_KEY= "imagefile";

	/**
	 * 需要用多语言对象存储的资源段文本
	 */
	private final static List<String> MULTI_LANG_FIELD = Arrays.asList(ACCOUNT_TYPE_DESC,ACCOUNT_PLACEHOLDER,TAB_WORD,WELCOME_MSG);

	/**
	 * Distributed cache holding iconfont data; clearLoginPageCache removes the entry keyed by
	 * cluster name plus tenant id so the new iconfont is read again.
	 */
	private static DistributeSessionlessCache iconfontcache =	CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ICONFONT",
			new DistributeCacheHAPolicy(true, true));

	/**
	 * Reads the attachmentServer.url system property and drops one trailing slash, so that joining
	 * it with a path that starts with "/" gives a single slash; for example "x/fs/" becomes
	 * "x/fs".
	 */
	private String getFileServer() {
		String fileServer=System.getProperty("attachmentServer.url");
		logger.info("TenantLoginConfigPlugin--getFileServer"+fileServer);
		if (fileServer.endsWith("/")){
			fileServer=fileServer.substring(0,fileServer.lastIndexOf('/'));
		}
		return fileServer;
	}

	/**
	 * Tenant-level switch read from the "attachment.second.dev" property; it is true only when the
	 * value parses as "true" in any letter case, and getListFile then builds encrypted download
	 * URLs.
	 */
	private boolean isAttachmentSecondDev(String tenantId) {
		String value = SystemPropertyUtils.getProptyByTenant("attachment.second.dev",tenantId);
		return Boolean.parseBoolean(value);
	}

	/**
	 * Label text shown while the advanced panel is open; click swaps it for the closed-state text.
	 */
	private String getDescription(){
		return ResManager.loadKDString("隐藏高级设置","TenantLoginConfigPlugin_0",BOS_PORTAL_PLUGIN);
	}

	private String getZipNullMsg(){
		return ResManager.loadKDString("上传了一个空的压缩包", "TenantLoginConfigPlugin_1", BOS_PORTAL_PLUGIN);
	}
	private String getEntryFileNotExistMsg(){
		return ResManager.loadKDString("上传的压缩包根目录没有index.js或index_m.js入口文件，请处理", "TenantLoginConfigPlugin_2", BOS_PORTAL_PLUGIN);
	}
	private String getIllegalFileSuffixMsg(){
		// The %1$s placeholder is filled by checkSuffix with the full path of the first entry
		// whose suffix is not allowed.
		return ResManager.loadKDString("上传的压缩包包含了非法文件类型(%1$s)，请处理", "TenantLoginConfigPlugin_3", BOS_PORTAL_PLUGIN);
	}
	private String getLoginpageFileNotExistMsg(){
		return ResManager.loadKDString("上传的压缩包根目录没有login_index.js或login_index_m.js入口文件，请处理", "TenantLoginConfigPlugin_4", BOS_PORTAL_PLUGIN);
	}

	/**
	 * Allowed suffixes for iconfont zip entries; checkSuffix lowercases each entry suffix before
	 * the lookup, so ".WOFF" passes, and directories or names without a dot have a null suffix and
	 * are not checked.
	 */
	private final static Set<String> ICONFONT_FILE_WHITE_LIST = Stream.of(".css", ".html", ".eot", ".js", ".json",".svg",".ttf",".woff",".woff2")
			.collect(Collectors.toCollection(HashSet::new));
	/**
	 * Allowed suffixes for the custom script zip only; check applies it, while checkLoginIndexFile
	 * checks entry names but not suffixes.
	 */
	private final static Set<String> FILE_WHITE_LIST = Stream.of(".js", ".css", ".html", ".tpl", ".png",".jpg",".jpeg",".svg",".gif",".ico")
			.collect(Collectors.toCollection(HashSet::new));

	/**
	 * Registers click handling for the buttons and switches, and registers this plugin as upload
	 * listener on all three attachment panels, so afterUpload and afterRemove receive every
	 * panel's events and tell them apart by control key.
	 */
	@Override
	public void registerListener(EventObject e){
		this.addClickListeners("save","cancel","get_common_config",ADVLABEL,ADVCLOSE,ADVOPEN,LINK_ZOON_KEY,"linksettinglabel");
		AttachmentPanel filePanel = this.getControl(FILE_PANEL_KEY);
		filePanel.addUploadListener(this);

		AttachmentPanel iconFontPanel = this.getControl(ICONFONT_PANEL_KEY);
		iconFontPanel.addUploadListener(this);

		AttachmentPanel loginPagePanel = this.getControl(LOGINPAGE_FILE_PANEL_KEY);
		loginPagePanel.addUploadListener(this);
	}

	/**
	 * The three panels are bound in one try block, so an exception while binding one panel skips
	 * the panels after it; the error is only logged.
	 */
	@Override
	public void afterBindData(EventObject e) {

		try {

			bindFile2Panel(ATTACH_FILES, FILE_KEY,FILE_PANEL_KEY);
			bindFile2Panel(ICONFONT_FILES,ICONFONT_KEY,ICONFONT_PANEL_KEY);
			bindFile2Panel(LOGINPAGE_ATTACH_FILES, LOGINPAGE_FILE_KEY, LOGINPAGE_FILE_PANEL_KEY);
		} catch (Exception ex) {
			logger.error("获取自定义文件数据异常", ex);
		}

	}

	/**
	 * Prefers the file-list JSON already in the page cache (put there by setAdvopen or an upload)
	 * and falls back to the MC data; the literal "null" counts as empty because removeMcData and
	 * saveData store that string for an empty list. URLs are rewritten for display only: the
	 * unmodified JSON string is what goes back into the page cache.
	 */
	private void bindFile2Panel(String fileInfoPageCacheKey,String mcKey,String panelKey) throws Exception{
		String iconfontFileStrs = this.getPageCache().get(fileInfoPageCacheKey);
		if (StringUtils.isEmpty(iconfontFileStrs) || "null".equals(iconfontFileStrs)) {
			iconfontFileStrs = LoginMCServiceUtil.getMcData(mcKey);
		}
		if (StringUtils.isNotEmpty(iconfontFileStrs) && !"null".equals(iconfontFileStrs)) {
			List<Map<String, Object>> files = getAttachmentFullUrl((List<Map<String, Object>>)SerializationUtils.fromJsonString(iconfontFileStrs, List.class));
			if (!CollectionUtils.isEmpty(files)) {
				AttachmentPanel filePanel = this.getControl(panelKey);
				filePanel.bindData(files);
				this.getPageCache().put(fileInfoPageCacheKey, iconfontFileStrs);
			}
		}
	}

	/**
	 * Rewrites each record's url in place to a full attachment URL. A url containing the download
	 * marker is first cut to the part after it, for example
	 * "h/attachment/download.do?path=/t/a.zip" becomes "t/a.zip"; a url without the marker is
	 * passed on whole. Every record needs a non-null url.
	 */
	private List<Map<String, Object>> getAttachmentFullUrl(List<Map<String, Object>> data) {
		String path = "/attachment/download.do?path=/";
		if (data != null && data.size() > 0) {
			data.forEach((map) -> {
				String url = (String) map.get("url");
				if (url.contains(path)) {
					//相对路径
					url = url.substring(url.indexOf(path)).replace(path, "");
				}
				map.put("url", UrlService.getAttachmentFullUrl(url));
			});
		}

		return data;
	}

	/**
	 * Fills the model from the stored settings JSON, then decides from the three stored file lists
	 * whether the advanced panel starts open; any error while reading settings is logged and the
	 * file-list step still runs.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		try {
			// Also fills the default-source-type combo, so the options exist before the stored
			// value is checked against them below.
			List selectList = defaultUserSourceTypeSelect();
			boolean isEnableLoginConfig = LoginConfigUtils.isEnableLoginConfig();
			String configData = null;
			// With the login-config service on, its value is tried first and IS_COMMON becomes
			// "0"; an empty result falls through to the MC data below, which overwrites IS_COMMON
			// with "1".
			if(isEnableLoginConfig) {
				IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
				BasLoginConfigParam basLoginConfigParam = wrapperData(CONFIG_KEY, null);
				BasLoginConfigParam loginConfigParam = basLoginConfigService.get(basLoginConfigParam);
				configData = loginConfigParam.getValue();
				this.getPageCache().put(IS_COMMON, "0");
			}

			if (StringUtils.isEmpty(configData)) {
				configData = LoginMCServiceUtil.getMcData(CONFIG_KEY);
				this.getPageCache().put(IS_COMMON, "1");
			}

			if (StringUtils.isNotEmpty(configData)) {
				Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString(configData, Map.class);
				dataMap.forEach((k, v) -> {

					// Link data stays as a raw JSON string in the page cache; showSettingForm
					// reads it and save2MC writes it back unchanged.
					if (LINK_DATA.equals(k)) {
						this.getPageCache().put(LINK_KEY, v);
					}
					else  {
						if (MULTI_LANG_FIELD.contains(k)) {
							// Multi-language values arrive in the form save2MC writes, the entry
							// set's toString. Trace: "[zh_CN=Hi, all, en_US=Hello]" gives inner
							// text "zh_CN=Hi, all, en_US=Hello"; the comma after "Hi" is kept
							// because " all," has no "=" after the word, so the entries are
							// "zh_CN=Hi, all" and "en_US=Hello". A value without brackets is set
							// as a plain string.
							if (v.contains("[") && v.contains("]")) {
								// Strips the surrounding brackets, splits at each comma that starts
								// a new "locale=" entry, then at the first '=' of each entry.
								String multiValue = v.substring(1, v.length()-1);
								String[] multivalueArr = multiValue.split(",\\s*(?=[A-Za-z_]+=)");
								Map<String, String> map = new HashMap<>();
								for (String value : multivalueArr) {
									// The limit of 2 keeps any further "=" inside the text value;
									// an entry with no "=" maps its locale to an empty string, and
									// an entry with a blank locale is skipped.
									String[] valueArr = value.split("=", 2);
									if(valueArr.length == 0 || StringUtils.isBlank(valueArr[0])) {
										continue;
									}

									if(valueArr.length == 2) {
										map.put(StringUtils.trim(valueArr[0]), valueArr[1]);
									}else{
										map.put(StringUtils.trim(valueArr[0]), "");
									}

								}
								this.getModel().setValue(k, map);
							} else {
								this.getModel().setValue(k, v);
							}

						} else {

							// An empty stored source type, or one no longer offered by the combo,
							// is replaced with "2" before it is set on the model.
							if(k.equals(LOGIN_SOURCE_TYPE_VALUE)) {
								logger.info("getCaptionMethod:afterCreateNewData"+LOGIN_SOURCE_TYPE_VALUE+v+".");
								if(Objects.isNull(v) || StringUtils.isEmpty(v)) {
									v = DEFAULT_SOURCE_TYPE_COSMIC;
								}
								else {
									if(!isContainSelect(selectList,v)) {
										v = DEFAULT_SOURCE_TYPE_COSMIC;
									}
								}
							}
							else if (HIDDEN_RESET_PD.equals(k)) {
								boolean newValue = Boolean.parseBoolean(v);
								this.getView().setVisible(!newValue, RESET_PD);
							}
							else if (SHOWVIEWPWDBTN.equals(k)) {
								boolean newValue = Boolean.parseBoolean(v);
								this.getView().setVisible(newValue, "showviewpwdicon");
							}

							this.getModel().setValue(k, v);
						}
					}

				});
			}
		} catch (Exception ex) {
			logger.error("获取登录配置异常", ex);
		}

		// setAdvopen is called for every panel with no short-circuit, so each stored file list is
		// put in the page cache; only when none exists are the open switch and the panel hidden
		// and the status set to "false".
		boolean isAdvopen = false;
		if (setAdvopen(ATTACH_FILES,FILE_KEY)) {
			isAdvopen = true;
		}
		if (setAdvopen(ICONFONT_FILES,ICONFONT_KEY)) {
			isAdvopen = true;
		}
		if (setAdvopen(LOGINPAGE_ATTACH_FILES,LOGINPAGE_FILE_KEY)) {
			isAdvopen = true;
		}
		if (!isAdvopen) {
			this.getView().setVisible(Boolean.FALSE, ADVOPEN, ADV_SETTING_PANEL_KEY);
			this.getPageCache().put(ADV_SETTING_PANEL_STATUS, "false");
		}
	}
	/**
	 * Builds a service request with fixed values for isSynCommon and locale; the value is set only
	 * when non-empty, so a read request carries just the key.
	 */
	private BasLoginConfigParam wrapperData(String key, String value) {
		BasLoginConfigParam basLoginConfigParam = new BasLoginConfigParam();
		basLoginConfigParam.setIsSynCommon("0");
		basLoginConfigParam.setLocaleid("zh_CN");
		basLoginConfigParam.setKey(key);
		if (StringUtils.isNotEmpty(value)) {
			basLoginConfigParam.setValue(value);
		}
		return basLoginConfigParam;
	}


	/**
	 * Removes the page-cache file list first so a list from an earlier page state is never reused,
	 * then reloads it from the MC data; a read failure is logged and treated as no data. On data,
	 * the panel status, label and switches are put into the open state and true is returned.
	 */
	private boolean setAdvopen(String fileInfoPageCacheKey,String mcKey) {
		String attachFileStrs = "";
		try {

			this.getPageCache().remove(fileInfoPageCacheKey);
			attachFileStrs = LoginMCServiceUtil.getMcData(mcKey);
		} catch (Exception ex) {
			logger.error("获取自定义文件数据异常:"+mcKey, ex);
		}

		if (StringUtils.isNotEmpty(attachFileStrs) && !"null".equals(attachFileStrs)) {
			this.getPageCache().put(fileInfoPageCacheKey, attachFileStrs);
			this.getPageCache().put(ADV_SETTING_PANEL_STATUS, "true");
			Label advSettingSwitch = this.getControl(ADVLABEL);
			advSettingSwitch.setText(this.getDescription());
			this.getView().setVisible(Boolean.FALSE, ADVCLOSE);
			this.getView().setVisible(Boolean.TRUE, ADVOPEN);
			return true;
		}
		return false;
	}

	/**
	 * With the login-config service on, only the current account supplies source types; otherwise
	 * every account of the tenant does. The options are set on the combo, and an empty option list
	 * sets the model to "2".
	 */
	private List defaultUserSourceTypeSelect(){
		String tenantAlias = RequestContext.get().getTenantCode();
		List<Account> centerList = new ArrayList<>(8);
		if(LoginConfigUtils.isEnableLoginConfig()) {
			Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
			centerList.add(account);
		}else{
			centerList = AccountUtils.getAllAccounts(tenantAlias);
		}
		if(centerList == null) {
			return null;
		}
		ComboEdit comboEdit=this.getControl(LOGIN_SOURCE_TYPE_VALUE);
		List<ComboItem> list = getCaptionMethod(centerList);
		comboEdit.setComboItems(list);
		if(list.isEmpty()) {
			this.getModel().setValue(LOGIN_SOURCE_TYPE_VALUE,DEFAULT_SOURCE_TYPE_COSMIC);
		}
		return list;
	}
	/**
	 * 获取登录源类型
	 * @param centerList 账号列表
	 * @return 登录源列表
	 */
	private List<ComboItem> getCaptionMethod(List<Account> centerList) {

		List<ComboItem> list = new ArrayList<>(centerList.size());
		for (Account center : centerList) {
			String userSourceTypeOutput=center.getUserSourceTypeOutput();
			logger.info("getCaptionMethod:"+userSourceTypeOutput+".");

			// The output is expected to look like "[1,3]", and each element must be a bare integer
			// for parseInt; that example adds items with values "1" and "3" and captions from
			// UserSourceTypeEnum.
			if(userSourceTypeOutput.contains("[") && userSourceTypeOutput.contains("]")){
				String userSourceTypeStr = userSourceTypeOutput.substring(1, userSourceTypeOutput.length()-1);
				String[] userSourceTypeArr = userSourceTypeStr.split(",");
				for(String value : userSourceTypeArr) {
					int type = Integer.parseInt(value);
					String loginSourceTypeValue = UserSourceTypeEnum.getLoginSourceTypeValue(type);
					ComboItem item = new ComboItem();
					item.setCaption(new LocaleString(loginSourceTypeValue));
					item.setValue(value);
					list.add(item);
				}
			}
		}
		// When the app parameter open_sms_login is true, an SMS item is appended whatever the
		// accounts returned.
		Map<String, Object> parameters = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("83bfebc8000037ac", "15", 100000L, 0L));
		if (parameters != null && parameters.containsKey("open_sms_login")
				&& Boolean.parseBoolean(String.valueOf(parameters.get("open_sms_login")))){
			int type = UserSourceTypeEnum.SMS.getType();
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(UserSourceTypeEnum.getLoginSourceTypeValue(type)));
			item.setValue(String.valueOf(type));
			list.add(item);
		}
		// The TreeSet compares value strings, so duplicates across accounts collapse and order is
		// lexicographic: accounts giving "[1,2]" and "[2,3]" yield 1, 2, 3, and "10" would sort
		// before "2".
		Set<ComboItem> personSet = new TreeSet<>((o1, o2) -> o1.getValue().compareTo(o2.getValue()));
		personSet.addAll(list);
		return new ArrayList<>(personSet);
	}

	/**
	 * Linear search comparing the stored value with each item's value string.
	 */
	private boolean isContainSelect(List<ComboItem> listSelect,String defaultSourceType) {
		Iterator<ComboItem> iter = listSelect.iterator();
		while(iter.hasNext()) {
			ComboItem item = iter.next();
			if(defaultSourceType.equals(item.getValue())){
				return true;
			}
		}
		return false;
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Saving is the only path that persists anything; the switch and link clicks only change
		// the page or open a dialog.
		if ("save".equals(key)) {
				save2MC();
		}else if (ADVLABEL.equals(key) || ADVOPEN.equals(key) || ADVCLOSE.equals(key)) {
			Label advSettingSwitch = this.getControl(ADVLABEL);
			String advPanelStatus = this.getPageCache().get(ADV_SETTING_PANEL_STATUS);
			// The status key is the source of truth for the toggle; the label, the two switch
			// icons and the panel are all set from it so they stay in step.
			if (Boolean.parseBoolean(advPanelStatus)) {
				hideAdvSettingPanel();
				this.getPageCache().put(ADV_SETTING_PANEL_STATUS, "false");
				advSettingSwitch.setText(ResManager.loadKDString("高级设置","TenantLoginConfigPlugin_5",BOS_PORTAL_PLUGIN));
				this.getView().setVisible(Boolean.TRUE, ADVCLOSE);
				this.getView().setVisible(Boolean.FALSE, ADVOPEN);
			} else {
				showAdvSettingPanel();
				this.getPageCache().put(ADV_SETTING_PANEL_STATUS, "true");
				advSettingSwitch.setText(this.getDescription());
				this.getView().setVisible(Boolean.FALSE, ADVCLOSE);
				this.getView().setVisible(Boolean.TRUE, ADVOPEN);
			}
		}else if(LINK_ZOON_KEY.equals(key)||"linksettinglabel".equals(key)) {
			showSettingForm();
		}
	}

	/**
	 * Opens sys_linksetting modally with the "linksetting" callback id. Link data comes from the
	 * page cache, or when absent from the stored settings JSON; a read or parse error is logged
	 * and the dialog still opens, just without data.
	 */
	private void showSettingForm() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("sys_linksetting");
		OpenStyle openStyle = new OpenStyle();
		openStyle.setShowType(ShowType.Modal);
		parameter.setOpenStyle(openStyle);
		CloseCallBack closeCallBack=new CloseCallBack(this,"linksetting");
		parameter.setCloseCallBack(closeCallBack);
		try {
			String linkDataStr = this.getPageCache().get(LINK_KEY);
			if(StringUtils.isEmpty(linkDataStr)){
				IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
				String configData = LoginConfigUtils.getLoginConfigValue(basLoginConfigService, CONFIG_KEY);
				if (StringUtils.isNotEmpty(configData)) {
					Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString(configData, Map.class);
					linkDataStr = dataMap.get(LINK_DATA);
				}
			}
			if(StringUtils.isNotEmpty(linkDataStr)){
				List<Map<String, Object>> collection = (List<Map<String, Object>>) SerializationUtils.fromJsonString(linkDataStr, List.class);
				parameter.setCustomParam(LINK_DATA1, collection);
			}

		}
		catch (Exception ex) {
			logger.error("获取链接数据异常", ex);
		}
		this.getView().showForm(parameter);
	}

	/**
	 * The dialog returns a map whose "value" entry holds the link collection under LINK_DATA1; it
	 * is serialised into the page cache and is persisted only by the next save. No return data
	 * leaves the previous links in place.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		if("linksetting".equals(evt.getActionId())) {
			Map<String, Object> returnData = (Map<String, Object>)evt.getReturnData();
			if(returnData!=null){
				Map<String, Object> data = (Map<String, Object>)returnData.get("value");
				DynamicObjectCollection collection = (DynamicObjectCollection)data.get(LINK_DATA1);
				if(collection!=null){
						this.getPageCache().put(LINK_KEY, SerializationUtils.toJsonString(collection));
				}

			}


		}
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read, and its new value is cast to boolean for
		// the two checkbox fields.
		String propertyName = e.getProperty().getName();
		if (HIDDEN_RESET_PD.equals(propertyName)) {
			boolean newValue = (boolean) e.getChangeSet()[0].getNewValue();
			this.getView().setVisible(!newValue, RESET_PD);
		}

		if (SHOWVIEWPWDBTN.equals(propertyName)) {
			boolean newValue = (boolean) e.getChangeSet()[0].getNewValue();
			this.getView().setVisible(newValue, "showviewpwdicon");
		}

		// Any change to the background, logo or tab image marks the images as changed so
		// saveImage2MC rebuilds the zip on save.
		if(Arrays.asList(imageArray).contains(propertyName))
		{
			this.getPageCache().put(IMAGE_FLAG, "true");
		}
	}

	private void createHyperLink(String key,String name,String url) {
		Container linkZoon = this.getControl(LINK_ZOON_KEY);
		HyperlinkAp hyper = new HyperlinkAp();
		hyper.setKey(key);
		hyper.setId(key);
		hyper.setName(new LocaleString(name));
		hyper.setLinkUrl(url);
		Map<String, Object> runtimeMeta = hyper.createControl();
		List<Map<String, Object>> items = new ArrayList<>();
		items.add(runtimeMeta);
		linkZoon.addControls(items);
	}

	/**
	 * Each panel's validation result is stored even when false, but its file list replaces the
	 * page-cache list only when valid; save2MC then refuses to save while the flag is "false".
	 */
	public void afterUpload(UploadEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		Object[] data = evt.getUrls();
		if (data != null && data.length > 0) {
			List<Object> newFileInfos = new ArrayList<>(Arrays.asList(data));
			if (FILE_PANEL_KEY.equals(key)) {
				boolean validate = check(newFileInfos);
				this.getPageCache().put(VALIDATE, Boolean.toString(validate));
				if (validate) {
					this.getPageCache().put(ATTACH_FILES, SerializationUtils.toJsonString(newFileInfos));
				}
			} else if (ICONFONT_PANEL_KEY.equals(key)) {
				boolean validate = checkAndSetDirIconfont(newFileInfos);
				this.getPageCache().put(ICONFONT_VALIDATE, Boolean.toString(validate));
				if (validate) {
					this.getPageCache().put(ICONFONT_FILES, SerializationUtils.toJsonString(newFileInfos));
				}
			} else if (LOGINPAGE_FILE_PANEL_KEY.equals(key)) {
				boolean validate = checkLoginIndexFile(newFileInfos);
				this.getPageCache().put(LOGINPAGE_VALIDATE, Boolean.toString(validate));
				if (validate) {
					this.getPageCache().put(LOGINPAGE_ATTACH_FILES, SerializationUtils.toJsonString(newFileInfos));
				}
			}
		}
	}


	/**
	 * Each uploaded zip must be readable and non-empty, contain only allowed suffixes, and hold
	 * both index.js and index_m.js at its root; the first failing zip ends the check. checkSuffix
	 * puts its own error text in the page cache; the entry-file error is put here.
	 */
	private boolean check(List<Object> newFileInfos) {
		if (newFileInfos == null)
			return false;
		for (Object objData : newFileInfos) {
			@SuppressWarnings("unchecked")
			Map<String, Object> sourceData = (Map<String, Object>) objData;
			List<FileInfo> fileInfos = getFileInfo((String) sourceData.get(URL));
			if (fileInfos.size() == 0) {
				return false;
			}
			if (!checkSuffix(FILE_WHITE_LIST, fileInfos,VALIEDATA_TIPS))
				return false;
			if (!checkExist(fileInfos)) {
				this.getView().showErrorNotification(this.getEntryFileNotExistMsg());
				this.getPageCache().put(VALIEDATA_TIPS, getEntryFileNotExistMsg());
				return false;
			}
		}
		return true;
	}
	/**
	 * Each zip must be non-empty and hold both login_index.js and login_index_m.js at its root,
	 * compared as exact entry names; suffixes are not checked here.
	 */
	private boolean checkLoginIndexFile(List<Object> newFileInfos) {
		if (newFileInfos == null)
			return false;
		for (Object objData : newFileInfos) {
			@SuppressWarnings("unchecked")
			Map<String, Object> sourceData = (Map<String, Object>) objData;
			List<FileInfo> fileInfos = getFileInfo((String) sourceData.get(URL));
			if (CollectionUtils.isEmpty(fileInfos)) {
				return false;
			}
			boolean fileExist = fileInfos.stream().map(FileInfo::getFullPath).collect(Collectors.toCollection(ArrayList::new))
					.containsAll(new ArrayList<>(Arrays.asList("login_index.js", "login_index_m.js")));
			if (!fileExist) {
				this.getView().showErrorNotification(this.getLoginpageFileNotExistMsg());
				this.getPageCache().put(LOGINPAGE_VALIEDATA_TIPS, getLoginpageFileNotExistMsg());
				return false;
			}
		}
		return true;
	}

	/**
	 * Besides validating, writes a "dir" field into each file record, taken from the first entry
	 * of the zip; with "font/" listed first the record gets dir "font/". The records are cached
	 * and saved with this field.
	 */
	private boolean checkAndSetDirIconfont(List<Object> newFileInfos) {
		if (newFileInfos == null)
			return false;

		for (Object objData : newFileInfos) {
			@SuppressWarnings("unchecked")
			Map<String,Object> sourceData = (Map<String,Object>) objData;
			List<FileInfo> fileInfos = getFileInfo((String)sourceData.get(URL));
			if(fileInfos.size()==0){
				return false;
			}

			if (!checkSuffix(ICONFONT_FILE_WHITE_LIST, fileInfos,ICONFONT_VALIEDATA_TIPS))
				return false;

			if (!checkIconfontExist(fileInfos)){
				return false;
			}
			sourceData.put("dir",fileInfos.get(0).getFullPath());
		}
		return true;
	}

	/**
	 * Removing a file takes effect at once: the panel's flag and list leave the page cache, and
	 * the stored list and web-client files are emptied without waiting for save. The iconfont
	 * panel uses ICONFONT_KEY as its web-client key, the same key save2MC uses.
	 */
	public void afterRemove(UploadEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (FILE_PANEL_KEY.equals(key)) {
			this.getPageCache().remove(VALIDATE);
			this.getPageCache().remove(ATTACH_FILES);
			removeMcData(FILE_KEY,getUniqueId(ATTACH_FILES));
		} else if (ICONFONT_PANEL_KEY.equals(key)) {
			this.getPageCache().remove(ICONFONT_VALIDATE);
			this.getPageCache().remove(ICONFONT_FILES);
			removeMcData(ICONFONT_KEY,ICONFONT_KEY);
		} else if (LOGINPAGE_FILE_PANEL_KEY.equals(key)) {
			this.getPageCache().remove(LOGINPAGE_VALIDATE);
			this.getPageCache().remove(LOGINPAGE_ATTACH_FILES);
			removeMcData(LOGINPAGE_FILE_KEY,getUniqueId(LOGINPAGE_ATTACH_FILES));
		}
	}

	/**
	 * Clears the web-client file list under the key and stores "null" as the MC data; a failure is
	 * logged and the removal in the page stays.
	 */
	private void removeMcData(String mcKey ,String webclientKey){
		try {
			setWebClientFiles(null, webclientKey);
			LoginMCServiceUtil.saveMcData(mcKey, "null");
		} catch (Exception e) {
			logger.error("TenantLoginConfigPlugin--removeMcData:"+this.getErrorMsg(e));
		}
	}

	/**
	 * Lists the entries of the zip held in the temp file cache, reading names as GBK. A directory
	 * entry gets a null suffix; a file gets the text from its last '.', for example
	 * "font/iconfont.woff2" gives ".woff2" and "LICENSE" gives null. Read errors are shown as
	 * messages and whatever was listed so far is returned, so an unreadable file gives an empty
	 * list that callers treat as failure.
	 */
	private List<FileInfo> getFileInfo(String url) {
		String failedTips=new LocaleString(ResManager.loadKDString("下载文件失败","TenantLoginConfigPlugin_6",BOS_PORTAL_PLUGIN)).toString();
		InputStream in = null;
		ArchiveEntry zipEntry = null;
		ZipArchiveInputStream zipInput = null;
		List<FileInfo> data = new ArrayList<>();
		try {
			in = getInputStreamByUrl(url);
			if (in != null) {
				zipInput = new ZipArchiveInputStream(in, "GBK");
				while ((zipEntry = zipInput.getNextEntry()) != null) {
					if (zipEntry.isDirectory()) {
						data.add(new FileInfo(zipEntry.getName(), null, zipEntry));
					} else {
						String fileFullPath = zipEntry.getName();
						int idx = fileFullPath.lastIndexOf('.');
						String suffix = idx != -1 ? fileFullPath.substring(idx) : null;
						data.add(new FileInfo(fileFullPath, suffix, zipEntry));
					}
				}
				if (data.size() == 0) {
					this.getPageCache().put(VALIEDATA_TIPS, this.getZipNullMsg());
					this.getView().showErrorNotification(this.getZipNullMsg());
				}
			} else {
				this.getView().showErrMessage(ResManager.loadKDString("文件url: ","TenantLoginConfigPlugin_7",BOS_PORTAL_PLUGIN) + url, failedTips);
			}
		} catch (Exception e2) {
			this.getView().showErrMessage(e2.getMessage() + "\r\n" + url, failedTips);
		} finally {
			try {
				if (zipInput != null) {
					zipInput.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e1) {
				this.getView().showErrMessage(e1.getMessage(), failedTips);
			}
		}
		return data;
	}



	/**
	 * Returns false at the first entry whose non-null suffix is not in the list, after showing the
	 * error and storing it under the given tips key.
	 */
	private boolean checkSuffix(Set<String> suffix_white_list, List<FileInfo> fileInfos,String tipsKey) {
		for (FileInfo fileInfo : fileInfos) {
			if (fileInfo.getSuffix() != null && !suffix_white_list.contains(fileInfo.getSuffix().toLowerCase())) {
				String tips = String.format(this.getIllegalFileSuffixMsg(), fileInfo.getFullPath());
				this.getView().showErrorNotification(tips);
				this.getPageCache().put(tipsKey, tips);
				return false;
			}
		}
		return true;
	}

	/**
	 * Matches exact entry names, so the entry files must sit at the zip root: "src/index.js" does
	 * not count.
	 */
	private boolean checkExist(List<FileInfo> fileInfos) {
		List<String> fileNames = new ArrayList<>();
		fileInfos.forEach((fileInfo) -> {
			fileNames.add(fileInfo.getFullPath());
		});
		return fileNames.containsAll(new ArrayList<>(Arrays.asList("index.js", "index_m.js")));
	}

	/**
	 * The zip must list the directory entry "font/" itself, not just files inside it, and must
	 * contain both font/iconfont.css and font/iconfont.json; each failure shows and stores its own
	 * message.
	 */
	private boolean checkIconfontExist(List<FileInfo> fileInfos) {
		boolean hasFontDir = false;
		List<String> fileNames = new ArrayList<>(fileInfos.size());
		for(FileInfo fileInfo:fileInfos){
			String path = fileInfo.getFullPath();
			if("font/".equals(path)){
				hasFontDir = true;
			}
			fileNames.add(path);
		}
		if(!hasFontDir) {
			String msg=ResManager.loadKDString("压缩文件根目录下需要包含font目录","TenantLoginConfigPlugin_8",BOS_PORTAL_PLUGIN);
			this.getView().showErrorNotification(msg);
			this.getPageCache().put(ICONFONT_VALIEDATA_TIPS, msg);
			return false;
		}

		boolean isExist = fileNames.containsAll(new ArrayList<>(Arrays.asList("font/iconfont.css", "font/iconfont.json")));
		if(!isExist) {
			String msg=ResManager.loadKDString("上传的压缩包里font目录下没有iconfont.css或iconfont.json文件，请处理","TenantLoginConfigPlugin_9",BOS_PORTAL_PLUGIN);
			this.getView().showErrorNotification(msg);
			this.getPageCache().put(ICONFONT_VALIEDATA_TIPS, msg);
			return false;
		}
		return true;
	}

	/**
	 * Only temp-upload URLs are copied into the file service; any other URL is returned unchanged,
	 * so saving again keeps files that were already stored.
	 */
	private String save2FileService(String tempUrl,String uid, String fileName) {
		if (isTempUrl(tempUrl)) {
			return AttachmentServiceHelper.saveTempToFileService(tempUrl,
					this.getView().getFormShowParameter().getServiceAppId(),this.getView().getFormShowParameter().getFormId(),uid,fileName);
		} else {
			return tempUrl;
		}
	}
	/**
	 * Resolves the real path, adds a leading slash, URL-encodes the whole path and prefixes the
	 * file server. For example "t/a b.zip" becomes "/t/a b.zip", then "%2Ft%2Fa+b.zip", appended
	 * to the server from getFileServer.
	 */
	private String getFileServerFullPath(String path) {
		//获取带http全路径
		String uploadPath=FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
		logger.info("saveTempToFileService path:" + uploadPath);
		return getFileServer()+ encodeUrl(addStartSlash(uploadPath));
	}
	private String saveTempToFileService(String tempUrl, String uid,String fileName) {
		// 保存到文件服务器
		String uploadPath = AttachmentServiceHelper.saveTempToFileService(tempUrl,
				this.getView().getFormShowParameter().getServiceAppId(),this.getView().getFormShowParameter().getFormId(),uid,fileName);
		//获取带http全路径
		 uploadPath=FileServiceExtFactory.getAttachFileServiceExt().getRealPath(uploadPath);
		logger.info("saveTempToFileService path:" + uploadPath);
		return getFileServer()+ encodeUrl(addStartSlash(uploadPath));
	}
	/**
	 * A URL counts as a temp upload only if it contains the temp-file download marker with its
	 * configKey parameter.
	 */
	private boolean isTempUrl(String url) {
		return StringUtils.isNotEmpty(url) && url.contains("tempfile/download.do?configKey");
	}

	/**
	 * Per-account local cache named "custLoginConfig" with a timeout of 1200 and at most 50 items;
	 * save2MC removes the unsuffixed logo URL key from it.
	 */
	private LocalMemoryCache getCache(){
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(1200);
		info.setMaxItemSize(50);
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
				RequestContext.getOrCreate().getAccountId(), "custLoginConfig", info);
	}

	/**
	 * Order matters: all three validation flags are checked first, then the file lists and images
	 * are stored, and only if those succeed is the settings JSON written and the caches cleared. A
	 * flag that is absent, because nothing was uploaded this session, does not block saving.
	 */
	private void save2MC() {
		String validateFromPageCache = this.getPageCache().get(VALIDATE);
		if (StringUtils.isNotEmpty(validateFromPageCache) && !Boolean.parseBoolean(validateFromPageCache)) {
			this.getView().showErrorNotification(this.getPageCache().get(VALIEDATA_TIPS));
			return;
		}
		validateFromPageCache = this.getPageCache().get(ICONFONT_VALIDATE);
		if (StringUtils.isNotEmpty(validateFromPageCache) && !Boolean.parseBoolean(validateFromPageCache)) {
			this.getView().showErrorNotification(this.getPageCache().get(ICONFONT_VALIEDATA_TIPS));
			return;
		}
		validateFromPageCache = this.getPageCache().get(LOGINPAGE_VALIDATE);
		if (StringUtils.isNotEmpty(validateFromPageCache) && !Boolean.parseBoolean(validateFromPageCache)) {
			this.getView().showErrorNotification(this.getPageCache().get(LOGINPAGE_VALIEDATA_TIPS));
			return;
		}
		boolean isEnableLoginConfig = LoginConfigUtils.isEnableLoginConfig();
		// Any failure in the file or image steps stops the save before the settings JSON is
		// written; a KDException shows its detail from getErrorMsg, any other exception just its
		// message.
		try {
			saveData(ATTACH_FILES,FILE_KEY,GLOBAL_PATH,getUniqueId(ATTACH_FILES));
			saveData(ICONFONT_FILES,ICONFONT_KEY,"iconfont",ICONFONT_KEY);
			saveData(LOGINPAGE_ATTACH_FILES,LOGINPAGE_FILE_KEY,LOGINPAGE_PATH,getUniqueId(LOGINPAGE_ATTACH_FILES));
			saveImage2MC(isEnableLoginConfig);
		} catch (Exception ex) {
			logger.error(ex);
			if(ex instanceof KDException) {
				this.getView().showErrMessage(this.getErrorMsg(ex), ResManager.loadKDString("保存失败。", "TenantLoginConfigPlugin_10", BOS_PORTAL_PLUGIN));
			} else {
				this.getView().showMessage(ex.getMessage());
			}
			return;
		}

		try {
			Map<String, String> data = new HashMap<>(wordTypeArray.length);
			for (String key : wordTypeArray) {

				Object object = this.getModel().getValue(key);
				// Multi-language values are stored as the entry set's toString, such as
				// "[zh_CN=Hi, en_US=Hello]", which afterCreateNewData parses back; Booleans become
				// "true" or "false"; anything else is cast to String.
				if(object instanceof OrmLocaleValue)
				{
					String valueOrm = ((OrmLocaleValue)this.getModel().getValue(key)).entrySet().toString();
					data.put(key, StringUtils.trim(valueOrm));
				}else if (object instanceof String) {
					String value = (String)this.getModel().getValue(key);
					data.put(key, StringUtils.trim(value));
				}else if (object instanceof Boolean) {
					boolean valueBoolean = (Boolean)object;
					data.put(key, Boolean.toString(valueBoolean));
				}else {
					String value = (String)this.getModel().getValue(key);
					data.put(key, StringUtils.trim(value));
				}
			}
			String linkDataStr = this.getPageCache().get(LINK_KEY);
			if(StringUtils.isNotEmpty(linkDataStr)){
				data.put(LINK_DATA, linkDataStr);
			}
			getCache().remove(URL_CACHE_KEY);

			// The settings go to the same store afterCreateNewData reads first: the login-config
			// service when it is on, the MC data otherwise.
			if(isEnableLoginConfig) {
				IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
				BasLoginConfigParam basLoginConfigParam = wrapperData(CONFIG_KEY, SerializationUtils.toJsonString(data));
				basLoginConfigService.saveOrUpdate(basLoginConfigParam);
			}else {
				LoginMCServiceUtil.saveMcData(CONFIG_KEY, SerializationUtils.toJsonString(data));
			}
			// Caches are cleared only after the settings are stored, and the image flag is then
			// removed so the next save does not rebuild the image zip unless an image changes
			// again.
			clearLoginPageCache();
			this.getPageCache().remove(IMAGE_FLAG);
		} catch (Exception ex) {
			logger.error(ex);
			this.getView().showErrMessage(this.getErrorMsg(ex), ResManager.loadKDString("保存失败。","TenantLoginConfigPlugin_10",BOS_PORTAL_PLUGIN));
			return;
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","TenantLoginConfigPlugin_11",BOS_PORTAL_PLUGIN));
	}
	/**
	 * Key formed from the cluster name, the given key and the tenant id.
	 */
	private static String getIconFontKey(String key) {
		return Instance.getClusterName() + key +  RequestContext.get().getTenantId();
	}
	/**
	 * Removes the tenant-suffixed login cache entries for settings, files and images, the tenant's
	 * logo URL and iconfont entries, and then the settings, image and logo URL entries of every
	 * account of the tenant.
	 */
	private void clearLoginPageCache() {
		String tenantId = RequestContext.get().getTenantId();
		List<Account> accountList = AccountUtils.getAllAccounts(tenantId);

		// 登录设置
		CacheLoginData.remove(MC, CONFIG_KEY + tenantId);
		// 自定义文件
		CacheLoginData.remove(MC, FILE_KEY + tenantId);
		CacheLoginData.remove(MC, LOGINPAGE_FILE_KEY + tenantId);
		CacheLoginData.remove(MC, IMAGE_MCDATA + tenantId);
		CacheLoginData.remove(MC, _TENANT_LOGIN_CONFIG + tenantId + "_" + ATTACH_FILES);
		CacheLoginData.remove(MC, _TENANT_LOGIN_CONFIG + tenantId + "_" + LOGINPAGE_ATTACH_FILES);

		//缓存
		LocalMemoryCache localcache = LoginConfigUtils.getCache();
		localcache.remove(URL_CACHE_KEY + tenantId);
		iconfontcache.remove(getIconFontKey(_MC_ICONFONT_DATA));
		// 清除各数据中心下的缓存
		for (Account account : accountList) {
			String accountId = account.getAccountId();
			// 登录设置
			CacheLoginData.remove(MC, CONFIG_KEY + accountId);
			// 图片相关
			CacheLoginData.remove(MC, IMAGE_FILE_KEY + accountId);
			CacheLoginData.remove(MC, IMAGE_MCDATA + accountId);

			//缓存
			localcache.remove(URL_CACHE_KEY + accountId);
		}
	}
	/**
	 * Service that createZipAndUpload reads the current images through; being protected, a
	 * subclass can override it.
	 */
	protected FileService getFileService() {
		return FileServiceFactory.getImageFileService();
	}

	/**
	 * Runs when an image changed, or when the login-config service is on and the settings came
	 * from the MC data ("1"), so the images are written to the service store too. The previous zip
	 * named by fileServerUrl is deleted first, and a failed delete is only logged. No image gives
	 * an empty web-client list and "null"; otherwise a record with name, full server URL, entry
	 * names, a millisecond version and the relative path is stored, and the image cache entries
	 * for tenant and account are removed.
	 */
	private void saveImage2MC(boolean isEnableLoginConfig) throws Exception {
		String mcKey = IMAGE_MCDATA;
		String isChange = this.getPageCache().get(IMAGE_FLAG);
		String isCommon = this.getPageCache().get(IS_COMMON);
		boolean needCahnge = isEnableLoginConfig && "1".equals(isCommon)?true:false;
		if(Boolean.parseBoolean(isChange)||needCahnge) {
			IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
			String imageFilePathData = LoginConfigUtils.getLoginConfigValue(basLoginConfigService, mcKey);
			if(StringUtils.isNotEmpty(imageFilePathData) && !"null".equals(imageFilePathData)){
				try {
					Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString(imageFilePathData, Map.class);
					String deletePath = dataMap.get(FILE_SERVER_URL);
					FileService fileService = FileServiceFactory.getAttachmentFileService();
					fileService.delete(deletePath);
				} catch (Exception ex) {
					logger.error(ex);
				}
			}
			// Zip name with three random digits, for example "tenantConfigImage042.zip".
			String fileName = new StringBuilder("tenantConfigImage").append(StringUtils.randomNumber(3)).append(".zip").toString();
			List<String> imageNames = new ArrayList<>(8);
			String path = createZipAndUpload(fileName, imageNames,isEnableLoginConfig);
			BasLoginConfigParam basLoginConfigParam = wrapperData(mcKey, "null");
			if (path == null) {
				setWebClientFiles(null,getUniqueId(IMAGE_FILE_KEY));
				if(isEnableLoginConfig) {
					basLoginConfigService.saveOrUpdate(basLoginConfigParam);
				}else {
					LoginMCServiceUtil.saveMcData(mcKey, "null");
				}

			} else {
				List<Map<String, Object>> data = new ArrayList<>();
				Map<String, Object> map = new HashMap<>();
				map.put("name", fileName);
				map.put(FILE_SERVER_URL, getFileServer()+path);
				map.put("imageNames", imageNames);
				map.put("version", System.currentTimeMillis());
				map.put(URL, path);
				data.add(map);
				setWebClientFiles(getListFile(data,IMAGE_PATH),getUniqueId(IMAGE_FILE_KEY));
				if(isEnableLoginConfig) {
					basLoginConfigParam.setValue(SerializationUtils.toJsonString(map));
					basLoginConfigService.saveOrUpdate(basLoginConfigParam);
				}else {
					LoginMCServiceUtil.saveMcData(mcKey, SerializationUtils.toJsonString(map));
				}
			}
			CacheLoginData.remove(MC, IMAGE_FILE_KEY+RequestContext.get().getTenantId());
			CacheLoginData.remove(MC, IMAGE_FILE_KEY+RequestContext.get().getAccountId());
			CacheLoginData.remove(MC, mcKey+RequestContext.get().getTenantId());
			CacheLoginData.remove(MC, mcKey+RequestContext.get().getAccountId());
		}
	}

	/**
	 * Writes the zip into the working directory, using only the name part of fileName, with one
	 * entry per non-empty image field; entries are named by field, id and extension, such as
	 * "bgimg" + account id + ".png", using the account id when the service is on and the tenant id
	 * otherwise. Any error becomes a KDException. The zip is uploaded and the local file deleted
	 * only when at least one image was added; otherwise null is returned.
	 */
	private String createZipAndUpload(String fileName,List<String> imageNames,boolean isEnableLoginConfig) throws Exception{
		FileOutputStream out = new FileOutputStream(new File(FilenameUtils.getName(fileName)));
		boolean hasImg =false;
		BufferedInputStream bis = null;
		try (ZipOutputStream zos = new ZipOutputStream(out)){
			for(String image : imageArray) {
				Object url = this.getModel().getValue(image);
				if(url != null && !StringUtils.isEmpty(url.toString())) {
					hasImg =true;
					String imageUrl = url.toString();
					// Cuts the URL at the first "?v" or, failing that, "&v": "t/bg.png?v=3"
					// becomes "t/bg.png", so the extension below is ".png".
					if(imageUrl.contains("?v")) {
						imageUrl = imageUrl.substring(0,imageUrl.indexOf("?v"));
					}
					else if(imageUrl.contains("&v")) {
						imageUrl = imageUrl.substring(0,imageUrl.indexOf("&v"));
					}
					else {
						logger.info(String.format("TenantLoginConfigPlugin--createZipAndUpload--image:%s--imageUrl:%s",image,imageUrl));
					}
					// The URL must contain a '.', otherwise this substring throws and the whole
					// zip step fails with the KDException below.
					String fileType = imageUrl.substring(imageUrl.lastIndexOf('.'));
					InputStream inputStream = getFileService().getInputStream(imageUrl);
					String imageName = image;
					if(isEnableLoginConfig) { 
						imageName = imageName+RequestContext.get().getAccountId()+fileType;
					}else {
						imageName = imageName+RequestContext.get().getTenantId()+fileType;
					}
					imageNames.add(imageName);
					ZipEntry entry = new ZipEntry(imageName);
					zos.putNextEntry(entry);
					// Copies the image into the current entry in 1024-byte chunks until read
					// returns -1.
					int bufferLen = 1024;
					byte[] data = new byte[bufferLen];
					bis = new BufferedInputStream(inputStream);
					int count;
					while ((count = bis.read(data, 0, bufferLen)) != -1) {
						zos.write(data, 0, count);
					}
				}
			}
		}catch (Exception e) {
			logger.error(e);
			throw new KDException("createZipAndUpload error");
		} finally {
			if(bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
					logger.info("zip enrtry close error",e);
				}
			}
		}
		if(hasImg) {
			String path = uploadToFileServer(fileName);
			deleteFile(fileName);
			return path;
		} else {
			return null;
		}		
	}
	
	/**
	 * Uploads the local zip to the attachment file service under a path built from tenant id,
	 * account id, a 32-character random hex id and the file name, then returns the real path with
	 * a leading slash, URL-encoded. The local stream is closed in finally.
	 */
	private String uploadToFileServer(String fileName) throws Exception{
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(new File(FilenameUtils.getName(fileName)));
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			RequestContext rc = RequestContext.get();
	    	String uuid = UUID.randomUUID().toString().replace("-", "");
	    	String pathParam = FileNameUtils.getAttachmentFileName(rc.getTenantId(), rc.getAccountId(), uuid, fileName);
			FileItem item = new FileItem(fileName,pathParam,inputStream);
			String path = fileService.upload(item);
			path=FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
			logger.info("uploadToFileServer path:" + path);
			return encodeUrl(addStartSlash(path));
		} finally {
			if (inputStream != null) {
				safeClose(inputStream);
			}
		}
	}

	/**
	 * Close errors are logged at info level and not rethrown.
	 */
	public static void safeClose(InputStream fis) {
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				logger.info(e.getMessage());
			}
		}
	}
	
	/**
	 * Deletes the local zip by its name part; a failed delete or an exception is only logged.
	 */
	private void deleteFile(String fileName) {
		try {
			File file = new File(FilenameUtils.getName(fileName));
			if (file.exists()) {
				boolean isDelete = file.delete();
				if (!isDelete) {
					logger.info("delete zip file error");
				}
			}
		} catch (Exception ex) {
			logger.error("delete zip file error", ex);
		}
	}

	/**
	 * For each record in the page-cache list, a temp-upload URL is stored in the file service and
	 * gets a fileServerUrl, while stored URLs are kept; every record's time is refreshed.
	 * Web-client files are pushed only if at least one record was new. The new JSON goes to the MC
	 * data and back to the page cache, so a second save sees stored URLs instead of temp ones. An
	 * empty list clears the web-client files and stores "null".
	 */
	private void saveData(String fileInfoPageCacheKey,String mcKey,String destPath,String webClientKey) throws Exception {
		String attachFiles = this.getPageCache().get(fileInfoPageCacheKey);
		if (StringUtils.isNotEmpty(attachFiles)) {
			List<Map<String, Object>> data = (List<Map<String, Object>>) SerializationUtils.fromJsonString(attachFiles,
					List.class);
			boolean isTempUrl = false;
			for (Map<String, Object> map : data) {
				String url = (String) map.get(URL);
				String uid = (String) map.get("uid");
				String name = (String) map.get("name");
				//上传到fs并设置url
				String newURL = save2FileService(url,uid,name);
				// Only a newly saved temp-file path is encoded; an already stored URL is kept
				// as is.
				map.put(URL,isTempUrl(url) ? encodeUrl(newURL) : newURL);
				map.put("time", "" + System.currentTimeMillis());
				if (isTempUrl(url)) {
					map.put(FILE_SERVER_URL, getFileServerFullPath(newURL));
					isTempUrl = true;
				}
			}
			if (isTempUrl) {
				setWebClientFiles(getListFile(data,destPath),webClientKey);
			}
			String serialData = SerializationUtils.toJsonString(data);
			LoginMCServiceUtil.saveMcData(mcKey, serialData);
			this.getPageCache().put(fileInfoPageCacheKey, serialData);
		} else {
			setWebClientFiles(null, webClientKey);
			LoginMCServiceUtil.saveMcData(mcKey, "null");
		}
	}
	/**
	 * For tenant "t1" and suffix "attachfiles" this gives "_tenant_login_config_t1_attachfiles",
	 * the same key clearLoginPageCache removes.
	 */
	private String getUniqueId(String suffix){
		return _TENANT_LOGIN_CONFIG + RequestContext.get().getTenantId() + "_"+suffix;
	}
	/**
	 * 比较页面缓存中的文件数组和newFileInfos, 返回第一个数组中的唯一元素集合;
	 *  使用uid字段比较, 因为名字可能重复;
	 * @param newFileInfos
	 * @return
	 */
	private List<Map<String, Object>> getUnionCollectionWithPageCache(List<Object> newFileInfos) {
		String filesFromCacheStr = this.getPageCache().get(ATTACH_FILES);

		if (StringUtils.isNotEmpty(filesFromCacheStr)) {
			//元素迭代
			List<Map<String, Object>> filesFromCache = (List<Map<String, Object>>) SerializationUtils
					.fromJsonString(filesFromCacheStr, List.class);
			Iterator<Map<String,Object>> it = filesFromCache.iterator();
			while(it.hasNext()){
				Map<String,Object> map = it.next();
				String oldFileId =  (String)map.get("uid");
				newFileInfos.forEach((item)->{
					Map<String,Object> sourceData = (Map<String,Object>) item;
					if(oldFileId.equals(sourceData.get("uid")))
						it.remove();
				});
			}
			return filesFromCache.size()>0?filesFromCache:Collections.EMPTY_LIST;

		}
		return Collections.EMPTY_LIST;

	}

	/**
	 * Needs a developer id from ISVServiceHelper; without one a RuntimeException carries the
	 * message that save2MC shows. The web-client file set is scoped by account id, developer id,
	 * key and tenant id, and a null list is sent as an empty list, which clears it.
	 */
	private void setWebClientFiles(List<kd.bos.mc.webclient.File> listFile,String key) throws Exception{

		String isv = ISVServiceHelper.getISVInfo().getId();
		if(StringUtils.isEmpty(isv)) {
			throw new RuntimeException(ResManager.loadKDString("开发商标识为空，保存失败。","TenantLoginConfigPlugin_13",BOS_PORTAL_PLUGIN)
					+ "\r\n"
					+ ResManager.loadKDString("请联系管理员前往开发服务云-开发平台填写开发商标识。","TenantLoginConfigPlugin_14",BOS_PORTAL_PLUGIN));
		}
		WebClientFiles client = new kd.bos.mc.webclient.WebClientFiles();
		client.setDcid(RequestContext.get().getAccountId());
		client.setIsv(isv);
		client.setKeys(key);
		client.setTenantId(RequestContext.get().getTenantId());
		client.setFiles(listFile==null?Collections.EMPTY_LIST:listFile);
		LoginMCServiceUtil.getMcService().setWebClientFiles(client);
	}

	/**
	 * Picks each file's server URL: with attachment second-dev on, an encrypted download URL built
	 * from the relative url; otherwise fileServerUrl; a record without fileServerUrl falls back to
	 * its url field. Every file is marked as FS type with needUpdate true under destPath.
	 */
	private List<kd.bos.mc.webclient.File> getListFile(List<Map<String, Object>> data,String destPath) {
		if (data != null) {
			List<kd.bos.mc.webclient.File> listFile = new ArrayList<>();
			data.forEach((item) -> {
				String url;
				if (isAttachmentSecondDev(RequestContext.get().getTenantId())) {
					 url = AttachmentServiceHelper
							.getEncreptURL("/attachment/download.do?path=/"+item.get(URL).toString());
				} else {
					Object value = item.get(FILE_SERVER_URL);
					url = value == null ? null : value.toString();
				}
				if (url == null){
					url= item.get(URL).toString();
					logger.info("old mc url:"+url);
				}
				logger.info("for mc url:"+url);
				String name = (String) item.get("name");
				kd.bos.mc.webclient.File file = new kd.bos.mc.webclient.File();
				file.setDestPath(destPath);
				file.setName(name);
				file.setServerType("FS");
				file.setNeedUpdate(true);
				file.setFileServerPath(url);
				listFile.add(file);
			});
			return listFile;
		}
		return Collections.EMPTY_LIST;
	}

	private List<Map<String, Object>> attachNewSessionId(List<Map<String, Object>> data) {
		if (data != null && data.size() > 0) {
			data.forEach((map) -> {
				map.put(URL, replaceEnableSessionId((String) map.get(URL)));
			});
		}
		return data;
	}

	private String replaceEnableSessionId(String url) {
		if (!StringUtils.isNotEmpty(url)) {
			return url;
		} else {
			String _temp_url = url.replace('?', ';');
			String sessionIdStr = "";
			if (_temp_url.contains(";")) {
				String[] arr = _temp_url.split(";")[1].split("&");
				for (String s : arr) {
					if ("kdedcba".equals(s.split("=")[0])) {
						sessionIdStr = s;
						break;
					}
				}
			}
			String newUrl = url.replace(sessionIdStr, "");
			if (newUrl.endsWith("&")) {
				newUrl = newUrl.substring(0, newUrl.length() - 1);
			}
			return StringUtils.isNotEmpty(sessionIdStr) ? AttachmentServiceHelper.getEncreptURL(newUrl) : url;
		}
	}
	/**
	 * Encodes the whole string, so '/' becomes %2F and a space '+': "/a/b c" gives "%2Fa%2Fb+c".
	 * Null or empty input is returned as is, and on an encoding error the original URL is returned
	 * after showing the error.
	 */
	private String encodeUrl(String url) {
		try {
			return StringUtils.isNotEmpty(url) ? URLEncoder.encode(url, StandardCharsets.UTF_8.name()) : url;
		} catch (UnsupportedEncodingException e) {
			logger.error(e);
			this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("url编码异常","TenantLoginConfigPlugin_12",BOS_PORTAL_PLUGIN));
		}
		return url;
	}

	// 文件信息
	private static class FileInfo {
		/**
		 * One zip entry as listed by getFileInfo; fullPath is the entry name relative to the zip
		 * root, and directory names end in '/', which checkIconfontExist relies on.
		 */
		private String fullPath; // 全路径
		private String suffix; // 后缀 目录为null

		private ArchiveEntry zipEntry;

		public FileInfo(String fullPath, String suffix, ArchiveEntry zipEntry) {
			super();
			this.fullPath = fullPath;
			this.suffix = suffix;
			this.zipEntry = zipEntry;
		}

		public String getFullPath() {
			return fullPath;
		}

		public void setFullPath(String fullPath) {
			this.fullPath = fullPath;
		}

		public String getSuffix() {
			return suffix;
		}

		public void setSuffix(String suffix) {
			this.suffix = suffix;
		}

		public ArchiveEntry getZipEntry() {
			return zipEntry;
		}

		public void setZipEntry(ArchiveEntry zipEntry) {
			this.zipEntry = zipEntry;
		}

	}

	/**
	 * Only the panel's visibility changes here; click updates the status key, label and switch
	 * icons.
	 */
	private void hideAdvSettingPanel() {
		this.getView().setVisible(Boolean.FALSE, ADV_SETTING_PANEL_KEY);
	}

	private void showAdvSettingPanel() {
		this.getView().setVisible(Boolean.TRUE, ADV_SETTING_PANEL_KEY);
	}
	/**
	 * For a KDException, joins its args, its message and its stack-trace message, separated by
	 * CRLF; any other exception gives just its message, and null gives "".
	 */
	private String getErrorMsg(Exception e) {
		if (e == null) {
			return "";
		}
		if (e instanceof KDException) {
			KDException kde = (KDException) e;
			Object[] args = kde.getArgs();
			StringBuilder buf = new StringBuilder();
			if (args != null && args.length > 0) {
				for (Object o : args) {
					buf.append(o);
				}
			}
			buf.append("\r\n");
			buf.append(kde.getMessage());
			buf.append("\r\n");
			buf.append(kde.getStackTraceMessage());
			return buf.toString();
		}
		return e.getMessage();
	}

	/**
	 * Reads uploads from the temp file cache; an empty URL gives null, which getFileInfo reports
	 * as a download failure.
	 */
	private InputStream getInputStreamByUrl(String url){
		if(StringUtils.isNotEmpty(url)) {
			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			return cache.getInputStream(url);
		}
		return null;
	}
	/**
	 * Adds a leading slash only when missing: "t/a.zip" becomes "/t/a.zip", "/t/a.zip" is
	 * unchanged.
	 */
	private String addStartSlash(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return path;
	}
}
