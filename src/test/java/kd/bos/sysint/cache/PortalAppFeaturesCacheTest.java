/*
 * Tests PortalAppFeaturesCache, which is expected to raise a user's flag for an app only while the
 * app's latest update time is later than the time stored when the user cleared the flag. Entries
 * are kept per tenant, and reading all feature types without an account id throws.
 */
package kd.bos.sysint.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

class PortalAppFeaturesCacheTest {
	private final PortalAppFeaturesCache cache = new PortalAppFeaturesCache();

	@BeforeEach
	void setUp() {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Host.login(1L);
	}

	@Test
	void featureIsShownUntilTheUserHasSeenItsLatestUpdate() {
		// No update has been recorded for bos yet, so no flag is raised.
		assertFalse(cache.getUserAppFeatureFlag(1L, "bos"));
		cache.updateAppFeature("bos", Map.of("updateTime", "1000"));
		assertEquals(new Date(1000), cache.getAppFeatureLastUpdateTime("bos"));
		assertTrue(cache.getUserAppFeatureFlag(1L, "bos"));
		// Clearing at time 1000 hides the flag, a later update at 2000 raises it again, and an app
		// never updated stays false.
		cache.updateUserAppFeatureFlag(1L, "bos", false, new Date(1000));
		assertFalse(cache.getUserAppFeatureFlag(1L, "bos"));
		cache.updateAppFeature("bos", Map.of("updateTime", "2000"));
		assertTrue(cache.getUserAppFeatureFlag(1L, "bos"));
		assertFalse(cache.getUserAppFeatureFlag(1L, "other"));
	}

	@Test
	void cacheIsKeptPerTenantAndNeedsOne() {
		cache.updateAppFeature("bos", Map.of("updateTime", "1000"));
		// Under another tenant none of the first tenant's entries are seen, and an empty account
		// id makes the manager throw KDBizException.
		Host.login(1L, "200", "tenant2", kd.bos.lang.Lang.zh_CN);
		assertNull(cache.getAppFeatureLastUpdateTime("bos"));
		RequestContext.get().setAccountId("");
		assertThrows(KDBizException.class, PortalAppFeaturesCacheMrg::getType4AllAppFeatures);
	}
}
