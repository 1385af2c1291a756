package jeus.management.enterprise.agent;

/**
 * Tells whether a server is a working member of this server's cluster.
 */
public interface ClusterChecker {
	boolean isInWorkingCluster(String serverName);
}
