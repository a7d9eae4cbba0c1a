/*
 * Web API handler that returns a single sign-on token for the current request's user and account
 * inside a success ApiResult. With no open id on the request, it looks up the current user by
 * numeric id and adds that user's id, Chinese name and avatar path to the caller's params map. It
 * also adds the account id, then asks YZJSpecialUtils for a token built from that map. With an
 * open id, it passes that id directly instead. Errors raised inside the lookup are caught and
 * returned as "msg" beside a null token, still wrapped in a success result.
 */
package kd.bos.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.yunzhijia.YZJSpecialUtils;
import kd.bos.portal.util.ImageUtil;
import kd.bos.servicehelper.user.UserServiceHelper;

public class SSOTokenWebApiPlugin implements IBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(SSOTokenWebApiPlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        String openId = RequestContext.get().getUserOpenId();
        //返回 ssToken
        String ssoToken = null;
        String dataCenterId = RequestContext.get().getAccountId();
        Map<String, Object> result = new HashMap<>(8);

        try {

            Account currentCenter = AccountUtils.getAccountById(dataCenterId);

            // A null, empty or whitespace-only open id selects the path that builds user details
            // into params.
            if (StringUtils.isEmpty(openId) || openId.trim().length() <= 0) {

                List<Long> userIds = new ArrayList<>(1);
                // getUserId is parsed as a long, so a non-numeric id throws NumberFormatException,
                // which the generic catch below turns into a msg.
                userIds.add(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())));
                List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds,
                        new String[] {"id", "eid", "username", "picturefield", "name"}, null);

                // If no user row comes back, only thridCorpId is added, so the token request
                // carries just the account id.
                if (null != userInfoList && userInfoList.size() > 0) {
                    // Concatenating with an empty string stringifies the id, so a missing id
                    // becomes the text "null".
                    params.put("thridUid", userInfoList.get(0).get("id") + "");
                    OrmLocaleValue nameLocalVal = (OrmLocaleValue)userInfoList.get(0).get("name");
                    // Only the zh_CN value of the localized name is sent, and other locales are
                    // dropped.
                    String name = nameLocalVal.get("zh_CN");
                    params.put("name", name);
                    String imageUrl = ImageUtil.getCurrentUserAvatarPath(true);
                    params.put("photoUrl", imageUrl);
                }
                params.put("thridCorpId", dataCenterId);

                YZJSpecialUtils.isYZJSpecialVersion(currentCenter);
                ssoToken = YZJSpecialUtils.getSSOToken(currentCenter, params);
            } else {

                YZJSpecialUtils.isYZJSpecialVersion(currentCenter);
                ssoToken = YZJSpecialUtils.getSSOToken(currentCenter, RequestContext.get().getUserOpenId());
            }
        } catch (KDException e) {
            logger.info("获取云之家ssotoken异常:" + e);
            result.put("msg", e.getMessage());
        } catch (Exception e) {
            logger.error(e);
            result.put("msg", e.getMessage());
        }
        // ssoToken stays null whenever either catch ran, so the response then holds ssoToken null
        // plus msg.
        result.put("ssoToken", ssoToken);
        return ApiResult.success(result);
    }
}
