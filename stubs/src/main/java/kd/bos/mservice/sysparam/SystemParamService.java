// Stand-in system parameter service (found through kd.bos.service.ServiceFactory).
package kd.bos.mservice.sysparam;

public interface SystemParamService {
	Object loadPublicParameterFromCache(String key);
}
