package kd.bos.portal.service;

import com.alibaba.fastjson.JSONObject;

/**
 * MainPage 门户配置Service
 *
 */
public interface IPortalParamService {

    /**
     * 用户信息
     */
    public JSONObject getPortalUserInfo();

    /**
     * 快捷入口基础资料
     */
    public JSONObject loadShortcutsBasedata();


}
