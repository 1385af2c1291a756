package jeus.jndi;

import javax.naming.NamingException;
import javax.naming.Referenceable;
import javax.naming.event.EventDirContext;

/**
 * A naming context of this naming service whose client caches looked-up objects; a cached
 * object can be dropped by name.
 */
public interface CacheableContext extends EventDirContext, Referenceable {
	void setNameInNamespace(String nameInNamespace) throws NamingException;

	Object removeCache(String name);

	Object removeCache(String name, Object obj);
}
