/*
 * Lets the user pick subscription cards for a user-center portal card. afterCreateNewData fetches
 * card info through UserCenterCardUtil and keeps only entries whose card_type is index_activity,
 * index_courses or index_knowledge. It then fills one entry-grid row per kept card with its id,
 * name, type and an icon. click handles the two registered buttons: btn_pre returns
 * event_rtn_addcard "8" to the parent and closes the form. btn_ok turns each selected grid row
 * into a map describing a bos_card_usercenter card and returns the list to the parent.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.UserCenterCardUtil;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;

/**
 * 用户中心订阅卡片配置界面
 * 
 */
public class UserCenterConfigPlugin extends AbstractFormPlugin {
    
    /**
     * 公共变量
     */
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Grid column keys, written row by row in afterCreateNewData and read back by selected row
     * index in click.
     */
    public static final String PUBID = "pubid";
    public static final String PUBNAME = "pubname";
    /**
     * 服务商卡片类型用于服务商卡片的区分
     */
    public static final String PUCARDTYPE = "pucardtype";
    /**
     * Key inside each fetched card map, not a grid column; both getNeededCard and the icon choice
     * test it.
     */
    public static final String CARD_TYPE = "card_type";
    private static Log logger = LogFactory.getLog(UserCenterConfigPlugin.class);
    private static String BASEURL = "http://api.cloud.example";
    
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 按钮
     */
    public static final String BTN_OK = "btn_ok";
    public static final String BTN_PRE = "btn_pre";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two keys reach click; any other control key falls to the default branch and
        // does nothing.
        this.addClickListeners(new String[] {BTN_OK,BTN_PRE});
    }
    
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control)e.getSource();
        String ctrlKey = ctrl.getKey();
        switch(ctrlKey) {
        case BTN_PRE:
            Map<String, Object> returnMap = new HashMap<String, Object>();
            // The parent receives "8" under event_rtn_addcard when the user goes back; what the
            // number means is decided by the parent.
            returnMap.put("event_rtn_addcard", "8");
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
            break;
        case BTN_OK:
            // 返回选中的订阅号信息
            EntryGrid eg = (EntryGrid)this.getControl(ENTRYENTITY);
            int[] selRows = eg.getSelectRows();
            // With no selection the form shows a tip and returns without closing, so the user
            // stays on the form.
            if(selRows == null || selRows.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个订阅号","UserCenterConfigPlugin_0", "bos-portal-plugin",new Object[0]));
                return;
            }
            List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>(1);
            for(int i : selRows){
                // Rows are read in selection order, so selRows {0, 2} yields two maps built from
                // rows 0 and 2.
                String pubId = (String)this.getModel().getValue(PUBID,i);
                String pubName = (String)this.getModel().getValue(PUBNAME,i);
                String puCardType = (String)this.getModel().getValue(PUCARDTYPE,i);
                Map<String, Object> returnMap2 = new HashMap<String, Object>(); 
                returnMap2.put("cardType", "bos_card_usercenter");
                returnMap2.put("pubid", pubId);
                returnMap2.put("pubname", pubName);
                returnMap2.put("pucardtype", puCardType);
                // The title is stored as a locale map-entry string holding only zh_CN, so the name
                // Courses becomes "[zh_CN=Courses]".
                String cardTitleMapEntryStr = "[zh_CN="+pubName+"]";
                returnMap2.put("cardtitle", cardTitleMapEntryStr);
                returnList.add(returnMap2);
            }
            // A list of maps is returned here, while btn_pre returns a single map, so the parent
            // must handle both shapes.
            this.getView().returnDataToParent(returnList);
            this.getView().close();
            break;
        default :
            break;
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> jsonArr = null;
        try {
            // Any exception from the fetch is logged and the method returns, leaving the grid with
            // no rows.
            jsonArr = UserCenterCardUtil.getUserCenterCardInfo();
        }catch(Exception ee) {
            logger.error("获取用户中心卡片出错！" ,ee);
            return;
        }
        if(jsonArr == null || jsonArr.size() == 0) return;
        // The card list sits under "data" in the response; getNeededCard prunes that same list in
        // place.
        List<Map<String, Object>> data = (List<Map<String, Object>>) jsonArr.get("data");
        data = this.getNeededCard(data);
        if(null == data || data.size() == 0) return;
        // All rows are created in one batch first, so loop index i addresses both data element i
        // and grid row i.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, data.size());
        String photourl = "";
        IClientViewProxy cvProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        for(int i = 0 ; i < data.size() ; i++) {
            // The icon is reset for each row, so it stays empty unless one of the three card types
            // below matches.
            photourl = "";
            Map<String, Object> cardInfoMap = data.get(i);
            if("index_activity".equals(cardInfoMap.get(CARD_TYPE))) {
                // The icon path is appended to the domain context URL after addSlash ensures a
                // trailing slash, so a base "ctx" gives "ctx/private/rmhd_100_100.png".
                photourl = RevProxyUtil.addSlash(UrlService.getDomainContextUrl())+"private/rmhd_100_100.png";
            } else if("index_courses".equals(cardInfoMap.get(CARD_TYPE))) {
                photourl = RevProxyUtil.addSlash(UrlService.getDomainContextUrl())+"private/wdkc_100_100.png";
            } else if("index_knowledge".equals(cardInfoMap.get(CARD_TYPE))) {
                photourl = RevProxyUtil.addSlash(UrlService.getDomainContextUrl())+"private/sqzs_100_100.png";
            }
            String pubname = (String)cardInfoMap.get("name");
            // The id arrives as an Integer and is stored as text through concatenation, so 42
            // becomes "42"; click then reads it back with a String cast.
            Integer pubid = (Integer)cardInfoMap.get("id");
            String pubCardType = (String)cardInfoMap.get("card_type");
            this.getModel().setValue(PUBID, pubid+"" ,i);
            this.getModel().setValue(PUBNAME, pubname, i);
            this.getModel().setValue(PUCARDTYPE, pubCardType, i);
            Map<String, Object> propertiesMap = new HashMap<String, Object>();
            Map<String, Object> pmap = new HashMap<String, Object>();
            propertiesMap.put("src", photourl);
            pmap.put("photourl", propertiesMap);
            // The icon goes to the client as the custom property photourl.src of row i, not
            // through the data model.
            cvProxy.invokeControlMethod(ENTRYENTITY, "setCustomProperties",new Object[] { i,pmap});
        }
    }
    
    /**
     * 只保留活动、课程、知识三种卡片类型，其余订阅号过滤掉
     */
    private List<Map<String, Object>> getNeededCard(List<Map<String, Object>> data) {
        // A null or empty list yields null, which stops the caller. Otherwise entries are removed
        // through the iterator, so the list must be mutable, and the same list is returned.
        if(null == data || data.size() == 0) return null;
        Iterator<Map<String, Object>> iterable = data.iterator();
        while(iterable.hasNext()) {
            Map<String, Object> cardInfoMap = iterable.next();
            // A card is kept only when card_type equals one of the three strings; a missing
            // card_type fails every equals and is removed.
            if(!("index_activity".equals(cardInfoMap.get(CARD_TYPE)) || "index_courses".equals(cardInfoMap.get(CARD_TYPE)) || "index_knowledge".equals(cardInfoMap.get(CARD_TYPE)))) {
                iterable.remove();
            }
        }
        return data;
    }
}
