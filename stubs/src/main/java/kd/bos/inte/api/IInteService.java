// Stand-in internationalisation service: keeps a user's mobile time zone (store inte_usertimezone: user, timezone, mobiletimezone).
package kd.bos.inte.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {
	void saveUserTimezone(Long userId, DynamicObject timeZone);
}
