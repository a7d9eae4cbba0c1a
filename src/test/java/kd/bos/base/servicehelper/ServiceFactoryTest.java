/*
 * Checks that ServiceFactory resolves a service by its simple class name and returns the same
 * instance on repeated lookups. It also checks that an unknown name, reached through the host's
 * upgrade run, fails with a RuntimeException whose message names both the service and the app bos.
 */
package kd.bos.base.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.upgradeservice.BaseSysParameterUpgradeService;

/** The host's upgrade run by name goes through ServiceFactory (the run itself: UpgradeServicesTest). */
class ServiceFactoryTest {
	@BeforeEach
	void setUp() {
		Host.reset();
		Host.login(1L);
	}

	@Test
	void aNamedServiceIsOneSharedInstance() {
		Object service = ServiceFactory.getService("BaseSysParameterUpgradeService");
		assertTrue(service instanceof BaseSysParameterUpgradeService);
		assertSame(service, ServiceFactory.getService("BaseSysParameterUpgradeService"));
	}

	@Test
	void unknownServiceNameFailsNamingServiceAndApp() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> Host.upgrade("NoSuchUpgradeService", "1.0"));
		// The message is the service name followed directly by the fixed text naming app bos.
		assertEquals("NoSuchUpgradeService对应的服务实现在bos未找到", e.getMessage());
	}
}
