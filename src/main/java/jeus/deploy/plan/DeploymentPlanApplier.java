package jeus.deploy.plan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.ArchiveHelper;
import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.server.JeusEnvironment;
import jeus.service.descriptor.DescriptorFile;

/**
 * Applies an application's deployment plan. A plan is a jar (or a directory) that holds
 * descriptors at the places the application itself keeps them, for example META-INF/ejb-jar.xml
 * and META-INF/jeus-ejb-dd.xml for an EJB module. Each descriptor the plan holds is used instead
 * of the application's own. Before the deployment the server copies the plan to
 * deployed/&lt;application id&gt;/&lt;plan name&gt;, where it is read.
 */
public abstract class DeploymentPlanApplier {
	protected final AbstractDeployer deployer;
	private Object standardDDJAXB;
	private Object jeusDDJAXB;

	protected DeploymentPlanApplier(AbstractDeployer deployer) {
		this.deployer = deployer;
	}

	/** The standard descriptor (ejb-jar.xml, application.xml, ra.xml) a plan may hold. */
	protected abstract DescriptorFile getStandardDescriptorFile();

	/** The server's descriptor (jeus-*-dd.xml) a plan may hold. */
	protected abstract DescriptorFile getJEUSDescriptorFile();

	/**
	 * Reads the plan's descriptors. Without a plan both stay null; a named plan that is missing
	 * gives FileNotFoundException.
	 */
	public void apply() throws IOException, JAXBException {
		standardDDJAXB = null;
		jeusDDJAXB = null;
		ApplicationDeploymentDescription description = deployer.getApplicationDeploymentDescription();
		String planName = description.getDeploymentPlanName();
		if (planName == null) {
			return;
		}

		File plan = new File(JeusEnvironment.currentServerContext().getDeployedDirPath() + File.separator
				+ description.getApplicationId() + File.separator + planName);
		if (!plan.exists()) {
			throw new FileNotFoundException(plan.getPath());
		}
		AbstractArchive archive = ArchiveHelper.openArchive(plan.getPath());
		try {
			standardDDJAXB = read(getStandardDescriptorFile(), archive);
			jeusDDJAXB = read(getJEUSDescriptorFile(), archive);
		} finally {
			archive.close();
		}
	}

	private static Object read(DescriptorFile descriptorFile, AbstractArchive archive) throws IOException, JAXBException {
		return descriptorFile.existsDescriptorFile(archive) ? descriptorFile.getDeploymentDescriptor(archive) : null;
	}

	/** The standard descriptor from the plan, or null when the plan has none. */
	public Object getStandardDDJAXB() {
		return standardDDJAXB;
	}

	/** The server's descriptor from the plan, or null when the plan has none. */
	public Object getJEUSDDJAXB() {
		return jeusDDJAXB;
	}
}
