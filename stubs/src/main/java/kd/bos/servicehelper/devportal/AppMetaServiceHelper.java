// Stand-in app metadata service: an app's metadata by id from the store.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {
	public static AppMetadata loadAppMetadataFromCacheById(String bizAppId, boolean fromExt) {
		DynamicObject row = bizAppId == null ? null : host.Store.get("bos_devportal_bizapp", bizAppId);
		return row == null ? null : new AppMetadata(row);
	}
}
