/*
 * Each getter returns the stored object itself, so the sets, maps and list are shared with the
 * caller, not copied. The collections start empty, so a builder can fill them through the getters
 * alone. A setter swaps in the caller's own instance instead. allTarget is the one flag with no
 * way back: it can be raised but not lowered.
 */
package jeus.deploy.deployer.description;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

import jeus.deploy.deployer.state.ApplicationState;

/**
 * A snapshot of one deployed application on a server, returned to the admin tools: its
 * description, state, MBean and targets. An EAR adds its modules' MBeans and descriptions, keyed by
 * module name. While a graceful redeploy keeps two versions, the other versions are attached to the
 * newest one.
 */
public class DeployedApplicationInformation implements Serializable {
	private ApplicationDeploymentDescription deploymentDescription;
	private ApplicationState applicationState;
	private ObjectName objectName;
	private String applicationTime;
	private boolean allTarget;
	/**
	 * Both target sets start empty rather than null, so a caller can add to them straight away.
	 * Passing null to a setter replaces that default.
	 */
	private Set<String> serverTargets = new HashSet<String>();
	private Set<String> clusterTargets = new HashSet<String>();
	/**
	 * Both child maps are keyed by module name, but nothing here keeps the two in step. A module
	 * can appear in one map and not the other.
	 */
	private Map<String, ObjectName> childObjectNames = new HashMap<String, ObjectName>();
	private Map<String, ApplicationDeploymentDescription> childDeploymentDescriptions = new HashMap<String, ApplicationDeploymentDescription>();
	/**
	 * Holds nested instances of this class, which are serialized along with the newest version's
	 * snapshot.
	 */
	private List<DeployedApplicationInformation> otherApplicationInformations = new ArrayList<DeployedApplicationInformation>();

	public ApplicationDeploymentDescription getDeploymentDescription() {
		return deploymentDescription;
	}

	public void setDeploymentDescription(ApplicationDeploymentDescription deploymentDescription) {
		this.deploymentDescription = deploymentDescription;
	}

	public ApplicationState getApplicationState() {
		return applicationState;
	}

	public void setApplicationState(ApplicationState applicationState) {
		this.applicationState = applicationState;
	}

	public ObjectName getObjectName() {
		return objectName;
	}

	public void setObjectName(ObjectName objectName) {
		this.objectName = objectName;
	}

	/** The packaged time of the version, set only when it supports graceful redeployment. */
	public String getApplicationTime() {
		return applicationTime;
	}

	public void setApplicationTime(String applicationTime) {
		this.applicationTime = applicationTime;
	}

	public boolean isAllTarget() {
		return allTarget;
	}

	/**
	 * Takes no argument and only ever sets the flag to true, so nothing on this class can clear
	 * it.
	 */
	public void setAllTarget() {
		this.allTarget = true;
	}

	public Set<String> getServerTargets() {
		return serverTargets;
	}

	/**
	 * Stores the caller's set as is, so later changes the caller makes to that set show through
	 * getServerTargets.
	 */
	public void setServerTargets(Set<String> serverTargets) {
		this.serverTargets = serverTargets;
	}

	public Set<String> getClusterTargets() {
		return clusterTargets;
	}

	public void setClusterTargets(Set<String> clusterTargets) {
		this.clusterTargets = clusterTargets;
	}

	public Map<String, ObjectName> getChildObjectNames() {
		return childObjectNames;
	}

	public void setChildObjectNames(Map<String, ObjectName> childObjectNames) {
		this.childObjectNames = childObjectNames;
	}

	public Map<String, ApplicationDeploymentDescription> getChildDeploymentDescriptions() {
		return childDeploymentDescriptions;
	}

	public void setChildDeploymentDescriptions(Map<String, ApplicationDeploymentDescription> childDeploymentDescriptions) {
		this.childDeploymentDescriptions = childDeploymentDescriptions;
	}

	/**
	 * Returns the stored list itself, so other versions can be appended to it without calling the
	 * setter.
	 */
	public List<DeployedApplicationInformation> getOtherApplicationInformations() {
		return otherApplicationInformations;
	}

	public void setOtherApplicationInformations(List<DeployedApplicationInformation> otherApplicationInformations) {
		this.otherApplicationInformations = otherApplicationInformations;
	}
}
