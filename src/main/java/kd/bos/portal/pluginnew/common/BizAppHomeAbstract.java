/*
 * Builds the help and knowledge panel for a business form. knowledgeSearch reads the app id and
 * its cloud number from the view the subclass supplies, and it also uses the subclass's bill form
 * id. It sends one search of up to 50 knowledge items restricted to domain, module and bizentity.
 * It then turns the JSON reply into a list of typed entries and hands that list to the subclass's
 * showHotQuestion. Other helpers pick a knowledge-atlas address from the license mode, check the
 * active tab, and read the first special-knowledge link.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.VersionService;
import kd.bos.service.ServiceFactory;
import kd.bos.sysint.servicehelper.KnowledgeServiceHelper;
import kd.bos.sysint.servicehelper.constant.LocationConst;
import kd.bos.sysint.servicehelper.dto.KnowledgeSearchParams;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.RevProxyUtil;

public abstract class BizAppHomeAbstract extends AbstractFormPlugin {

    protected static Log logger = LogFactory.getLog(BizAppHomeAbstract.class);
    protected static ThreadPool threadPool = ThreadPools.newCachedThreadPool("helpinfo");
    private static final String TYPE_NAME = "typeName";
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String TITLE = "title";
    private static final String CCS_ATLAS_URL = "https://community.example/knowledge/atlas?productLineId=2";
    private static final String COSMIC_ATLAS_URL = "https://devportal.example/knowledge/atlas?productLineId=29";

    /**
     * 展示热门问答
     * @param resultObject
     * @param entityUrl
     */
    protected abstract void showHotQuestion(Object resultObject, String entityUrl);

    /**
     * 根据知识搜索url返回信息，并在前台展示
     */
    protected void knowledgeSearch() {

        // 获取基础单据标识
        String billFormId = getBillFormId();

        // 正式版知识图谱URL
        String entityUrl = null;

        String module = "";
        String domain = "";
        String type = "";

        IFormView view = getCurrentView();
        // Without a view, module and domain go into the search as empty strings.
        if (view != null) {
            module = view.getFormShowParameter().getAppId();
            domain = AppMetadataCache.getAppInfo(module).getCloudNum();
        }
        String bizentity = billFormId == null ? "" : billFormId;
        String label = "";
        String restrictIn = "domain,module,bizentity";
        String authcode = "";
        String searchScope = "knowledge";
        int page = 1;
        int pageSize = 50;
        KnowledgeSearchParams searchParams = new KnowledgeSearchParams(type, domain, module, bizentity, label,
                restrictIn, "", authcode, page, pageSize, true, searchScope);
        searchParams.setLocation(LocationConst.PAGE_HELP.code());

        String knowledgeSource = KnowledgeServiceHelper.knowledgeSearch(searchParams);
        Object result;

        // 展示问答数据到页面
        try {
            JSONObject jason = (JSONObject) JSON.parse(knowledgeSource);
            // Both totalPages and moreUrl must be in the reply. If either is missing, the
            // resulting exception is caught below and the raw reply is passed on instead.
            int totalPages = Integer.parseInt(jason.get("totalPages").toString());
            String moreUrl = jason.get("moreUrl").toString();
            // totalPages only sizes the list. Just the first page is added, so parse sees a single
            // source. A negative totalPages throws here and also falls back to the raw reply.
            List<String> sources = new ArrayList<>(totalPages);
            sources.add(knowledgeSource);
            Map<String, Object> parseResult = this.parse(sources);
            // A non-empty moreUrl gets productId, domain and module appended, using the separator
            // RevProxyUtil gives for that URL. For example, "productId=7&domain=D&module=M"; the
            // key order follows the HashMap.
            if (!"".equals(moreUrl)) {
                int produceId = KnowledgeServiceHelper.getProductId();
                Map<String, Object> params = new HashMap<>();
                params.put("productId", produceId);
                params.put("domain", searchParams.getDomain());
                params.put("module", searchParams.getModule());
                String destUrl = getUrlParamsByMap(params);
                parseResult.put("moreUrl", moreUrl + RevProxyUtil.getHttpParamCollectFlag(moreUrl) + destUrl);
            }
            result = parseResult;
        } catch (Exception e) {
            logger.error("getHelpInfo error", e);
            // Fallback that gives the page the reply as a plain map. If the reply is not JSON at
            // all, this parse throws out of the method.
            result = JSON.parseObject(knowledgeSource, Map.class);
        }
        // 根据单据标识识别展示不同的前台页面
        showHotQuestion(result, entityUrl);
    }

    /**
     * 返回当前视图
     */
    protected abstract IFormView getCurrentView();

    /**
     * 返回动态单据标识
     */
    protected abstract String getBillFormId();

    /**
     * Only license mode type 3 yields an address. A version count below 2 picks the
     * developer-portal atlas; otherwise it picks the community atlas. Any other mode returns null.
     */
    private String getEntityUrl() {
        // 正式版知识图谱URL
        String entityUrl = null;
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        if (modelType == 3) {
            int count = VersionService.getVersionCount();
            if (count < 2) {
                entityUrl = COSMIC_ATLAS_URL;
            } else {
                entityUrl = CCS_ATLAS_URL;
            }
        }
        return entityUrl;
    }

    /**
     * True only when the "tabap" tab control exists and its current tab is "tabpageap".
     */
    private boolean isHomepage() {
        Tab appTab = this.getView().getControl("tabap");
        if (appTab != null) {
            String currentTab = appTab.getCurrentTab();
            return "tabpageap".equals(currentTab);
        }
        return false;
    }

    /**
     * 根据返回的内容，解析内容，返回构建的结果页信息
     *
     * @param sources
     * @return
     */
    private Map<String, Object> parse(List<String> sources) {
        Map<String, Object> response = new HashMap<>();
        List<Map<String, Object>> contentList = new ArrayList<>();
        // Each source is parsed on its own. A malformed source is logged and skipped, but entries
        // already taken from it stay in the list.
        for (String source : sources) {
            try {
                JSONObject jason = (JSONObject) JSON.parse(source);
                JSONArray contentJason = (JSONArray)jason.get("content");
                for (Object eachContent : contentJason.toArray()) {
                    JSONObject eachContentJason = (JSONObject)eachContent;
                    String title = (String)eachContentJason.get(TITLE);
                    String url = (String)eachContentJason.get("entityUrl");
                    // A missing entity-type throws here and ends processing of the rest of that
                    // source.
                    String entityType = eachContentJason.get("entity-type").toString();
                    Map<String, Object> content = new HashMap<>();
                    content.put("type", entityType);
                    // Question, Article and Course get a localized typeName. LearningCourse is
                    // folded into type "Course". Any other type keeps its raw type and gets no
                    // typeName.
                    switch (entityType) {
                        case "Question":
                            content.put(TYPE_NAME, ResManager.loadKDString("问答", "BizAppHomePlugin_11", BOS_PORTAL_PLUGIN));
                            break;
                        case "Article":
                            content.put(TYPE_NAME, ResManager.loadKDString("知识", "BizAppHomePlugin_12", BOS_PORTAL_PLUGIN));
                            break;
                        case "Course":
                        case "LearningCourse":
                            content.put("type", "Course");
                            content.put(TYPE_NAME, ResManager.loadKDString("课程", "BizAppHomePlugin_13", BOS_PORTAL_PLUGIN));
                            break;
                        default:
                    }
                    content.put(TITLE, title);
                    content.put("url", url);
                    contentList.add(content);
                }
            } catch (Exception e){
                logger.error(e);
            }
        }
        response.put("list", contentList);
        // errcode is "0" when at least one entry was collected and "1" when the list is empty.
        if (contentList.size() > 0){
            response.put("errcode", "0");
        } else {
            response.put("errcode", "1");
        }
        response.put("description", "");
        return response;
    }

    /**
     * Joins the entries as key=value pairs separated by "&", with no URL encoding. A null or empty
     * map gives "". For example, {a=1, b=2} becomes "a=1&b=2" once the trailing "&" is removed.
     */
    private String getUrlParamsByMap(Map<String, Object> map) {
        if (map == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            sb.append("&");
        }
        String s = sb.toString();
        if (s.endsWith("&")) {
            s = StringUtils.substringBeforeLast(s, "&");
        }
        return s;
    }

    /**
     * Returns the entityUrl of the first content item only when errorCode is 0 and content is
     * non-empty. It returns null for any other code, for empty content, or for any parse failure,
     * which is logged.
     */
    protected String getKnowledgeSpecial(KnowledgeSearchParams searchParams) {
        String response = KnowledgeServiceHelper.getKnowledgeSpecial(searchParams);
        String entityUrl = null;
        try {
            JSONObject jason = (JSONObject) JSON.parse(response);
            int errorCode = Integer.parseInt(jason.get("errorCode").toString());
            if (errorCode == 0) {
                JSONObject data = (JSONObject) jason.get("data");
                JSONArray content = (JSONArray) data.get("content");
                if (content.size() > 0) {
                    JSONObject result = (JSONObject) content.get(0);
                    entityUrl = result.get("entityUrl").toString();
                }
            }
        } catch (Exception e) {
            logger.error("BizAppHomePlugin--getKnowledgeSpecial error", e);
        }
        return entityUrl;
    }
}
