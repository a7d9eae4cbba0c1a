/*
 * Builds a five-item carousel when a new card is created. Each item pairs an image path with a
 * localized caption, and the whole list is pushed to the client as one action aimed at the control
 * keyed "lbtap". This runs after the parent class has finished its own new-data setup.
 */
package kd.bos.card.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;

public class YzjCardDemoPlugin extends DemoCardPlugin {
  private static final String SYSTERM_TYPE="bos-portal-plugin";
  

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    
    // The capacity is only a hint; the list grows to hold all five items.
    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>(1);
    Map<String,Object>     label_map = null;
    Map<String,Object> image_map = null;
    Map<String,Object> item_map = null;
    String []imageList = new String[]{
      "/private/subscribe_pic1.png", 
      "/private/subscribe_pic2.png", 
      "/private/wuxiankeneng.png",
      "/private/kingdee_dasha.png",
      "/private/player.png"
    };
    String []labelList = new String[]{
      ResManager.loadKDString("客户至上，用心服务，金蝶云总经理王明给您的亲笔信", "YzjCardDemoPlugin_0", SYSTERM_TYPE), 
      ResManager.loadKDString("致敬每一位勇敢拥抱数字化浪潮的人", "YzjCardDemoPlugin_1", SYSTERM_TYPE), 
      ResManager.loadKDString("金蝶无限可能企业数字化转型高峰论坛", "YzjCardDemoPlugin_2", SYSTERM_TYPE),
      ResManager.loadKDString("金蝶国际涨逾12%，独角兽再发力", "YzjCardDemoPlugin_3", SYSTERM_TYPE),
      ResManager.loadKDString("千万财务人共建财务新世界，金蝶云社区成就头号玩家", "YzjCardDemoPlugin_4", SYSTERM_TYPE)
    };
    // The image array drives the loop, so labelList needs at least as many entries. Index i pairs
    // caption i with image i; for example, i=2 joins the third caption with the third image.
    for(int i=0;i<imageList.length;i++) {
      item_map = new HashMap<>(4);
      
      label_map = new HashMap<>(2);
      label_map.put("text", labelList[i]);
      item_map.put("labelap", label_map);
      
      image_map = new HashMap<>(2);
      image_map.put("imageKey",imageList[i]); 
      item_map.put("imageap2", image_map);
      list.add(item_map);
    }
    
    // "k" names the target control and "data" carries the item list, and the proxy sends this map
    // as client action "u".
    Map<String,Object> para_map = new HashMap<>();    //传送到json格式串中。
    para_map.put("data",list);
    para_map.put("k","lbtap");
    IClientViewProxy p = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
    p.addAction("u", para_map);
  }
  
}
