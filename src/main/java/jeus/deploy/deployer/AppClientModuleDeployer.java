package jeus.deploy.deployer;

import java.io.IOException;

import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.TargetModuleIDImpl;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.io.AppClientDeploymentDescriptorFile;
import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.deploy.io.DeploymentDescriptorFile;
import jeus.deploy.io.runtime.AppClientRuntimeDDFile;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.server.Server;

/**
 * The deployer of an application client module (CAR), standalone or in an EAR. The client runs
 * in the client container, not in the server: the server reads and keeps its descriptors and, in
 * an EAR, puts the client jar on the application's class path. It runs no code of the client, so
 * it has nothing to start or stop, and it can always be undeployed at once.
 */
public class AppClientModuleDeployer extends ModuleDeployer {
	public AppClientModuleDeployer(J2EEDeployedObject j2EEDeployedObject) {
		super(j2EEDeployedObject);
	}

	/**
	 * Reads application-client.xml and jeus-client-dd.xml; a descriptor that cannot be read fails
	 * the distribution.
	 */
	@Override
	public void distribute1() throws JeusDeploymentException {
		isDeployed = true;
		targetModuleID = new TargetModuleIDImpl(j2EEDeployedObject.getObjectName(),
				Server.getMBeanInstance().getTarget(), applicationDeploymentDescription.getApplicationId());
		try {
			setDeploymentPlanWithXML(deploymentRootArchive.getArchiveUri());
		} catch (IOException e) {
			throw new JeusDeploymentException(e.getMessage(), e);
		}
	}

	@Override
	public void setDeploymentPlanWithXML(String modulePath) throws IOException {
		DeploymentDescriptorFile standardDD = new AppClientDeploymentDescriptorFile();
		ConfigurationDeploymentDescriptorFile jeusDD = new AppClientRuntimeDDFile();

		setJ2EEDDString(standardDD.getDescriptorString(modulePath));
		setJeusDeploymentPlan(jeusDD.getDescriptorString(modulePath));
	}

	@Override
	protected void preDistribute2() {
		// nothing runs in the server
	}

	@Override
	protected void postDistribute2() {
		// nothing runs in the server
	}

	@Override
	protected void doStart() {
		// nothing runs in the server
	}

	@Override
	protected void preStop() {
		// nothing runs in the server
	}

	@Override
	protected void postStop() {
		// nothing runs in the server
	}

	@Override
	protected void undeployInternal(long gracefulTimeMillis) {
		// no request can be in progress, so there is nothing to wait for or release
	}

	/**
	 * The EAR's loader inside an EAR, otherwise the root loader that ModuleDeployer sets.
	 */
	@Override
	public ClassLoader getClassLoader() {
		return eARDeployer == null ? applicationClassLoader : eARDeployer.getClassLoader();
	}

	@Override
	public JeusModuleType getModuleType() {
		return JeusModuleType.CAR;
	}

	/**
	 * A client's naming environment lives in the client container.
	 */
	@Override
	public NamingEnvironment getNamingEnvironment() {
		return null;
	}

	@Override
	protected boolean isUndeployable() {
		return true;
	}

	@Override
	protected boolean isOldUndeployable() {
		return true;
	}

	@Override
	protected void setGracefulUndeployerRef(GracefulUndeployer gracefulUndeployer) {
		// a client module holds no request or session to signal about
	}

	/**
	 * A deployment plan changes server-side descriptors only, so a client gets none.
	 */
	@Override
	protected void createDeploymentPlanApplier(AbstractDeployer abstractDeployer) {
		deploymentPlanApplier = null;
	}
}
