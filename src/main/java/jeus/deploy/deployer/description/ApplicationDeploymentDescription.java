package jeus.deploy.deployer.description;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;

/**
 * What to deploy and how: the application's id and files, its targets and its deployment options.
 * The admin tools fill it, the DAS keeps one per application and sends it to each target server,
 * and a query uses it as a filter. Two descriptions are equal when their application ids are, so
 * the lists the servers keep can find an application by a description of it.
 */
public class ApplicationDeploymentDescription implements Serializable {
	private String applicationId;
	private String applicationName;
	/** The path this server deploys from: a download, a staging copy or the DAS path itself. */
	private String applicationPath;
	/** The path of the application file on the DAS. */
	private String dasApplicationPath;
	private JeusModuleType applicationType;
	/** Used only as a query criterion. */
	private ApplicationState applicationState;
	private boolean allTarget;
	private String virtualHostName;
	private boolean fastDeploy;
	private boolean keepGenerated;
	/** The application file is on a disk the servers share, so it is never downloaded. */
	private boolean shared;
	private String securityDomainName;
	/** Milliseconds between checks of the file; not positive means no automatic redeployment. */
	private long autoRedeployInterval;
	private String deploymentPlanName;
	private String contextPath;
	/** The application is an exploded directory, deployed in place. */
	private boolean directoryMode;
	/** The DAS hands the servers a zipped copy from its staging directory. */
	private boolean stagingMode;
	private boolean systemApp;
	/** Distributed but not to be started. */
	private boolean onlyDistribute;
	private boolean undeployed;
	/** A redeploy leaves the new version distributed, not started. */
	private boolean distributeOnlyOnRedeploy;
	/** While two versions exist after a graceful redeploy, the operation targets the newer one. */
	private boolean findingNewApplication;
	/** While two versions exist after a graceful redeploy, the operation targets the older one. */
	private boolean findingOldApplication;
	/** Redeploy without graceful redeployment even when the application supports it. */
	private boolean forceNormalRedeployment;
	/** An undeploy removes both versions of a graceful redeploy. */
	private boolean undeployOldAndNewApplication;
	/** How long an undeploy waits for requests in progress. */
	private int gracefulUndeploymentTimeoutInSec;
	/** Seconds the old version may keep serving after a graceful redeploy; 0 means no limit. */
	private long oldApplicationUndeploymentTimeout;
	private Set<String> serverNames = new HashSet<String>();
	private Set<String> clusterNames = new HashSet<String>();
	/** Null until set; getClassLoading then answers ISOLATED. */
	private ClassLoading classLoading;

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getApplicationPath() {
		return applicationPath;
	}

	public void setApplicationPath(String applicationPath) {
		this.applicationPath = applicationPath;
	}

	public String getDASApplicationPath() {
		return dasApplicationPath;
	}

	public void setDASApplicationPath(String dasApplicationPath) {
		this.dasApplicationPath = dasApplicationPath;
	}

	public JeusModuleType getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(JeusModuleType applicationType) {
		this.applicationType = applicationType;
	}

	public ApplicationState getApplicationState() {
		return applicationState;
	}

	public void setApplicationState(ApplicationState applicationState) {
		this.applicationState = applicationState;
	}

	public boolean isAllTarget() {
		return allTarget;
	}

	public void setAllTarget(boolean allTarget) {
		this.allTarget = allTarget;
	}

	public String getVirtualHostName() {
		return virtualHostName;
	}

	public void setVirtualHostName(String virtualHostName) {
		this.virtualHostName = virtualHostName;
	}

	public boolean isFastDeploy() {
		return fastDeploy;
	}

	public void setFastDeploy(boolean fastDeploy) {
		this.fastDeploy = fastDeploy;
	}

	public boolean isKeepGenerated() {
		return keepGenerated;
	}

