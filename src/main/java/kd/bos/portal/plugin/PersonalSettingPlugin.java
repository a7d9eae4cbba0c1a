/*
 * Shows and switches the personal-center theme. initTheme and switchTheme each build one map per
 * enabled theme (id, description, colorValue, isSelected), push the list to the
 * "themecustomcontrol" control, and then call setHeadPanelColor to paint "headpanel" from the
 * user's theme map. switchTheme also saves the chosen theme and sends the map it reads back to the
 * client as a "modifyTheme" action. createVectorPanel builds one vector icon per theme and caches
 * a suffix-to-number JSON map under "numberAndKeymap". setFcOrBc and getNumber read that map back,
 * so createVectorPanel must have run earlier on the same page. userCenterDisplay hides
 * "servicepanel" unless the cached parameter "isenableusercenter" parses as true.
 */
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.portal.pluginnew.common.PersonalSettingAbstract;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 个人中心-个人设置表单
 */
public class PersonalSettingPlugin extends PersonalSettingAbstract {

	@Override
	public boolean isNewPortal(){
		//返回true，适用新版首页私有样式
		return false;
	}


	/**
	 * 初始化主题
	 */
	@Override
	public void initTheme(DynamicObject[] theme){
		// A null or empty array returns early, leaving both the theme control and the head panel
		// as they were.
		if(theme==null || theme.length==0){
			return;
		}
		long currUserId = RequestContext.get().getCurrUserId();
		// This one map supplies the selected number compared below and the "themetype", "color"
		// and "background" entries that setHeadPanelColor reads.
		Map<String, Object> themeMap = UserServiceHelper.getUserThemeNumAndVerNew(currUserId);
		String selectedNum = (String)themeMap.get("number");

		CustomControl customControl = (CustomControl)this.getControl("themecustomcontrol");
		List<Map<String, Object>> list =  new ArrayList<Map<String,Object>>(theme.length);
		for(DynamicObject dynamicObject : theme) {
			Map<String,Object> map =  new HashMap<String, Object>(16);
			String number = dynamicObject.getString("number");
			LocaleString name = new LocaleString(dynamicObject.get("name").toString());
			String color = dynamicObject.getString("color");
			map.put("id", number);
			map.put("description", name);
			map.put("colorValue", color);
			boolean isSelect = false;
			// The stored number must be non-null, because it is the receiver of equals. Only
			// entries whose number matches get true; if none match, every entry is false.
			if(selectedNum.equals(number)){
				isSelect = true;
			}
			map.put("isSelected", isSelect);
			list.add(map);
		}
		customControl.setData(list);
		setHeadPanelColor(themeMap);
	}

	/**
	 * 用户中心配置项
	 * */
	@Override
	public void userCenterDisplay(){
		Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
		Object isEnableUserCenter = paramMap.get("isenableusercenter");
		// Both a blank value and any text that Boolean.parseBoolean does not read as true
		// (case-insensitive) hide the panel. For example, "TRUE" keeps it visible and "yes" hides
		// it.
		if(StringUtils.isBlank(isEnableUserCenter) || !Boolean.parseBoolean(isEnableUserCenter.toString())) {
			this.getView().setVisible(Boolean.FALSE, "servicepanel");
		}
	}

	/**
	 * 切换主题
	 */
	@Override
	public void switchTheme(String args) {
		if (StringUtils.isEmpty(args)) {
			return;
		}
		// args is JSON such as {"key":"blue"}. If "key" is missing, the method returns before
		// anything is saved or redrawn.
		Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(args, Map.class);
		if(map.get("key") == null){
			return;
		}
		String themeValue = map.get("key").toString();
		//获取启用的主题
		DynamicObject[] theme = getEnableThemeListSort();
		long userId = RequestContext.get().getCurrUserId();
		UserServiceHelper.setUserTheme(userId,themeValue);
		CustomControl customControl = this.getControl("themecustomcontrol");
		List<Map<String, Object>> list =new  ArrayList<Map<String,Object>>(theme.length);
		for(DynamicObject dynamicObject : theme) {
			Map<String,Object> dataMap =new  HashMap<String, Object>(16);
			String number = dynamicObject.getString("number");
			LocaleString name = new LocaleString(dynamicObject.get("name").toString());
			String color = dynamicObject.getString("color");
			dataMap.put("id", number);
			dataMap.put("description", name);
			dataMap.put("colorValue", color);
			boolean isSelect = false;
			// Selection is marked from the requested key, not from the stored number that
			// initTheme uses.
			if(themeValue.equals(number)){
				isSelect = true;
			}
			dataMap.put("isSelected", isSelect);
			list.add(dataMap);
		}
		customControl.setData(list);
		IClientViewProxy proxy =  this.getView().getService(IClientViewProxy.class);
		// The map is read after setUserTheme, so the client action and the header use what the
		// service returns rather than the raw args.
		Map<String, Object> defaultThemeMap = UserServiceHelper.getUserThemeNumAndVerNew(userId);
		proxy.addAction("modifyTheme", defaultThemeMap);
		setHeadPanelColor(defaultThemeMap);
	}

