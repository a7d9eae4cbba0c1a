/*
 * Dialog that saves the parent portal page's current card layout as a new group scheme.
 * afterCreateNewData fills the number from the code rule and hides the org picker for user type
 * 200, and registerListener limits the group picker and wires the ok and cancel buttons. Ok runs
 * saveSchemeConfig, which validates through checkSaveable and then reads the layout and the cached
 * card configs from the parent view. It saves them through CardUtils together with this dialog's
 * data, refreshes the parent grid on success and closes. The parent view must be the portal page
 * that holds gridcontainerap and the cache_allCardConfig entry.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.constant.SchemeType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 另存为
 * 
 */
public class PortalSchemeSaveAsPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(PortalSchemeSaveAsPlugin.class);
    private static final String BTN_CANCEL = "cancel";
    private static final String BTN_OK = "ok";
    private static final String CTRL_GRIDCONTAINER = "gridcontainerap";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit group = (MulBasedataEdit) this.getControl("groupids");
        // Uses the same fixed id the group tree excludes, so a group hidden there cannot be
        // assigned here either.
        group.setQFilter(new QFilter("id","<>",641718110033824768L));
        this.addClickListeners(new String[]{BTN_OK, BTN_CANCEL});
    }


    //响应事件
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        IPageCache pageCache = this.getPageCache();
        switch (ctrlKey) {
            case BTN_OK:
                this.saveSchemeConfig();
                break;
            case BTN_CANCEL:
                this.getView().close();
                break;
            default:
                break;
        }
    }


    public boolean checkSaveable() {
        DynamicObject scheme = this.getModel().getDataEntity();
        DynamicObjectCollection groupIds = scheme.getDynamicObjectCollection("groupids");
        DynamicObjectCollection orgIds = scheme.getDynamicObjectCollection("orgids");
        // At least one user group or organization is required; only when both are empty is the
        // save refused.
        if ((CollectionUtils.isEmpty(groupIds)) && (CollectionUtils.isEmpty(orgIds))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择用户组或组织。",
                    "PortalSchemeSaveAsPlugin_2", "bos-portal-plugin", new Object[0]));
            return false;
        }
        // Names must be unique across all portal_scheme records by exact match; if a scheme named
        // "Sales" exists, saving another "Sales" is refused.
        QFilter[] qf = new QFilter[]{QFilter.of("name = ?", new Object[]{scheme.getString("name")})};
        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle("portal_scheme", "id", qf);
        if (schemeObj != null) {
            this.getView().showTipNotification(ResManager.loadKDString("名称已存在，请修改。",
                    "PortalSchemeSaveAsPlugin_0", "bos-portal-plugin", new Object[0]));
            return false;
        }
        return true;
    }

    //保存方案配置
    public void saveSchemeConfig() {
        if (!checkSaveable())
            return;
        // The layout and card data live in the parent portal page, not in this dialog; the dialog
        // supplies only the new scheme's header fields.
        IFormView parentView = this.getView().getParentView();
        IDataModel parentDataModel = parentView.getModel();
        IPageCache parentPageCache = (IPageCache) parentView.getService(IPageCache.class);

        String newLayout = CardUtils.getNewLayout(parentView, "gridcontainerap");

        CardUtils cardUtils = new CardUtils(parentView, parentPageCache, parentDataModel, logger);
        // 所有卡片配置信息
        String cacheStr = parentPageCache.get("cache_allCardConfig");
        // A missing cache entry yields an empty map, so the save still runs with no card configs
        // instead of failing on a null JSON string.
        Map<String, String> allCardConfigMap = (Map<String, String>) Optional.<String>ofNullable(cacheStr).map(s -> SerializationUtils.fromJsonString(cacheStr, Map.class)).orElseGet(HashMap::new);
        // Stored as a group scheme; this dialog's data entity supplies name, number, groups and
        // orgs for the new record.
        boolean saveResult = cardUtils.saveMainPageInfo(SchemeType.GroupScheme, newLayout, allCardConfigMap, null, this.getModel().getDataEntity());
        if (saveResult) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "PortalSchemeSaveAsPlugin_1", "bos-portal-plugin", new Object[0]));

            // The parent grid container is refreshed only after a successful save, so it shows the
            // new scheme's state.
            GridContainer gc = (GridContainer) this.getView().getParentView().getControl("gridcontainerap");
            gc.triggerContainer();
        }
        // Runs whether or not the save succeeded, so a failed save also closes the dialog, just
        // without the success tip.
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    //创建空数据包处理方案number字段
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The number comes from the portal_scheme code rule applied to a fresh blank object; an
        // empty result leaves the field as it was.
        String number = CodeRuleServiceHelper.getNumber("portal_scheme", BusinessDataServiceHelper.newDynamicObject("portal_scheme"), null);
        if (StringUtils.isNotEmpty(number))
            this.getModel().setValue("number", number);
        // String.valueOf turns a null type into "null", so an unknown user type keeps the org
        // picker visible; only type 200 hides it.
        if ("200".equals(String.valueOf(getType()))) {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"orgids"});
        }
    }

    //获取用户类型
    private Integer getType() {
        // Looks up a single user; returns null when the service gives no map or an empty map, and
        // the map's own null when it lacks this user.
        Long userId = RequestContext.get().getCurrUserId();
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        Map<Long, Integer> types = UserServiceHelper.getUserBaseTypeByIds(userIds);
        if ((types != null) && (types.size() > 0)) {
            Integer type = types.get(userId);
            return type;
        }
        return null;
    }
}
