/*
 * Names the two descriptor files an EJB module's deployment plan may replace; the base class's
 * apply() reads each from the plan archive only when the plan contains it.
 */
package jeus.deploy.plan;

import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.io.EjbDeploymentDescriptorFile;
import jeus.deploy.io.runtime.EjbRuntimeDDFile;
import jeus.service.descriptor.DescriptorFile;

/**
 * The deployment plan of an EJB module: META-INF/ejb-jar.xml and META-INF/jeus-ejb-dd.xml.
 */
public class EJBModuleDeploymentPlanApplier extends DeploymentPlanApplier {
	public EJBModuleDeploymentPlanApplier(AbstractDeployer deployer) {
		super(deployer);
	}

	@Override
	protected DescriptorFile getStandardDescriptorFile() {
		return new EjbDeploymentDescriptorFile();
	}

	@Override
	protected DescriptorFile getJEUSDescriptorFile() {
		// The no-argument constructor looks under META-INF, so a plan for an EJB module keeps its
		// jeus-ejb-dd.xml there, not under WEB-INF.
		return new EjbRuntimeDDFile();
	}
}
