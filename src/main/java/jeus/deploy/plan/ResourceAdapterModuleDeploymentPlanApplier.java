/*
 * Names the two descriptor files a resource adapter module's deployment plan may replace; the base
 * class's apply() reads each from the plan archive only when the plan contains it.
 */
package jeus.deploy.plan;

import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.io.ConnectorDeploymentDescriptorFile;
import jeus.deploy.io.runtime.ConnectorRuntimeDDFile;
import jeus.service.descriptor.DescriptorFile;

/**
 * The deployment plan of a resource adapter module: META-INF/ra.xml and META-INF/jeus-connector-dd.xml.
 */
public class ResourceAdapterModuleDeploymentPlanApplier extends DeploymentPlanApplier {
	public ResourceAdapterModuleDeploymentPlanApplier(AbstractDeployer deployer) {
		super(deployer);
	}

	@Override
	protected DescriptorFile getStandardDescriptorFile() {
		return new ConnectorDeploymentDescriptorFile();
	}

	@Override
	protected DescriptorFile getJEUSDescriptorFile() {
		// This file is looked up under META-INF, the same place as ra.xml, so both plan
		// descriptors sit in one directory.
		return new ConnectorRuntimeDDFile();
	}
}
