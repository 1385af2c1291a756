package jeus.server.service.internal;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.server.JeusEnvironment;
import jeus.server.JeusServerPermissions;
import jeus.server.exceptions.DeploymentPlanManagementException;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;

/**
 * DAS service that keeps the domain's deployment plans: the files in the domain's deployment plan
 * directory, and which applications use each of them.
 */
public class DeploymentPlanManagementService extends JEUSService
		implements DeploymentPlanManagementServiceMBean, JeusLifeCycleService {
	private static final DeploymentPlanManagementService instance = new DeploymentPlanManagementService();

	/** Plan name to the ids of the applications distributed with it. */
	private final ConcurrentMap<String, Set<String>> appliedApplications = new ConcurrentHashMap<String, Set<String>>();

	private DeploymentPlanManagementService() {
		setParentType(1);
	}

	public static DeploymentPlanManagementService getInstance() {
		return instance;
	}

	@Override
	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException, IOException {
		instance.createMBean(srvName, "JeusService", parent, parentKeyMap, "DeploymentPlanManagementService");
	}

	@Override
	protected String initPermissionName() {
		return JeusServerPermissions.getDomainPermissionName();
	}

	@Override
	public String getJeusType() {
		return "DeploymentPlanManagementService";
	}

	@Override
	public String getServiceName() {
		return DeploymentPlanManagementService.class.getName();
	}

	@Override
	public boolean isStartOnBoot() {
		return true;
	}

	@Override
	public void setStartOnBoot(boolean start) {
		// a DAS service: always started
	}

	/**
	 * Makes the domain's deployment plan directory when it is missing.
	 */
	@Override
	public void startService() {
		File planDirectory = new File(JeusEnvironment.currentDomain().getDeploymentPlanDirPath());
		if (!planDirectory.exists()) {
			planDirectory.mkdirs();
		}
	}

	/**
	 * The DAS rebuilds the plan uses from the domain configuration when it starts again.
	 */
	@Override
	public void stopService() {
		appliedApplications.clear();
	}

	@Override
	public boolean isDeploymentPlanInstalled(String deploymentPlanName) {
		return new File(JeusEnvironment.currentDomain().getDeploymentPlanDirPath(), deploymentPlanName).exists();
	}

	public void addApplicationDeploymentPlanApplied(String deploymentPlanName, String applicationId)
			throws DeploymentPlanManagementException {
		if (!isDeploymentPlanInstalled(deploymentPlanName)) {
			throw new DeploymentPlanManagementException("The deployment plan [" + deploymentPlanName
					+ "] is not installed, so the application [" + applicationId + "] cannot use it.");
		}
		appliedApplications.computeIfAbsent(deploymentPlanName, name -> ConcurrentHashMap.<String>newKeySet())
				.add(applicationId);
	}

	/**
	 * An application not recorded for the plan (for example one read from the domain configuration
	 * at boot) is ignored.
	 */
	public void removeApplicationDeploymentPlanApplied(String deploymentPlanName, String applicationId)
			throws DeploymentPlanManagementException {
		Set<String> applications = appliedApplications.get(deploymentPlanName);
		if (applications != null) {
			applications.remove(applicationId);
		}
	}
}
