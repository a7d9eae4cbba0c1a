/*
 * Shows the newest messages of one subscription account as carousel items on a portal card.
 * refreshCard reads pubid and pubname from the card config, sets the title, and posts a JSON
 * request for the account's latest messages. The reply is sorted newest first and turned into item
 * maps (label, image, optional URL). Those items are sent to the client with action "u" and also
 * cached in the page cache under "data". itemClick reads that cache back by row index to open the
 * clicked item's URL, so the cached order must match the order sent to the client.
 */
package kd.bos.portal.pluginnew;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.container.MessageCarouselContainer;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.config.YzjTokenHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * *
 * desc: 云之家订阅号
 **/
public class CloudHubSubscribePlugin extends GridCardPlugin {

    /**
     * *
     * desc: 公共号消息列表
     **/
    private static final String YZJ_SHARE_GETMSGLIST = "/imsdk/pub/msglist.do?";
    private static Log log = LogFactory.getLog(CloudHubSubscribePlugin.class);
	/**
	 * The cap is checked only before each source message, so one type 6 message can add several
	 * items and push the total past five.
	 */
	public static final int CARD_MAX_MSGCOUNT = 5;

	/**
	 * Keys of the child controls inside each carousel item, plus the card title label and the
	 * carousel itself.
	 */
	private static final String IMAGE_KEY	= "imageap";
	private static final String LABEL_KEY	= "caption";
	private static final String URL_KEY		= "urlap";
	private static final String CARD_TITLE	= "title";
	private static final String LBT_KEY		= "lbtap";
	
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
    	// Only item clicks on the carousel are listened for; they arrive in itemClick.
    	MessageCarouselContainer lbtAp = this.getControl(LBT_KEY);
    	lbtAp.addItemClickListener(this);
    }

    @Override
    @SuppressWarnings("unchecked")
	protected void refreshCard(Map<String, String> allConfigMap) {
    	super.refreshCard(allConfigMap);

    	// These are the same keys the subscription config plugin puts into each returned map.
    	String pubAcctId = (String)allConfigMap.get("pubid");
    	String pubName = (String)allConfigMap.get("pubname");
    	showSubscribe(pubAcctId,pubName);

    }


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if (LBT_KEY.equals(key)) {
			// In design mode, clicks on items are ignored.
			if(this.isDesignMode()){
				return;
			}

			// rowKey is the item's position in the list built by showSubscribe, which is also the
			// index into the cached list.
			int index = (int)evt.getParamsMap().get("rowKey");
			// 按行号从页面缓存的消息列表中取出点击的消息
			String data = this.getPageCache().get("data");

			if (StringUtils.isEmpty(data)) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> msgList = (List<Map<String, Object>>)SerializationUtils.fromJsonString(data, List.class);
			Map<String, Object> dataMap = msgList.get(index);
			Map<String, Object> propMap = (Map<String, Object>) dataMap.get(URL_KEY);
			// Plain messages carry no urlap entry, so clicking them ends here; only type 5 and
			// type 6 items get a URL.
			if (propMap == null || propMap.get("text") == null || kd.bos.util.StringUtils.isEmpty(propMap.get("text").toString())) {
				return;
			}
			this.getView().openUrl(propMap.get("text").toString());
        }

	}

    /**
     * Sets the title when pubName is non-empty, then replaces the carousel only when the service
     * reports success and returns a non-empty message list. Otherwise the previous items stay as
     * they were.
     */
    public void showSubscribe(String subId, String pubName) {
		if(kd.bos.util.StringUtils.isNotEmpty(pubName)){
			Label title = (Label)this.getControl(CARD_TITLE);
			title.setText(pubName);
		}

		Map<String,Object> msgListMap = this.getYzjMsgList(subId);
    	if(msgListMap != null && msgListMap.size() > 0){
    		Boolean successFlag = (Boolean)msgListMap.get("success");
    		if(!successFlag)
    			return;
    		@SuppressWarnings("unchecked")
			Map<String,Object> items = (Map<String,Object>)msgListMap.get("data");
    		if(items == null)
    			return;

    		@SuppressWarnings("unchecked")
			ArrayList<Map<String,Object>> list = (ArrayList<Map<String,Object>>)items.get("list");
    		if(list.size() <=0)
    			return;
    		
    		/**
    		 * *
    		 * desc: 对消息进行排序，以最新一条在前，老消息在后
    		 * */
    		list.sort(new Comparator<Map<String,Object>>(){
    			// Sorts by sendTime in descending order: when d1 is earlier it returns 1, so a
    			// message at 10:00 sorts before one at 09:00. Equal times give 0, and unparsable
    			// times are logged and treated as equal.
    			@Override
    			public int compare(Map<String,Object> m1,Map<String,Object> m2){
    				DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    				try{
    					Date d1 = fmtDate.parse(m1.get("sendTime").toString());
    					Date d2 = fmtDate.parse(m2.get("sendTime").toString());
    					if(d1.getTime() <d2.getTime())
    						return 1;
    					else if(d1.getTime() <= d2.getTime())
    						return 0;
    					else 
    						return -1;
    				}
    				catch(Exception exception){
    					log.error(exception);
    					return 0;
    				}
    			}
    		});

    		Map<String,Object> labelPropMap = null;
    		Map<String,Object> imagePropMap = null;
    		Map<String,Object> controlMap = null;
    		List<Map<String,Object>> msgList = new ArrayList<>();
    		for(Map<String,Object> msgMap : list){
    			if(msgList.size() >= CARD_MAX_MSGCOUNT)
    				break;

    			controlMap = new HashMap<>();
    			labelPropMap = new HashMap<>();
    			// msgType must be present on every message; its trimmed string is compared with
    			// "5" and "6".
    			String msgType = msgMap.get("msgType").toString().trim();
    			String content = (String)msgMap.get("content");
    			labelPropMap.put("text", content);
    			controlMap.put(LABEL_KEY, labelPropMap);
    			
    			imagePropMap = new HashMap<>();
    			// Every item starts with this fixed image; only article items replace it with
    			// their own thumbnail.
    			imagePropMap.put("imageKey", "/private/subscribe_pic1.png");
    			controlMap.put(IMAGE_KEY, imagePropMap);

    			
    			//5 网页消息、6 图文消息
    			if("5".equals(msgType) || "6".equals(msgType)){
    				@SuppressWarnings("unchecked")
					Map<String,Object> param = (Map<String,Object>)msgMap.get("param");
    				// A type 5 or 6 message with no param is skipped entirely and adds no item.
    				if(param == null || param.size() == 0)
    					continue;

    				if("5".equals(msgType)){
    					@SuppressWarnings("unchecked")
    					ArrayList<Map<String,Object>> lstDetail = (ArrayList<Map<String,Object>>)param.get("attach");
						// A web message takes its URL from the first attach entry's "value" and
						// keeps its content text and default image.
						Map<String,Object> mapDetail = lstDetail.get(0);
						String msgUrl = (String)mapDetail.get("value");
    					labelPropMap = new HashMap<>();
    					labelPropMap.put("text", msgUrl);
    					controlMap.put(URL_KEY, labelPropMap);
    				}
    				else if("6".equals(msgType)){
    					@SuppressWarnings("unchecked")
    					ArrayList<Map<String,Object>> lstDetail = (ArrayList<Map<String,Object>>)param.get("list");
    					// Each article in a type 6 message becomes its own item with title,
    					// thumbnail and URL. The message itself is not added, because of the
    					// continue below.
    					for(Map<String,Object> mapDetail : lstDetail){
							controlMap = new HashMap<>();
			    			String text = (String)mapDetail.get("title");
	    	    			labelPropMap = new HashMap<>();
	    	    			labelPropMap.put("text", text);
	    	    			controlMap.put(LABEL_KEY, labelPropMap);

	    	    			imagePropMap = new HashMap<>();
	    	    			String imageKey = (String)mapDetail.get("thumbUrl");
	    	    			imagePropMap.put("imageKey", imageKey);
	    	    			controlMap.put(IMAGE_KEY, imagePropMap);

	    	    			
							labelPropMap = new HashMap<>();
							String msgUrl = (String)mapDetail.get("url");
	    	    			labelPropMap.put("text", msgUrl);
	    	    			controlMap.put(URL_KEY, labelPropMap);

    		    			msgList.add(controlMap);
    					}
    					continue;
    				}
    			}
    			// Messages of any other type are shown with their content text and the default
    			// image, with no URL.
    			msgList.add(controlMap);
    		}

    		Map<String, Object> dataMap = new HashMap<>();
			dataMap.put("data", msgList);
			dataMap.put("k", LBT_KEY);
			// The cache must hold the same list, in the same order, as the one sent in this
			// action, because itemClick indexes it by row.
			this.getPageCache().put("data", SerializationUtils.toJsonString(msgList));
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			proxy.addAction("u", dataMap);
    	}
    }

    /**
     * Returns the parsed response map, or null when the service is disabled, no ticket is
     * available, or anything throws.
     */
    private Map<String,Object> getYzjMsgList(String publicAcctId){

        YzjConfig config = YzjConfigServiceHelper.getConfig();
        if (!config.isEnable()) {
            return null;
        }
        String yzjHost = config.getUrl();
        //获取公共号最新的消息
		try {
			Map<String, String> header = this.getHttpRequestHeaderJson();
			String sYzjTicket = YzjTokenHelper.getToken(config,"ticket");
			if (!StringUtils.isNotBlank(sYzjTicket) || sYzjTicket == null) {
				return null;
			}

	        Map<String,Object> requestParams = new HashMap<>();
	        // The request asks for up to 500 messages of type "new", passing the account id as
	        // userId and an empty msgId.
	        requestParams.put("useMS", true);
	        requestParams.put("msgId", "");
	        requestParams.put("count", 500);
	        requestParams.put("userId", publicAcctId);
	        requestParams.put("type", "new");
			String sOrgJson = JSONUtils.toString(requestParams);

        	// The ticket goes in the query string, and the parameters go as the JSON body.
        	String sHttpResponse = HttpClientUtils.postjson(yzjHost + YZJ_SHARE_GETMSGLIST + "ticket=" + sYzjTicket,
        								header,
        								sOrgJson);

        	@SuppressWarnings("unchecked")
			Map<String,Object> mpResult = JSONUtils.cast(sHttpResponse, HashMap.class);
        	return mpResult;

		} catch (Exception e) {
			log.error(e);
		}
        return null;
    }

    private Map<String, String> getHttpRequestHeaderJson() {
    	Map<String, String> header = new HashMap<>();
    	header.put("Content-type", "application/json;charset=UTF-8");
    	return header;
    }
}
