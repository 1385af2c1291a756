package jeus.ejb.container;

import jeus.ejb.BeanContainer;

/**
 * A container of EJB 2.x entity beans. This server deploys no entity beans, so nothing implements
 * it; management code tells the container kinds apart by it.
 */
public interface EntityContainer extends BeanContainer {
}
