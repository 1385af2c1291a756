package jeus.sessionmanager.distributed.network;

/**
 * A server's name with the host it runs on.
 */
public class ServerLocationInfo {
    private final String serverName;
    private final String hostName;

    public ServerLocationInfo(String serverName, String hostName) {
        this.serverName = serverName;
        this.hostName = hostName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getHostName() {
        return hostName;
    }
}
