/*
 * Fills the "getting started" help panel of an app with knowledge-base results, one category per
 * request. After data binding, a first search for introduction courses runs; when it does not
 * report errcode 1 or 2, five client callbacks are scheduled, and each callback runs the search
 * for one tab. Every search goes through the same method, which builds one set of search
 * parameters, adjusts the type and label for the requested category, and turns the JSON reply into
 * maps the front end reads. Each result list is pushed to the "appstartedap" control through its
 * "setHelpCenterData" method.
 */
package kd.bos.sysint.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.control.AppStarted;
import kd.bos.ext.form.control.events.AppStartedListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.sysint.servicehelper.KnowledgeServiceHelper;
import kd.bos.sysint.servicehelper.constant.LocationConst;
import kd.bos.sysint.servicehelper.dto.KnowledgeSearchParams;

public class AppStartedFormPlugin extends AbstractFormPlugin implements AppStartedListener {
    private static Log logger = LogFactory.getLog(AppStartedFormPlugin.class);

    static String CUSTOMPARAMETERS = "customparameters";
    /**
     * These five names serve as client callback names, as tab titles passed to getHelpInfo, and as
     * the first part of the label sent to the knowledge search.
     */
    private static final String APPINTRODUCTION = "AppIntroduction"; // 应用介绍
    private static final String OPERATINGGUIDE = "OperatingGuide"; // 操作指引
    private static final String HOTISSUES = "HotIssues"; // 热门问题
    private static final String ADVANCEDSKILLS = "AdvancedSkills"; // 高级技巧
    private static final String NEWFEATURES = "NewFeatures"; // 新特性
    private static final String BOS_SYSINTEG_FORMPLUGIN = "bos-sysinteg-formplugin";
    /**
     * Used as a key both when reading the search service's JSON reply and in the maps handed to
     * the control.
     */
    private static final String ERRCODE = "errcode";
    private static final String ARTICLE = "Article";

    // 出参
    private static final String DESCRIPTION = "description";
    private static final String CONTENT = "content";
    private static final String ISRECOMMEND = "isRecommend";

