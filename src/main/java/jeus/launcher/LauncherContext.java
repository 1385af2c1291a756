package jeus.launcher;

import jeus.server.ServerModeType;
import jeus.util.RuntimeContext;

/**
 * The runtime context of a launcher: the domain, and the server it starts with that server's
 * mode and log directory.
 */
public interface LauncherContext extends RuntimeContext {
	void setServerName(String serverName);

	void setServerMode(ServerModeType serverMode);

	boolean isIndependentMode();

	/**
	 * The server's default log directory, &lt;domain&gt;/servers/&lt;server&gt;/logs.
	 */
	String getServerLogDirPath();
}
