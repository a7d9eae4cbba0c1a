package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.dbversion.VersionCaptionInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ModeTypeUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 新的关于页面插件。
 */
public class NewAboutPlugin extends AbstractFormPlugin {
	
	private static Log logger = LogFactory.getLog(NewAboutPlugin.class);
	
	//星云主产品编号
	private static final String COSMIC_BOS = "cosmic_bos";
	//ccs产品前缀
	private static final String CCS_PREFIX = "constellation_";
	// 星云
	private static final String COSMIC_PANEL = "cosmic_panel";
	// 连线
	private static final String SPLIT_PANEL = "split_panel";
	// 星座
	private static final String CONSTELLATION_PANEL = "constellation_panel";
	
	// 产品编号：星云
	private static final String C0SMIC_PRODID = "1I6COPY94UBO";
	// 产品编号：星座
	private static final String CCS_PRODID = "1I6CUBKTC4GY";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		
		ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
		
		// 当前是否是星系版
		int modelType = licenseService.getModeType();
		// Mode 2 selects the galaxy layout; every other mode value takes the standard branch.
		if (modelType == 2) {
			// 星系版
			// 只展示：星系
			getView().setVisible(Boolean.FALSE, new String[]{CONSTELLATION_PANEL, SPLIT_PANEL, "cs_lic_v_panel"});
			initGalaxyData();
		} else {
			// 非星系版
			if (ModeTypeUtils.isEducation()) {
				getView().setVisible(Boolean.FALSE, new String[]{CONSTELLATION_PANEL, SPLIT_PANEL});
			}
			// 不展示：星系
			getView().setVisible(Boolean.FALSE, new String[]{"galaxy_panel", "galaxy_split_panel"});
			initData();
		}
		// 版权信息
        getModel().setValue("copyright", ResManager.loadKDString("示例软件有限公司 版权所有©1993-", "AboutPlugin_0", "bos-portal-plugin", new Object[0]) + Calendar.getInstance().get(1));
    }

	/**
	 * 初始化星系数据（星云、星系）
	 */
	private void initGalaxyData() {
		// The base product fields are set only when a version record exists, and the galaxy fields
		// only when the caption list is non-empty.
		IDataModel model = this.getModel();
		// 获取产品（星云）版本信息
		IndustryVersionInfo csVersion = IndustryVersionServiceHelper.getVersion(COSMIC_BOS, "kingdee");
		if (csVersion != null){
			// 版本号
			model.setValue("cs_version_num", "V" + removeLastVersion(csVersion.getVersion()));
			// 发布日期
			model.setValue("cs_version_date", csVersion.getUpgradeTime());
		}
		List<IndustryVersionInfo> galaxyVersions = IndustryVersionServiceHelper.getCaption("kingdee", "starry");
		if (!CollectionUtils.isEmpty(galaxyVersions)) {
			// Versions are compared as strings; the list was checked non-empty, so get() always
			// has a value.
			IndustryVersionInfo galaxyVersion = galaxyVersions.stream().max(Comparator.comparing(IndustryVersionInfo::getVersion)).get();
			List<VersionCaptionInfo> verCaption = galaxyVersion.getVerCaption();
			if (!CollectionUtils.isEmpty(verCaption)) {
				//获取星系版本组合
				String version = getStarryVersion(galaxyVersion.getVersion(), verCaption.get(0).getCaption());
				model.setValue("galaxy_version_num", version);
			}
			// 发布日期
			model.setValue("galaxy_version_date", galaxyVersion.getUpgradeTime());
		}
		// 获取星云的license信息
		Map<String, String> prodMap = LicenseServiceHelper.getProductInfo();
		if (prodMap != null) {
			logger.info("license info:" + JSONObject.toJSONString(prodMap));
			String data = prodMap.get("expdate");
			// One license expiry date fills both the base product and galaxy fields, and only if
			// it parses.
			if (isValidDate(data)) {
				// 到期日期
				model.setValue("cs_expdate", data);
				model.setValue("galaxy_expdate", data);
			}
		}
	}

	@Override
	public void afterBindData(EventObject evt) {
    	//获取当前页面所使用的语言
		Lang lang = RequestContext.get().getLang();
		Image logo = (Image)getControl("logo");
		// Any language other than simplified or traditional Chinese gets the other logo image.
		if(!Lang.zh_CN.equals(lang) &&  !Lang.zh_TW.equals(lang)){
			logo.setUrl("/images/pc/other/gycp_logo_186_44.png");
		}else {
			logo.setUrl("/images/pc/other/gycp_logo_101_44.png");
		}
    }
	
    private void initData() {
    	IDataModel model = this.getModel();
        List<Version> versions = VersionService.getVersionInfos();
        // Records which product families appeared, so the panels can be hidden afterwards.
        List<String> products = new ArrayList<>(versions.size());
        // 产品版本
        for (Version version : versions) {
            if (COSMIC_BOS.equals(version.getProductNumber())) {
				model.setValue("cs_version_num", "V" + removeLastVersion(version.getVersion()));
				model.setValue("cs_version_date", version.getUpgradeTime());
				products.add(COSMIC_BOS);
			} else if (version.getProductNumber().startsWith(CCS_PREFIX)) {
				model.setValue("ccs_version_num", "V" + removeLastVersion(version.getVersion()));
				model.setValue("ccs_version_date", version.getUpgradeTime());
				products.add(CCS_PREFIX);
			}

        }
        // 星云、连接线是否显示
        if (!products.contains(COSMIC_BOS) && products.contains(CCS_PREFIX)) {
			// 只有星座，则隐藏星云panel
			getView().setVisible(Boolean.FALSE, new String[]{COSMIC_PANEL, SPLIT_PANEL});
        }
        
        // Trace of the panel rules: cosmic only hides the constellation panel and connector;
        // constellation only hides the cosmic panel and connector; neither hides the constellation
        // panel and connector but keeps cosmic visible.
        if (!products.contains(CCS_PREFIX)) {
			// 没有星座，则隐藏星座panel
			getView().setVisible(Boolean.FALSE, new String[]{CONSTELLATION_PANEL, SPLIT_PANEL});
        }
        List<Map<String,String>> prodMaps = LicenseServiceHelper.getProductInfos();
		logger.info("license info:" + JSONObject.toJSONString(prodMaps));
		// 星云版本、使用日期
		setLicenseVersionAndExpdate(prodMaps, C0SMIC_PRODID, "cs_lic_version_num", "cs_expdate", "cs_unlimited");
		// 星座版本、使用时间
		setLicenseVersionAndExpdate(prodMaps, CCS_PRODID, "ccs_lic_version_num", "ccs_expdate", "ccs_unlimited");
    }
    
    /**
     * 设置licence的版本和使用时间
     * @param prodMaps 产品信息
     * @param prodId 产品编号
     * @param versionKey 前端显示的的版本字段
     * @param dateKey 前端显示的使用时间字段
     * @param unlimitedKey 前端显示的使用时间（无限制）字段
     */
	private void setLicenseVersionAndExpdate(List<Map<String, String>> prodMaps, String prodId, String versionKey, String dateKey, String unlimitedKey) {
		// With no license list, no license field is written.
		if (CollectionUtils.isEmpty(prodMaps)) {
			return;
		}
		IDataModel model = this.getModel();
		// Only the first entry whose prodid matches is used; with no match, nothing is set.
		Optional<Map<String, String>> cosmicOptional = prodMaps.stream().filter(map -> prodId.equals(map.get("prodid"))).findFirst();
		if (cosmicOptional.isPresent()) {
			Map<String, String> prodMap = cosmicOptional.get();
			// 版本
			String licVersion = prodMap.get("productversion");
			model.setValue(versionKey, "V" + licVersion);
			String expdate = prodMap.get("expdateDes");
			// A parsable expdateDes goes to the date field; anything else, null included, goes
			// unchanged to the unlimited field.
			if (isValidDate(expdate)) {
				// 到期日期
				model.setValue(dateKey, expdate);
			} else {
				model.setValue(unlimitedKey, expdate);
			}
		}
	}
    
    /**
     * 版本号为四段时去掉最后一段并返回
     */
    private String removeLastVersion(String version) {
    	if(StringUtils.isNotEmpty(version)) {
 	       //按 . 切割版本号
 	       String[] split = version.split("\\.");
 	       //版本号长度
 	       if(split.length == 4) {
 	    	   //去掉最后一位
 	    	   version = String.join(".",Arrays.copyOf(split, split.length - 1));
 	       }
         }
    	return version;
    }

    /**
     * 将字符串转为date,解析错误则返回false
     */
    private boolean isValidDate(String value) {
		// Null returns false without logging; other unparsable values are logged as errors.
		if (value == null) {
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// DateFormat.parse only needs the start of the text to match and is lenient by
			// default, so text with a valid date prefix also returns true.
			sdf.parse(value);
			return true;
		} catch (Exception e) {
			logger.error("dataformate error, value:" + value, e);
			return false;
		}
    }
    /**
     * 星系版本号的重新定义
     */
    private String getStarryVersion(String ccsVersion, String starryVersion) {
        // For example, version 5.0.8 with caption X gives X.8; with fewer than three segments, the
        // caption is returned alone.
        String[]  split = ccsVersion.split("\\.");
        if(split.length >= 3 ){
            return starryVersion + "." + split[2];
         }
        return starryVersion;
    }

}
