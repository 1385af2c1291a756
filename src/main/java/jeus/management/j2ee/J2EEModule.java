package jeus.management.j2ee;

/**
 * The MBean of a module: standalone below the server, or below its application.
 */
public abstract class J2EEModule extends J2EEDeployedObject {
	public static final String[] parentKeyMap = { "J2EEApplication", "J2EEServer" };
}
