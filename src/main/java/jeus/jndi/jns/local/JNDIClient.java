/*
 * Declares the request side of a naming client: a DirService holds one and calls these methods to
 * bind, look up, list, rename, search, read or change attributes and register listeners on a
 * naming server, with bindings carrying their Environment flags. isRunning and close follow the
 * client's lifetime, and every request reports failure as a NamingException.
 */
package jeus.jndi.jns.local;

import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.common.NameEnumerationImpl;

/**
 * A naming client: the requests a DirService sends to a naming server, in process
 * (JNDILocalClient) or over the network (JNDIRemoteClient).
 */
public interface JNDIClient {
	DirService getDirService();

	boolean isRunning();

	void close();

	void requestBind(String name, Object obj, Environment env, Attributes attrs) throws NamingException;

	void requestRebind(String name, Object obj, Environment env, Attributes attrs) throws NamingException;

	Object requestLookup(String name) throws NamingException;

	Object requestLookup(String name, boolean overrideNotToCache) throws NamingException;

	void requestRename(String oldName, String newName, Environment env) throws NamingException;

	void requestUnbind(String name, Environment env) throws NamingException;

	/**
	 * The caller hands in two maps keyed by name, one of Environment flags and one of bound
	 * objects, along with the name to list.
	 */
	NameEnumerationImpl requestList(String name, Map<String, Environment> envCache, Map<String, Object> bindingCache)
			throws NamingException;

	List requestSearch(String name, Attributes attrs, String[] attrIds) throws NamingException;

	List requestSearch(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException;

	/**
	 * A listener is registered under a caller-chosen Integer id; removal takes that id again
	 * together with the listener object.
	 */
	void requestAddNamingListener(Integer listenerID, String name, int type, int scope) throws NamingException;

	void requestAddNamingListener(Integer listenerID, String name, String filterExpr, Object[] filterArgs,
			SearchControls cons) throws NamingException;

	void requestRemoveNamingListener(Integer listenerID, NamingListener listener) throws NamingException;

	Attributes requestGetAttributes(String name, String[] attrIds) throws NamingException;

	DirContext requestGetSchema(String name) throws NamingException;

	DirContext requestGetSchemaClassDefinition(String name) throws NamingException;

	void requestModifyAttributes(String name, ModificationItem[] mods) throws NamingException;

	/**
	 * The subject travels as bytes, with the permission names to check for the given name.
	 */
	void requestClientAuthrorize(String name, byte[] subjectbytes, String[] permission) throws NamingException;
}
