// Stand-in licence service (found through kd.bos.service.ServiceFactory).
package kd.bos.license.api;

public interface ILicenseService {
	int getModeType();
}
