/*
 * Names the two descriptor files an EAR's deployment plan may replace; the base class's apply()
 * reads each from the plan archive only when the plan contains it.
 */
package jeus.deploy.plan;

import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.io.ApplicationDeploymentDescriptorFile;
import jeus.deploy.io.runtime.ApplicationRuntimeDDFile;
import jeus.service.descriptor.DescriptorFile;

/**
 * The deployment plan of an EAR: META-INF/application.xml and META-INF/jeus-application-dd.xml.
 */
public class EARDeploymentPlanApplier extends DeploymentPlanApplier {
	public EARDeploymentPlanApplier(AbstractDeployer deployer) {
		super(deployer);
	}

	@Override
	protected DescriptorFile getStandardDescriptorFile() {
		// A new instance comes back on each call; apply() asks for each file once per run.
		return new ApplicationDeploymentDescriptorFile();
	}

	@Override
	protected DescriptorFile getJEUSDescriptorFile() {
		return new ApplicationRuntimeDDFile();
	}
}
