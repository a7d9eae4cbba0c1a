/*
 * Drives a number statistics card whose settings come from JSON cached under cardinfo. After
 * binding, it shows the schema name and counts records of the configured entity. The count uses a
 * permission filter combined with an optional custom filter class loaded by name. The count is
 * shown and cached under statisticnum, or ERR when counting fails. Clicks on the number, schema
 * label or content open the app's list page with the card's filter scheme, except in the
 * card-management and live-preview scenes.
 */
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

/**
 * 
 * 卡片控件
 */
public class NumberStatisticsCardPlugin extends AbstractFormPlugin implements ClickListener {
    //统计数字
    public static final String STATISTICNUM="statisticnum";
    //查询方案名称
    public static final String SEARCHSCHEMA="searchschema";
    //来源参数
    public static final String SCENE="scene";
    //实时预览场景
    public static final String PERVIEWINTIME="perviewintime";
    public static final String BIZAPP="bizapp";
    
    private static Log logger = LogFactory.getLog(NumberStatisticsCardPlugin.class);
    @Override
    public void initialize()
    {
        // All four keys reach click(), but cardtitle falls to the default branch and does nothing.
        addClickListeners(STATISTICNUM,"cardtitle",SEARCHSCHEMA,"content");
    }
    
    @Override
    public void afterBindData(EventObject e) {
    	FormShowParameter formShowParameter =getView().getFormShowParameter();
    	String scene = (String) formShowParameter.getCustomParam(SCENE);
        // In live preview the number and schema labels are made visible first.
        if(PERVIEWINTIME.equals(scene)) {
            getView().setVisible(true,STATISTICNUM,SEARCHSCHEMA);
        }

    	// This class only reads cardinfo from the page cache and never writes it.
    	JSONObject cardInfo = JSONObject.parseObject(getPageCache().get("cardinfo"));
    	initialCard(cardInfo);
    }
    
    @Override
    public void click(EventObject e) {
    	FormShowParameter formShowParameter =getView().getFormShowParameter();
    	String scene = (String) formShowParameter.getCustomParam(SCENE);
    	Control control = (Control)e.getSource();
    	// In the card-management scene every click is ignored before the key is checked.
    	if("cardmanage".equals(scene)) {
    		return;
    	}
    	switch (control.getKey()) {
        case STATISTICNUM:
        case SEARCHSCHEMA:
        case "content":
            openBillListPage();
            break;
        default:
            break;
        }
    }

    /**
     * 统计卡跳转
     */
    public void openBillListPage() {
        // statisticnumnew is hidden before the scene check, so it is hidden even when no page
        // opens.
        this.getView().setVisible(false, new String[] {"statisticnumnew"});
        FormShowParameter param = getView().getFormShowParameter();
        String scene = (String)param.getCustomParam(SCENE);
        if("cardmanage".equals(scene) || PERVIEWINTIME.equals(scene)) {
        	return;
        }
        JSONObject cardInfo = JSONObject.parseObject(getPageCache().get("cardinfo"));
        JSONObject cardConfig = cardInfo.getJSONObject("cardconfig");
        String searchSchema = cardConfig.getString("searchschema");
        FilterScheme schema = getFilterSchemeById(searchSchema);
        if(schema!=null){
            // bizapp takes priority; appid is used only when bizapp is null, as in initialItems.
            String appID = (cardInfo.getString(BIZAPP) != null)? cardInfo.getString(BIZAPP) : cardInfo.getString("appid");
            AppMetadata metadata = BizAppServiceHelp.getAppMetaByID(appID);
            Map<String,Object> map = new HashMap<>();
            map.put("view",getView());
            map.put("appname",metadata.getName().getLocaleValue());
            map.put("appmainnumber","bos_devportal_apphome");
            map.put("formnumber",cardConfig.getString("entity"));
            map.put("parametertype","ListShowParameter");
            JSONObject parameter = new JSONObject();
            parameter.put("filterSchemeId",searchSchema);
            map.put("parameter",parameter);
            // The scheme ID goes both as the second argument and inside parameter as
            // filterSchemeId.
            OpenPageUtils.openAppTab(appID, searchSchema, map,getView());
        }else{
            getView().showTipNotification(ResManager.loadKDString("不存在查询方案!",
                "NumberStatisticsCardPlugin_0", "bos-portal-plugin", new Object[0]));
        }
    }

    /**
     * 初始化卡片
     */
    public void initialCard(JSONObject cardInfo) {
    	initialItems(cardInfo);
    }

