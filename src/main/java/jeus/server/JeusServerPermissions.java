package jeus.server;

import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;

/**
 * The resource permissions that guard a server, its domain and its nodes. A server's permissions
 * are named "jeus.server.&lt;server&gt;", the domain's "jeus.domain" and a node's
 * "jeus.node.&lt;node&gt;"; MBeans below a server name theirs under the server's name.
 */
public class JeusServerPermissions {
	private static final String DOMAIN_PERMISSION_NAME = "jeus.domain";

	/** Booting the server, starting it on standby and resuming it. */
	public final ResourcePermission boot;
	/** Shutting the server down and suspending it. */
	public final ResourcePermission down;
	/** Reading the server's process id. */
	public final ResourcePermission getPID;

	public JeusServerPermissions(String serverName) {
		boot = getServerResourcePermission(serverName, "boot");
		down = getServerResourcePermission(serverName, "down");
		getPID = getServerResourcePermission(serverName, "getPID");
	}

	public static String getPermissionName(String serverName) {
		return "jeus.server." + serverName;
	}

	public static String getDomainPermissionName() {
		return DOMAIN_PERMISSION_NAME;
	}

	public static ResourcePermission getServerResourcePermission(String serverName, String action) {
		return PermissionMaker.makeResourcePermission(getPermissionName(serverName), action);
	}

	public static ResourcePermission getDomainResourcePermission(String action) {
		return PermissionMaker.makeResourcePermission(DOMAIN_PERMISSION_NAME, action);
	}

	public static ResourcePermission getNodeResourcePermission(String nodeName, String action) {
		return PermissionMaker.makeResourcePermission("jeus.node." + nodeName, action);
	}
}
