package jeus.management.j2ee;

/**
 * An MBean that sends notifications of the listed types.
 */
public interface EventProvider {
	String[] getEventTypes();
}
