package jeus.server.service.internal;

import jeus.server.service.JEUSServiceMBean;

/**
 * Management interface of the DAS service that keeps the domain's deployment plans.
 */
public interface DeploymentPlanManagementServiceMBean extends JEUSServiceMBean {
	String[] parentKeyMap = new String[] {"J2EEDomain"};

	/**
	 * Whether the plan is in the domain's deployment plan directory.
	 */
	boolean isDeploymentPlanInstalled(String deploymentPlanName);
}
