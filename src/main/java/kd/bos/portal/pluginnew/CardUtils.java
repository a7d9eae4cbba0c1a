/*
 * Loads, saves and resolves the layout schemes behind portal home pages that are built from grid
 * cards. Each page gets one of three page types (main, app or custom) from its view, and that type
 * chooses the filters used against portal_scheme and its relation tables. convertModeType further
 * narrows every scheme by the current license mode. On save, saveMainPageInfo runs
 * saveMainPageLayout and then saveMainPageAllCardConfig in one transaction, and multilingual card
 * titles move out of the JSON config into locale columns. On load, loadAllMainPageCardConfig moves
 * those titles back into the config. The instance methods depend on the view, page cache, model
 * and logger from the four-argument constructor; the static helpers cover share and default
 * schemes, pluggable card filters and placement of new cards.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.AdminType;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountRst;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.bos.portal.util.BillCountCardUtils;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * pc 首页辅助工具类
 */
public class CardUtils {

    /**
     * Custom-parameter key under which showModifyCaptionForm passes the card's title string to the
     * caption dialog.
     */
    public static final String CARD_NAME = "groupname";
    public final static String EVENT_RTN_ADDCARD = "event_rtn_addcard";

    // 数据库记录的cardid
    public final static String CARDINDEX_QUICKLAUNCH = "1"; // 快捷应用
    public final static String CARDINDEX_BILLSTATSCONFIG = "2"; // 单据统计卡片
    public final static String CARDINDEX_BILLSTATS_LIST = "3"; // 多项单据统计卡片
    public final static String CARDINDEX_YZJ_SUBSCRIBE_CONFIG = "4";// 云之家常用卡片
    public final static String CARDINDEX_MSGCENTER = "5"; // 消息中心
    public final static String CARDINDEX_QING_CONFIG = "6"; // 轻分析首页
    public final static String CARDINDEX_CUSTOM_CONFIG = "7";
    public static final String CARDINDEX_USERCENTER_CONFIG = "8";// 用户中心卡片

    public final static String PAGETYPE_MAINPAGE = "main"; // 主页页面类型
    public final static String PAGETYPE_APP = "app"; // 应用首页页面类型
    public final static String PAGETYPE_CUSTOM_MAINPAGE = "main_";
    public final static String PAGETYPE_CUSTOM = "custom";// 自定义栅格布局
    public final static String CONFIG = "config"; // 默认数据库存储config
    public final static String SCHEME = "scheme."; // scheme
    public final static String SCHEME1 = "scheme";
    public final static String PROTAL_SCHEME_GROUP_REL = "protal_scheme_group_rel";//用户组关联表
    public final static String ID_DESC = "id desc";
    public final static String ZH_CN = "zh_CN";
    public final static String EN_US = "en_US";
    public final static String NUMTITLE = "numtitle";
    public final static String CARD_UTILS_3 = "CardUtils_3";
    public final static String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    public final static String FILTERSCHEMA = "filterschema";
    public final static String ENTITYID = "entityid";
    public final static String FORM_SERVICE = "FormService";

    /**
     * Set only by the four-argument constructor. getBillCountRst returns null while any of them is
     * null, and saveMainPageInfo and saveMainPageLayout dereference the view, page cache and
     * logger directly.
     */
    private IFormView iFormView = null;
    private IPageCache iPageCache = null;
    private IDataModel iDataModel = null;
    private Log logger = null;

    /**
     * Page-cache keys: saveMainPageInfo writes the saved scheme id and type under the first two,
     * and getNewLayout keeps the last grid layout it read under the third.
     */
    public final static String PGCACHE_CURRENT_SCHEME = "pgCache_currentScheme";
    public final static String PGCACHE_CURRENT_SCHEME_TYPE = "pgCache_currentSchemeType";
    public final static String PGCACHE_GRID_LAYOUT = "pgCache_grid_layout";
    // 字段引用前缀，如 f:customname
    public final static String PREFIX_FIELD = "f:";
    /**
     * Page-cache key holding a JSON array of menu ids, read by getCurShowableMenuList and written
     * by setCurShowableMenuList.
     */
    public static final String SHOWABLE_MENULIST = "childMenuList";
    /**
     * Holds the same key that showCardInGridContainer falls back to when no container key is
     * given.
     */
    public static final String CTRL_GRIDCONTAINER = "gridcontainerap";

    private static Log log = LogFactory.getLog(CardUtils.class);

    /**
     * Leaves every instance field null, so the bill count methods return null; only the static
     * helpers are usable from an object built this way.
     */
    public CardUtils() {
    }

    /**
     * The four values are kept for the instance methods, which pass them on to BillCountCardUtils
     * or use them to read the page and show notifications.
     */
    public CardUtils(IFormView pFormView, IPageCache pPageCache, IDataModel pDataModel, Log plogger) {
        iFormView = pFormView;
        iPageCache = pPageCache;
        iDataModel = pDataModel;
        logger = plogger;
    }

    /**
     * Returns true only when the scheme row exists and its creator id equals userId. A null
     * schemeId, a missing row or any exception (which is logged) gives false, and so does a null
     * userId, because equals on a null argument is false.
     */
    public static boolean checkCurSchemeOwner(Long userId, Long schemeId) {
        if (schemeId != null) {
            try {
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme", "id,creator");
                if (schemeObj == null) {
                    return false;
                }

                DynamicObject userDynamicObject = schemeObj.getDynamicObject("creator");
                Long creatorId = userDynamicObject.getLong("id");
                // 当前登录用户与方案的创建者是同一人
                if (creatorId.equals(userId)) {
                    return true;
                }
            } catch (Exception e) {
                log.error("checkCurSchemeOwner error", e);
            }
        }

        return false;
    }

