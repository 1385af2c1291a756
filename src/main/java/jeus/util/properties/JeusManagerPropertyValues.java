package jeus.util.properties;

import jeus.util.JeusPort;

/**
 * Values of the server process derived from its settings.
 */
public class JeusManagerPropertyValues {
	/**
	 * The port remote objects are exported on when they name none: jeusx.rmi.defaultPort when
	 * set, else the base port with jeus.rmi.usebaseport, else 0 (any free port).
	 */
	public static int getDefaultRMIPort() {
		if (JeusServerProperties.RMI_DEFAULT_EXPORT_PORT != -1) {
			return JeusServerProperties.RMI_DEFAULT_EXPORT_PORT;
		}
		return JeusServerProperties.RMI_USE_BASEPORT ? JeusPort.JeusBase : 0;
	}
}
