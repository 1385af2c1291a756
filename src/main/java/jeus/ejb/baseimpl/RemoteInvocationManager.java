package jeus.ejb.baseimpl;

/**
 * Admits remote calls into a container: a call takes a ticket before it runs and gives it back
 * afterwards.
 */
public interface RemoteInvocationManager {
	void beforeInvoke() throws Exception;

	void afterInvoke();
}