    /**
     * 判断当前方案是否可以编辑。 有schemeId且方案不可编辑的情况下，返回false，其它情况下（schemeId为空或者可编辑）返回true
     *
     * @param schemeId
     * @param view
     */
    public static boolean checkCurSchemeCustomable(String schemeId, IFormView view) {
        // 有schemeId
        if (StringUtils.isNotEmpty(schemeId)) {
            // A non-numeric schemeId makes Long.parseLong throw, so it lands in the catch and
            // shows the possibly-deleted error. A row that is missing or has isedit false falls
            // through to the tip below. An empty schemeId skips the database and returns true.
            try {
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(schemeId),
                        "portal_scheme", "id,isedit");
                if (schemeObj != null && schemeObj.getBoolean("isedit")) {
                    return true;
                }
            } catch (Exception e) {
                view.showErrorNotification(ResManager.loadKDString("当前方案可能已被删除，请刷新界面。", "CardUtils_0",
                        BOS_PORTAL_PLUGIN, new Object[0]));
                return false;
            }
            // Reached when no row was found or its isedit flag is false; the method returns false
            // in both cases.
            view.showTipNotification(ResManager.loadKDString("当前方案不支持个性修改。", "CardUtils_1",
                    BOS_PORTAL_PLUGIN, new Object[0]));
            return false;
        }
        // 没有schemeId
        else {
            return true;
        }
    }

    /**
     * 判断当前方案是否可以编辑。 有schemeId、且方案不为预置方案、且已校验过权限或当前用户有修改方案权限的情况下，返回true
     *
     * @param schemeId
     * @param view
     */
    public static boolean checkCurSchemeEditable(String schemeId, IFormView view, boolean hasCheckPerm) {
        // The user id is parsed from the request context up front; it is used only by
        // checkHasModifySchemeRight.
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        // 有schemeId
        if (StringUtils.isNotEmpty(schemeId)) {
            // Returns true only when the row loads, is not preset, and either the caller has
            // already checked permission or checkHasModifySchemeRight passes. Every other path
            // with a scheme id ends at the preset tip; after an exception the deleted-scheme error
            // is shown first and then this tip as well.
            try {
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(schemeId),
                        "portal_scheme", "id,ispreset");

                // 是否预置方案
                boolean isPreset = schemeObj.getBoolean("ispreset");
                if (schemeObj != null && !isPreset) {
                    if (hasCheckPerm) {
                        return true;
                    }
                    if (checkHasModifySchemeRight(userId)) {
                        return true;
                    }
                }

            } catch (Exception e) {
                view.showErrorNotification(ResManager.loadKDString("当前方案可能已被删除，请刷新界面。", "CardUtils_0",
                        BOS_PORTAL_PLUGIN, new Object[0]));
            }
            view.showTipNotification(ResManager.loadKDString("当前方案为预置方案，不可修改。", "CardUtils_2",
                    BOS_PORTAL_PLUGIN, new Object[0]));
        }

        // An empty schemeId returns false without any notification, the opposite of
        // checkCurSchemeCustomable, which returns true in that case.
        return false;
    }

    /**
     * 加载主页的所有卡片配置信息（对多语言的处理）
     *
     * @param mainPageLayoutId
     *            主页方案id
     * @return 主页卡片配置
     */
    public static DynamicObject[] loadAllMainPageCardConfig(Long mainPageLayoutId) {
        // cardtitle and customname are loaded with config because replaceSomeCardConfigForLangLoad
        // copies the customname locale values back into the JSON config.
        String selFields = "id,cardid,config,cardtype,cardtitle,customname";
        DynamicObject[] mainPageCardConfigs = BusinessDataServiceHelper.load("bos_mainpagecardconfig", selFields,
                new QFilter[]{new QFilter("mainpagelayout", "=", mainPageLayoutId)});
        // 清除重复卡片
        if (mainPageCardConfigs == null || mainPageCardConfigs.length == 0) {
            return mainPageCardConfigs;
        }

        // Keeps one row per cardid, choosing the largest id. For example, rows (id 5, card A), (id
        // 9, card A) and (id 7, card B) leave id 9 for A and id 7 for B. The returned order
        // follows HashMap iteration and is therefore unspecified.
        Map<String, DynamicObject> validCardConfigMap = new HashMap<String, DynamicObject>();

        // Null array elements are skipped, so they never create a map entry.
        for (DynamicObject curDObj : mainPageCardConfigs) {
            if (curDObj != null) {
                String cardId = curDObj.getString("cardid");
                DynamicObject cardConfigDObj = validCardConfigMap.get(cardId);
                if (cardConfigDObj == null) {
                    validCardConfigMap.put(cardId, curDObj);
                } else {
                    Long inMapCardConfigId = cardConfigDObj.getLong("id");
                    Long curCardConfigId = curDObj.getLong("id");
                    // 如果map中存的记录id比当前要小，则丢弃并重新放入当前的
                    if (inMapCardConfigId < curCardConfigId) {
                        validCardConfigMap.put(cardId, curDObj);
                    }
                }
            }
        }
        Collection<DynamicObject> validCardConfigDObjs = validCardConfigMap.values();
        // The map is empty here only when every loaded element was null.
        if (CollectionUtils.isEmpty(validCardConfigDObjs)) {
            return new DynamicObject[0];
        }

        // Changes each loaded object in place: a numtitle placeholder in its config becomes the
        // locale text taken from customname.
        for (DynamicObject dObj : validCardConfigDObjs) {
            replaceSomeCardConfigForLangLoad(dObj);
        }

        // 返回
        return validCardConfigDObjs.toArray(new DynamicObject[0]);
    }

    /**
     * Parses the layout JSON array and collects each element's "i" property as a long, keeping
     * order and duplicates. For example, [{"i":"12"},{"i":"abc"},{"x":3}] gives [12]: the
     * non-numeric and missing ids are skipped. An empty layout gives an empty list, and each array
     * element must be a JSON object or the cast throws.
     */
    public static List<Long> getCardIdsFromLayout(String layout) {
        List<Long> cardIdList = new ArrayList<Long>();

        if (StringUtils.isEmpty(layout)) {
            return cardIdList;
        }

        JSONArray jsonArr = JSON.parseArray(layout);
        for (Object object : jsonArr) {
            JSONObject jsonObj = (JSONObject) object;
            String cardId = jsonObj.getString("i");
            if (StringUtils.isEmpty(cardId)) {
                continue;
            }
            long lCardId = 0;
            try {
                lCardId = Long.parseLong(cardId);
            } catch (Exception e) {
                continue;
            }
            cardIdList.add(lCardId);
        }

        return cardIdList;
    }

    /***
     * 返回登陆账套的最高管理员用户id
     *
     * @return
     */
    public static long getSuperAdmin() {
        // Looks in perm_admin for rows with type 10 and the Administrator admin type. The first
        // loaded row wins, and because no sort order is given, which row comes first is not fixed.
        // -1 is returned when nothing matches.
        QFilter[] filter = null;
        filter = new QFilter[]{new QFilter("type", "=", 10),
                new QFilter("admintype", "=", AdminType.Administrator)};

        DynamicObject[] userObjects = null;
        userObjects = BusinessDataServiceHelper.load("perm_admin", "user", filter);

        if (userObjects.length > 0) {
            return userObjects[0].getLong("user_id");
        }

        // 查询超级管理员没有成功，返回无效id
        return -1;
    }

    /**
     * Loads only the id field through loadScheme and unwraps it; null means no enabled scheme
     * matched.
     */
    public static Long loadSchemeId(SchemeType schemeType, Long userId, boolean isMainPage, IFormView view) {
        String selFields = "id";
        DynamicObject schemeObj = loadScheme(schemeType, userId, selFields, isMainPage, view);
        if (schemeObj != null) {
            return schemeObj.getLong("id");
        }

        return null;
    }

    /**
     * 从主页视角获取到当前应用标识
     *
     * @param view
     * @return
     */
    public static String getAppIdFromView(IFormView view) {
        // The show parameter's app id is used first, then the "appid" custom parameter. When the
        // app cache knows the value, the app's id replaces it; otherwise the raw value is returned
        // as is. Null when both sources are empty.
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId)) {
            appId = (String) view.getFormShowParameter().getCustomParam("appid");
        }

        // Stays null when neither source has a value, and loadScheme then filters bizapp against
        // null.
        String bizAppId = null;
        if (StringUtils.isNotEmpty(appId)) {
            AppInfo app = AppMetadataCache.getAppInfo(appId);
            if (app != null) {
                bizAppId = app.getId();
            } else {
                bizAppId = appId;
            }
        }
        return bizAppId;
    }

    /**
     * 从portal_scheme中加载主页的方案，通过selFields控制查询字段
     */
    public static DynamicObject loadScheme(SchemeType schemeType, Long userId, String selFields, boolean isMainPage,
                                           IFormView view) {
        // Same lookup with no extra filters.
        return loadScheme(schemeType, userId, selFields, null, isMainPage, view);
    }

    /**
     * Builds the filters: schemetype always; creator only for user schemes; pagetype main when
     * isMainPage is set; otherwise bizapp for app pages and formnum for all other pages. enable
     * must be "1", and the caller's filters are appended at the end. The first matching
     * portal_scheme row is returned with only selFields loaded, or null.
     */
    public static DynamicObject loadScheme(SchemeType schemeType, Long userId, String selFields,
                                           List<QFilter> otherQFilters, boolean isMainPage, IFormView view) {
        QFilter[] arrQFilter = null;

        List<QFilter> qFilters = new ArrayList<QFilter>();

        if (isMainPage) {
            qFilters.add(new QFilter("schemetype", "=", schemeType.getValue()));
            qFilters.add(new QFilter("pagetype", "=", PAGETYPE_MAINPAGE));

            if (schemeType == SchemeType.UserScheme) {
                qFilters.add(new QFilter("creator", "=", userId));
            }
        } else {
            // Only the app page type is tested here, so any other type, main included, takes the
            // custom branch keyed on the view's entity id.
            String pageType = getPageType(view);
            if (PAGETYPE_APP.equals(pageType)) {
                String bizAppId = getAppIdFromView(view);

                qFilters.add(new QFilter("schemetype", "=", schemeType.getValue()));
                qFilters.add(new QFilter("bizapp", "=", bizAppId));
                qFilters.add(new QFilter("pagetype", "=", PAGETYPE_APP));

                if (schemeType == SchemeType.UserScheme) {
                    qFilters.add(new QFilter("creator", "=", userId));
                }
            } else {
                qFilters.add(new QFilter("schemetype", "=", schemeType.getValue()));
                qFilters.add(new QFilter("pagetype", "=", PAGETYPE_CUSTOM));
                // 格式例如：voucher_list gl_balance
                qFilters.add(new QFilter("formnum", "=", view.getEntityId()));

                if (schemeType == SchemeType.UserScheme) {
                    qFilters.add(new QFilter("creator", "=", userId));
                }
            }
        }

        // enable is compared to the string "1"; the other lookups in this class use "1" or Boolean
        // true for the same field.
        qFilters.add(new QFilter("enable", "=", "1"));

        // 追加调用方传入的其它过滤条件
        if (!CollectionUtils.isEmpty(otherQFilters)) {
            qFilters.addAll(otherQFilters);
        }

        arrQFilter = qFilters.toArray(new QFilter[0]);

        DynamicObject userMainPageLayout = null;

        userMainPageLayout = BusinessDataServiceHelper.loadSingle("portal_scheme", selFields, arrQFilter);

        return userMainPageLayout;
    }

    /**
     * 从portal_scheme中加载指定用户的主页布局
     *
     * @param userId 用户ID
     * @return 主页布局配置
     */
    @Deprecated
    public static DynamicObject loadMainPageLayout(Long userId, boolean isMainPage, IFormView view) {
        QFilter[] arrQFilter = null;

        // Filters on the scheme's user field without schemetype, creator, enable or license mode,
        // unlike loadScheme; the result carries id, layout, user and pagetype.
        if (isMainPage) {
            // 加载主页布局时，还需要加userid过滤，以确保加载到的是自己的
            arrQFilter = new QFilter[]{new QFilter("user", "=", userId), new QFilter("pagetype", "=", PAGETYPE_MAINPAGE)};
        } else {
            String pageType = getPageType(view);
            if (PAGETYPE_APP.equals(pageType)) {
                String bizAppId = getAppIdFromView(view);

                arrQFilter = new QFilter[]{new QFilter("user", "=", userId), new QFilter("bizapp", "=", bizAppId),
                        new QFilter("pagetype", "=", PAGETYPE_APP)};
            } else {
                // 加载自定义栅格布局主页布局
                arrQFilter = new QFilter[]{new QFilter("user", "=", userId), new QFilter("pagetype", "=", PAGETYPE_CUSTOM),
                        // 格式例如：voucher_list gl_balance
                        new QFilter("formnum", "=", view.getEntityId())};
            }
        }

        String selFields = "id,layout,user,pagetype";

        DynamicObject userMainPageLayout = null;

        userMainPageLayout = BusinessDataServiceHelper.loadSingle("portal_scheme", selFields, arrQFilter);

        return userMainPageLayout;
    }

    /**
     * 获取新增卡片时所在的layout
     *
     * @param layout 当前所有layout
     * @param width  宽度
     * @param height 高度
     * @return
     */
    public static HashMap<String, Object> getLayoutForNewCard(String layout, int width, int height) {
        List<Map<String, Object>> cardList;
        Map<String, Object> cardMap;
        // An empty layout returns a map with no x, y, w or h keys, and callers must handle that.
        if (StringUtils.isEmpty(layout)) {
            return new HashMap<String, Object>();
        }

        // The layout is a list of maps with integer x, y, w and h on a 12-column grid; any other
        // number type fails the Integer casts below.
        cardList = SerializationUtils.fromJsonString(layout, List.class);
        // maxRow grows to a card's top row, or to its bottom edge when that lies more than one row
        // lower. Cards {y0,h2} and {y1,h3}: the first sets maxRow 2 (0+2 > 1), the second sets 4
        // (1+3 > 3). A lone {y0,h1} leaves maxRow at 0.
        int maxRow = 0;

        cardMap = null;
        for (int i = 0; i < cardList.size(); i++) {
            cardMap = cardList.get(i);
            int y = (Integer) cardMap.get("y");
            int h = (Integer) cardMap.get("h");

            if (y > maxRow) {
                maxRow = y;
            }
            if (y + h > maxRow + 1) {
                maxRow = y + h;
            }
        }

        // Occupancy grid with maxRow+1 rows and 12 columns; a cell holds 1 when a card covers it.
        int[][] gridValue = new int[maxRow + 1][12];
        for (int y = 0; y < maxRow; y++) {
            for (int x = 0; x < 12; x++) {
                gridValue[y][x] = 0;
            }
        }

        // Each card must stay inside 12 columns (x+w ≤ 12) and inside the grid's rows, otherwise
        // the indexing throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < cardList.size(); i++) {
            cardMap = cardList.get(i);

            int x = (Integer) cardMap.get("x");
            int y = (Integer) cardMap.get("y");
            int ww = (Integer) cardMap.get("w");
            int hh = (Integer) cardMap.get("h");
            for (int indexY = y; indexY < (y + hh); indexY++) {
                for (int indexX = x; indexX < (x + ww); indexX++) {
                    gridValue[indexY][indexX] = 1;
                }
            }
        }

        // 默认大小
        if (width > 12 || width < 1) {
            width = 4;
        }
        if (height <= 0 || height > 5) {
            height = 1;
        }

        // 先寻找同一行的位置
        int xx = -1, yy = -1;

        // First fit, scanning rows from the top and columns from the left. Rows past maxRow count
        // as free, so a tall card may start in a low row and hang below the grid. Example: a
        // single card {x0,y0,w4,h1} and a new card of width 4: columns 0–3 overlap it, so the
        // result is x=4, y=0.
        for (int y = 0; y < maxRow + 1; y++) {
            int x = 0;
            for (x = 0; x < 12; x++) {
                // Only start columns up to 12-width can hold the full width; the loop still steps
                // through the rest but tests nothing there.
                if (x <= (12 - width)) {
                    // 寻找符合宽度需求的节点（一个完整的宽度，没有被占用）
                    int sum = 0, wx, wy;

                    for (wy = y; wy < y + height; wy++) {
                        if (wy > maxRow) {
                            // 无需计算
                            continue;
                        }

                        for (wx = x; wx < x + width; wx++) {
                            if (gridValue[wy][wx] > 0) {
                                sum = 1;
                                break;
                            }
                        }
                        if (sum > 0) {
                            break;
                        }
                    }
                    // The first fitting cell ends the column loop, and yy > -1 then ends the row
                    // loop.
                    if (sum == 0) {
                        xx = x;
                        yy = y;
                        break;
                    }
                }
            }
            if (yy > -1) {
                break;
            }
        }

        // With no fit in the scanned rows, the card goes to column 0, one row below maxRow.
        if (xx == -1) {
            xx = 0;
        }
        if (yy == -1) {
            yy = maxRow + 1;
        }

        // w and h are returned after clamping, so they can differ from the width and height passed
        // in.
        HashMap<String, Object> layoutMap = new HashMap<String, Object>();
        layoutMap.put("x", xx);
        layoutMap.put("y", yy);
        layoutMap.put("w", width);
        layoutMap.put("h", height);
        return layoutMap;
    }

    /**
     * Opens bos_card_modifycaption as a modal dialog. Its close callback reaches formPlugin with
     * the action key "ModifyCardCaption", and the title string travels under CARD_NAME.
     */
    public static void showModifyCaptionForm(IFormView fv, IFormPlugin formPlugin, String cardTitleMapEntryStr) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_card_modifycaption");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        fsp.setCloseCallBack(new CloseCallBack(formPlugin, "ModifyCardCaption"));

        fsp.setCustomParam(CARD_NAME, cardTitleMapEntryStr);
        fv.showForm(fsp);
    }

    /**
     * Loads filterClass by name and creates it through its no-argument constructor; the class must
     * implement ICardCustomFilter. The schema filters, card config, page cache, view and model are
     * set on it before getCustomFilter is called reflectively. Unless the class replaces the
     * schema filter, its result is ANDed with the combined schema filters. Any failure is logged
     * and the combined schema filters are returned instead, which requires pSchemaFilter to be
     * non-null on that path.
     */
    public static QFilter getCustomFilter(Log logger, IPageCache iPageCache, IFormView formView, IDataModel dataModel,
                                          String filterClass, List<QFilter> pSchemaFilter, Map<String, String> pCardMap) {
        QFilter customFilter = null;

        if (StringUtils.isNotEmpty(filterClass)) {
            try {
                Class<?> cls = Class.forName(filterClass);

                // A class without a public no-argument getCustomFilter throws
                // NoSuchMethodException here, before any instance is made, and ends in the catch.
                Method mtd = cls.getMethod("getCustomFilter");

                ICardCustomFilter cardCustomFilter = (ICardCustomFilter) cls.newInstance();

                // The replace flag is read before any setter runs, so the setters cannot affect
                // it.
                boolean isReplaceSchemaFilter = cardCustomFilter.isReplaceSchemaFilter();

                // 设置过滤方案过滤条件
                if (pSchemaFilter != null) {
                    cardCustomFilter.setSchemaFilter(pSchemaFilter);
                }

                // 设置该卡片对应的配置
                if (pCardMap != null && pCardMap.size() > 0) {
                    cardCustomFilter.setConfigMap(pCardMap);
                }

                // 设置pageCache
                cardCustomFilter.setPageCache(iPageCache);

                // 设置formView
                cardCustomFilter.setFormView(formView);

                // 设置dataModel
                cardCustomFilter.setDataModel(dataModel);

                // A null result while the replace flag is false fails on and, is logged, and also
                // ends in the schema fallback below.
                customFilter = (QFilter) mtd.invoke(cardCustomFilter);
                if (!isReplaceSchemaFilter) {
                    customFilter = customFilter.and(getQFilterFromFilters(pSchemaFilter));
                }
            } catch (Exception e) {
                // Only the localized message is logged, not the stack trace.
                logger.error("卡片自定义过滤类反射调用失败：" + e.getLocalizedMessage());
            }
        }
        //判断没有自定义过滤条件，置为FilterSchema 设置过滤条件
        if (customFilter == null) {
            // Covers an empty filterClass, a failed reflective call, and a custom filter that
            // returned null while replacing the schema filter.
            customFilter = getQFilterFromFilters(pSchemaFilter);
        }

        return customFilter;
    }

    /**
     * Same reflective setup as getCustomFilter, but it calls getCustomFilterList. When the schema
     * filter is not replaced, the combined schema filter is appended as one more element, and a
     * null list first becomes an empty one. There is no schema fallback: an empty filterClass or
     * an exception returns null.
     */
    public static List<QFilter> getCustomQFilterList(Log logger, IPageCache iPageCache, IFormView formView,
                                                     IDataModel dataModel, String filterClass, List<QFilter> pSchemaFilter, Map<String, String> pCardMap) {
        List<QFilter> customFilters = null;

        if (StringUtils.isNotEmpty(filterClass)) {
            try {
                Class<?> cls = Class.forName(filterClass);

                Method mtd = cls.getMethod("getCustomFilterList");

                ICardCustomFilter cardCustomFilter = (ICardCustomFilter) cls.newInstance();

                boolean isReplaceSchemaFilter = cardCustomFilter.isReplaceSchemaFilter();

                // 设置过滤方案过滤条件
                if (pSchemaFilter != null) {
                    cardCustomFilter.setSchemaFilter(pSchemaFilter);
                }

                // 设置该卡片对应的配置
                if (pCardMap != null && pCardMap.size() > 0) {
                    cardCustomFilter.setConfigMap(pCardMap);
                }

                // 设置pageCache
                cardCustomFilter.setPageCache(iPageCache);

                // 设置formView
                cardCustomFilter.setFormView(formView);

                // 设置dataModel
                cardCustomFilter.setDataModel(dataModel);

                // The unchecked cast accepts any List; its elements are not checked to be
                // QFilters.
                customFilters = (List<QFilter>) mtd.invoke(cardCustomFilter);
                if (!isReplaceSchemaFilter) {
                    if (customFilters == null) {
                        customFilters = new ArrayList<QFilter>();
                    }

                    customFilters.add(getQFilterFromFilters(pSchemaFilter));
                }
            } catch (Exception e) {
                logger.error("卡片自定义过滤类反射调用失败：" + e.getLocalizedMessage());
            }
        }
        // Callers must handle null, which is returned when no class is given or the call failed
        // before this assignment.
        return customFilters;
    }

    /**
     * Defaults to true. When a menuId is given, only a menu whose params JSON has IsolationOrg
     * equal to the exact string "false" turns it off; an unknown menu stays true. Without a
     * menuId, an app marked for all users turns it off. With both arguments empty the result is
     * true.
     */
    public static boolean getIsolationOrg(String appNum, String menuId) {
        boolean isolationOrg = true;

        if (StringUtils.isNotEmpty(menuId)) {
            AppMenuInfo menuInfo = AppMetadataCache.getAppMenuInfo(appNum, menuId);

            // 防御
            if (menuInfo == null) {
                return isolationOrg;
            }

            // Empty params leave the default true; the comparison is case sensitive, so "FALSE"
            // also leaves it true.
            String params = menuInfo.getParams();
            if (StringUtils.isNotEmpty(params)) {
                JSONObject jsonObj = JSON.parseObject(params);
                String strIsolationOrg = jsonObj.getString("IsolationOrg");
                if ("false".equals(strIsolationOrg)) {
                    isolationOrg = false;
                }
            }
        } else if (StringUtils.isNotEmpty(appNum)) {
            // An app number is used only when menuId is empty; the menu branch never looks at the
            // app.
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
            boolean isAllUserApp = appInfo.isAllUserApp();
            if (isAllUserApp) {
                isolationOrg = false;
            }
        }

        return isolationOrg;
    }

    /**
     * The form's entity type id is used, except that an empty value or the literal "empty" falls
     * back to the form number itself.
     */
    public static String getEntityNumByFormNum(String formNum) {
        String entityNumber = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        if (StringUtils.isEmpty(entityNumber) || "empty".equals(entityNumber)) {
            entityNumber = formNum;
        }

        return entityNumber;
    }

    /**
     * 从cardMap中获取layout，并计算出对应的合计
     *
     * @param cardMap
     * @return
     */
    @Deprecated
    public String getBillSum(Map<String, String> cardMap) {
        // Deprecated path that always refreshes and asks for a SUM count; the result is null while
        // any instance field is unset.
        CountRst countRst = getBillCountRst(cardMap, Boolean.TRUE, CardCountType.SUM);
        if (countRst != null) {
            return countRst.getCount();
        } else {
            return null;
        }
    }

    @Deprecated
    public CountRst getBillSumtWithCache(Map<String, String> cardMap, Boolean isRefresh) {
        // Same as getBillSum but returns the whole result, and the caller decides whether to
        // refresh.
        CountRst countRst = getBillCountRst(cardMap, isRefresh, CardCountType.SUM);
        return countRst;
    }

    /**
     * 从cardMap中获取layout，并计算出对应的单据条数
     *
     * @param cardMap
     * @return
     */
    @Deprecated
    public String getBillCount(Map<String, String> cardMap) {
        // Always refreshes and asks for a COUNT; the result is null when no result comes back.
        CountRst countRst = getBillCountRst(cardMap, Boolean.TRUE, CardCountType.COUNT);
        if (countRst != null) {
            return countRst.getCount();
        } else {
            return null;
        }
    }

    /**
     * Returns null unless all four instance fields are set. A new BillCountCardUtils is built on
     * every call, so any caching happens inside that class and not here.
     */
    private CountRst getBillCountRst(Map<String, String> cardMap, Boolean isRefresh, CardCountType cardCountType) {
        if (iFormView == null || iPageCache == null || iDataModel == null || logger == null) {
            return null;
        }
        BillCountCardUtils billCountCardUtils = new BillCountCardUtils(iFormView, iPageCache, iDataModel, logger);
        CountRst countRst = billCountCardUtils.getBillCountWithCache(cardMap, isRefresh, cardCountType);
        return countRst;
    }

    @Deprecated
    public CountRst getBillCountWithCache(Map<String, String> cardMap, Boolean isRefresh) {
        // COUNT variant that leaves the refresh choice to the caller.
        return getBillCountRst(cardMap, isRefresh, CardCountType.COUNT);
    }

    /**
     * 判断在表T_BAS_FILTERSCHEME中是否有方案id为schemeId的方案
     *
     * @return
     */
    public static boolean isHaveSchemeRecord(String schemeId) {
        // Counts rows in T_BAS_FILTERSCHEME with the given FSCHEMEID on the basedata route; the
        // single parameter binds to the one ? placeholder.
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FSCHEMEID", java.sql.Types.VARCHAR, schemeId)};
        String sql = "SELECT COUNT(1) FROM T_BAS_FILTERSCHEME T1 WHERE T1.FSCHEMEID =?";
        // TRUE only when the count row exists and is above zero; any other outcome gives FALSE, so
        // the handler never returns null.
        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    if (rs.getInt(1) > 0) {
                        return Boolean.TRUE;
                    }
                }

                return Boolean.FALSE;
            }
        };
        // The Boolean is unboxed on return.
        Boolean isHaveRecord = DB.query(DBRoute.basedata, sql, params, action);

        return isHaveRecord;
    }

    /**
     * 根据过滤条件集合获取过滤条件
     *
     * @param pFilters （支持多个过滤条件组合）
     * @return
     */
    public static QFilter getQFilterFromFilters(List<QFilter> pFilters) {
        // ANDs together every non-null filter in the list. The first one is copied and the others
        // are joined onto that copy with and. For example, [null, a, b] gives a copy of a and-ed
        // with b. An empty or all-null list gives null, and a null list throws
        // NullPointerException.
        QFilter resultFilter = null;

        for (QFilter qf : pFilters) {
            if (qf == null) {
                continue;
            }

            // Copying the first filter means the starting point is not the caller's own object.
            if (resultFilter == null) {
                resultFilter = qf.copy();
            } else {
                resultFilter = resultFilter.and(qf);
            }
        }

        return resultFilter;
    }

    /**
     * 获取当前主表单id
     *
     * @param fv
     */
    public static String getMainViewFormId(IFormView fv) {
        // Uses the main view's entity id and falls back to "pc_main_console" when there is no main
        // view or its id is empty.
        IFormView mainView = fv.getMainView();

        String mainPageFormId = null;
        if (mainView == null) {
            mainPageFormId = "pc_main_console";
        } else {
            mainPageFormId = mainView.getEntityId();
            if (StringUtils.isEmpty(mainPageFormId)) {
                mainPageFormId = "pc_main_console";
            }
        }

        return mainPageFormId;
    }

    /**
     * True when the view's own entity id equals that main form id; a view with no main view
     * therefore counts as the main page only if its entity id is "pc_main_console".
     */
    public static boolean isMainPage(IFormView mainFormView) {
        String entityId = mainFormView.getEntityId();
        String mainPageFormId = getMainViewFormId(mainFormView);

        if (mainPageFormId.equals(entityId)) {
            return true;
        }
        return false;
    }

    /**
     * Only a null app id returns false early. An empty string still reaches the app cache lookup,
     * and the page counts as the app's home page when its entity id equals the app's home form
     * number.
     */
    public static boolean isAppPage(IFormView formView) {
        String entityNum = formView.getEntityId();
        String appNum = formView.getFormShowParameter().getAppId();

        // appNum为空时不是应用首页
        if (appNum == null) {
            return false;
        }
        // Throws NullPointerException when the app cache has no entry for appNum.
        String homePageNum = AppMetadataCache.getAppInfo(appNum).getHomeNum();
        if (entityNum.equals(homePageNum)) {
            return true;
        }
        return false;
    }

    /**
     * Reads "pgCache_IsCustomMainPage" from the page cache and compares it without regard to case;
     * a missing value gives false.
     */
    public static boolean isCustomMainPage(IPageCache pPageCache) {
        String isCustomMainPage = pPageCache.get("pgCache_IsCustomMainPage");

        if ("true".equalsIgnoreCase(isCustomMainPage)) {
            return true;
        }

        return false;
    }

    /**
     * 根据各种判断，得到pageType
     *
     * @return
     */
    public static String getPageType(IFormView curFormView) {
        // The order of the checks matters: a main page is never tested as an app page, and
        // anything that is neither becomes custom, which is why the scheme lookups then filter by
        // form number.
        String pageType = null;

        if (isMainPage(curFormView)) {
            pageType = PAGETYPE_MAINPAGE;
        } else if (isAppPage(curFormView)) {
            pageType = PAGETYPE_APP;
        } else {
            // 其余情况处理成custom
            pageType = PAGETYPE_CUSTOM;
        }

        return pageType;
    }

    /**
     * 对于主页卡片多语的处理，需要做统一处理，该方法是把传入的mapEntryStr解析转为LocaleString
     *
     * @param mapEntryStr
     *            形如：[zh_CN = 你好世界, en_US=hello world]
     * @return
     */
    public static LocaleString getLocaleStrFromMapEntryStr(String mapEntryStr) {
        // Parses text such as "[zh_CN = A, en_US=B]" into a LocaleString. The text between the
        // first "[" and the first "]" is split on commas, and each part is split at its first "="
        // with both sides trimmed. "[zh_CN=a=b, en_US=hi]" gives zh_CN "a=b" and en_US "hi". Input
        // that is empty, lacks a bracket or has nothing between them returns null, and a "]"
        // before the "[" makes substring throw.
        if (StringUtils.isEmpty(mapEntryStr)) {
            return null;
        }

        int leftStartIdx = mapEntryStr.indexOf("[");
        int rightStartIdx = mapEntryStr.indexOf("]");
        // 缺少“[”或“]”时返回null
        if (leftStartIdx == -1 || rightStartIdx == -1) {
            return null;
        }

        Map<String, String> map = new HashMap<String, String>();

        // Only the first "]" counts, so a value containing "]" is cut short.
        String entryContentStr = mapEntryStr.substring(leftStartIdx + 1, rightStartIdx);
        if (StringUtils.isEmpty(entryContentStr)) {
            return null;
        }

        // Values containing commas are split apart: in "[zh_CN=a,b]" the part "b" has no "=" and
        // is dropped, leaving zh_CN "a".
        String[] entryMapArr = entryContentStr.split(",");
        for (int i = 0; i < entryMapArr.length; i++) {
            if (StringUtils.isEmpty(entryMapArr[i])) {
                continue;
            }

            String[] keyValueArr = entryMapArr[i].split("=");
            // 如果map中没有=号，则数量不够
            if (keyValueArr == null || keyValueArr.length == 1) {
                continue;
            }

            // The value is taken from the original part after the key and its "=", so any later
            // "=" stays in the value. Parts with nothing after the "=" split into one element and
            // were already skipped, so "[zh_CN=]" yields an empty map.
            map.put(keyValueArr[0].trim(), entryMapArr[i].substring(keyValueArr[0].length() + 1).trim());
        }

        LocaleString ls = LocaleString.fromMap(map);

        return ls;
    }

    /**
     * 把LocaleString的值转换成形如"[zh_Cn=你好世界,en_US=hello world]"的形式
     *
     * @param lstr
     * @return
     */
    public static String getMapEntryStrFromLocaleString(LocaleString lstr) {
        // Builds "[k=v,k2=v2]" with no spaces, in the LocaleString's entry order; null input gives
        // null. A null value appears as the text "null".
        String result = null;

        if (lstr == null) {
            return result;
        }

        StringBuilder sb = new StringBuilder("[");

        // The entry count is taken first so no comma follows the last entry; an empty LocaleString
        // gives "[]".
        int entryCount = lstr.entrySet().size();
        int i = 0;
        for (Map.Entry<String, String> entry : lstr.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            sb.append(key).append("=").append(value);
            if (i != entryCount - 1) {
                sb.append(",");
            }

            i++;
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * 把OrmLocaleValue的值转换成形如"[zh_Cn=你好世界,en_US=hello world]"的形式
     *
     * @param olv
     * @return
     */
    public static String getMapEntryStrFromOrmLocaleValue(OrmLocaleValue olv) {
        // The result is whatever the entry set's toString yields. getLocaleStrFromMapEntryStr
        // reads it back only when that text uses brackets, comma separators and key=value parts.
        String mapEntryStr = olv.entrySet().toString();

        return mapEntryStr;
    }


    /**
     * 通过appNumber和formNum，找到menuId
     *
     * @param appNum
     * @param entityNum
     * @return
     */
    public static String findMenuId(String appNum, String entityNum) {
        // Returns the id of the first menu of the app whose form id equals entityNum, or null.
        // entityNum must not be null, since equals is called on it.
        List<AppMenuInfo> appMenusInfoByAppId = AppMetadataCache.getAppMenusInfoByAppId(appNum);
        for (AppMenuInfo appMenuInfo : appMenusInfoByAppId) {
            if (entityNum.equals(appMenuInfo.getFormId())) {
                return appMenuInfo.getId();
            }
        }

        return null;
    }

    /**
     * The map is declared with String values, but a card's config may hold a nested Map at
     * runtime, so both forms are accepted. A string is cleaned with convertToPureJson and parsed,
     * and an empty string gives null. A Map is returned as is, and a null value stays null.
     */
    public static Map<String, Object> getDetailConfigMap(Map<String, String> cardInfo) {
        Object configObj = cardInfo.get(CONFIG);
        Map<String, Object> configMap = null;

        // A value that is neither a String nor a Map fails the cast in the else branch.
        if (configObj instanceof String) {
            // 字符串形式的配置
            String config = (String) configObj;
            if (StringUtils.isEmpty(config)) {
                return null;
            }

            // 把形如"'{"str":"abc","number":1}'"类似的类型处理为可反序列化的json字符串
            config = convertToPureJson(config);

            // Parsing happens only after the quotes and backslashes around nested JSON have been
            // stripped.
            configMap = (Map<String, Object>) SerializationUtils.fromJsonString(config, Map.class);
        } else {
            // Map形式的配置
            configMap = (Map<String, Object>) configObj;
        }

        return configMap;
    }

    /**
     * 取与用户相关的并包含了当前主页的所有分享方案。包括用户组分享方案和组织分享方案。
     *
     * @param userId
     * @param view
     * @return
     */
    public static List<Long> getShareSchemeIds(Long userId, IFormView view) {
        // Joins the user's group share ids and org share ids. Example: group [30, 12] and org [12,
        // 45] give [45, 30, 12], because duplicates are removed and ids sorted with the largest
        // first. Returns null instead of an empty list when both sources are empty.
        List<Long> groupSchemeIds = getGroupSchemeIds(userId, view);
        List<Long> orgSchemeIds = getOrgSchemeIds(userId, view);

        List<Long> allShareSchemeIds = new ArrayList<>(10);

        if (groupSchemeIds != null) {
            allShareSchemeIds.addAll(groupSchemeIds);
        }

        if (orgSchemeIds != null) {
            allShareSchemeIds.addAll(orgSchemeIds);
        }

        // 如果结果为空，返回null
        if (allShareSchemeIds.isEmpty()) {
            return null;
        }

        // getGroupSchemeId takes element 0 of this list, so the descending order decides which
        // shared scheme wins.
        return allShareSchemeIds.stream().distinct().sorted(Comparator.comparing(Long::longValue).reversed())
                .collect(Collectors.toList());
    }

    /**
     * 根据用户id，返回用户创建的或用户所在用户组对应的有效分享方案id list。
     *
     * @param userId
     *            用户id
     * @param view
     *            主页
     * @return 用户组方案id集合
     */
    public static List<Long> getGroupSchemeIds(Long userId, IFormView view) {

        // 获得用户与用户组的关联记录
        DynamicObject[] groupUsers = BusinessDataServiceHelper.load("portal_group_user_rel", "group",
                new QFilter[]{new QFilter("user", "=", userId)});

        String bizAppId = null;
        String formNum = null;
        String pageType = getPageType(view);
        List<QFilter> qfList = new ArrayList<QFilter>();
        // 创建者与用户组
        QFilter groupUserFilter = new QFilter("scheme.creator", "=", userId);

        // 用户组关联记录存在
        if (groupUsers != null && groupUsers.length > 0) {
            // The user's group ids are collected only when relation rows exist; without them only
            // schemes the user created can match.
            List<Long> groupIds = new ArrayList<Long>(groupUsers.length);
            for (DynamicObject group : groupUsers) {
                groupIds.add(group.getLong("group_id"));
            }

            QFilter groupFilter = new QFilter("group", "in", groupIds);
            groupUserFilter.or(groupFilter);
        }

        // 合并加入到qf中
        qfList.add(groupUserFilter);

        // 添加其它过滤条件
        qfList.add(new QFilter("scheme.pagetype", "=", pageType));
        // Restricts matches to enabled group-type schemes of the current page type. App pages add
        // bizapp, custom pages add formnum, and main pages add nothing more.
        qfList.add(new QFilter("scheme.schemetype", "=", SchemeType.GroupScheme.getValue()));
        qfList.add(new QFilter("scheme.enable", "=", "1"));
        if (PAGETYPE_APP.equals(pageType)) {
            bizAppId = getAppIdFromView(view);
            qfList.add(new QFilter("scheme.bizapp", "=", bizAppId));
        } else if (PAGETYPE_CUSTOM.equals(pageType)) {
            formNum = view.getEntityId();
            qfList.add(new QFilter("scheme.formnum", "=", formNum));
        }

        // 当前模式
        String modeType = convertModeType();
        // Schemes saved under another license mode are left out because ismultiorg must equal the
        // current mode value.
        QFilter isMultiOrgFilter = new QFilter("scheme.ismultiorg", "=", modeType);
        qfList.add(isMultiOrgFilter);

        // Each result row is a group relation ordered by relation id descending. A scheme linked
        // to several groups appears once per group, and getShareSchemeIds removes those
        // duplicates.
        DynamicObject[] schemeGroups = BusinessDataServiceHelper.load(PROTAL_SCHEME_GROUP_REL, "scheme",
                qfList.toArray(new QFilter[0]), "id desc");

        List<Long> resultList = new ArrayList<Long>();
        if (ArrayUtils.isNotEmpty(schemeGroups)) {
            for (DynamicObject schemeGroup : schemeGroups) {
                resultList.add(schemeGroup.getLong("scheme_id"));
            }

            return resultList;
        }

        // Null, not an empty list, when no relation matches.
        return null;
    }

    /**
     * Same filters as getGroupSchemeIds but over bos_orgmainpage_rel, matching the org against the
     * user's department ids from getOrgIds. A user with no departments gets null without any
     * query.
     */
    public static List<Long> getOrgSchemeIds(Long userId, IFormView view) {
        // 用户没有组织，直接返回为空
        List<Long> orgIds = getOrgIds(userId);
        if (CollectionUtils.isEmpty(orgIds)) {
            return null;
        }

        String bizAppId = null;
        String formNum = null;
        String pageType = getPageType(view);
        List<QFilter> qfList = new ArrayList<QFilter>();
        // 用户所在组织
        qfList.add(new QFilter("org", "in", orgIds));

        // 添加其它过滤条件
        qfList.add(new QFilter("scheme.pagetype", "=", pageType));
        qfList.add(new QFilter("scheme.schemetype", "=", SchemeType.GroupScheme.getValue()));
        qfList.add(new QFilter("scheme.enable", "=", "1"));
        if (PAGETYPE_APP.equals(pageType)) {
            bizAppId = getAppIdFromView(view);
            qfList.add(new QFilter("scheme.bizapp", "=", bizAppId));
        } else if (PAGETYPE_CUSTOM.equals(pageType)) {
            formNum = view.getEntityId();
            qfList.add(new QFilter("scheme.formnum", "=", formNum));
        }

        // 当前模式
        String modeType = convertModeType();
        QFilter isMultiOrgFilter = new QFilter("scheme.ismultiorg", "=", modeType);
        qfList.add(isMultiOrgFilter);

        // Relation rows come back newest relation id first, and a scheme shared to several of the
        // user's orgs appears once for each.
        DynamicObject[] schemeGroups = BusinessDataServiceHelper.load("bos_orgmainpage_rel", "scheme",
                qfList.toArray(new QFilter[0]), "id desc");

        List<Long> resultList = new ArrayList<Long>();
        if (ArrayUtils.isNotEmpty(schemeGroups)) {
            for (DynamicObject schemeGroup : schemeGroups) {
                resultList.add(schemeGroup.getLong("scheme_id"));
            }

            return resultList;
        }

        return null;
    }

    /**
     * 取用户所有的有效的部门ID。如果一个用户在多个部门，则关联多个部门ID。
     *
     * @param userId
     * @return
     */
    public static List<Long> getOrgIds(Long userId) {
        // Loads the enabled bos_user row through the cache and collects the department of every
        // entry in entryentity. A user in two departments yields two ids, and duplicates are kept.
        // A missing or disabled user gives null.
        try {
            List<Long> orgIds = new ArrayList<Long>(5);
            String selectFields = "id, ispartjob, dpt, position,entryentity";
            QFilter idFilter = new QFilter("id", "=", userId);
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter[] filters = new QFilter[]{idFilter, enableFilter};
            Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFields,
                    filters);

            // 没有用户记录时返回 null
            if (userMap == null || userMap.isEmpty()) {
                return null;
            }

            // loadFromCache returns a map keyed by primary key; only its values are read.
            for (DynamicObject userObj : userMap.values()) {
                DynamicObjectCollection entryCol = userObj.getDynamicObjectCollection("entryentity");

                for (DynamicObject entry : entryCol) {
                    DynamicObject dpt = (DynamicObject) entry.get("dpt");
                    if (dpt != null) {
                        // The primary key is turned into a string and parsed as a long; a
                        // non-numeric key throws NumberFormatException, which the catch logs
                        // before returning null.
                        orgIds.add(Long.parseLong(dpt.getPkValue().toString()));
                    }
                }
            }

            return orgIds;
        } catch (NumberFormatException e) {
            log.error("获取人员组织异常：", e.getMessage());
            return null;
        }
    }

    /**
     * 根据用户ID、用户组关联、分享方案，返回分享方案id
     *
     * @param userId
     * @param view
     * @return
     */
    public static Long getGroupSchemeId(Long userId, IFormView view) {
        // 获得用户对应的全部有效分享方案id集合（包括用户组分享和组织分享方案），并按照id倒序排序
        List<Long> groupSchemeIds = getShareSchemeIds(userId, view);

        // 如果没有分享方案，直接返回null
        if (groupSchemeIds == null || groupSchemeIds.isEmpty()) {
            return null;
        }

        // 当出现多个时，直接取最新的。
        return groupSchemeIds.get(0);
    }

    /**
     * 把形如"'{"str":"abc","number":1}'"类似的类型处理为可反序列化的json字符串
     *
     * @param layout
     */
    public static String replaceBackSlach(String layout) {
        // Replaces each backslash-quote pair with a plain quote and repeats until none remain,
        // which undoes several levels of escaping. `{\"a\":1}` becomes `{"a":1}`; `\\"` first
        // becomes `\"` and then `"`. A null layout throws NullPointerException.
        while (true) {
            if (layout.contains("\\\"")) {
                layout = layout.replaceAll("\\\\\"", "\"");
            } else {
                break;
            }
        }

        return layout;
    }

    /**
     * Writes or updates the portal_scheme row for the current page and returns its id. When an
     * existing scheme matches, its card rows are deleted here, and saveMainPageAllCardConfig then
     * rewrites them. App, form and page type all come from iFormView, and a group scheme also gets
     * group and org relation rows.
     */
    private Long saveMainPageLayout(SchemeType schemeType, String layout, Long curSchemeId,
                                    DynamicObject saveAsSchemeObj) {
        ORM orm = ORM.create();
        Long userId = Long.parseLong(RequestContext.get().getUserId());

        String appNum = iFormView.getFormShowParameter().getAppId();
        // The app number is turned into the app's id through the cache; the id stays null when the
        // view has no app number.
        String appId = appNum == null ? null : AppMetadataCache.getAppInfo(appNum).getId();
        String formNum = iFormView.getEntityId();
        String pageType = getPageType(iFormView);
        DynamicObject queryScheme = null;
        // 当前模式
        String modeType = convertModeType();
        // 待删除的过滤条件
        QFilter isMultiOrgDelFilter = new QFilter("mainpagelayout.ismultiorg", "=", modeType);
        // 查询的过滤条件
        QFilter isMultiOrgQueryFilter = new QFilter("ismultiorg", "=", modeType);

        // The modifier and modifytime fields are loaded so an existing scheme can be stamped
        // below.
        String selFields = "id,layout,user,modifier,modifytime,number,name,enable,isedit,ismultiorg";

        List<QFilter> delQfList = new ArrayList<>();
        List<QFilter> queryQfList = new ArrayList<>();
        List<QFilter> finalDelQfList_MultiOrg = new ArrayList<>();
        List<QFilter> finalQueryQfList_MultiOrg = new ArrayList<>();
        // 系统默认方案或用户个性方案保存时
        if (curSchemeId == null) {
            // With no scheme id, only default and user schemes look for an existing row, matched
            // on enable, page type, app or form, scheme type, creator (user schemes only) and
            // license mode. A group scheme with no id skips the lookup and always becomes a new
            // row.
            if (schemeType == SchemeType.SysDefScheme || schemeType == SchemeType.UserScheme) {
                // 主页
                delQfList.add(new QFilter("mainpagelayout.enable", "=", true));
                delQfList.add(new QFilter("mainpagelayout.pagetype", "=", pageType));
                queryQfList.add(new QFilter("enable", "=", true));
                queryQfList.add(new QFilter("pagetype", "=", pageType));
                // 应用首页
                if (PAGETYPE_APP.equals(pageType)) {
                    delQfList.add(new QFilter("mainpagelayout.bizapp", "=", appId));
                    queryQfList.add(new QFilter("bizapp", "=", appId));
                } else if (PAGETYPE_CUSTOM.equals(pageType)) {
                    delQfList.add(new QFilter("mainpagelayout.formnum", "=", formNum));
                    queryQfList.add(new QFilter("formnum", "=", formNum));
                }
                if (schemeType == SchemeType.SysDefScheme) {
                    delQfList.add(new QFilter("mainpagelayout.schemetype", "=", SchemeType.SysDefScheme.getValue()));
                    queryQfList.add(new QFilter("schemetype", "=", SchemeType.SysDefScheme.getValue()));
                } else if (schemeType == SchemeType.UserScheme) {
                    delQfList.add(new QFilter("mainpagelayout.schemetype", "=", SchemeType.UserScheme.getValue()));
                    delQfList.add(new QFilter("mainpagelayout.creator", "=", userId));
                    queryQfList.add(new QFilter("schemetype", "=", SchemeType.UserScheme.getValue()));
                    queryQfList.add(new QFilter("creator", "=", userId));
                }

                // The delete filters reach scheme fields through the card's mainpagelayout
                // reference, so they mirror the query filters with that prefix.
                finalDelQfList_MultiOrg.addAll(delQfList);
                finalDelQfList_MultiOrg.add(isMultiOrgDelFilter);

                finalQueryQfList_MultiOrg.addAll(queryQfList);
                finalQueryQfList_MultiOrg.add(isMultiOrgQueryFilter);

                // When several rows match, the first one loaded is updated, while the delete below
                // removes card rows under every matching scheme.
                queryScheme = BusinessDataServiceHelper.loadSingle("portal_scheme", selFields,
                        finalQueryQfList_MultiOrg.toArray(new QFilter[0]));

                // Card rows are deleted only when a matching scheme exists; a brand-new scheme has
                // none yet.
                if (queryScheme != null) {
                    // 删除卡片配置数据
                    DeleteServiceHelper.delete("bos_mainpagecardconfig",
                            finalDelQfList_MultiOrg.toArray(new QFilter[0]));
                }
            }
        } else { // 存在方案时，根据方案ID处理,可以是系统的，也可以是用户的，也可以是分享的
            // 查询条件增加当前方案ID
            delQfList.add(isMultiOrgDelFilter);
            // With a scheme id, the row must also match the current license mode, so an id saved
            // under another mode is not found here.
            queryQfList.add(isMultiOrgQueryFilter);
            queryQfList.add(new QFilter("id", "=", curSchemeId));
            queryScheme = BusinessDataServiceHelper.loadSingle("portal_scheme", selFields,
                    queryQfList.toArray(new QFilter[0]));

            // The delete uses the mode filter plus the scheme id reference, and only runs when the
            // scheme was found.
            if (queryScheme != null) {
                delQfList.add(new QFilter("mainpagelayout", "=", curSchemeId));
                DeleteServiceHelper.delete("bos_mainpagecardconfig", delQfList.toArray(new QFilter[0]));
            }
        }

        // A group scheme whose id no longer matches a row throws, which saveMainPageInfo turns
        // into a rollback. Default and user schemes with a stale id fall through and get a new row
        // instead.
        if ((schemeType == SchemeType.GroupScheme) && (curSchemeId != null) && (queryScheme == null)) {
            throw new KDBizException(ResManager.loadKDString("当前方案ID数据库查无记录，可能缓存有问题，请尝试重新刷新页面。", "CardUtils_5",
                    BOS_PORTAL_PLUGIN, new Object[0]));
        }

        // New rows get creator, page type, license mode, creation time, scheme type and the isedit
        // flag. Default and user schemes are editable, and group schemes copy isedit and number
        // from saveAsSchemeObj, which must be non-null in that case.
        if (queryScheme == null) {
            queryScheme = BusinessDataServiceHelper.newDynamicObject("portal_scheme");

            // 设置基本字段的值
            queryScheme.set("ismultiorg", modeType);
            queryScheme.set("creator", userId);
            queryScheme.set("pagetype", pageType);
            queryScheme.set("createtime", new Date());
            if (schemeType == SchemeType.SysDefScheme) {
                queryScheme.set("schemetype", SchemeType.SysDefScheme.getValue());
                queryScheme.set("isedit", "1");
            } else if (schemeType == SchemeType.GroupScheme) {
                queryScheme.set("schemetype", SchemeType.GroupScheme.getValue());
                // The number from saveAsSchemeObj, if not empty, skips the code rule below.
                queryScheme.set("isedit", saveAsSchemeObj.getBoolean("isedit"));
                queryScheme.set("number", saveAsSchemeObj.getString("number"));
            } else {
                queryScheme.set("schemetype", SchemeType.UserScheme.getValue());
                queryScheme.set("isedit", "1");
            }
            // 应用首页
            if (PAGETYPE_APP.equals(pageType)) {
                queryScheme.set("bizapp", appId);
            }
            // 自定义栅格布局
            if (PAGETYPE_CUSTOM.equals(pageType)) {
                queryScheme.set("formnum", formNum);
            }

            // The legacy user field is set to 0 on new rows; ownership is carried by creator.
            queryScheme.set("user", 0L);

            // The number comes from the code rule for portal_scheme when possible, and otherwise
            // from a newly generated long id as text.
            if (StringUtils.isEmpty(queryScheme.getString("number"))) {
                // 取码规则编码
                String schemeNum = CodeRuleServiceHelper.getNumber("portal_scheme", queryScheme, null);
                if (StringUtils.isEmpty(schemeNum)) {
                    Long lnum = orm.genLongId("portal_scheme");
                    schemeNum = Long.toString(lnum);
                }
                queryScheme.set("number", schemeNum);
            }

            String pageTypeName = "";
            if (PAGETYPE_APP.equals(pageType)) {
                pageTypeName = ResManager.loadKDString("应用首页", "CardUtils_6", BOS_PORTAL_PLUGIN, new Object[0]);
            } else if (PAGETYPE_MAINPAGE.equals(pageType)) {
                pageTypeName = ResManager.loadKDString("系统首页", "CardUtils_7", BOS_PORTAL_PLUGIN, new Object[0]);
            } else if (PAGETYPE_CUSTOM.equals(pageType)) {
                pageTypeName = ResManager.loadKDString("自定义栅格布局", "CardUtils_8", BOS_PORTAL_PLUGIN, new Object[0]);
            }

            String userName = "";

            // Only user schemes put the user's name and a possessive suffix in front of the name.
            if (schemeType == SchemeType.UserScheme) {
                Map<String, Object> userInfoByID = UserServiceHelper.getUserInfoByID(userId);
                userName = ((String) userInfoByID.get("name") + ResManager.loadKDString("的", "CardUtils_9", BOS_PORTAL_PLUGIN,
                        new Object[0]));
            }

            String schemeName = null;
            String appName = "";
            if (StringUtils.isNotEmpty(appId)) {
                appName = AppMetadataCache.getAppInfo(appNum).getName().getLocaleValue();
            }

            // Default schemes are named app name + page type + default-scheme text, group schemes
            // take the name from saveAsSchemeObj, and user schemes get user prefix + app name +
            // page type + personal-scheme text. A user scheme on the main page with no app
            // therefore reads user prefix, main-page text, then personal-scheme text.
            if (schemeType == SchemeType.SysDefScheme) {
                schemeName = (appName + pageTypeName + ResManager.loadKDString("默认方案", "CardUtils_10",
                        BOS_PORTAL_PLUGIN, new Object[0]));
            } else if (schemeType == SchemeType.GroupScheme) {
                schemeName = saveAsSchemeObj.getString("name");
            } else {
                // 方案名称是“当前用户的+应用名+页面类型+个性方案”
                schemeName = (userName + appName + pageTypeName
                        + ResManager.loadKDString("个性方案", "CardUtils_11", BOS_PORTAL_PLUGIN, new Object[0]));
            }
            // 语言
            String langName = RequestContext.get().getLang().name();
            LocaleString scheme = null;
            // The name is stored under the request's language only when it is zh_CN, zh_TW or
            // en_US; every other language stores it under en_US.
            switch (langName) {
                case ZH_CN:
                    scheme = new LocaleString(ZH_CN, schemeName);
                    break;
                case ("zh_TW"):
                    scheme = new LocaleString("zh_TW", schemeName);
                    break;
                case (EN_US):
                    scheme = new LocaleString(EN_US, schemeName);
                    break;
                default:
                    scheme = new LocaleString(EN_US, schemeName);
            }
            queryScheme.set("name", scheme);
            queryScheme.set("enable", "1");
            queryScheme.set("ismultiorg", modeType);
        } else {
            // An existing scheme keeps its name, type and number; only the modifier and modify
            // time change along with the layout.
            queryScheme.set("modifier", userId);
            queryScheme.set("modifytime", new Date());
        }
        // 设置排版信息
        queryScheme.set("layout", layout);
        // The layout is set in both branches, so every save replaces the stored layout string.
        SaveServiceHelper.save(new DynamicObject[]{queryScheme});

        // The primary key is read after the save so that a new row's id is available.
        Long schemeId = (Long) queryScheme.getPkValue();

        // 如果是用户组方案，需要添加分享方案与用户组的关联
        if ((schemeType == SchemeType.GroupScheme) && (saveAsSchemeObj != null)) {
            // Each groupids entry is a row whose property at index 1 is the group object, and its
            // primary key goes into the relation.
            DynamicObjectCollection ids = saveAsSchemeObj.getDynamicObjectCollection("groupids");
            List<DynamicObject> relations = new ArrayList<>();
            for (DynamicObject id : ids) {
                DynamicObject groupBean;
                groupBean = (DynamicObject) id.get(1);
                DynamicObject schemeGroupRel = BusinessDataServiceHelper.newDynamicObject("protal_scheme_group_rel");
                schemeGroupRel.set("group", groupBean.getPkValue());
                schemeGroupRel.set("scheme", schemeId);
                relations.add(schemeGroupRel);
            }

            // Rows are only added here; nothing in this method removes earlier relation rows for
            // the same scheme.
            SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
            // 多组织方案处理
            saveOrgMainpageRel(saveAsSchemeObj, schemeId);
        }
        return schemeId;
    }

    /**
     * Same pattern as the group relations: for each orgids entry, the org object at index 1 is
     * linked to the scheme in bos_orgmainpage_rel. An empty collection saves an empty array.
     */
    private void saveOrgMainpageRel(DynamicObject saveAsSchemeObj, Long schemeId) {
        List<DynamicObject> relations = new ArrayList<>();
        DynamicObject orgBean;
        DynamicObjectCollection ids = saveAsSchemeObj.getDynamicObjectCollection("orgids");
        for (DynamicObject id : ids) {
            orgBean = (DynamicObject) id.get(1);
            // 多组织关系设置
            DynamicObject schemeOrgRel = BusinessDataServiceHelper.newDynamicObject("bos_orgmainpage_rel");
            schemeOrgRel.set("org", orgBean.getPkValue());
            schemeOrgRel.set("scheme", schemeId);
            relations.add(schemeOrgRel);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }

    /**
     * Rebuilds every card row of the scheme: all of its rows are deleted, then one row is inserted
     * for each card id in the layout that has a config. Cards in the map but not in the layout are
     * not stored, and layout cards without a config are skipped.
     */
    private void saveMainPageAllCardConfig(SchemeType schemeType, Long schemeId, String layout,
                                           Map<String, String> allCardConfigMap) {
        // Layout order decides insertion order; a card id repeated in the layout produces repeated
        // rows.
        List<Long> cardIds = getCardIdsFromLayout(layout);

        // The delete runs even when saveMainPageLayout already removed these rows, so a scheme
        // created in this call is covered too.
        DeleteServiceHelper.delete("bos_mainpagecardconfig",
                new QFilter[]{new QFilter("mainpagelayout", "=", schemeId)});

        List<DynamicObject> newDObjs = new ArrayList<DynamicObject>(1);

        for (Long cardId : cardIds) {
            // The config map is keyed by the card id as decimal text.
            String cardConfigStr = allCardConfigMap.get(String.valueOf(cardId));
            if (StringUtils.isEmpty(cardConfigStr)) {
                continue;
            }
            // The card JSON is parsed into a flat map; a nested config may still be a quoted JSON
            // string at this point.
            Map<String, String> oneCardConfigMap = (Map<String, String>) SerializationUtils.fromJsonString(cardConfigStr,
                    Map.class);

            String cardType = oneCardConfigMap.get("cardType");

            // isSetDefault decides whether the preset filter scheme check applies.
            boolean isSetDefault = schemeType == SchemeType.SysDefScheme || schemeType == SchemeType.GroupScheme;
            validateSchemaIsPreSet(isSetDefault, oneCardConfigMap);

            // Serializing and running convertToPureJson turns nested JSON that was stored as a
            // string into a real object. `"config":"{\"a\":1}"` becomes `"config":"{"a":1}"` once
            // the backslashes go, and then `"config":{"a":1}` once the quotes around the braces
            // go.
            String configStr = SerializationUtils.toJsonString(oneCardConfigMap);
            // 转成可反序列化的纯json字符串
            configStr = convertToPureJson(configStr);
            Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(configStr,
                    Map.class);

            // 把cardtitle提出到外面
            LocaleString lsCardTitle = replaceCardTitleConfigForLangSave(configMap);
            // 把customname等提到外面
            LocaleString lsCustomName = replaceSomeCardConfigForLangSave(cardType, configMap);

            // Serialized again after cardtitle was removed and numtitle was replaced by the
            // "f:customname" placeholder, so the stored config no longer carries those texts.
            configStr = SerializationUtils.toJsonString(configMap);
            // 转成可反序列化的纯json字符串
            configStr = convertToPureJson(configStr);

            // Every row belongs to the scheme through mainpagelayout; user is fixed at 0, and the
            // titles go into their locale columns.
            DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");
            newDObj.set("cardid", cardId);
            newDObj.set("user", 0L);
            newDObj.set("cardtype", cardType);
            newDObj.set("config", configStr);
            newDObj.set("mainpagelayout", schemeId);
            newDObj.set("cardtitle", lsCardTitle);
            newDObj.set("customname", lsCustomName);

            newDObjs.add(newDObj);
        }

        if (newDObjs != null && newDObjs.size() > 0) {
            // One batch save, with the entity type taken from the first object; nothing is saved
            // when no card had a config.
            SaveServiceHelper.save(newDObjs.get(0).getDataEntityType(), newDObjs.toArray(new Object[0]));
        }
    }

    /**
     * Runs only for default and group schemes. A single bill stats card whose filter scheme is not
     * in its entity's preset list throws an exception naming the card title, or a generic card
     * name when the title cannot be parsed. For the multi-item card, any item with a non-preset
     * filter scheme throws. Empty filter scheme ids are never checked.
     */
    private static void validateSchemaIsPreSet(boolean isSetDefault, Map<String, String> oneCardConfigMap) {
        String cardType = oneCardConfigMap.get("cardType");
        // The title is parsed with getLocaleStrFromMapEntryStr, so the message uses the text for
        // the current locale.
        if ("bos_card_billstats".equals(cardType) && isSetDefault) {
            String entityId = oneCardConfigMap.get(ENTITYID);
            String schemeId = oneCardConfigMap.get(FILTERSCHEMA);

            // 过滤方案为空时不校验
            if (StringUtils.isEmpty(schemeId)) {
                return;
            }

            boolean isPreSchema = isBillPreSchema(entityId, schemeId);
            if (!isPreSchema) {
                String cardTitle = oneCardConfigMap.get("cardtitle");
                LocaleString lsCardTitle = getLocaleStrFromMapEntryStr(cardTitle);
                String msg = null;
                String otherMsg = ResManager.loadKDString("的过滤方案并非预置方案，不能配置到预置首页中！", "CardUtils_12", BOS_PORTAL_PLUGIN,
                        new Object[0]);
                if (lsCardTitle == null) {
                    msg = ResManager.loadKDString("某个单据统计卡片", "CardUtils_13", BOS_PORTAL_PLUGIN, new Object[0])
                            + otherMsg;
                } else {
                    cardTitle = lsCardTitle.getLocaleValue();
                    msg = cardTitle + ResManager.loadKDString("(单据统计卡片)", "CardUtils_14", BOS_PORTAL_PLUGIN, new Object[0])
                            + otherMsg;
                }
                throw new KDBizException(msg);
            }
        }

        if ("bos_card_billstats_list".equals(cardType) && isSetDefault) {
            // The nested config is read with getDetailConfigMap, which handles both a nested map
            // and a JSON string.
            Map<String, Object> configMap = getDetailConfigMap(oneCardConfigMap);
            if (configMap == null || configMap.size() == 0) {
                return;
            }

            Map<String, String> itemMap = null;

            Iterator<Map.Entry<String, Object>> it = configMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                // Each item value is cast to a Map of strings, so items must already be maps after
                // parsing.
                itemMap = (Map<String, String>) entry.getValue();

                String entityId = itemMap.get(ENTITYID);
                String schemeId = itemMap.get(FILTERSCHEMA);

                // 过滤方案为空时不校验
                if (StringUtils.isEmpty(schemeId)) {
                    continue;
                }

                boolean isPreSchema = isBillPreSchema(entityId, schemeId);
                if (!isPreSchema) {
                    throw new KDBizException(ResManager.loadKDString(
                            "检查到多项单据统计卡片中配置的过滤方案并非预置方案，不能设置为预置的首页方案。", "CardUtils_15", BOS_PORTAL_PLUGIN,
                            new Object[0]));
                }
            }
        }
    }

    /**
     * 判断一个是否单据的预置方案。如果是返回true，否则返回false
     *
     * @return
     */
    private static boolean isBillPreSchema(String entityId, String schemaId) {
        // True only when the entity has preset filter schemes and their ids include schemaId; an
        // entity with no preset schemes always gives false.
        List<FilterScheme> schemeList = FilterServiceHelper.getPreSchemeList(entityId);
        List<String> schemeIdList = new ArrayList<String>();
        if (schemeList != null && schemeList.size() > 0) {
            for (FilterScheme scheme : schemeList) {
                schemeIdList.add(scheme.getId());
            }
            if (!schemeIdList.contains(schemaId)) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * 保存主页信息。包括主页排版layout，主页中各卡片的配置，分享方案与用户组、组织的关联等
     *
     * @param schemeType
     * @param layout
     * @param allCardConfigMap
     * @param curSchemeId
     * @param saveAsObj
     * @return
     */
    public boolean saveMainPageInfo(SchemeType schemeType, String layout, Map<String, String> allCardConfigMap,
                                    Long curSchemeId, DynamicObject saveAsObj) {
        // An empty layout returns false without opening a transaction or touching the database.
        if (StringUtils.isEmpty(layout)) {
            return false;
        }

        // 开启事务
        TXHandle txHandle = TX.required();

        // Layout and card rows are saved in one transaction, and the page cache is updated only
        // after both saves succeed. An exception, including the validation errors, marks the
        // transaction for rollback, logs and shows the message, and returns false; the transaction
        // is always closed in finally.
        try {
            Long schemeId = saveMainPageLayout(schemeType, layout, curSchemeId, saveAsObj);
            saveMainPageAllCardConfig(schemeType, schemeId, layout, allCardConfigMap);

            // 把当前保存的方案id存入pageCache中
            iPageCache.put(PGCACHE_CURRENT_SCHEME, String.valueOf(schemeId));
            // 把当前保存的方案的类型存入pageCache中
            iPageCache.put(PGCACHE_CURRENT_SCHEME_TYPE, schemeType.getValue());
        } catch (Exception ex) {
            // 标识事务需要回滚
            txHandle.markRollback();
            // The same localized prefix is used for the log line and the notification shown to the
            // user.
            String errorInfo = ResManager.loadKDString("保存失败:", "CardUtils_16", BOS_PORTAL_PLUGIN, new Object[0]);
            logger.info(errorInfo + ex.getMessage());
            iFormView.showErrorNotification(errorInfo + ex.getMessage());

            return false;
        } finally {
            // 关闭事务
            txHandle.close();
        }

        return true;
    }

    /**
     * 获取新的layout信息。先从控件状态中取，取不到则从pageCache中取。
     *
     * @param mainPageFormView
     * @param gridContainerKey
     * @return
     */
    public static String getNewLayout(IFormView mainPageFormView, String gridContainerKey) {
        // Reads the main view's "controlstates" page-cache entry as JSON and takes the "layout" of
        // the given grid container. A layout that is found is also stored under
        // PGCACHE_GRID_LAYOUT; otherwise that cached value is returned. Any exception is logged
        // and the last assigned value is returned.
        String newLayout = "";

        try {
            // The page cache comes from the main page view's own services, not from the caller's
            // page cache.
            IPageCache mainPageCache = (IPageCache) mainPageFormView.getService(IPageCache.class);
            String controlstates = mainPageCache.get("controlstates");
            JSONObject object = (JSONObject) JSONObject.parse(controlstates);
            // Gives null when there is no control state or no entry for the container, which sends
            // the method to the cached layout.
            newLayout = (object != null && object.getJSONObject(gridContainerKey) != null)
                    ? object.getJSONObject(gridContainerKey).getString("layout") : null;
            // Example: controlstates {"gridcontainerap":{"layout":"[...]"}} returns "[...]" and
            // caches it for later calls.
            if (StringUtils.isEmpty(newLayout)) {
                newLayout = mainPageCache.get(PGCACHE_GRID_LAYOUT);
            } else {
                mainPageCache.put(PGCACHE_GRID_LAYOUT, newLayout);
            }
        } catch (Exception e) {
            log.error("getNewLayout: ", e);
        }

        return newLayout;
    }
    
    /***
     * 从缓存中获取最新的layout
     * @param mainPageFormView
     * @return
     */
    public static String getNewLayoutInMainpageCache(IFormView mainPageFormView) {
    	// Reads only the cached layout and ignores the control states, so it sees whatever
    	// getNewLayout stored last.
    	IPageCache mainPageCache = (IPageCache) mainPageFormView.getService(IPageCache.class);
    	String newLayout = mainPageCache.get(PGCACHE_GRID_LAYOUT);
    	return newLayout;
    	
    }

    /**
     * Administrators always pass. Other users need permission item "4715a0df000000ac" on
     * bos_portal_setlayout in the portal app, checked on DIM_ORG with org 0. Each refusal is
     * logged at info level.
     */
    public static boolean checkHasModifySchemeRight(Long userId) {
        String appId_portal = "18XSXYEL8//U";
        String setDefaultLayoutEnittyNum = "bos_portal_setlayout";

        // 检查是否管理员
        if (PermissionServiceHelper.isAdminUser(userId.longValue(), AdminType.Administrator)) {
            // The admin check uses the Administrator admin type only.
            return true;
        }

        log.info("没有管理员权限，userid:" + userId);

        // 检查是否有“门户首页配置”单据权限
        int hasPerm = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", 0L, appId_portal,
                setDefaultLayoutEnittyNum, "4715a0df000000ac");
        // Only a result of exactly 1 counts as permission.
        if (hasPerm == 1) {
            return true;
        }

        log.info("没有单据权限，userid:" + userId);

        return false;
    }

    /**
     * 存到数据库中的配置字段格式形如："'{"str":"abc","number":1}'"，无法使用原生的json去解析，
     * 该方法是把形如"'{"str":"abc","number":1}'"类似的类型处理为可反序列化的json字符串
     *
     * @param configStr
     * @return
     */
    public static String convertToPureJson(String configStr) {
        // First unescapes the quotes and then strips any quote right before "{" or right after
        // "}". '"{"a":1}"' becomes '{"a":1}'. Such quotes are also removed inside ordinary string
        // values.
        configStr = replaceBackSlach(configStr);
        // Both replacements run on the whole string, so every quoted nested object is unwrapped,
        // whatever its depth.
        configStr = configStr.replaceAll("\"\\{", "\\{").replaceAll("\\}\"", "\\}");

        return configStr;
    }

    /**
     * 主页卡片多语处理同时，需要处理某些特殊卡片的config的多语，比如多项单据统计卡片中提取customname的多语， 单据卡片中提取customname的多语。
     *
     * @param cardType
     * @param configMap
     */
    private LocaleString replaceSomeCardConfigForLangSave(String cardType, Map<String, Object> configMap) {
        // Stays null for card types other than the two bill stats cards, so their customname
        // column is saved empty.
        LocaleString result = null;

        if ("bos_card_billstats".equals(cardType)) {
            // numtitle有可能为空
            String numtitle = (String) configMap.get(NUMTITLE);
            // Text such as "[zh_CN=A, en_US=B]" gives a LocaleString with both languages; plain
            // text such as "Count" becomes zh_CN "Count". A missing numtitle becomes a zh_CN entry
            // with a null value.
            result = getLocaleStrFromMapEntryStr(numtitle);
            if (result == null) {
                result = new LocaleString(ZH_CN, numtitle);
            }
            // The config keeps only the "f:customname" placeholder, which
            // replaceSomeCardConfigForLangLoad turns back into text when the card is loaded.
            configMap.put(NUMTITLE, PREFIX_FIELD + "customname");

        } else if ("bos_card_billstats_list".equals(cardType)) {
            // The nested config may be a map or a JSON string; when it is a string, the parsed map
            // is a new object separate from configMap.
            Object detailConfigObj = configMap.get(CardUtils.CONFIG);
            Map<String, String> detailConfigMap = null;
            if (detailConfigObj instanceof Map) {
                // Map形式的配置
                detailConfigMap = (Map<String, String>) detailConfigObj;
            } else if (detailConfigObj instanceof String) {
                // 字符串形式的配置
                detailConfigMap = (Map<String, String>) SerializationUtils.fromJsonString((String) detailConfigObj,
                        Map.class);
            }
            // With no nested config, an empty LocaleString is returned rather than null.
            if (detailConfigMap == null) {
                return new LocaleString();
            }

            // 把各字段是LocaleString类型的数据汇总到list中（暂时把所有属性字段都是多语字段的值汇总到一起）
            List<LocaleString> list = new ArrayList<LocaleString>(1);
            Object oneItemObj = null;
            Map<String, String> oneItemMap = null;

            for (Map.Entry<String, String> entry : detailConfigMap.entrySet()) {
                oneItemObj = entry.getValue();

                // A fresh empty map is used when an item is neither a map nor a string, so
                // numtitle then reads as null.
                oneItemMap = new HashMap<String, String>(2);

                if (oneItemObj instanceof Map) {
                    // Map形式的配置
                    oneItemMap = (Map<String, String>) oneItemObj;
                } else if (oneItemObj instanceof String) {
                    // 字符串形式的配置
                    oneItemMap = (Map<String, String>) SerializationUtils.fromJsonString((String) oneItemObj,
                            Map.class);
                }

                // Each item's numtitle is parsed the same way as the single card's, and falls back
                // to zh_CN.
                String strNumTitle = oneItemMap.get(NUMTITLE);
                LocaleString lsNumTitle = getLocaleStrFromMapEntryStr(strNumTitle);

                // 如果为空构造一个默认的：[zh_CN=aaa]
                if (lsNumTitle == null) {
                    lsNumTitle = new LocaleString(ZH_CN, strNumTitle);
                }

                list.add(lsNumTitle);

                // Every item gets the same placeholder; their titles are kept by position in the
                // combined LocaleString.
                oneItemMap.put(NUMTITLE, PREFIX_FIELD + "customname");
            }
            // [en_US=, zh_CN=]
            result = new LocaleString();

            // 先汇总有哪些语言种类
            for (LocaleString lStr : list) {
                // Collects every language used by any item, so every item gets a slot in each
                // language.
                for (Map.Entry<String, String> entry : lStr.entrySet()) {
                    String key = entry.getKey();
                    result.put(key, "");
                }
            }

            // 把各多语各自有多少个项，由index全部对上
            for (int i = 0; i < list.size(); i++) {
                // 拿到多语
                LocaleString lStr = list.get(i);
                // For each language, the item values are joined with commas in item order, and an
                // empty string stands for a missing value. Items [zh_CN=A, en_US=B] and [zh_CN=C]
                // give zh_CN "A,C" and en_US "B,". The load side splits on those commas and relies
                // on the same item order.
                for (String key : result.keySet()) {
                    // 中文：[zh_CN=aaa]
                    String value = (String) lStr.get(key);
                    String oldValue = (String) result.get(key);

                    value = StringUtils.isEmpty(value) ? "" : value;

                    // The first item starts each language's value, so no comma comes before it.
                    if (i == 0) {
                        result.put(key, value);
                    } else {
                        result.put(key, oldValue + "," + value);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reverses the save-side extraction on a loaded card row and writes the rebuilt config back
     * into the same object. Only the two bill stats card types are changed, and an empty config
     * leaves the row as it is.
     */
    private static void replaceSomeCardConfigForLangLoad(DynamicObject cardConfigObj) {
        // 先取到卡片类型和配置的值
        String cardType = cardConfigObj.getString("cardtype");
        String configStr = cardConfigObj.getString("config");
        configStr = convertToPureJson(configStr);

        // This check follows the pure-JSON conversion, so the config string must not be null
        // there.
        if (StringUtils.isEmpty(configStr)) {
            return;
        }

        Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(configStr, Map.class);

        // For a single bill stats card, a numtitle of "f:customname" is replaced by the customname
        // locale text, and the config is written back only when customname is an OrmLocaleValue.
        if ("bos_card_billstats".equals(cardType)) {
            String numtitleValue = (String) configMap.get(NUMTITLE);

            String numTitleFieldName = "";
            // numtitle values without the "f:" prefix are literal texts and stay as they are.
            if (numtitleValue.startsWith(PREFIX_FIELD)) {
                numTitleFieldName = numtitleValue.substring(PREFIX_FIELD.length());

                if (numTitleFieldName.equals("customname")) {
                    ILocaleString localeStr = cardConfigObj.getLocaleString("customname");

                    if (localeStr instanceof OrmLocaleValue) {
                        OrmLocaleValue olv = (OrmLocaleValue) localeStr;

                        // The entry set's toString gives the bracketed key=value text that
                        // getLocaleStrFromMapEntryStr reads.
                        String mapEntryStr = olv.entrySet().toString();
                        configMap.put(NUMTITLE, mapEntryStr);

                        configStr = SerializationUtils.toJsonString(configMap);
                        cardConfigObj.set("config", configStr);
                    }
                }
            }

        } else if ("bos_card_billstats_list".equals(cardType)) {
            // Rows without a nested config are left unchanged.
            Object detailConfigObj = configMap.get(CardUtils.CONFIG);
            if (detailConfigObj == null) {
                return;
            }

            // Only a nested config that is already a map is handled; a string nested config leaves
            // the row unchanged.
            if (detailConfigObj instanceof Map) {
                Map<String, Object> detailConfigMap = (Map<String, Object>) detailConfigObj;
                // 统计项数量
                int statsItemCount = detailConfigMap.size();

                if (statsItemCount == 0) {
                    return;
                }

                // The array has one slot per stats item, to be filled from the comma-joined
                // customname values.
                ILocaleString localeStr = cardConfigObj.getLocaleString("customname");
                LocaleString[] lstrArr = new LocaleString[statsItemCount];

                // 逆向操作
                if (localeStr instanceof OrmLocaleValue) {
                    OrmLocaleValue olv = (OrmLocaleValue) localeStr;
                    for (Map.Entry<String, String> entry : olv.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        if (StringUtils.isEmpty(value)) {
                            continue;
                        }

                        // split drops trailing empty strings. With customname {zh_CN:"A,C",
                        // en_US:"B,"} and two items, item 0 gets zh_CN A and en_US B, and item 1
                        // gets only zh_CN C.
                        String[] valueArr = value.split(",");

                        // Indexes into lstrArr, whose length is the number of stats items. Comma
                        // parts beyond the number of items are ignored, so a title that contains a
                        // comma still maps imperfectly.
                        for (int i = 0; i < valueArr.length && i < lstrArr.length; i++) {
                            if (lstrArr[i] == null) {
                                lstrArr[i] = new LocaleString();

                                lstrArr[i].setItem(key, valueArr[i]);
                            } else {
                                lstrArr[i].setItem(key, valueArr[i]);
                            }
                        }
                    }
                }

                // i follows the map's iteration order, which must match the order used when the
                // titles were joined on save.
                int i = 0;
                Object oneItemObj = null;
                Map<String, String> oneItemMap = null;

                for (Map.Entry<String, Object> entry : detailConfigMap.entrySet()) {
                    oneItemObj = entry.getValue();

                    oneItemMap = (Map<String, String>) oneItemObj;

                    // A slot that was never filled gives null here, and the item keeps the
                    // numtitle it already had.
                    String numberTitle = getMapEntryStrFromLocaleString(lstrArr[i]);

                    // 为空时保留原值
                    if (StringUtils.isNotEmpty(numberTitle)) {
                        oneItemMap.put(NUMTITLE, numberTitle);
                    }

                    i++;
                }

                // Written back only in the map branch; other shapes leave the row's config as
                // loaded.
                configStr = SerializationUtils.toJsonString(configMap);
                cardConfigObj.set("config", configStr);
            }

        }
    }

    /**
     * 该方法是把卡片中的title从config中提取出来，放到主表值中。
     *
     * @param configMap
     * @return
     */
    private LocaleString replaceCardTitleConfigForLangSave(Map<String, Object> configMap) {
        // cardtitle is removed from the config so it lives only in the cardtitle column. Text that
        // is not in bracket form, including null, becomes a zh_CN LocaleString holding the raw
        // value.
        String cardTitle = (String) configMap.remove("cardtitle");
        LocaleString lsCardTitle = getLocaleStrFromMapEntryStr(cardTitle);

        if (lsCardTitle == null) {
            lsCardTitle = new LocaleString(ZH_CN, cardTitle);
        }

        return lsCardTitle;
    }

    /***
     * 获取当前可显示的子菜单列表
     *
     * @param mainPageCache
     * @return
     */
    public static List<String> getCurShowableMenuList(IPageCache mainPageCache) {
        // Gives an empty list when nothing is cached; callers get a new list either way.
        List<String> result = new ArrayList<String>();

        String menuJson = mainPageCache.get(SHOWABLE_MENULIST);
        if (StringUtils.isEmpty(menuJson)) {
            return result;
        }

        // The cached JSON array is parsed without checking its element types.
        result = (List<String>) SerializationUtils.fromJsonString(menuJson, List.class);

        return result;
    }

    /***
     * 设置当前可显示的子菜单列表
     *
     * @param mainPageCache
     * @param menuList
     */
    public static void setCurShowableMenuList(IPageCache mainPageCache, List<String> menuList) {
        // Stores the list as JSON; getCurShowableMenuList reads it back.
        mainPageCache.put(SHOWABLE_MENULIST, SerializationUtils.toJsonString(menuList));
    }

    /**
     * 把指定的cardId所在的卡片加载到gridContainer中，如果cardId为空则新生成一个cardId
     *
     * @param fv
     * @param formNum
     * @param cardId
     * @param gridContainerKey
     * @param ifDesignMode
     */
    public static void showCardInGridContainer(IFormView fv, String formNum, String cardId, String gridContainerKey,
                                               boolean ifDesignMode) {
        // Opens the card form inside the grid container; the card id and the design-mode flag
        // travel in the open style's custom parameters.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formNum);

        fsp.getOpenStyle().setShowType(ShowType.InContainer);

        if (StringUtils.isEmpty(cardId)) {
            // 新建场景
            long lNewCardId = ORM.create().genLongId("bos_mainpagecardconfig");
            // An empty cardId gets a new id from the bos_mainpagecardconfig id sequence, so each
            // new card gets an id no other card row uses.
            cardId = String.valueOf(lNewCardId);
        }

        // Falls back to the same key as CTRL_GRIDCONTAINER.
        if (StringUtils.isEmpty(gridContainerKey)) {
            gridContainerKey = "gridcontainerap";
        }

        fsp.getOpenStyle().setTargetKey(gridContainerKey);

        // The design-mode flag is passed as the text "true" or "false".
        fsp.getOpenStyle().getCustParam().put("cardId", cardId);
        // 是否设计态
        fsp.getOpenStyle().getCustParam().put("ifDesignMode", String.valueOf(ifDesignMode));
        fv.showForm(fsp);
    }

    /**
     * 已废弃，请使用convertModeType()
     *
     * @return
     */
    @Deprecated
    public static boolean isMultiOrgMode() {
        // Org management modes 2 and 3 count as multi-org; any other value does not.
        int orgmanageMode = OrgUnitServiceHelper.getOrgmanageMode();
        if (orgmanageMode == 2 || orgmanageMode == 3) {
            return true;
        }

        return false;
    }

    /**
     * 把系统当前的授权模式转换为方案ismultiorg字段中可以查询的值
     *
     * @return
     */
    public static String convertModeType() {
        // Turns the license mode into the ismultiorg value stored on schemes: 1 gives "0", 2 gives
        // "2", and anything else gives "1". Saves and lookups both use it, so schemes saved under
        // one mode are not found under another.
        ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
        int modeType = licenseService.getModeType();

        // Each mode maps to exactly one value, so changing this mapping hides every scheme saved
        // with the old value.
        if (modeType == 1) {
            return "0";
        }
        if (modeType == 2) {
            return "2";
        }

        return "1";
    }

    /**
     * 取隐藏的菜单列表
     *
     * @return
     */
    public static List<String> getHideMenus() {
        // Collects menu ids to hide: three when the parameter config is not enabled, and one more
        // unless the org management mode is 1, the current user is an admin, and the run-mode
        // check passes.
        List<String> hideMenus = new ArrayList<String>();

        // The parameter config decides the first three ids; the config object must not be null.
        YzjConfig yzjConfig = YzjConfigServiceHelper.getParameterConfig();
        if (!yzjConfig.isEnable()) {
            // 云之家未启用时隐藏相关菜单
            hideMenus.add("18XQT0JJ0JMG");
            hideMenus.add("/90RRNI+R8G0");
            hideMenus.add("/Z3FWD66YIIB");
        }

        // 非该组织管理模式、非管理员或非Galaxy运行模式时隐藏该菜单
        if (OrgUnitServiceHelper.getOrgmanageMode() != 1
                || !PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()))
                || !RunModeServiceHelper.isGalaxyMode()) {
            // Added when any one of the three conditions fails.
            hideMenus.add("06XYF4U+6QN1");
        }

        return hideMenus;
    }

    /***
     * 获取应用的菜单黑名单
     *
     * @param appid
     * @return
     */
    public static List<String> getProductBlackMenus(String appid) {
        // Returns the product setting service's black list of menus for the app without changing
        // it.
        ProductSettingService service = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        return service.getAppMenuBlackList(appid);
    }

    /**
     * 设置默认的主页面
     *
     * @param schemeId
     * @param pageType
     * @param bizappId
     * @param entityId
     */
    public static void setDefaultMainPageLayout(Long schemeId, String pageType, String bizappId, String entityId) {
        // Finds the current user's default-scheme relation for the page type: main by page type,
        // app by page type and by bizapp when one is given, and otherwise custom by form number.
        // With no row a new relation is added; otherwise the first row found is pointed at
        // schemeId. Unlike getDefaultSchemeId, there is no enable or license-mode filter here.
        Long userId = RequestContext.get().getCurrUserId();
        String selectProperties="id,scheme.id, scheme.schemetype, scheme.pagetype, scheme.enable,scheme.bizapp,scheme.formnum";
        // The filters always include the current user, so each user keeps their own default.
        List<QFilter> filterList = new ArrayList<QFilter>();
        QFilter userFilter = new QFilter("user", "=", userId );
        filterList.add(userFilter);

        // An app page with an empty bizappId matches the user's relation for any app, so the first
        // such row is updated.
        if (PAGETYPE_MAINPAGE.equals(pageType)) {
            QFilter mainPageFilter=new QFilter("scheme.pagetype", "=", "main");
            filterList.add(mainPageFilter);
        } else if (PAGETYPE_APP.equals(pageType)) {
            if (StringUtils.isNotEmpty(bizappId)) {
                QFilter bizAppFilter=new QFilter("scheme.bizapp", "=", bizappId);
                filterList.add(bizAppFilter);
            }
            QFilter appPageFilter=new QFilter("scheme.pagetype", "=", "app");
            filterList.add(appPageFilter);
        } else {
            QFilter formNumFilter=new QFilter("scheme.formnum", "=",entityId);
            filterList.add(formNumFilter);
            QFilter customPageFilter=new QFilter("scheme.pagetype", "=","custom");
            filterList.add(customPageFilter);
        }

        QFilter[] filters = filterList.toArray(new QFilter[filterList.size()]);

        // Only the id of the first row is used below.
        DynamicObjectCollection userScthemeCol = QueryServiceHelper.query("portal_scheme_user_rel", selectProperties, filters);

        // An empty result means the user has no default for this page yet.
        if (userScthemeCol == null || userScthemeCol.size() == 0) {
            addOrUpdateSctheme(null, userId, schemeId, Boolean.TRUE);
        } else {

            DynamicObject dyobj = userScthemeCol.get(0);
            addOrUpdateSctheme(dyobj.getLong("id"), userId, schemeId, Boolean.FALSE);

        }
    }

    /**
     * 获取用户设置的默认首页方案id
     *
     * @param pageType 页面类型
     * @param bizappId 业务应用id
     * @param entityId 表单id
     */
    public static Long getDefaultSchemeId(String pageType, String bizappId, String entityId) {
        // formView为空时，不能查询用户组对应的方案
        return getDefaultSchemeId(pageType, bizappId, entityId, null);
    }

    /**
     * Reads the user's default-scheme relation for the page type, limited to enabled schemes of
     * the current license mode, and uses the first row. A scheme whose type is not "2", or any
     * scheme when no view is given, is returned directly. A type "2" scheme is returned only when
     * the user created it or it is still among the user's shared schemes; otherwise the result is
     * null.
     */
    public static Long getDefaultSchemeId(String pageType, String bizappId, String entityId, IFormView formView) {
        Long userId = RequestContext.get().getCurrUserId();
        String selectProperties = "id,scheme, scheme.schemetype, scheme.pagetype, scheme.enable,scheme.bizapp,scheme.formnum";
        List<QFilter> filterList = new ArrayList<QFilter>();
        QFilter userFilter = new QFilter("user", "=", userId);
        filterList.add(userFilter);
        // Disabled schemes never count as a default, even when a relation row still points at
        // them.
        QFilter enableFilter = new QFilter("scheme.enable", "=", true);
        filterList.add(enableFilter);

        if (PAGETYPE_MAINPAGE.equals(pageType)) {
            QFilter mainPageFilter = new QFilter("scheme.pagetype", "=", "main");
            filterList.add(mainPageFilter);
        } else if (PAGETYPE_APP.equals(pageType)) {
            if (StringUtils.isNotEmpty(bizappId)) {
                QFilter bizAppFilter = new QFilter("scheme.bizapp", "=", bizappId);
                filterList.add(bizAppFilter);
            }
            QFilter appPageFilter = new QFilter("scheme.pagetype", "=", "app");
            filterList.add(appPageFilter);
        } else {
            QFilter formNumFilter = new QFilter("scheme.formnum", "=", entityId);
            filterList.add(formNumFilter);
            QFilter customPageFilter = new QFilter("scheme.pagetype", "=", PAGETYPE_CUSTOM);
            filterList.add(customPageFilter);
        }
        
        // A default saved under another license mode is ignored.
        QFilter modelTypeFilter = new QFilter("scheme.ismultiorg", "=", convertModeType());
        filterList.add(modelTypeFilter);

        QFilter[] filters = filterList.toArray(new QFilter[filterList.size()]);

        DynamicObjectCollection userScthemeCol = QueryServiceHelper.query("portal_scheme_user_rel", selectProperties,
                filters);

        // Only the first row is checked; later rows are never tried when the first one is
        // rejected.
        if (userScthemeCol != null && userScthemeCol.size() > 0) {
            DynamicObject dyobj = userScthemeCol.get(0);
            if (dyobj != null) {
                String schemeType = dyobj.getString("scheme.schemetype");
                Long schemeId = dyobj.getLong("scheme");
                // 不是分享方案，直接返回此用户当前主页默认设置的值
                if (!"2".equals(schemeType) || formView == null) {
                    // A view is needed to work out the page type for share lookups, so without one
                    // the stored default is trusted.
                    return schemeId;
                }

                // 分享方案，还要检查是用户组分享还是组织分享

                // 当前登录用户是方案创建者，直接返回分享方案
                boolean isOwner = checkCurSchemeOwner(userId, schemeId);
                // The creator may use their own shared scheme even when no group or org link
                // includes them.
                if (isOwner) {
                    return schemeId;
                }

                // 当前登录用户是分享的对象。返回此分享方案
                List<Long> schemeIds = getShareSchemeIds(userId, formView);
                // Checks that a group or org link still shares the scheme with the user; without
                // one the default is dropped and null returned.
                if (schemeIds != null && schemeIds.contains(schemeId)) {
                    return schemeId;
                }
            }
        }
        // Also reached when the user has no relation row for this page.
        return null;
    }

    /***
     * 加入或更新当前用户的默认方案
     *
     * @param id
     * @param userId
     * @param schemeId
     * @param isAdd
     */
    private static void addOrUpdateSctheme(Long id, Long userId, Long schemeId, Boolean isAdd) {
        // A new relation object is built in both cases. For an update it takes the existing row's
        // id, so it replaces that row's user and scheme.
        List<DynamicObject> newDObjs = new ArrayList<DynamicObject>(1);
        DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("portal_scheme_user_rel");

        newDObj.set("user", userId);
        newDObj.set("scheme", schemeId);
        // An add saves the one new row through a batch save with its entity type.
        if (isAdd) {
            newDObjs.add(newDObj);
            SaveServiceHelper.save(newDObjs.get(0).getDataEntityType(), newDObjs.toArray(new Object[0]));
        } else {
            // With the id set, update writes onto the existing relation row instead of inserting a
            // new one.
            newDObj.set("id", id);
            newDObjs.add(newDObj);
            SaveServiceHelper.update(newDObj);
        }

    }

}
