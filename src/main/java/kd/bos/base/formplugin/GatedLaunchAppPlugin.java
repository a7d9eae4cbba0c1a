/*
 * Edits a gated-launch app group. The server configuration read in initialize maps each product
 * number to a map of app id to version, and its keys become the product combo items. A new record
 * preselects the first product and fills "version" and "appids" from it, and a product change
 * refills them. A loaded record gets the items rebuilt but the product combo locked.
 */
package kd.bos.base.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.GatedLaunchUtils;

/**
 * @Description: 灰度发布应用/应用组 界面插件
 */
public class GatedLaunchAppPlugin extends AbstractBasePlugIn {

    /**
     * 单据应用
     */
    private static final String KEY_APP = "app";
    /**
     * 灰度版本产品号字段
     */
    private static final String COMBO_PROD = "prodnum";
    private static Log log = LogFactory.getLog(GatedLaunchAppPlugin.class);
    /**
     * Static, so every instance of this plugin shares it, and it is replaced whenever any instance
     * initializes.
     */
    private static Map<String, Map<String, String>> appGroupMap;
    @Override
    public void initialize(){
        appGroupMap = parseGrayAppGroup();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ComboEdit comboEdit = this.getControl(COMBO_PROD);
        List<ComboItem> items = buildComboItems();
        comboEdit.setComboItems(items);
        // With an empty configuration no product is selected, and version and appids are left
        // unset.
        if(!items.isEmpty()){
            ComboItem comboItem = items.get(0);
            String initProdNum = comboItem.getValue();
            getModel().setValue(COMBO_PROD,initProdNum);
            //初始版本号和应用
            setAppGroupView(initProdNum);
        }
    }

    @Override
    public void afterLoadData(EventObject e){
        ComboEdit comboEdit = this.getControl(COMBO_PROD);
        List<ComboItem> items = buildComboItems();
        comboEdit.setComboItems(items);
        // The items are rebuilt, but the field is disabled, so an existing record's product cannot
        // be changed here.
        getView().setEnable(Boolean.FALSE,COMBO_PROD);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(COMBO_PROD.equals(name)){
            // Only the first entry of the change set is read.
            String prodNum = (String) e.getChangeSet()[0].getNewValue();
            setAppGroupView(prodNum);
        }
    }


    private List<ComboItem> buildComboItems(){
        return appGroupMap.keySet().stream()
                .map(k -> new ComboItem(new LocaleString(k), k))
                .collect(Collectors.toList());
    }

    private void setAppGroupView(String prodNum){
        //根据产品号填充版本号和应用标识
        getModel().beginInit();
        // A product number missing from the configuration clears version and app ids; values are
        // versions keyed by app id, and the first version is used for all.
        Map<String, String> map = prodNum == null ? null : appGroupMap.get(prodNum);
        if (map == null) {
            map = Collections.emptyMap();
        }
        // Example: {"a1": "v2", "a2": "v3"} gives version "v2" and appids "a1,a2", both following
        // the map's iteration order.
        String version = map.values().stream().findFirst().orElse("");
        String appIds = String.join(",", map.keySet());
        getModel().setValue("version",version);
        getModel().setValue("appids",appIds);
        getModel().endInit();
        getView().updateView();
    }

    // 解析灰度应用组，服务端配置参数
    private Map<String, Map<String, String>> parseGrayAppGroup(){
        // Any failure is logged and yields the empty map, so the form opens with no products. This
        // includes a configuration that is not a Map and fails the cast.
        Map<String, Map<String, String>> res = Collections.emptyMap();
        try{
            Object grayAppGroup = GatedLaunchUtils.getGrayAppGroup();
            if (grayAppGroup != null) {
                res = (Map<String, Map<String, String>>) grayAppGroup;
            }
        } catch (Exception e) {
            log.error("get grayAppGroup error ",e);
        }
        return res;
    }

}
