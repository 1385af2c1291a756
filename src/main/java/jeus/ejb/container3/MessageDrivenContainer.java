package jeus.ejb.container3;

import jeus.ejb.BeanContainer;

/**
 * A container of message-driven beans. This server deploys no message-driven beans, so nothing
 * implements it; management code tells the container kinds apart by it.
 */
public interface MessageDrivenContainer extends BeanContainer {
}
