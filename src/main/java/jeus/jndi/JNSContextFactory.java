package jeus.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.ServiceUnavailableException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;

import jeus.jndi.jns.common.NamingServerException;

/**
 * Initial context factory of the naming service. A provider URL with several addresses
 * ("h1:p1,h2:p2") gives a cluster context over them, one address a failover context that
 * reconnects once; without a provider URL the context uses the in-process naming inside a server
 * (the local naming server otherwise). As an object factory it makes a context again from the
 * Reference of one.
 */
public class JNSContextFactory implements InitialContextFactory, ObjectFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		Hashtable env = environment == null ? new Hashtable() : (Hashtable) environment.clone();
		String url = (String) env.get(Context.PROVIDER_URL);
		if (url == null || url.trim().length() == 0) {
			return getInternalInitialContext(env, false);
		}
		String[] links = url.split(",");
		for (int i = 0; i < links.length; i++) {
			links[i] = links[i].trim();
		}
		if (links.length > 1) {
			return new JEUSClusterContext(links, env);
		}
		return new JEUSFailoverContext(links, env);
	}

	/**
	 * A context connected to its naming server; checkFailList refuses servers known to have
	 * failed.
	 */
	public static Context getInternalInitialContext(Hashtable env, boolean checkFailList) throws NamingException {
		JNSContext context = new JNSContext(env);
		try {
			context.connect(checkFailList);
		} catch (NamingServerException e) {
			ServiceUnavailableException sue = new ServiceUnavailableException(e.getMessage());
			sue.setRootCause(e);
			throw sue;
		}
		return context;
	}

	/**
	 * The Reference of a JNSContext holds its name and provider URL.
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws NamingException {
		if (!(obj instanceof Reference) || !JNSConstants.JNS_CONTEXT.equals(((Reference) obj).getClassName())) {
			return null;
		}
		Reference ref = (Reference) obj;
		Hashtable env = environment == null ? new Hashtable() : (Hashtable) environment.clone();
		RefAddr url = ref.get(Context.PROVIDER_URL);
		if (url != null) {
			env.put(Context.PROVIDER_URL, url.getContent());
		}
		JNSContext context = (JNSContext) getInternalInitialContext(env, false);
		context.setNameInNamespace((String) ref.get("nameInNamespace").getContent());
		return context;
	}
}
