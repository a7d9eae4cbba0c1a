/*
 * Calls the portal parameter web API as a signed-in user and checks that its data map carries
 * portalUserInfo with the user's name and avatar path.
 */
package kd.bos.portal.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.api.ApiResult;

class PoratalParamWebApiTest {
	@Test
	void givesTheSignedInUsersNameAndAvatar() {
		Host.reset();
		OrmLocaleValue name = new OrmLocaleValue();
		name.put("zh_CN", "安");
		name.put("en_US", "Ann");
		// The name is stored in two languages and the API must return the zh_CN value; photoUrl
		// only needs to end with the stored picture path.
		Store.put("bos_user", "id", 1L, "name", name, "picturefield", "/avatars/ann.png");
		Host.login(1L);
		ApiResult result = Host.callApi(PoratalParamWebApi.class, null);
		assertTrue(result.getSuccess());
		Map<?, ?> info = (Map<?, ?>) ((Map<?, ?>) result.getData()).get("portalUserInfo");
		assertEquals("安", info.get("name"));
		assertTrue(String.valueOf(info.get("photoUrl")).endsWith("/avatars/ann.png"), String.valueOf(info));
	}
}
