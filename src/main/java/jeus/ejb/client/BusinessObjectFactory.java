package jeus.ejb.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Turns the reference bound for a business interface into a new client object of it: the
 * reference names the business home and the interface, and the home, looked up from the root of
 * the naming service the reference was found in, makes the object.
 */
public class BusinessObjectFactory implements ObjectFactory {
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
		if (!(obj instanceof Reference))
			return null;
		Reference ref = (Reference) obj;
		RefAddr home = ref.get("home.jndiname");
		RefAddr intf = ref.get("interface");
		if (home == null || intf == null)
			return null;
		InitialContext ctx = new InitialContext(environment);
		try {
			BusinessHome businessHome = (BusinessHome) ctx.lookup((String) home.getContent());
			return businessHome.create((String) intf.getContent());
		} finally {
			ctx.close();
		}
	}
}
