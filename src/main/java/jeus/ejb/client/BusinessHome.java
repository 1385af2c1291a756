package jeus.ejb.client;

/**
 * The home of a session bean's business views: it makes the client object of a business
 * interface, or finds a stateful bean's one by session id.
 */
public interface BusinessHome {
	Object create(String interfaceName);

	Object findByInstanceKey(String interfaceName, String sessionID);

	void ping();
}
