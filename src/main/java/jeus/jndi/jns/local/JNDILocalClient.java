/*
 * Serves JNDI requests from a client in the same process by calling a
 * ServiceHandlerFromLocalClient directly. The first getInstance call creates the single shared
 * instance, and with it the dirService that holds an optional client-side cache. Every request
 * method follows one path: it calls the matching handler method. On success it may add or drop a
 * cache entry when the Environment asks for caching. On a failure that is caught, it may log, then
 * throws the exception that dirService.wrapClientException builds from an operation code.
 */
package jeus.jndi.jns.local;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

import jeus.jndi.JNSContext;
import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.common.NameEnumerationImpl;
import jeus.jndi.jns.server.ServiceHandlerFromLocalClient;
import jeus.util.message.JeusMessage_JNDILocalClient;
import jeus.util.message.JeusMessage_JNDIRemoteClient;

public class JNDILocalClient extends AbstractJNDIClient {
    /**
     * The one shared instance, created lazily under the class lock by getInstance.
     */
    private static JNDILocalClient jndiLocalClient;
    private ServiceHandlerFromLocalClient serviceHandler;

    /**
     * Caching starts on and is turned off when either the jeus.jndi.enable.cache entry in jndiEnv
     * or the system property of the same name equals "false", ignoring case. Any other value, or a
     * missing one, leaves it on. For example, jndiEnv "FALSE" with no system property gives a
     * DirService without cache.
     */
    private JNDILocalClient(Hashtable jndiEnv) {
        boolean enableCache = true;
        if (jndiEnv != null) {
            String value = (String) jndiEnv.get("jeus.jndi.enable.cache");
            if ("false".equalsIgnoreCase(value))
                enableCache = false;
        }
        if ("false".equalsIgnoreCase(System.getProperty("jeus.jndi.enable.cache")))
            enableCache = false;
        dirService = new DirService(this, enableCache);
        serviceHandler = new ServiceHandlerFromLocalClient();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. jndiEnv is read only on
     * that first call, so cache settings passed later have no effect.
     */
    public static synchronized JNDIClient getInstance(Hashtable jndiEnv) {
        if (jndiLocalClient == null) {
    		if(logger.isLoggable(JeusMessage_JNDILocalClient._1_LEVEL)){
    			logger.log(JeusMessage_JNDILocalClient._1_LEVEL, JeusMessage_JNDILocalClient._1);
    		}
            jndiLocalClient = new JNDILocalClient(jndiEnv);
        }
        return jndiLocalClient;
    }

    /**
     * The object is cached only after the handler binds it without error, so a failed bind leaves
     * no cache entry. The caller receives the wrapped exception, not the original one.
     */
    public void requestBind(String name, Object obj, Environment env, Attributes attrs) throws NamingException {
        try {
            serviceHandler.handleBind(name, obj, env, attrs);
            if (env.getCache()) {
                dirService.addCache(name, obj, env);
            }
            return;
        } catch (NamingException e) {
        	if(logger.isLoggable(JeusMessage_JNDIRemoteClient._86_LEVEL)){
        		logger.log(JeusMessage_JNDIRemoteClient._86_LEVEL, JeusMessage_JNDIRemoteClient._86);
        	}
            throw dirService.wrapClientException(201,
                    e, name, null);
        }
    }

    public Object requestLookup(String name) throws NamingException {
        return requestLookup(name, false);
    }

    /**
     * The handler returns an array: index 0 holds the bound object, index 1 its Environment, and
     * index 2 the object returned when index 0 is a LinkRef not resolved through a new
     * InitialContext. overrideNotToCache skips caching even when the Environment allows it; the
     * one-argument overload passes false.
     */
    public Object requestLookup(String name, boolean overrideNotToCache) throws NamingException {
        try {
            Object[] objArray = serviceHandler.handleLookup(name);
            Object obj = objArray[0];
            Environment env = (Environment) objArray[1];
            // Only lookup and LinkRef requested object should be cached.
            boolean cacheObject = dirService.isUseCacheForLookupObject()
                                  && env.getCache() && !overrideNotToCache;
            // The raw result, which may itself be a LinkRef, is cached under the requested name
            // before the link is followed.
            if (cacheObject) {
                dirService.addCache(name, obj, env);
            }

            if (obj instanceof LinkRef) {
                String url = ((LinkRef) obj).getLinkName();
                // CORBA URLs and java:app, java:module or java:comp names are looked up again
                // through an InitialContext built from the current context environment, and that
                // result is not cached here.
                if (url.startsWith("corbaname:") || url.startsWith("corbaloc:")) {
                    InitialContext ctx = new InitialContext((Hashtable) JNSContext.currentContextEnvironment.get());
                    return ctx.lookup(url);
                } else if (url.startsWith("java:app")
                           || url.startsWith("java:module")
                           || url.startsWith("java:comp"))   // short circuit for local access of component jndi access
                {
                    InitialContext ctx = new InitialContext((Hashtable) JNSContext.currentContextEnvironment.get());
                    return ctx.lookup(url);
                } else {
                    // For any other link name the handler's resolved object is returned and, when
                    // caching applies, also cached under the link name. For example, a LinkRef to
                    // "jdbc/ds" looked up as "ds" caches the LinkRef under "ds" and the target
                    // under "jdbc/ds".
                    obj = objArray[2];
                    if (cacheObject) {
                        dirService.addCache(url, obj, env);
                    }
                    return obj;
                }
            }
            return obj;
        } catch (NamingException e) {
        	if(logger.isLoggable(JeusMessage_JNDIRemoteClient._113_LEVEL)){
        		logger.log(JeusMessage_JNDIRemoteClient._113_LEVEL, JeusMessage_JNDIRemoteClient._113);
        	}
            throw dirService.wrapClientException(204,
                    e, name, null);
        }
    }

    /**
     * Same flow as requestBind, but the failure is not logged before wrapping.
     */
    public void requestRebind(String name, Object obj, Environment env, Attributes attrs) throws NamingException {
        try {
            serviceHandler.handleRebind(name, obj, env, attrs);
            if (env.getCache()) {
                dirService.addCache(name, obj, env);
            }
            return;
        } catch (NamingException e) {
            throw dirService.wrapClientException(202, e, name, null);
        }
    }

    /**
     * Only the old name is dropped from the cache; the new name is not added, so its first lookup
     * goes to the handler.
     */
    public void requestRename(String oldName, String newName, Environment env) throws NamingException {
        try {
            serviceHandler.handleRename(oldName, newName, env);
            if (env.getCache()) {
                dirService.drop(oldName);
            }
            return;
        } catch (NamingException e) {
        	if(logger.isLoggable(JeusMessage_JNDIRemoteClient._101_LEVEL)){
        		logger.log(JeusMessage_JNDIRemoteClient._101_LEVEL, JeusMessage_JNDIRemoteClient._101, new Object[]{oldName, newName});
        	}
            throw dirService.wrapClientException(206, e, oldName, newName);
        }
    }

    /**
     * Catches every Exception, not only NamingException, so runtime failures from the handler are
     * also wrapped into the thrown naming exception.
     */
    public void requestUnbind(String name , Environment env) throws NamingException {
        try {
            serviceHandler.handleUnbind(name, env);
            if (env.getCache()) {
                dirService.drop(name);
            }
            return;
        } catch (Exception e) {
        	if(logger.isLoggable(JeusMessage_JNDIRemoteClient._96_LEVEL)){
        		logger.log(JeusMessage_JNDIRemoteClient._96_LEVEL, JeusMessage_JNDIRemoteClient._96, name);
        	}
            throw dirService.wrapClientException(203, e, name, null);
        }
    }

    /**
     * Returns null when the handler's result is not a NameEnumerationImpl. Otherwise it returns a
     * new enumeration built from the handler's list with the flag true.
     */
    public NameEnumerationImpl requestList(String name, Map<String, Environment> envCache,
                                           Map<String, Object> bindingCache) throws NamingException {
        try {
            Object obj = serviceHandler.handleList(name);
            if (!(obj instanceof NameEnumerationImpl)) {
                return null;
            }

            NameEnumerationImpl enumeration = (NameEnumerationImpl) obj;
            List v = enumeration.getList();
            return new NameEnumerationImpl(v, true);
        } catch (NamingException e) {
        	if(logger.isLoggable(JeusMessage_JNDIRemoteClient._104_LEVEL)) {
        		 logger.log(JeusMessage_JNDIRemoteClient._104_LEVEL, JeusMessage_JNDIRemoteClient._104, name);
        	}
            throw dirService.wrapClientException(205, e, name, null);
        }
    }

    public List requestSearch(String name, Attributes attrs, String[] attrIds) throws NamingException {
        try {
            return serviceHandler.handleSearchAttrs(name, attrs, attrIds);
        } catch (NamingException e) {
        	if(logger.isLoggable(JeusMessage_JNDIRemoteClient._122_LEVEL)) {
       		  logger.log(JeusMessage_JNDIRemoteClient._122_LEVEL, JeusMessage_JNDIRemoteClient._122);
       		}
            throw dirService.wrapClientException(210, e, name, null);
        }
    }

    /**
     * Uses the same error code, 210, as the attribute-based search, so both overloads report
     * failures alike.
     */
    public List requestSearch(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
        try {
            return serviceHandler.handleSearchFilter(name, filterExpr, filterArgs, cons);
        } catch (NamingException e) {
        	if(logger.isLoggable(JeusMessage_JNDIRemoteClient._125_LEVEL)) {
        	    logger.log(JeusMessage_JNDIRemoteClient._125_LEVEL, JeusMessage_JNDIRemoteClient._125);
        	}
            throw dirService.wrapClientException(210, e, name, null);
        }
    }

    /**
     * The handler takes both listener forms through one method. This overload passes type and
     * scope with nulls for the filter arguments, while the filter overload below does the reverse.
     */
    public void requestAddNamingListener(Integer listenerID, String name, int type, int scope) throws NamingException {
        try {
            serviceHandler.handleAddNamingListener(listenerID, name, type, scope, null,null,null);
            return;
        } catch (NamingException e) {
            throw dirService.wrapClientException(213,
                    e, name, null);
        }
    }

    public void requestAddNamingListener(Integer listenerID, String name, String filterExpr,
            Object[] filterArgs, SearchControls cons) throws NamingException {
        try {
            serviceHandler.handleAddNamingListener(listenerID, name, null, null, filterExpr, filterArgs, cons);
            return;
        } catch (NamingException e) {
            throw dirService.wrapClientException(213,
                    e, name, null);
        }
    }

    /**
     * Removal goes by listenerID alone; the listener only names the failure in the wrapped
     * exception.
     */
    public void requestRemoveNamingListener(Integer listenerID, NamingListener listener) throws NamingException {
        try {
            serviceHandler.handleRemoveNamingListener(listenerID);
            return;
        } catch (NamingException e) {
            throw dirService.wrapClientException(214,
                    e, listener.toString(), null);
        }
    }

    public Attributes requestGetAttributes(String name, String[] attrIds) throws NamingException {
        try {
            return serviceHandler.handleGetAttributes(name, attrIds);
        } catch (NamingException e) {
        	if(logger.isLoggable(JeusMessage_JNDIRemoteClient._116_LEVEL)) {
        	   logger.log(JeusMessage_JNDIRemoteClient._116_LEVEL, JeusMessage_JNDIRemoteClient._116);
        	}
            throw dirService.wrapClientException(208,
                    e, name, null);
        }
    }

    public DirContext requestGetSchema(String name) throws NamingException {
        try {
            serviceHandler.handleGetSchema(name);
            return null;
        } catch (NamingException e) {
        	if(logger.isLoggable(JeusMessage_JNDIRemoteClient._128_LEVEL)) {
        	   logger.log(JeusMessage_JNDIRemoteClient._128_LEVEL, JeusMessage_JNDIRemoteClient._128, name);
        	}
            throw dirService.wrapClientException(211, e, name, null);
        }
    }

    public DirContext requestGetSchemaClassDefinition(String name) throws NamingException {
        return null;
    }

    /**
     * null fills the handler's second argument; the change is described only by modificationItems.
     */
    public void requestModifyAttributes(String name, ModificationItem[] modificationItems) throws NamingException {
        try {
            serviceHandler.handleModifyAttributes(name, null, modificationItems);
            return;
        } catch (NamingException e) {
        	if(logger.isLoggable(JeusMessage_JNDIRemoteClient._118_LEVEL)) {
        	    logger.log(JeusMessage_JNDIRemoteClient._118_LEVEL, JeusMessage_JNDIRemoteClient._118);
        	}
            throw dirService.wrapClientException(209,
                    e, name, null);
        }
    }

    /**
     * name is not sent to the handler and only labels the wrapped exception. Any Exception,
     * checked or runtime, is logged with its cause and rethrown wrapped.
     */
    public void requestClientAuthrorize(String name, byte[] subjectbytes, String[] strings) throws NamingException {
        try {
            serviceHandler.handleAuthenticate(subjectbytes, strings);
            return;
        } catch (Exception e) {
        	if(logger.isLoggable(JeusMessage_JNDIRemoteClient._147_LEVEL)) {
        	  logger.log(JeusMessage_JNDIRemoteClient._147_LEVEL, JeusMessage_JNDIRemoteClient._147, e);
        	}
            throw dirService.wrapClientException(207,
                    e, name, null);
        }
    }
}
