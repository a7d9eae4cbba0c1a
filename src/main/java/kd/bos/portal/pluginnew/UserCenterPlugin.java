/*
 * Shows a portal card with the newest messages of one user-center subscription in a carousel.
 * refreshCard reads pubid, pubname and pucardtype from the card's config map and passes them to
 * showSubscribe. showSubscribe sets the title, fetches the message list by card type, sorts it
 * newest first and builds up to five carousel items. It both pushes those items to the client and
 * stores them as JSON in the page cache. itemClick later reads that cache by the clicked row index
 * to open an item's URL, so it depends on showSubscribe having run for the same page.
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
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.container.MessageCarouselContainer;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.UserCenterCardUtil;
import kd.bos.util.StringUtils;

/**
 * 用户中心卡片
 * 
 * 
 */
public class UserCenterPlugin extends GridCardPlugin{

    private static Log log = LogFactory.getLog(UserCenterPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 控件名称
     */
    private static final String LBT_KEY = "lbtap";// 轮播控件

    /**
     * 卡片标题
     */
    private static final String CARD_TITLE = "title";
    /**
     * 卡片最大的消息数量
     */
    public static final int CARD_MAX_MSGCOUNT = 5;
    /**
     * 轮播控件子控件名称
     */
    private static final String LABEL_KEY = "caption";// 轮播标题
    private static final String IMAGE_KEY = "imageap";// 轮播图片

    private static final String URL_KEY = "urlap";// 轮播链接

    @Override
    public void registerListener(EventObject e) {
        // Only the carousel item-click listener is registered; itemClick is what receives these
        // events.
        MessageCarouselContainer lbtAp = this.getControl(LBT_KEY);
        lbtAp.addItemClickListener(this);
    }

    @Override
    protected void refreshCard(Map<String, String> allConfigMap) {
        super.refreshCard(allConfigMap);
        String pubAcctId = allConfigMap.get("pubid");
        String pubName = allConfigMap.get("pubname");
        String cardType = allConfigMap.get("pucardtype");
        this.showSubscribe(pubAcctId,pubName,cardType);
    }

    public void showSubscribe(String subId, String pubName,String cardType){
        // The title label is changed only for a non-empty name; otherwise it keeps its current
        // text.
        if(StringUtils.isNotEmpty(pubName)){
            Label title = this.getControl(CARD_TITLE);
            title.setText(pubName);
        }
        // 获取用户中心的卡片消息，然后清洗，最多显示五条，超过五条只显示最新的五条消息
        Map<String, Object> msgListMap = UserCenterCardUtil.getUsercenterMsgList(cardType);
        if(msgListMap==null || msgListMap.size() <= 0 ){
            return;
        }
        // Processing continues only when errcode is present, is an Integer and equals 200; any
        // other response leaves the carousel unchanged.
        if(Objects.isNull(msgListMap.get("errcode")) || !(msgListMap.get("errcode") instanceof Integer)) return;
        if(200!=(Integer)msgListMap.get("errcode"))return;
        @SuppressWarnings("unchecked")
        Map<String, Object> items = (Map<String, Object>)msgListMap.get("data");
        if(items == null || items.size() == 0) return;
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>)items.get("list");
        if (list.size() <= 0) {
            return;
        }
        // Sorts newest first by sendTime in the format yyyy-MM-dd HH:mm:ss: the comparator returns
        // 1 when msg1 is older, so later messages move ahead. A parse failure is logged and the
        // pair is treated as equal.
        list.sort(new Comparator<Map<String, Object>>() {

            @Override
            public int compare(Map<String, Object> msg1, Map<String, Object> msg2) {
                DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date d1 = fmtDate.parse(msg1.get("sendTime").toString());
                    Date d2 = fmtDate.parse(msg2.get("sendTime").toString());
                    if (d1.getTime() < d2.getTime()) {
                        return 1;
                    } else if (d1.getTime() > d2.getTime()) {
                        return -1;
                    } else {
                        return 0;
                    }
                } catch (Exception exception) {
                    log.error(exception);
                }
                return 0;
            }
        });
        Map<String, Object> labelPropMap = null;
        Map<String, Object> imagePropMap = null;
        Map<String, Object> controlMap = null;
        List<Map<String, Object>> msgList = new ArrayList<>();
        for (Map<String, Object> msgMap : list) {
            // The cap counts items kept, not messages visited, so skipped messages do not use up
            // any of the five slots.
            if (msgList.size() >= CARD_MAX_MSGCOUNT) {
                break;
            }
            controlMap = new HashMap<>();
            labelPropMap = new HashMap<>();
            String title = (String)msgMap.get("title");
            @SuppressWarnings("unused")
            String image = (String)msgMap.get("image");
            labelPropMap.put("text", title);
            controlMap.put(LABEL_KEY, labelPropMap);
            imagePropMap = new HashMap<>();
            imagePropMap.put("imageKey","/private/subscribe_pic1.png");//没有用上msgMap取到的image，固定使用subscribe_pic1
            controlMap.put(IMAGE_KEY, imagePropMap);
            @SuppressWarnings("unchecked")
            Map<String, Object> urlParam = (Map<String, Object>)msgMap.get("url");
            // A message without a url map is skipped entirely. The carousel therefore holds only
            // items with a link, and msgList positions can differ from positions in the sorted
            // list.
            if(urlParam == null || urlParam.size() == 0) continue;
            String msgUrl = (String)urlParam.get("value");
            labelPropMap = new HashMap<>();
            labelPropMap.put("text", msgUrl);
            controlMap.put(URL_KEY, labelPropMap);
            msgList.add(controlMap);
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("data", msgList);
        dataMap.put("k", LBT_KEY);
        // The cache holds just the item list, which itemClick deserializes and indexes by rowKey.
        // The client action additionally carries the carousel key under "k".
        this.getPageCache().put("data" , SerializationUtils.toJsonString(msgList));
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The carousel data reaches the client as action "u" instead of being set on a control.
        proxy.addAction("u", dataMap);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Delegates to the base click handler with the item event before acting on the carousel
        // itself.
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        if(LBT_KEY.equals(key)){
            // In design mode a click never opens a URL.
            if(isDesignMode())return;
            // rowKey is taken as a position in the cached list, which has the same order as the
            // items sent to the client.
            int index = (Integer)evt.getParamsMap().get("rowKey");
            String data = this.getPageCache().get("data");
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(data)){
                return;
            }
            List<Map<String, Object>> msgList =  (List<Map<String, Object>>)SerializationUtils.fromJsonString(data, List.class);
            Map<String, Object> dataMap = msgList.get(index);
            Map<String, Object> propMap = (Map<String, Object>)dataMap.get(URL_KEY);
            // An item without a non-empty URL text does nothing on click.
            if(propMap == null || propMap.get("text") == null || StringUtils.isEmpty(propMap.get("text").toString())){
                return;
            }
            this.getView().openUrl(propMap.get("text").toString());
        }


    }
}