	/**
	 * 设置头部背景图片或背景色
	 * @param themeMap
	 */
	private void setHeadPanelColor(Map<String, Object> themeMap) {
		String defaultColor = String.valueOf(themeMap.get("color"));
		Container headpanel = (Container)this.getControl("headpanel");
		// "themetype" must be present, since it is dereferenced directly. When it is true, the
		// panel colour becomes transparent so the background image shows. When it is false, the
		// image is cleared and the colour is applied; a missing "color" becomes the text "null"
		// through String.valueOf.
		if(Boolean.parseBoolean(themeMap.get("themetype").toString())){
			Map<String, Object> headpanelMap =  new HashMap<String, Object>();
			headpanelMap.put("bc", "transparent");
			this.getView().updateControlMetadata("headpanel", headpanelMap);
			headpanel.setBackgroundImg(String.valueOf(themeMap.get("background")));
		}else{
			headpanel.setBackgroundImg("");
			Map<String, Object> headpanelMap =  new HashMap<String, Object>();
			headpanelMap.put("bc", defaultColor);
			this.getView().updateControlMetadata("headpanel", headpanelMap);
		}
	}

	/**
	 * 根据key 获取number
	 * @param keyEnd
	 */
	private String getNumber(String keyEnd,String numberAndKeyJson) {
		// A keyEnd that is absent from the parsed JSON makes get return null, and toString then
		// throws.
		Map  map = (Map) JSON.parse(numberAndKeyJson);
		return map.get(keyEnd).toString();
	}

	/**
	 * 构建主题面板
	 */
	private FlexPanelAp createVectorPanel(DynamicObject[] theme, Map<String, Object> defaultThemeMap){
		FlexPanelAp headPanelAp = new FlexPanelAp();
		Map<String, String> numberAndKeyMap = new HashMap<>(20);
		headPanelAp.setKey("theme_panel");
		int i =0;
		for(DynamicObject dynamicObject : theme) {
			String number = (String)dynamicObject.get("number");
			// The suffix is the lowercased number plus a running index. For example, "Blue" at
			// index 1 gives end "blue1" and key "theme_blue1", so two numbers that lowercase alike
			// still get distinct keys.
			String end = number.toLowerCase()+(i++);
			String key = "theme_"+end;
			String name = dynamicObject.get("name").toString();
			String color = (String)dynamicObject.get("color");
			Boolean isDefault = (Boolean)dynamicObject.get("isdefault");
			VectorAp vectorAp = createVectorAp(number,key, new LocaleString(name),color,defaultThemeMap);
			headPanelAp.getItems().add(vectorAp);
			// The map is keyed by suffix, which is why getKeyEnd has to search by value.
			numberAndKeyMap.put(end,number);
		}
		// Stored as JSON in the page cache so that a later request can rebuild it in setFcOrBc.
		getPageCache().put("numberAndKeymap",JSON.toJSONString(numberAndKeyMap));
		return headPanelAp;
	}

	/**
	 * 构建单个主题的矢量图标控件
	 */
	private VectorAp createVectorAp(String number,String key, LocaleString name,String color,Map<String, Object> defaultThemeMap) {
		VectorAp radioAp = new VectorAp();
		radioAp.setId(key);
		radioAp.setKey(key);
		radioAp.setName(name);
		Tips tip = new Tips();
		tip.setType("text");
		tip.setContent(name);
		tip.setLink(false);
		tip.setShowIcon(false);
		tip.setIsConfirm(false);
		radioAp.setCtlTips(tip);
		radioAp.setWidth(new LocaleString("40px"));
		radioAp.setHeight(new LocaleString("40px"));
		radioAp.setFontSize(40);
		// The theme matching the user's number gets the checked icon and no back colour. Every
		// other theme gets the unchecked icon filled with its own colour.
		if(number.equals(defaultThemeMap.get("number"))){
			radioAp.setfontClass("kdfont kdfont-fuxuankuangxuanzhong_fang");
		}else{
			radioAp.setBackColor(color);
			radioAp.setfontClass("kdfont kdfont-fuxuankuangweixuanzhong_fang");
		}
		Style style = new Style();
		Margin margin = new Margin();
		margin.setBottom("10px");
		margin.setLeft("10px");
		style.setMargin(margin);
		radioAp.setStyle(style);
		return radioAp;
	}



	/**
	 * 点击切换主题 改变图标颜色或者背景
	 * @param theme
	 * @param defaultNumber
	 */
	private void setFcOrBc(DynamicObject[] theme,String defaultNumber){
		String numberjson = getPageCache().get("numberAndKeymap");
		Map<String,String> numberAndKeymap = (Map<String,String>)JSON.parse(numberjson);
		for(DynamicObject dynamicObject : theme) {
			String number = (String)dynamicObject.get("number");
			String name = dynamicObject.get("name").toString();
			String color = (String)dynamicObject.get("color");
			Boolean isDefault = (Boolean)dynamicObject.get("isdefault");
			// This mirrors createVectorAp. The default theme gets only a font colour, and the
			// others get both font and back colour, each with a 10px margin.
			if(number.equals(defaultNumber)){
				Map<String, Object> map = new HashMap<>();
				map.put("fc", color);
				map.put("m", "10px");
				// If the number is absent from the cached map, getKeyEnd returns null and the key
				// becomes "theme_null".
				this.getView().updateControlMetadata("theme_"+getKeyEnd(number,numberAndKeymap), map);
			}else{
				Map<String, Object> map = new HashMap<>();
				map.put("fc", color);
				map.put("bc", color);
				map.put("m", "10px");
				this.getView().updateControlMetadata("theme_"+getKeyEnd(number,numberAndKeymap), map);
			}
		}
	}

	/**
	 * 根据主题编码查找对应的控件标识后缀，找不到时返回null
	 * @param number
	 * @param map
	 * @return
	 */
	private String  getKeyEnd(String number,Map<String,String> map) {
		// This is a linear scan over the values. If two suffixes map to the same number, whichever
		// entry the HashMap iterates first is returned.
		for(Map.Entry<String, String> entry:map.entrySet()){
			if(entry.getValue().equals(number)){
				return entry.getKey();
			}
		}
		return null;
	}
}
