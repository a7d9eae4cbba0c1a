// Stand-in web API plug-in: the platform calls doCustomService with the request's parameters.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
	default ApiResult doCustomService(Map<String, Object> params) {
		return null;
	}
}
