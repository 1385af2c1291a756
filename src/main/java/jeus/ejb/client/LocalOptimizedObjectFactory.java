package jeus.ejb.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Turns the reference bound for an EJB 2.x remote home in dynamic proxy mode into the home's
 * client proxy; the reference carries the home's client handler under "home_handler".
 */
public class LocalOptimizedObjectFactory implements ObjectFactory {
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
		if (!(obj instanceof Reference))
			return null;
		RefAddr addr = ((Reference) obj).get("home_handler");
		return addr == null ? null : ((RemoteEJBHomeClientHandler) addr.getContent()).getClientProxy();
	}
}
