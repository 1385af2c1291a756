package jeus.deploy.deployer;

/**
 * Undeploys the old version of an application after a graceful redeployment once it is no longer
 * used. The old modules tell it when their last request or session has ended.
 */
public interface GracefulUndeployer {
	/** No request and no session is left in a module of the old version. */
	void signalNoMoreAccess();

	/** No server-side session is left in a module of the old version. */
	void signalAllServerSideSessionsAreDestroyed();

	AbstractDeployer getOldDeployer();
}
