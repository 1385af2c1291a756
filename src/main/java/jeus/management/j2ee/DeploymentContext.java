package jeus.management.j2ee;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.deploy.deployer.AbstractDeployer;
import jeus.jdbc.connectionpool.ConnectionPoolManager;

/**
 * The context of one deployer: where it stands in a graceful redeployment, why it is undeployed,
 * and the data it shares with the containers it deploys into. The deployer pushes it on this
 * thread while it works.
 */
public class DeploymentContext extends ClientSideDeploymentContext {
	/**
	 * The part a deployer plays in a graceful redeployment.
	 */
	public enum GRACEFUL_REDEPLOYMENT_STATUS {
		/** No graceful redeployment. */
		NONE,
		/** The new version is being deployed beside the old one. */
		REDEPLOY_PROGRESSING,
		/** The new version failed and is undeployed; the old one stays. */
		ROLLBACK_TO_OLD,
		/** The old version is undeployed while the new one serves. */
		OLD_UNDEPLOYMENT_NEW,
		/** The old version is undeployed. */
		OLD_UNDEPLOYMENT
	}

	private final AbstractDeployer deployer;
	private final Map<String, Object> contextData = new ConcurrentHashMap<String, Object>();
	private volatile GRACEFUL_REDEPLOYMENT_STATUS gracefulRedeploymentStatus = GRACEFUL_REDEPLOYMENT_STATUS.NONE;
	private volatile boolean undeploymentByUserRequest;
	private volatile boolean applicationChanged;

	public DeploymentContext(AbstractDeployer deployer) {
		this.deployer = deployer;
	}

	/**
	 * The deployer this context belongs to.
	 */
	public AbstractDeployer getDeployer() {
		return deployer;
	}

	public static void pushContext(DeploymentContext context) {
		contextStack.get().push(context);
	}

	public static void popContext() {
		contextStack.get().pop();
	}

	/**
	 * The context of the deployer working on this thread, or null.
	 */
	public static DeploymentContext currentContext() {
		return (DeploymentContext) contextStack.get().peek();
	}

	/**
	 * Data sources are named after the application that defines them.
	 */
	@Override
	public String getDataSourceIdPrefix(Object env) {
		return deployer.getApplicationID();
	}

	/**
	 * Closes the connection pools of the data sources the application defined.
	 */
	public void destroyAllDataSources() {
		Set<String> ids = new HashSet<String>();
		synchronized (this) {
			ids.addAll(dataSourcesInXml.keySet());
			ids.addAll(dataSourcesInAnnotation.keySet());
			dataSourcesInXml.clear();
			dataSourcesInAnnotation.clear();
		}
		for (String id : ids) {
			ConnectionPoolManager.destroyConnectionPool(id);
		}
	}

	public GRACEFUL_REDEPLOYMENT_STATUS getGracefulRedeploymentStatus() {
		return gracefulRedeploymentStatus;
	}

	public void setGracefulRedeploymentStatus(GRACEFUL_REDEPLOYMENT_STATUS status) {
		gracefulRedeploymentStatus = status;
	}

	public boolean isGracefulRedeploymentProgressing() {
		return gracefulRedeploymentStatus == GRACEFUL_REDEPLOYMENT_STATUS.REDEPLOY_PROGRESSING;
	}

	/**
	 * An undeployment that is no step of a graceful redeployment, after which nothing of the
	 * application stays registered.
	 */
	public boolean isNormalUndeployment() {
		return gracefulRedeploymentStatus == GRACEFUL_REDEPLOYMENT_STATUS.NONE;
	}

	public Object getContextData(String key) {
		return contextData.get(key);
	}

	/**
	 * A null value removes the key.
	 */
	public void setContextData(String key, Object value) {
		if (value == null) {
			contextData.remove(key);
		} else {
			contextData.put(key, value);
		}
	}

	public boolean isUndeploymentByUserRequest() {
		return undeploymentByUserRequest;
	}

	public void setUndeploymentByUserRequest(boolean userRequest) {
		undeploymentByUserRequest = userRequest;
	}

	public boolean isApplicationChanged() {
		return applicationChanged;
	}

	public void setApplicationChanged(boolean changed) {
		applicationChanged = changed;
	}

	public void setCompileOnlyMode(boolean compileOnly) {
		setContextData("compileOnlyMode", compileOnly);
	}

	public void setSecurityDomainName(String securityDomainName) {
		setContextData("securityDomainName", securityDomainName);
	}

	public void setEjbJar(Object ejbJar) {
		setContextData("ejbJar", ejbJar);
	}

	public void setJeusEjbDd(Object jeusEjbDd) {
		setContextData("jeusEjbDd", jeusEjbDd);
	}

	public void setClientViewHome(Object clientViewHome) {
		setContextData("clientViewHome", clientViewHome);
	}
}
