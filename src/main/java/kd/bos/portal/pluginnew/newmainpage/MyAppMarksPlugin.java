/*
 * Handles the new portal's favourites panel. It supplies the settings form id and the apps the
 * user may use to the inherited marks logic, and it reacts to three client events. menuClick
 * removes a favourite when the type is cancelFavorite. favoriteItemClick opens the chosen menu and
 * then closes the slide panel. addFavorite opens the collect settings form as a modal dialog,
 * passing in any menu data cached under pagecache_markeAppMenu_final.
 */
package kd.bos.portal.pluginnew.newmainpage;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.portal.pluginnew.common.MyMarksAbstract;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.util.StringUtils;
import kd.svc.control.events.AppNavigationMenuEvent;

/**
 * @Desc 门户我的应用（收藏夹）插件
 * */
public class MyAppMarksPlugin extends MyMarksAbstract {


    @Override
    public boolean isNewPortal() {
        return true;
    }

    /**
     * This is the form that addFavorite opens for managing favourites.
     */
    @Override
    public String getSetMarksFormId() {
        return "portal_collect_setting";
    }

    /**
     * When the user has no permitted apps, this sends the no-app action and then returns null
     * rather than an empty array.
     */
    @Override
    public JSONArray getHasPerApps() {
        PortalUsableFuncUtil portalUsableFuncUtil = new PortalUsableFuncUtil(logger, getView());
        JSONArray jsonArray = portalUsableFuncUtil.getUserHasPerApp();
        if (jsonArray.isEmpty()) {
            sendNoAppAction();
            return null;
        }
        return jsonArray;
    }


    public void menuClick(AppNavigationMenuEvent evt) {
        Map<String, Object> arg = evt.getArgs();
        // A missing type becomes an empty string, so the emptiness check below covers both missing
        // and empty values.
        String type = arg.get("type") == null ? "" : arg.get("type").toString();
        if(StringUtils.isEmpty(type)){
            getView().getMainView().showTipNotification(ResManager.loadKDString("请求参数为空。", "PortalMenuListPlugin_2", "bos-portal-plugin", new Object[0]));
            return;
        }
        // Only cancelFavorite is acted on; any other type is ignored without a tip.
        switch (type){
            case "cancelFavorite":
                deleteMark(arg);
                break;
            default:
                break;
        }
    }


    public void favoriteItemClick(AppNavigationMenuEvent evt) {
        Map<String, Object> arg = evt.getArgs();
        // Both id and appId must be present; a missing or empty value shows a tip and stops before
        // navigation.
        String id = arg.get("id")==null?"":arg.get("id").toString();
        String appId = arg.get("appId")==null?"":arg.get("appId").toString();
        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(appId)) {
            getView().getMainView().showTipNotification(ResManager.loadKDString("请求参数为空。", "PortalMenuListPlugin_2", "bos-portal-plugin", new Object[0]));
            return;
        }
        // The menu is opened first, and the slide panel is closed after it.
        gotoMenu(id, appId);
        closeSlide();
    }


    /**
     * 点击添加收藏
     *
     * */
    public void addFavorite(AppNavigationMenuEvent evt){
        FormShowParameter param  = new FormShowParameter();
        param.setFormId(getSetMarksFormId());
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        param.setOpenStyle(openStyle);
        // The callback id closecallback_setcommon lets the close event be matched to this dialog.
        param.setCloseCallBack(new CloseCallBack(this, "closecallback_setcommon"));
        //业务标识打开标记
        String jsonStr = this.getPageCache().get("pagecache_markeAppMenu_final");
        // Cached menu data, if present, is deserialized into a map and passed as the dialog's
        // custom parameters; with nothing cached, the dialog opens without them.
        if (StringUtils.isNotEmpty(jsonStr)) {
            Map<String, Object> appMenuMap = (Map<String, Object>) SerializationUtils.fromJsonString(jsonStr, Map.class);
            param.setCustomParams(appMenuMap);
        }
        getView().showForm(param);
    }


}