    @Override
    public void initialize() {
        super.initialize();
        AppStarted appstarted = getControl("appstartedap");
        appstarted.addGetMoreListener(this);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (APPINTRODUCTION.equals(e.getName())) {
            getHelpInfo(APPINTRODUCTION);
        } else if (OPERATINGGUIDE.equals(e.getName())) {
            getHelpInfo(OPERATINGGUIDE);
        } else if (HOTISSUES.equals(e.getName())) {
            getHelpInfo(HOTISSUES);
        } else if (ADVANCEDSKILLS.equals(e.getName())) {
            getHelpInfo(ADVANCEDSKILLS);
        } else if (NEWFEATURES.equals(e.getName())) {
            getHelpInfo(NEWFEATURES);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The first search runs synchronously during binding; the tab searches are deferred to
        // client callbacks so the intro panel can be sent before they run.
        super.afterBindData(e);
        // 首次查看应用介绍
        boolean isContinue = getHelpInfo("AppIntroCourse");
        // 各标签请求
        if (isContinue) {
            // The delays rise from 100 to 500 in steps of 100, so the tabs are requested one after
            // another rather than all at once.
            getView().addClientCallBack(APPINTRODUCTION, 100);
            getView().addClientCallBack(OPERATINGGUIDE, 200);
            getView().addClientCallBack(HOTISSUES, 300);
            getView().addClientCallBack(ADVANCEDSKILLS, 400);
            getView().addClientCallBack(NEWFEATURES, 500);
        }
    }

    /*
     * 获取对应类型的帮助信息
     */
    private boolean getHelpInfo(String title) {
        // Runs one knowledge search for the given category and pushes the parsed result to the
        // client control. The return value is false only for the "AppIntroCourse" call when its
        // parsed result has errcode "1" or "2"; every other call returns true.
        IFormView view = this.getView();
        boolean isContinue = true; // 是否需要继续请求
        List<Map> response = new ArrayList<Map>();
        // 查询条件
        String startedLabel = "GettingStarted"; // 场景标签
        // Defaults to all three content types, five results, first page. OperatingGuide, HotIssues
        // and AdvancedSkills keep this; the other branches narrow it.
        String type = "Article,Question,Course"; // 发布内容
        String module = view.getFormShowParameter().getAppId(); // 模块
        // The cloud number comes from the app that opened the form, so the search is scoped to
        // that app's cloud and module, as restrictIn lists.
        String domain = AppMetadataCache.getAppInfo(module).getCloudNum(); // 云
        String bizentity = ""; // 实体领域
        String label = APPINTRODUCTION; // 标签
        String labelName = ResManager.loadKDString("应用介绍", "AppStartedFormPlugin_0", BOS_SYSINTEG_FORMPLUGIN);
        String restrictIn = "domain,module,label";
        String content = "";
        String authcode = "";
        String searchScope = "knowledge";
        int page = 1;
        int pageSize = 5;
        Boolean allowHtml = false;
        // 构建对象
        KnowledgeSearchParams searchParams = new KnowledgeSearchParams(type, domain, module, bizentity, label + "," + startedLabel, restrictIn, content, authcode,
                page, pageSize, allowHtml, searchScope);
        // 系统位置
        searchParams.setLocation(LocationConst.APP_HELP.code());
        // 判断是否是首次进入
        if ("AppIntroCourse".equals(title)) {

            // The first call asks only for courses, while the later AppIntroduction tab call asks
            // only for articles under the same label.
            searchParams.setType("Course");
            String appIntResponse = KnowledgeServiceHelper.knowledgeSearch(searchParams);
            Map<String, Object> appIntJason = parse(APPINTRODUCTION, labelName, appIntResponse, module);

            // The errcode here is the one copied by parse, which also sets "1" when parsing
            // throws, so a failed parse stops the tab requests too.
            if ("1".equals(appIntJason.get(ERRCODE)) || "2".equals(appIntJason.get(ERRCODE))) {
                isContinue = false;
            }
            // For the first call the list holds three maps, in order: the course results, the
            // current user's name under code "user", and the app's localized name under code
            // "appname".
            response.add(appIntJason);

            // 动态实体
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
            // 拼装用户对象
            Map<String, Object> userMap = new HashMap<String, Object>();
            userMap.put("code", "user");
            userMap.put("name", user.get("name"));

            response.add(userMap);
            // 拼装应用的名字
            Map<String, Object> appMap = new HashMap<String, Object>();
            appMap.put("code", "appname");
            AppInfo appInfo = AppMetadataCache.getAppInfo(module);
            String appname = appInfo.getName().getLocaleValue();
            appMap.put("name", appname);
            response.add(appMap);
        } else if (APPINTRODUCTION.equals(title)) {
            label = APPINTRODUCTION;
            searchParams.setType(ARTICLE);
            searchParams.setLabel(label + "," + startedLabel);
            String appArticleResponse = KnowledgeServiceHelper.knowledgeSearch(searchParams);
            // This result is tagged "AppArticle" rather than the tab's own label, so it is told
            // apart from the course results sent under "AppIntroduction".
            Map<String, Object> appArticleJason = parse("AppArticle", ResManager.loadKDString("应用文章", "AppStartedFormPlugin_1", BOS_SYSINTEG_FORMPLUGIN),
                    appArticleResponse, module);

            response.add(appArticleJason);
        } else if (OPERATINGGUIDE.equals(title)) {
            label = OPERATINGGUIDE;
            labelName = ResManager.loadKDString("操作指引", "AppStartedFormPlugin_2", BOS_SYSINTEG_FORMPLUGIN);
            searchParams.setLabel(label + "," + startedLabel);
            String opInstResponse = KnowledgeServiceHelper.knowledgeSearch(searchParams);
            Map<String, Object> opInstJason = parse(label, labelName, opInstResponse, module);
            response.add(opInstJason);
        } else if (HOTISSUES.equals(title)) {
            label = HOTISSUES;
            labelName = ResManager.loadKDString("热门问题", "AppStartedFormPlugin_3", BOS_SYSINTEG_FORMPLUGIN);
            searchParams.setLabel(label + "," + startedLabel);
            String hotIssuesResponse = KnowledgeServiceHelper.knowledgeSearch(searchParams);
            Map<String, Object> hotIssuesJason = parse(label, labelName, hotIssuesResponse, module);
            response.add(hotIssuesJason);
        } else if (ADVANCEDSKILLS.equals(title)) {
            label = ADVANCEDSKILLS;
            labelName = ResManager.loadKDString("高级技巧", "AppStartedFormPlugin_4", BOS_SYSINTEG_FORMPLUGIN);
            searchParams.setLabel(label + "," + startedLabel);
            String advancedSkillsResponse = KnowledgeServiceHelper.knowledgeSearch(searchParams);
            Map<String, Object> advancedSkillsJason = parse(label, labelName, advancedSkillsResponse, module);
            response.add(advancedSkillsJason);
        } else if (NEWFEATURES.equals(title)) {
            label = NEWFEATURES;
            labelName = ResManager.loadKDString("新特性", "AppStartedFormPlugin_5", BOS_SYSINTEG_FORMPLUGIN);
            searchParams.setLabel(label + "," + startedLabel);
            // New features, like the AppIntroduction tab, are limited to articles.
            searchParams.setType(ARTICLE);
            String newFeaturesResponse = KnowledgeServiceHelper.knowledgeSearch(searchParams);
            Map<String, Object> newFeaturesJason = parse(label, labelName, newFeaturesResponse, module);
            response.add(newFeaturesJason);
        }


        // Every call sends its list, even when no branch matched and the list is empty.
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("appstartedap", "setHelpCenterData", new Object[]{response});
        return isContinue;
    }

    /**
     * 接收知识数据接口请求，并解析json
     * 应用介绍/操作指引/...
     */
    private Map<String, Object> parse(String label, String labelName, String source, String moudle) {
        // Converts one search reply into a map with errcode, description, category, code, the item
        // list under "content", and an optional "url" for the more-results page. The map starts as
        // a success with errcode "0"; any exception while reading the reply is logged and turns it
        // into errcode "1" with the exception message.
        Map<String, Object> response = new HashMap<String, Object>();
        response.put(ERRCODE, "0");
        response.put(DESCRIPTION, "");
        response.put("category", labelName); // 标签类别
        response.put("code", label); // 标签编码

        // 获取云编码
        String cloudNumber = AppMetadataCache.getAppInfo(moudle).getCloudNum();
        List contentList = new ArrayList<>(); // 内容

        Map<String, Object> content = null; // 每条内容
        try {
            JSONObject jason = (JSONObject) JSON.parse(source);
            String errcode = jason.getString("errcode"); // 返回码
            String description = jason.getString("description"); // 错误描述
            String moreUrl = jason.get("moreUrl").toString(); // 更多url
            // For errcode "1" or "2" the service's code and description are copied and the map is
            // returned without "content" or "url".
            if ("1".equals(errcode) || "2".equals(errcode)) {
                response.put(ERRCODE, errcode);
                response.put(DESCRIPTION, description);
                return response;
            }
            JSONArray contentJason = (JSONArray) jason.get(CONTENT);
            JSONObject eachContentJason = null;
            String title = null; // 标题
            String contentTxt = null; // 内容
            String type = null; // 类型
            String publishTime = null; // 发布时间
            Integer views = null; // 浏览量
            Integer like = null; // 点赞量
            Integer comments = null; // 评论量
            String url = null;
            Integer isKnowledge = null;
            Boolean isRecommend = null;
            String picPath = null;


            for (Object eachContent : contentJason.toArray()) {
                eachContentJason = (JSONObject) eachContent;
                title = (String) eachContentJason.get("title");
                contentTxt = (String) eachContentJason.get("content");
                type = (String) eachContentJason.get("entity-type");
                if (eachContentJason.get("createdAt") != null) {
                    publishTime = eachContentJason.get("createdAt").toString();
                }
                // Counts are taken as they come, except likes: a missing "supports" value becomes
                // 0.
                views = (Integer) eachContentJason.get("views");
                like = (Integer) eachContentJason.get("supports");
                if (like == null) {
                    like = 0;
                }
                comments = (Integer) eachContentJason.get("comments");
                // 跳转url
                url = (String) eachContentJason.get("entityUrl");
                isKnowledge = (Integer) eachContentJason.get("isKnowledge");
                isRecommend = (Boolean) eachContentJason.getBoolean("isRecommend");
                picPath = (String) eachContentJason.get("picPath");

                content = new HashMap<String, Object>();
                content.put("title", title);
                // Missing body text is sent as an empty string so the client always gets a string.
                if (contentTxt == null) {
                    contentTxt = "";
                }
                content.put("content", contentTxt);
                content.put("publishTime", publishTime);
                content.put("like", like);
                content.put("views", views);
                content.put("comments", comments);
                content.put("picPath", picPath);
                content.put("type", type); // 后端返回的type
                // 额外传一个显示用的类型名称给前端
                switch (type) {
                    case "Question": // 问答
                        content.put("typeName", ResManager.loadKDString("问答", "AppStartedFormPlugin_6", BOS_SYSINTEG_FORMPLUGIN));
                        break;
                    case "Article": // 文章
                        content.put("typeName", ResManager.loadKDString("文章", "AppStartedFormPlugin_7", BOS_SYSINTEG_FORMPLUGIN));
                        break;
                    default:
                        break;
                }
                // 是否是精品推荐
                if (isRecommend != null && isRecommend == true) {
                    content.put("isRecommend", 1);
                } else {
                    content.put("isRecommend", 0);
                }
                content.put("isKnowledge", isKnowledge);
                content.put("url", url);
                contentList.add(content);
            }
            // 添加显示更多页面的url
            if (StringUtils.isNotEmpty(moreUrl)) {
                // Example: with moreUrl "M", product id 7, cloud "C", module "X" and label
                // "HotIssues", the url is "M?productId=7&domain=C&module=X&labels=HotIssues". Only
                // the tab label goes in, not the scene label.
                int produceId = KnowledgeServiceHelper.getProductId();
                StringBuilder sb = new StringBuilder();
                sb.append(moreUrl).append("?productId=").append(produceId).append("&domain=").append(cloudNumber)
                        .append("&module=").append(moudle).append("&labels=").append(label);
                response.put("url", sb.toString()); // 更多url
            }
            response.put(CONTENT, contentList);
        } catch (Exception e) {
            logger.error(e);
            response.put(ERRCODE, "1");
            response.put(DESCRIPTION, e.getMessage());
        }
        return response;
    }


}