    /**
     * 初始化各章组件
     */
    private void initialItems(JSONObject cardInfo) {
        // bizapp wins over appid whenever it is present.
        String appId = (cardInfo.getString("bizapp") != null)? cardInfo.getString("bizapp") : cardInfo.getString("appid");
        JSONObject cardConfig = cardInfo.getJSONObject("cardconfig");
        // An absent or empty cardconfig leaves the card untouched: no schema text and no count.
        if (cardConfig != null && !cardConfig.equals(new JSONObject())) {
            String entity = cardConfig.getString("entity");
            String searchSchema = cardConfig.getString("searchschema");
            String schemaName = cardConfig.getString("schemaname");
            String filterclass = cardConfig.getString("filterclass");
            Label statisticsNum = (Label)getControl(STATISTICNUM);
            FormShowParameter formShowParameter =getView().getFormShowParameter();
            String scene = (String) formShowParameter.getCustomParam(SCENE);
            if(PERVIEWINTIME.equals(scene)) {
            	// In preview the label is filled only when the name is not empty and not a single
            	// space; a null name passes this test.
            	if (!"".equals(schemaName) && !" ".equals(schemaName)) {
                	// 方案名称
                    Label searchSchemaLabel = (Label)this.getControl(SEARCHSCHEMA);
                    searchSchemaLabel.setText(schemaName);
                    this.getView().setVisible(true,SEARCHSCHEMA);
                }
            }else {
            	// 方案名称
                Label searchSchemaLabel = (Label)this.getControl(SEARCHSCHEMA);
                searchSchemaLabel.setText(schemaName);
                this.getView().setVisible(true,SEARCHSCHEMA);
            }
            int num = 0;
            // 过滤条件
            QFilter preFilter = null;
            
            // 权限过滤
        	QFilter specialDataPermFilter = PermissionFilterUtil.getSpecialDataPermissionFilter(appId, entity, "view", new TimeService(), new UserService());
        	// preFilter is still null here, so a non-null permission filter becomes the filter
        	// directly.
        	if(specialDataPermFilter != null) {
                if(preFilter == null) {
                	preFilter = specialDataPermFilter;
                }else {
                	preFilter = preFilter.and(specialDataPermFilter);
                }
        	}

        	// 自定义过滤
            QFilter customFilter = null;
            // The named class needs a public no-argument constructor and must implement
            // ICardCustomFilter. It receives the cache, view and model before getCustomFilter is
            // invoked, and no other interface method is called here. Any failure is logged and
            // leaves customFilter null.
            if(StringUtils.isNotEmpty(filterclass))
            {
            	try {
                	Class<?> cls = Class.forName(filterclass);
                	Method mtd = cls.getMethod("getCustomFilter");
                    
                    ICardCustomFilter cardCustomFilter = (ICardCustomFilter)cls.newInstance();

                    cardCustomFilter.setPageCache(getPageCache());
                    cardCustomFilter.setFormView(getView());
                    cardCustomFilter.setDataModel(getModel());
                	Object result = mtd.invoke(cardCustomFilter);
                	customFilter = (QFilter)result;
            	}catch(Exception e) {
            		logger.error("卡片自定义过滤类反射调用失败：" + e.getLocalizedMessage());
            	}
            }
            // With no permission filter, the custom filter is used alone, possibly null; otherwise
            // the custom filter is ANDed onto the permission filter.
            if(preFilter == null) {
            	preFilter = customFilter;
            }else {
            	preFilter = preFilter.and(customFilter);
            }
                
            // 不填写查询方案时直接按实体统计数量
            try {
            	// Without a scheme the entity is counted with zero or one filter; with a scheme,
            	// FilterServiceHelper applies the scheme together with preFilter.
            	if (StringUtils.isEmpty(searchSchema)) {
            		QFilter[] arrFilters = null;
            		if(preFilter!=null) {
            			arrFilters = new QFilter[] { preFilter };
            		}else {
            			arrFilters = new QFilter[] {  };
            		}
                    num = ORM.create().count(this.getClass().getName(), entity, arrFilters);
                } else {
                    num = FilterServiceHelper.getQFilterCount(searchSchema,entity ,preFilter);
                }
                statisticsNum.setText(String.valueOf(num));
                this.getPageCache().put("statisticnum", String.valueOf(num));
                this.getView().setVisible(true,STATISTICNUM);
            } catch (Exception e) {
                // Any failure shows ERR in both the label and the cache, so the number label is
                // made visible either way.
                statisticsNum.setText("ERR");
                this.getPageCache().put("statisticnum", "ERR");
                this.getView().setVisible(true,STATISTICNUM);
            }
        }
    }

    /**
     * 通过查询方案的id获取查询方案
     */
    public FilterScheme getFilterSchemeById(String schemeId) {
        // Returns whatever SchemeQuery gives for the ID; openBillListPage treats null as a missing
        // scheme and shows a tip.
        SchemeQuery schemeQuery = new SchemeQuery();
        FilterScheme filterScheme = schemeQuery.getScheme(schemeId);
        return filterScheme;
    }
}
