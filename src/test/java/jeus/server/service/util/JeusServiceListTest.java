/*
 * Tests the server's service lists. The DAS list contains the managed server's list starting at
 * its third entry, and started services can be removed while the started list is being iterated.
 * service() makes a named stub whose lifecycle methods do nothing.
 */
package jeus.server.service.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jeus.server.service.JeusLifeCycleService;

class JeusServiceListTest {
	private static JeusLifeCycleService service(final String name) {
		return new JeusLifeCycleService() {
			public String getServiceName() {
				return name;
			}

			public void startService() {
			}

			public void stopService() {
			}

			public boolean isStartOnBoot() {
				return true;
			}

			public void setStartOnBoot(boolean start) {
			}
		};
	}

	@Test
	void adminServerListRunsTheManagedServerServicesAfterItsOwn() {
		String[] das = new DomainAdminServerServiceList().getServices();
		String[] ms = new ManagedServerServiceList().getServices();
		// The DAS list's first two entries are its own services, followed by the whole managed
		// server list in the same order.
		assertArrayEquals(ms, java.util.Arrays.copyOfRange(das, 2, 2 + ms.length));
	}

	@Test
	void startedServicesCanBeStoppedWhileWalkingTheList() {
		JeusServiceList list = new ManagedServerServiceList();
		list.addStartedService(service("a"));
		// The two calls add two distinct objects with the same name; both must be removed while
		// the list is being walked, without a ConcurrentModificationException.
		list.addStartedService(service("a"));
		for (JeusLifeCycleService s : list.getStartedServices()) {
			if (s.getServiceName().equals("a")) {
				list.removeStartedService(s);
			}
		}
		assertTrue(list.getStartedServices().isEmpty());
	}
}
