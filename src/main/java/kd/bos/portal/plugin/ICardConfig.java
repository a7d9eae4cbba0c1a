/*
 * Declares one accessor that returns a card's configuration as a JSON object.
 */
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONObject;

/**
 * 卡片配置信息接口
 */

public interface ICardConfig {
	
	JSONObject getCardConfigInfo();

}
