package jeus.ejb.embeddable;

import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;
import javax.ejb.spi.EJBContainerProvider;

import jeus.server.JeusEnvironment;

/**
 * The provider that EJBContainer.createEJBContainer finds as a service: creates a
 * StandaloneEJBContainer with the caller's properties and initializes it, the process marked as
 * one that runs an embedded container. It answers null when
 * the caller's javax.ejb.embeddable.provider names another provider.
 */
public class StandaloneEJBContainerProvider implements EJBContainerProvider {
	public EJBContainer createEJBContainer(Map<?, ?> properties) throws EJBException {
		Object provider = properties == null ? null : properties.get(EJBContainer.PROVIDER);
		if (provider != null && !getClass().getName().equals(provider)) {
			return null;
		}
		JeusEnvironment.setEmbeddedContainer(true);
		StandaloneEJBContainer container = new StandaloneEJBContainer(properties);
		container.initialize();
		return container;
	}
}
