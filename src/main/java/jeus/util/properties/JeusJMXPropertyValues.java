package jeus.util.properties;

import javax.management.MBeanServer;

/**
 * The JMX values of the running server: its MBeanServer and the name of its JMX manager, which is
 * the server name. The JMX manager sets both when it starts.
 */
public class JeusJMXPropertyValues extends JeusJMXProperties {
	public static volatile MBeanServer mBeanServer;

	private static volatile String jmxManagerName;

	public static String getJMXManagerName() {
		return jmxManagerName;
	}

	public static void setJMXManagerName(String name) {
		jmxManagerName = name;
	}
}
