/*
 * Starts the JEUS JMX connector over a unified transport server and checks that a remote call runs
 * under the subject of the user who connected, and that bad credentials are refused. Setup
 * installs security from the domain config under src/main/home, registers one MBean in a fresh
 * MBeanServer held in JeusJMXPropertyValues, then starts the transport and exports the connector
 * on it; teardown stops them in reverse.
 */
package jeus.management.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.security.base.Environment;
import jeus.security.base.SecurityCommonService;
import jeus.security.spi.SecurityInstaller;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.UnifiedTransportServerTest;
import jeus.util.properties.JeusJMXPropertyValues;

class JeusMPUtilityTest {
	public interface WhoMBean {
		String whoAmI();
	}

	public static class Who implements WhoMBean {
		public String whoAmI() {
			// Answers with the principal name of the subject current on the invoking thread, which
			// shows that the caller's identity reached the server side.
			return SecurityCommonService.getCurrentSubject().getPrincipal().getName();
		}
	}

	private static ObjectName who;
	private static UnifiedTransportServer uts;
	private static JMXConnectorServer server;

	@BeforeAll
	static void export() throws Throwable {
		Environment env = Environment.getMasterConfiguration();
		env.baseSecurityConfigurationDirectory = "src/main/home/domains/domain1/config/security";
		SecurityInstaller.installSecurity(env);
		// The remote call finds the who MBean in the server held by this static field, so it is
		// set before exporting, and teardown clears it.
		JeusJMXPropertyValues.mBeanServer = MBeanServerFactory.newMBeanServer();
		who = new ObjectName("JEUS:name=who");
		JeusJMXPropertyValues.mBeanServer.registerMBean(new Who(), who);
		uts = UnifiedTransportServerTest.startServer("uts-jeusmp", null);
		server = JeusMPUtility.exportJeusMPConnector("uts-jeusmp", "/JEUSMP_s1");
	}

	@AfterAll
	static void stop() throws Throwable {
		server.stop();
		uts.preStop();
		uts.stop();
		JeusJMXPropertyValues.mBeanServer = null;
		SecurityInstaller.uninstallSecurity();
	}

	private static JMXConnector connect(String password) throws IOException {
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(JMXConnector.CREDENTIALS, new String[] { "administrator", password });
		// Credentials go as a user and password array; the provider packages let
		// JMXConnectorFactory find the JEUS protocol of the server's address.
		env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, JeusMPUtility.PROVIDER_PACKAGES);
		return JMXConnectorFactory.connect(server.getAddress(), env);
	}

	@Test
	void clientInvokesOperationAsTheUserItConnectedWith() throws Exception {
		JMXConnector connector = connect("jeusadmin");
		try {
			assertEquals("administrator", connector.getMBeanServerConnection().invoke(who, "whoAmI", null, null));
		} finally {
			connector.close();
		}
	}

	@Test
	void wrongPasswordIsRefused() {
		assertThrows(SecurityException.class, () -> connect("wrong"));
	}
}
