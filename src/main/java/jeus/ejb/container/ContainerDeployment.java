package jeus.ejb.container;

import jeus.ejb.EJBDeploymentException;
import jeus.ejb.EJBStatus;

/**
 * Ends the deployment of a bean container for the module that builds it: the container's
 * post-construction step, then the DEPLOYED status that starting it requires.
 */
public final class ContainerDeployment {
	private ContainerDeployment() {
	}

	public static void deployed(AbstractContainer container) throws EJBDeploymentException {
		container.postConstruct();
		container.status.compareAndSet(EJBStatus.DEPLOYING, EJBStatus.DEPLOYED);
	}
}
