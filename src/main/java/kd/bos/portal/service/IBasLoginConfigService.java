package kd.bos.portal.service;

import kd.bos.portal.model.BasLoginConfigParam;

/**
 * @Description: BasConfig 接口类
 */

public interface IBasLoginConfigService {

    /**
     * BasConfig 保存
     */
    public void save(BasLoginConfigParam obj);

    /**
     * BasConfig 更新
     */
    public void update(BasLoginConfigParam obj);

    /**
     * BasConfig 获取
     */
    public BasLoginConfigParam get(BasLoginConfigParam obj);

    /**
     * 保存或更新
     */
    public void saveOrUpdate(BasLoginConfigParam obj);


}
