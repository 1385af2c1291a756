/*
 * Tests how JEUSService registers its MBeans in a JMX MBeanServer. Before each test, a new
 * MBeanServer is assigned to JeusJMXPropertyValues, and the field is cleared after the test. The
 * nested Service registers with a given j2eeType and jeusType, naming a J2EEServer parent when one
 * is passed. One test finds the names using the key sets the server's own queries use; the other
 * checks that destroying the parent also unregisters its child.
 */
package jeus.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jeus.management.ClientSideJMXUtility;
import jeus.util.properties.JeusJMXPropertyValues;

class JEUSServiceTest {
	private MBeanServer mbs;

	/** A service registered the way the server's services register theirs. */
	static class Service extends JEUSService {
		/**
		 * Both values become ObjectName keys; jeusType is null for the server MBean itself.
		 */
		private final String j2eeType;
		private final String jeusType;

		Service(String j2eeType, String jeusType) {
			this.j2eeType = j2eeType;
			this.jeusType = jeusType;
		}

		@Override
		public void createMBean(String srvName, ObjectName parent) throws javax.management.InstanceAlreadyExistsException {
			// With no parent, no parent key type is given; otherwise the child is named under the
			// parent's J2EEServer key, which is read back below.
			createMBean(srvName, j2eeType, parent, parent == null ? null : new String[] { "J2EEServer" }, jeusType);
		}

		@Override
		protected String initPermissionName() {
			return "jeus.server." + getObjectName();
		}
	}

	@BeforeEach
	void startJMX() {
		mbs = MBeanServerFactory.newMBeanServer();
		// JEUSService registers into whatever server this static field holds; the JMXManager name
		// s1 must match the JMXManager key the lookups use.
		JeusJMXPropertyValues.mBeanServer = mbs;
		JeusJMXPropertyValues.setJMXManagerName("s1");
	}

	@AfterEach
	void stopJMX() {
		// Clearing the field stops a later test from registering into this test's server.
		JeusJMXPropertyValues.mBeanServer = null;
	}

	/**
	 * Builds a key table from alternating key and value arguments; an odd count fails on pairs[i +
	 * 1].
	 */
	private static Hashtable<String, String> keys(String... pairs) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			table.put(pairs[i], pairs[i + 1]);
		}
		return table;
	}

	@Test
	void serviceMBeanIsFoundByTheServerQueryKeys() throws Exception {
		Service server = new Service("J2EEServer", null);
		server.createMBean("s1", null);
		Service agent = new Service("JeusService", "ConfigurationManagerAgentService");
		agent.createMBean("s1", server.getObjectName());

		// the keys of JMXUtility.queryJ2EEServer and queryConfigurationManagerAgentService
		assertEquals(server.getObjectName(), ClientSideJMXUtility.queryObjectNameWithTable(mbs,
				keys("j2eeType", "J2EEServer", "name", "s1", "JMXManager", "s1")));
		assertEquals(agent.getObjectName(), ClientSideJMXUtility.queryObjectNameWithTable(mbs,
				keys("j2eeType", "JeusService", "jeusType", "ConfigurationManagerAgentService", "name", "s1", "JMXManager", "s1")));
		// The child's name carries its parent's name, s1, under the J2EEServer key.
		assertEquals("s1", agent.getObjectName().getKeyProperty("J2EEServer"));
	}

	@Test
	void destroyingTheParentUnregistersItsChildren() throws Exception {
		Service server = new Service("J2EEServer", null);
		server.createMBean("s1", null);
		Service child = new Service("JeusService", "ThreadPool");
		child.createMBean("pool", server.getObjectName());

		server.destroyMBean();

		assertFalse(mbs.isRegistered(server.getObjectName()));
		assertFalse(mbs.isRegistered(child.getObjectName()));
		// Destroying the already unregistered child again must not throw, and afterwards nothing
		// is left in the JEUS domain.
		child.destroyMBean();
		assertTrue(mbs.queryNames(new ObjectName("JEUS:*"), null).isEmpty());
	}
}
