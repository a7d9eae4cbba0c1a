/*
 * Opens a satisfaction survey page in an iframe and tells it which form the user is looking at. It
 * first finds the main view, falling back to the root page's parent or to the root page itself. If
 * that view is one of two console or home forms, it uses the second survey address and reads the
 * active workbench tab to find the app and form. Otherwise it uses the first address with an empty
 * app id and the main view's form id. The parameters are joined into a query string, URL-encoded
 * as a whole and appended as a single customize parameter. Survey addresses can be overridden per
 * tenant through system properties.
 */
package kd.bos.smc.evaluation.plugin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.session.SystemPropertyUtils;

/**
 * @className PortalSatisfyEvaluationPlugin
 * @description 门户满意度评价打开表单插件
 **/
public class PortalSatisfyEvaluationPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(PortalSatisfyEvaluationPlugin.class);


    /**
     * Keys of the portal's own tab pages; any other current tab key is treated as the page id of
     * an app view.
     */
    private static List<String> tabap = Stream.of(
            "tabpageap", "appbeta", "yzjportal", "tabpagemessage").
            collect(Collectors.toCollection(ArrayList::new));
    private static final String COSMIC_EVALUATION_URL="https://survey.example/linkceo-api/evaluation-invoke?source=ProductUseCQ";
    private static final String CCS_EVALUATION_URL="https://survey.example/linkceo-api/evaluation-invoke?source=ProductUseXH";
    private static String  getCosmicUrl(){
        // An unset tenant property gives null and falls back to the default address; an empty
        // string is used as it is.
        String value = SystemPropertyUtils.getProptyByTenant("cosmic.evaluation.url", RequestContext.get().getTenantId());
        return value == null ? COSMIC_EVALUATION_URL:value;
    }
    private static String  getCcsUrl(){
        String value = SystemPropertyUtils.getProptyByTenant("ccs.evaluation.url", RequestContext.get().getTenantId());
        return value == null ? CCS_EVALUATION_URL:value;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView mainView = this.getView().getMainView();
        // Without a main view, the root page is looked up in the session, and its parent is
        // preferred over the root page itself.
        if(mainView == null){
            String rootPageId = this.getView().getFormShowParameter().getRootPageId();
            IFormView rootView = SessionManager.getCurrent().getView(rootPageId);
            mainView=rootView.getParentView();
            if(mainView == null){
                mainView=rootView;
            }
        }
        String formId = mainView.getFormShowParameter().getFormId();

        String url;
        Map<String, String> paramMap;
        // These two form ids select the second address and the tab-based parameters; every other
        // form uses the first address.
        if("pc_main_console".equals(formId) || "home_page".equals(formId)){
            //CCS
            url=getCcsUrl();
            paramMap=getParamMap(mainView);
        }else{
            //Cosmic
            url=getCosmicUrl();
            paramMap=getParamMap("",formId,getProdVersion("cosmic_bos"));
        }

        String urlParam = getUrlParamsByMap(paramMap);
        try{
            // The whole joined string is encoded once, so its own & and = signs stay inside the
            // single customize value; if encoding throws, the error is logged and the address is
            // used without it.
            url += ("&customize=" + URLEncoder.encode(urlParam, StandardCharsets.UTF_8.name()));
        }catch(Exception ex){
            logger.error("PortalSatisfyEvaluation url encode error",ex);
        }
        IFrame iFrame= this.getControl("evaluationiframe");
        iFrame.setSrc(url);
    }

    /**
     * All five keys are always present; the product instance or version may be null.
     */
    private Map<String,String> getParamMap(String appId,String formId,String version){
        Map<String, String> custMap = new HashMap<>();
        String uid = RequestContext.get().getUid();
        custMap.put("customerId",uid);
        custMap.put("prodInstance",getProdInstance());
        custMap.put("appId",appId);
        custMap.put("entityId",formId);
        custMap.put("prodVersion",version);
        return custMap;
    }

    private Map<String,String> getParamMap(IFormView mainView){
        //工作台表单
        Tab tab = mainView.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        String formId = "";
        String appId ="";
        //portal主表单
        if(tabap.contains(currentTab)){
            formId = mainView.getEntityId();
        }else{
            //APP表单
            IFormView view=this.getView().getViewNoPlugin(currentTab);
            Tab submaintab=view.getControl("_submaintab_");
            // Without a _submaintab_ control, the app id and form id both stay empty.
            if(submaintab != null){
                String pageId = submaintab.getCurrentTab();
                appId = view.getFormShowParameter().getAppId();
                // appmiantab means the app's main page itself; any other tab key is looked up as a
                // session page id.
                if("appmiantab".equals(pageId)){
                    formId = view.getEntityId();
                }else{
                    FormShowParameter showPara = SessionManager.getCurrent().getFormShowParameter(pageId);
                    // A list page reports the bill form it lists rather than the list form's own
                    // id.
                    if(showPara instanceof ListShowParameter){
                        formId = ((ListShowParameter) showPara).getBillFormId();
                    }else{
                        formId = showPara.getFormId();
                    }
                }
            }

        }
        return getParamMap(appId,formId,getProdVersion("constellation_"));
    }


    private String  getProdVersion(String product){
        String prodVersion=null;
        List<Version> versions = VersionService.getVersionInfos();
        // Uses the first version whose product number starts with the prefix and adds a V, so 5.0
        // becomes V5.0; with no match the result is null.
        Optional<String> productVersion = versions.stream().
                filter(version -> version.getProductNumber().startsWith(product)).
                map(Version::getVersion).findFirst();
        if(productVersion.isPresent()){
            prodVersion="V"+productVersion.get();
        }
        return prodVersion;
    }

    private String getProdInstance(){
        // Without license product info, the instance is null.
        Map<String, String> productInfo= LicenseServiceHelper.getProductInfo();
        if(productInfo == null){
            return null;
        }
        return productInfo.get("prodInstCode");
    }

    private String getUrlParamsByMap(Map<String, String> map) {
        if (map == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Values are not encoded here and a null value is written as the text null; the order
            // follows HashMap iteration, for example appId=&entityId=x.
            sb.append(entry.getKey() + "=" + entry.getValue());
            sb.append("&");
        }
        String  s = sb.toString();
        // Drops the trailing separator, so an empty map gives an empty string.
        if (s.endsWith("&")) {
            s = StringUtils.substringBeforeLast(s, "&");
        }
        return s;
    }

}
