package jeus.ejb;

/**
 * The view a method is called through. The constants are spelled like the descriptor's
 * method-intf values, which are read with valueOf.
 */
public enum MethodInterfaceType {
	Home, Remote, LocalHome, Local, ServiceEndpoint, Timer, MessageEndpoint, LifecycleCallback
}
