/*
 * Web API that reads "userId" from the params and returns that user's date format from
 * InteServiceHelper in a success result. A blank or missing userId throws
 * InvalidParameterException, which is caught along with any other error and turned into a failed
 * result holding a localized message plus the error text.
 */
package kd.bos.api;

import java.security.InvalidParameterException;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * 根据用户id获取用户的时间格式 API, 参数 { "userId":1 }
 *
 */
public class UserTimeFormatApi implements IBillWebApiPlugin  {

	private static final Log logger = LogFactory.getLog(UserTimeFormatApi.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {

		try {

			Object userId = params.get("userId");

			if(StringUtils.isBlank(userId)) {
				throw new InvalidParameterException(ResManager.loadKDString("请填写用户id", "UserTimeFormatApi_0", "bos-portal-plugin", new Object[0]));
			}

			// userId may arrive as a number or a string: 1 or "1" both become 1L, while "abc"
			// throws NumberFormatException and ends in the fail branch.
			Long id = Long.valueOf(userId.toString());
			return ApiResult.success(InteServiceHelper.getDateFormat(id));

		} catch (Exception e) {
			logger.error("根据用户id获取用户时间格式失败...", e);
			return ApiResult.fail(String.format(ResManager.loadKDString("根据用户id获取用户时间格式失败: %1$s", "UserTimeFormatApi_1", "bos-portal-plugin", new Object[0]), e.getMessage()));
		}

	}
}
