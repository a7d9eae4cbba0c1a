package kd.bos.portal.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 隐私政策服务接口
 */
public interface IPrivacyPolicyService {
    /**
     * 获取某一个用户的隐私政策对象
     */
    DynamicObject[] getUserPrivacyPolicy(String userId);

    /**
     * 用户撤销隐私政策
     */
    void backOut(String userId);

    /**
     * 获取数据库中有存储的隐私政策
     */
    List<Long> getPrivacyPolicyList();
}