	public void setKeepGenerated(boolean keepGenerated) {
		this.keepGenerated = keepGenerated;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public String getSecurityDomainName() {
		return securityDomainName;
	}

	public void setSecurityDomainName(String securityDomainName) {
		this.securityDomainName = securityDomainName;
	}

	public long getAutoRedeployInterval() {
		return autoRedeployInterval;
	}

	public void setAutoRedeployInterval(long autoRedeployInterval) {
		this.autoRedeployInterval = autoRedeployInterval;
	}

	public String getDeploymentPlanName() {
		return deploymentPlanName;
	}

	public void setDeploymentPlanName(String deploymentPlanName) {
		this.deploymentPlanName = deploymentPlanName;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public boolean isDirectoryMode() {
		return directoryMode;
	}

	public void setDirectoryMode(boolean directoryMode) {
		this.directoryMode = directoryMode;
	}

	public boolean isStagingMode() {
		return stagingMode;
	}

	public void setStagingMode(boolean stagingMode) {
		this.stagingMode = stagingMode;
	}

	public boolean isSystemApp() {
		return systemApp;
	}

	public void setSystemApp(boolean systemApp) {
		this.systemApp = systemApp;
	}

	public boolean isOnlyDistribute() {
		return onlyDistribute;
	}

	public void setOnlyDistribute(boolean onlyDistribute) {
		this.onlyDistribute = onlyDistribute;
	}

	public boolean isUndeployed() {
		return undeployed;
	}

	public void setUndeployed(boolean undeployed) {
		this.undeployed = undeployed;
	}

	public boolean isDistributeOnlyOnRedeploy() {
		return distributeOnlyOnRedeploy;
	}

	public void setDistributeOnlyOnRedeploy(boolean distributeOnlyOnRedeploy) {
		this.distributeOnlyOnRedeploy = distributeOnlyOnRedeploy;
	}

	public boolean isFindingNewApplication() {
		return findingNewApplication;
	}

	public void setFindingNewApplication(boolean findingNewApplication) {
		this.findingNewApplication = findingNewApplication;
	}

	public boolean isFindingOldApplication() {
		return findingOldApplication;
	}

	public void setFindingOldApplication(boolean findingOldApplication) {
		this.findingOldApplication = findingOldApplication;
	}

	public boolean isForceNormalRedeployment() {
		return forceNormalRedeployment;
	}

	public void setForceNormalRedeployment(boolean forceNormalRedeployment) {
		this.forceNormalRedeployment = forceNormalRedeployment;
	}

	public boolean isUndeployOldAndNewApplication() {
		return undeployOldAndNewApplication;
	}

	public void setUndeployOldAndNewApplication(boolean undeployOldAndNewApplication) {
		this.undeployOldAndNewApplication = undeployOldAndNewApplication;
	}

	public int getGracefulUndeploymentTimeoutInSec() {
		return gracefulUndeploymentTimeoutInSec;
	}

	public void setGracefulUndeploymentTimeoutInSec(int gracefulUndeploymentTimeoutInSec) {
		this.gracefulUndeploymentTimeoutInSec = gracefulUndeploymentTimeoutInSec;
	}

	public long getOldApplicationUndeploymentTimeout() {
		return oldApplicationUndeploymentTimeout;
	}

	public void setOldApplicationUndeploymentTimeout(long oldApplicationUndeploymentTimeout) {
		this.oldApplicationUndeploymentTimeout = oldApplicationUndeploymentTimeout;
	}

	public Set<String> getServerNames() {
		return serverNames;
	}

	public void setServerNames(Set<String> serverNames) {
		this.serverNames = serverNames;
	}

	public Set<String> getClusterNames() {
		return clusterNames;
	}

	public void setClusterNames(Set<String> clusterNames) {
		this.clusterNames = clusterNames;
	}

	public ClassLoading getClassLoading() {
		return classLoading == null ? ClassLoading.ISOLATED : classLoading;
	}

	public void setClassLoading(ClassLoading classLoading) {
		this.classLoading = classLoading;
	}

	public boolean isSetClassLoading() {
		return classLoading != null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ApplicationDeploymentDescription)) {
			return false;
		}
		String otherId = ((ApplicationDeploymentDescription) obj).applicationId;
		return applicationId == null ? otherId == null : applicationId.equals(otherId);
	}

	@Override
	public int hashCode() {
		return applicationId == null ? 0 : applicationId.hashCode();
	}
}
