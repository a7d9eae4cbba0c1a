/*
 * Answers a custom web API call with the current portal user's information, fetched from a new
 * PortalParamServiceImpl and returned in a success ApiResult under the key "portalUserInfo".
 */
package kd.bos.portal.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.IPortalParamService;
import kd.bos.portal.service.impl.PortalParamServiceImpl;

/**
 * 获取门户参数的接口
 */
public class PoratalParamWebApi implements IBillWebApiPlugin {
	
	private final static Log logger = LogFactory.getLog(PoratalParamWebApi.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		// The params map is not read; any exception is logged and becomes a failed result carrying
		// its message.
		try {
			Map<String,Object> result = new HashMap<String, Object>(8);
			IPortalParamService portalParamService = new PortalParamServiceImpl();
			result.put("portalUserInfo", portalParamService.getPortalUserInfo());
			return ApiResult.success(result);
		} catch (Exception e) {
			logger.info("PoratalParamWebApi",e);
			return ApiResult.fail(e.getMessage());
		}
	}
	

}
