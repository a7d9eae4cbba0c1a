/*
 * Runs a dialog for picking a portal card type: eight numbered panels, each with its own
 * description labels, are shown one at a time, and the user steps through them with next and
 * previous buttons. initialize builds two maps keyed 1 to 8, one to a card type key and one to a
 * localized description. afterCreateNewData shows the starting panel, sets every image, and stores
 * the shown index in the page cache as a string. switchNewCard and both add handlers read that
 * cached index back. Pressing add returns the mapped card type to the parent view under "cardType"
 * and closes the dialog, while baritem_cancel closes it without returning data.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class AddCardPlugin extends AbstractFormPlugin {

    /**
     * Image paths for the eight panels. firstInit pairs each path with a panel number explicitly,
     * so declaration order does not matter: panel 5 gets ICONKEY_MSGCENER and panel 6 gets
     * ICONKEY_QING.
     */
    private static final String ICONKEY_QUICKLAUNCH = "/private/entrancecard2.png";
    private static final String ICONKEY_BILLSTATICS = "/private/documentcard2.png";
    private static final String ICONKEY_BILLSTATICS_LIST = "/private/longcard2.png";
    private static final String ICONKEY_YZJ_SUBSCRIBE = "/private/subscribecard2.png";
    private static final String ICONKEY_QING = "/private/qinfenxicard2.png";
    private static final String ICONKEY_MSGCENER = "/private/processcard2.png";
    private static final String ICONKEY_CUSTOM = "/private/customcard2.png";
    private static final String ICONKEY_USERCENTER = "/private/yhzxkp_331_230.png";
    
    
    public static final String BTN_NEXT = "btn_next";
    public static final String BTN_PREV = "btn_prev";
    public static final String TOOLBAR_MAIN = "toolbarap";
    public static final String BARITEM_ADD = "baritem_add";
    public static final String CACHE_CURCARDINDEX = "curCardIndex";
    /**
     * Number of card panels. Indices run from 1 to MAX_CARDTYPE, and the fp, label_desctitle and
     * label_desc controls are found by appending the index. A new card therefore needs controls
     * numbered to match, plus an entry in both maps.
     */
    private static final int MAX_CARDTYPE = 8;

    /**
     * Maps a panel index to the card type key returned to the parent; it is filled only in
     * initialize.
     */
    private Map<Integer, String> cardIndexMap;
    /**
     * Maps a panel index to localized description text, which is written into the shown panel's
     * label each time that panel becomes visible.
     */
    private Map<Integer, String> descMap;


    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    public static final String LABEL_DESCTITLE = "label_desctitle";
    public static final String LABEL_DESC = "label_desc";

    @Override
    public void initialize() {
        super.initialize();
        // Both maps are built together under this one null check, so descMap is set whenever
        // cardIndexMap is.
        if(cardIndexMap == null){
            cardIndexMap = new HashMap<>();
            cardIndexMap.put( 1, "bos_card_quicklaunch");
            cardIndexMap.put( 2, "bos_card_billstatsconfig");
            cardIndexMap.put( 3, "bos_card_billstats_list");
            cardIndexMap.put( 4, "bos_card_yzjconifg");
            cardIndexMap.put( 5, "bos_card_msgcenter");
            cardIndexMap.put( 6, "bos_card_qingconfig");
            cardIndexMap.put( 7, "bos_card_custom_config");
            cardIndexMap.put( 8, "bos_card_usercenterconfig");
            
            descMap = new HashMap<>();
            descMap.put(1, ResManager.loadKDString("快速发起卡片用于收藏用户的常用功能，并通过快捷入口快速发起某项业务。用户可以在快速发起卡片添加应用首页、业务功能、工作台或外部应用图标，点击图标可以直接打开业务功能。", 
            		"AddCardPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]));
            descMap.put(2, ResManager.loadKDString("单据统计卡片为用户提供一个关键业务数据，方便用户重点关注关键业务情况。用户可以定制单据统计卡片，配置业务单据、单据列表过滤方案和统计方式。点击卡片上的关键数字可以进入业务单据列表，并按过滤方案展示数据。",
            		"AddCardPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
            descMap.put(3, ResManager.loadKDString("多项单据统计卡片为用户提供多项关键业务数据，方便用户在宏观上概览关键业务情况。用户可以在多项单据统计卡片中添加多个单据，配置单据列表过滤方案。点击卡片上的每个关键数字都可以进入业务单据列表，并按过滤方案展示数据。",
            		"AddCardPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
            descMap.put(4, ResManager.loadKDString("云之家订阅号卡片，帮助用户随时了解公司动态。用户可以选择本人订阅的公众号来定制卡片，这样在首页就可以看到订阅号的内容摘要。点击云之家订阅号卡片可以进入该订阅号的首页。",
            		"AddCardPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]));
            descMap.put(5, ResManager.loadKDString("消息中心卡片统计工作流、审批、预警等各种信息，帮助用户及时处理工作任务。用户可以选择待办任务、在办申请、预警等多个项目来定制消息中心卡片，点击消息中心卡片可以进入消息中心查看具体的消息内容。",
            		"AddCardPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
            descMap.put(6, ResManager.loadKDString("用户可以使用“轻分析”创作各种数据可视化卡片，通过在首页上布局，自由定制自己的个性化数据门户。轻分析卡片不仅提供了丰富的数据可视化展现、数据过滤、数据钻取和单据联查能力，而且支持普通用户通过强大易用的“轻分析”工具，重新定义图表，再次分析数据。",
            		"AddCardPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
            descMap.put(7, ResManager.loadKDString("通过继承卡片模板实现覆盖各种场景的个性化卡片。",
            		"AddCardPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
            descMap.put(8, ResManager.loadKDString("用户中心订阅卡片，帮助用户了解产品最新知识、课程、最新活动相关内容，这里有产品使用常见问题及解决方案、产品/财税/职场相关课程、最新产品资讯和活动，助力用户职业成长、岗位进阶、专项提能。订阅后可以在首页看到订阅卡片内容。",
            		"AddCardPlugin_7", BOS_PORTAL_PLUGIN, new Object[0]));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller may pass the starting panel as a numeric string. When it is absent or empty,
        // the dialog opens on panel 1, and a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        String strCurIndex = (String)this.getView().getFormShowParameter().getCustomParam("event_rtn_addcard");
        int curIndex = -1;
        if(StringUtils.isNotEmpty(strCurIndex)){
            curIndex = Integer.parseInt(strCurIndex);
        }else{
            curIndex = 1;
        }
        firstInit(curIndex);
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Registers click listeners for the two navigation buttons and for the add and cancel
        // items; click closes the dialog for any key other than next, previous and add.
        addClickListeners(BTN_NEXT, BTN_PREV, BARITEM_ADD, "baritem_cancel");

    }

    /**
     * Shows only the panel for curIndex, loads all eight images, caches the index and fills in the
     * shown description. For a curIndex outside 1 to 8, every panel stays hidden and descMap.get
     * returns null.
     */
    private void firstInit(int curIndex){
        for(int i=1;i <= MAX_CARDTYPE; i++){

            if(i == curIndex){
                this.getView().setVisible(true, "fp" + i);
                this.getView().setVisible(true, LABEL_DESCTITLE + i);
                this.getView().setVisible(true, LABEL_DESC + i);
            }else{
                this.getView().setVisible(false, "fp" + i);
                this.getView().setVisible(false, LABEL_DESCTITLE + i);
                this.getView().setVisible(false, LABEL_DESC + i);
            }
        }

        Image image1 = (Image)this.getControl("imageap1");
        Image image2 = (Image)this.getControl("imageap2");
        Image image3 = (Image)this.getControl("imageap3");
        Image image4 = (Image)this.getControl("imageap4");
        Image image5 = (Image)this.getControl("imageap5");
        Image image6 = (Image)this.getControl("imageap6");
        Image image7 = (Image)this.getControl("imageap7");
        Image image8 = (Image)this.getControl("imageap8");

        image1.setUrl(ICONKEY_QUICKLAUNCH);
        image2.setUrl(ICONKEY_BILLSTATICS);
        image3.setUrl(ICONKEY_BILLSTATICS_LIST);
        image4.setUrl(ICONKEY_YZJ_SUBSCRIBE);
        image5.setUrl(ICONKEY_MSGCENER);
        image6.setUrl(ICONKEY_QING);
        image7.setUrl(ICONKEY_CUSTOM);
        image8.setUrl(ICONKEY_USERCENTER);
        // The cached string is the only record of which panel is shown; switchNewCard and both add
        // handlers parse it back.
        this.getPageCache().put(CACHE_CURCARDINDEX, String.valueOf(curIndex));
        Label descLab = (Label) this.getControl(LABEL_DESC + curIndex);
        descLab.setText(descMap.get(curIndex));

    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BARITEM_ADD: {
                // Reads the cached index of the panel shown when add was pressed. For example,
                // after two next clicks from panel 1 the cache holds "3", and the returned
                // cardType is bos_card_billstats_list.
                Integer curCardIndex = Integer.valueOf(this.getPageCache().get(CACHE_CURCARDINDEX));
                String cardType = cardIndexMap.get(curCardIndex);
                Map<String,Object> returnMap = new HashMap<>();
                returnMap.put("cardType", cardType);
                // Sends a one-entry map keyed "cardType" to the parent view, then closes this
                // dialog.
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
                break;
            }
            // Other toolbar items are ignored here.
            default:
                break;
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        // Dispatches by control key: next and previous move between panels, add returns the card
        // type the same way itemClick does, and any other key, such as baritem_cancel, just closes
        // the view.
        if(BTN_NEXT.equals(key)){
            switchNewCard(BTN_NEXT);
        }else if(BTN_PREV.equals(key)){
            switchNewCard(BTN_PREV);
        }else if(BARITEM_ADD.equals(key)) {
            Integer curCardIndex = Integer.valueOf(this.getPageCache().get(CACHE_CURCARDINDEX));
            String cardType = cardIndexMap.get(curCardIndex);
            Map<String,Object> returnMap = new HashMap<>();
            returnMap.put("cardType", cardType);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }else{
            this.getView().close();
        }
    }

    /**
     * Moves the cached index one step, wrapping at either end, then shows only that panel and
     * refreshes its description.
     */
    private void switchNewCard(String direction){
        String cardIndex = this.getPageCache().get(CACHE_CURCARDINDEX);
        int newCardIndex = 0;
        if(direction.equals(BTN_NEXT)) {
            newCardIndex = Integer.parseInt(cardIndex) + 1;
            // Wraps forward past the last card: from 8, next gives 9, which resets to 1.
            if (newCardIndex > MAX_CARDTYPE) {
                newCardIndex = 1;
            }
        }else if(direction.equals(BTN_PREV)){
            newCardIndex = Integer.parseInt(cardIndex) - 1;
            // Wraps backward past the first card: from 1, previous gives 0, which becomes
            // MAX_CARDTYPE, that is 8.
            if(newCardIndex < 1){
                newCardIndex = MAX_CARDTYPE;
            }
        }
        // Any direction other than the two constants would leave newCardIndex at 0, which is
        // cached and hides every panel; click passes only BTN_NEXT or BTN_PREV.
        this.getPageCache().put(CACHE_CURCARDINDEX, String.valueOf(newCardIndex));

        for(int i=1; i<= MAX_CARDTYPE; i++){
            if(i == newCardIndex) {
                this.getView().setVisible(true, "fp" + i);
                this.getView().setVisible(true, LABEL_DESCTITLE + i);
                this.getView().setVisible(true, LABEL_DESC + i);

                // The description is set only on the newly shown label, so hidden labels keep
                // whatever text they already had.
                Label descLab = (Label) this.getControl(LABEL_DESC + i);
                descLab.setText(descMap.get(i));

            }else{
                this.getView().setVisible(false, "fp" + i);
                this.getView().setVisible(false, LABEL_DESCTITLE + i);
                this.getView().setVisible(false, LABEL_DESC + i);
            }
        }
    }
}
