/*
 * Lets the user pick one or more subscription accounts and returns each choice to the parent view
 * as a card configuration. When new data is created, it checks the current user's open id and
 * fetches the account list by posting to the configured messaging host with a ticket. It then
 * fills one row of the "entryentity" grid per account and sends each photo URL to the client as a
 * custom row property. Clicking OK reads the pubid and pubname of every selected row back from
 * that same grid, and returns the list to the parent before closing.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.config.YzjTokenHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * *
 * desc: 云之家订阅号
 **/
@SuppressWarnings({"restriction", "rawtypes"})
public class CloudHubSubscribeConfigPlugin extends AbstractFormPlugin {

    /**
     * *
     * desc: 获取订阅号列表
     **/
    private static final String YZJ_SHARE_FINDSSBMSGPUB = "/imsdk/pub/findSsbMsgPub.do?";
    // Control key of the confirm button; click() branches on it.
    public static final String BTN_OK = "btn_ok";
    // Control key of the back button; it returns a marker map instead of card data.
    public static final String BTN_PRE = "btn_pre";
    // Resource project name passed to every localized message lookup in this class.
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    // Entry field names, used both to fill the grid and to read selected rows back out.
    public static final String PUBID = "pubid";
    public static final String PUBNAME = "pubname";
    private static Log log = LogFactory.getLog(CloudHubSubscribeConfigPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
    	super.registerListener(e);
    	// Both buttons must be registered here, or click() never sees their keys.
    	addClickListeners(new String[]{BTN_OK,BTN_PRE});
    }
    
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control)e.getSource();
        String ctrlKey = ctrl.getKey();
        switch (ctrlKey) {
        	case BTN_PRE:{
        		Map<String,Object> returnMap = new HashMap<String,Object>();
        		// The parent gets a single-entry map keyed event_rtn_addcard with value "4" in
        		// place of card data; the parent decides what that value means.
        		returnMap.put("event_rtn_addcard", "4");
        		this.getView().returnDataToParent(returnMap);
				this.getView().close();
        		break;
        	}
            case BTN_OK:{
                EntryGrid eg = (EntryGrid)this.getControl("entryentity");
                int[] selRows = eg.getSelectRows();
                // An empty selection shows a tip and returns, so nothing is sent back and the view
                // stays open.
                if (selRows == null || selRows.length == 0) {
                	this.getView().showTipNotification(
                			ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u8ba2\u9605\u53f7",
                                "CloudHubSubscribeConfigPlugin_0",
                                BOS_PORTAL_PLUGIN));

                    return;
                }

                // The capacity of 1 is only a hint; the list grows by one map per selected row, in
                // selection order.
                List<Map<String,Object>> returnList = new ArrayList<>(1);
                for (int idx : selRows) {
                    String pubId = (String)this.getModel().getValue(PUBID,idx);
                    String pubName = (String)this.getModel().getValue(PUBNAME,idx);
                    Map<String,Object> returnMap = new HashMap<>();
                    returnMap.put("cardType", "bos_card_yzj_subscribe");
                    returnMap.put(PUBID, pubId);
                    returnMap.put(PUBNAME, pubName);
                    // The title is built as a one-locale string, so a name "News" gives
                    // "[zh_CN=News]" and a null name gives "[zh_CN=null]".
                    String cardTitleMapEntryStr = "[zh_CN="+pubName+"]";
                    returnMap.put("cardtitle", cardTitleMapEntryStr);
                    returnList.add(returnMap);
                }

                this.getView().returnDataToParent(returnList);
                this.getView().close();
                
                break;
            }
           default:
        	   break;
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        RequestContext requestContext = RequestContext.get();
        String userOpenId = requestContext.getUserOpenId();
        // Without an open id, the method shows an error, logs it and creates no rows.
        if (StringUtils.isEmpty(userOpenId)) {
            String errorInfo =
                ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u7684\u4e91\u4e4b\u5bb6openId\u4e3a\u7a7a\u3002",
                                                 "CloudHubSubscribeConfigPlugin_1",
                                                 BOS_PORTAL_PLUGIN);
            this.getView().showErrorNotification(errorInfo);
            log.error(errorInfo);
            return;
        }

        String publicAcctListStr = null;
        JSONArray jsonArr = null;
        // Any exception from the fetch or the parse is logged and leaves the grid empty. The
        // null/empty check below also covers a response that yields no array.
        try {
        	publicAcctListStr = this.getUserSubscribePubAcctList();
        	jsonArr = JSON.parseArray(publicAcctListStr);
        }
        catch (Exception exception) {
        	log.error("\u83b7\u53d6\u8ba2\u9605\u53f7\u4fe1\u606f\u51fa\u9519\uff01",exception);
        	return;
        }
        if(jsonArr == null || jsonArr.size() == 0)
        	return;

        int arrSize = jsonArr.size();
        // Rows are created in one batch first, so setValue by index i writes into the row that
        // matches array element i.
        this.getModel().batchCreateNewEntryRow("entryentity", arrSize);

        IClientViewProxy cvProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        for(int i=0;i<arrSize;i++){
        	Object arrObj = jsonArr.get(i);
        	// Each array element must be a JSON object; this cast sits outside the try block.
        	JSONObject jsonObj = (JSONObject)arrObj;
        	String photourl = jsonObj.getString("photourl");
        	String pubname = jsonObj.getString("pubname");
        	String pubid = jsonObj.getString("pubid");
        	
        	this.getModel().setValue(PUBID,pubid,i);
        	this.getModel().setValue(PUBNAME,pubname,i);
        	Map<String,Object> propertiesMap = new HashMap<String,Object>();
        	Map<String,Object> pmap = new HashMap<String,Object>();
        	propertiesMap.put("src", photourl);
        	pmap.put("photourl", propertiesMap);
        	// The photo URL is sent to the client as the "src" of row i's photourl cell; it is not
        	// stored in the model.
        	cvProxy.invokeControlMethod("entryentity", "setCustomProperties",i,pmap);
        }
    }

    // Returns the raw response body, or null when the service is disabled or the request throws.
    // When disabled, it also shows an error and disables OK.
    private String getUserSubscribePubAcctList(){
    	YzjConfig config = YzjConfigServiceHelper.getConfig();
        if (!config.isEnable()) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u4e91\u4e4b\u5bb6\u672a\u542f\u7528\u3002",
                    "CloudHubSubscribeConfigPlugin_2",
                    BOS_PORTAL_PLUGIN));
            // Disabling OK stops the user from confirming against a grid that was never filled.
            this.getView().setEnable(Boolean.FALSE, new String[]{BTN_OK});
            return null;
        }
        String yzjHost = config.getUrl();
        Map<String, String> header = this.getHttpRequestHeaderForm();

        try {
        	
        	// A ticket is fetched on every call and passed as a query parameter. The form-encoded
        	// header goes with a null body, so the URL carries all the parameters.
        	String yzjTicket = YzjTokenHelper.getToken(config,"ticket");
        	String sHttpResponse = HttpClientUtils.post(yzjHost + YZJ_SHARE_FINDSSBMSGPUB + "ticket=" + yzjTicket,
        								header,
        								null);

    		return sHttpResponse;        	
        }
        catch (Exception e) {
            log.error(e);
            return null;
        }
    }
    
    private Map<String, String> getHttpRequestHeaderForm() {
	    Map<String, String> header = new HashMap<>();
	    header.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
	    return header;
	}   
}
