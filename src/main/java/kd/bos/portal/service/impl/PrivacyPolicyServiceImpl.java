/*
 * Reads and changes privacy policy records for the current request user. getUserPrivacyPolicy
 * lists the user's records for one policy type, newest first. backOut sets opflag to "0" on one
 * record, but only when the record belongs to the current user. getPrivacyPolicyList returns the
 * ids of policies whose status is "1", and enablePrivacy delegates to the login-side
 * PrivacyPolicyService.
 */
package kd.bos.portal.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.PrivacyPolicyService;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IPrivacyPolicyService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PrivacyPolicyServiceImpl implements IPrivacyPolicyService {
    private static Log log = LogFactory.getLog(PrivacyPolicyServiceImpl.class);

    @Override
    public DynamicObject[] getUserPrivacyPolicy(String type) {
        List<QFilter> qFilterList = new ArrayList<>(8);
        // Both filters apply together, so only the current user's records for the given type are
        // loaded.
        qFilterList.add(new QFilter("privacypolicyid.type", "=", type));
        qFilterList.add(new QFilter("userid.id", "=", RequestContext.get().getCurrUserId()));
        DynamicObject[] privacyPolicyArray = BusinessDataServiceHelper.load("bos_user_privacy_record",
                "id,userid,privacypolicyid,optime,clienttype,country,localeid,opdesc,opflag",
                qFilterList.toArray(new QFilter[qFilterList.size()]), "optime desc");
        return privacyPolicyArray;
    }

    @Override
    public void backOut(String userPolicyid) {
        // The id string must parse as a long, otherwise NumberFormatException propagates to the
        // caller.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(userPolicyid)), "bos_user_privacy_record");
        DynamicObject user = data.getDynamicObject("userid");
        // A record with no user, or with another user's id, is left unchanged, and the method
        // returns silently.
        if (user == null || user.getLong("id") != RequestContext.get().getCurrUserId()) {
            return;
        }
        // The record is kept and only its flag changes, and the change is persisted through
        // SaveServiceHelper.update.
        data.set("opflag", "0");
        SaveServiceHelper.update(data);
    }

    @Override
    public List<Long> getPrivacyPolicyList() {
        List<Long> list = new ArrayList<>(8);
        try {
            List<QFilter> qFilterList = new ArrayList<>(8);
            qFilterList.add(new QFilter("status", "=", "1"));
            DynamicObject[] privacyPolicyArray = BusinessDataServiceHelper.load("bos_privacy_policy", "id",
                    qFilterList.toArray(new QFilter[qFilterList.size()]));
            Long privacyPolicyId = null;
            for (DynamicObject privacyPolicy : privacyPolicyArray) {
                privacyPolicyId = privacyPolicy.getLong("id");
                list.add(privacyPolicyId);
            }
        } catch (Exception e) {
            // A failure is logged at info level, and the list is returned with whatever ids were
            // collected before it, possibly none.
            log.info(e.toString());
        }
        return list;
    }

    /**
     * 是否启用个人隐私功能
     */
    public static boolean enablePrivacy() {
        return PrivacyPolicyService.enablePrivacy();
    }
}
