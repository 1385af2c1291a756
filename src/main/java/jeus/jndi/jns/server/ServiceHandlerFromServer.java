/*
 * Applies changes pushed from another naming server to the local directory service and, where
 * caching applies, forwards them to connected clients as broadcast messages. handle dispatches on
 * the opcode and sends no reply. The replicate, rename and drop handlers log failures instead of
 * throwing them. Replicate and drop only broadcast when the incoming Environment has caching on,
 * while a rename always broadcasts a drop of the old name. handleDropDLR scans root bindings for
 * DynamicLinkRef entries and removes links that point at a given server.
 */
package jeus.jndi.jns.server;

import java.util.Iterator;
import java.util.List;

import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

import jeus.jndi.jns.common.DynamicLinkRef;
import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.common.Message;
import jeus.jndi.jns.common.NameEnumerationImpl;
import jeus.server.JeusEnvironment;
import jeus.util.HostInfo;
import jeus.util.message.JeusMessage_JNSServer;

public class ServiceHandlerFromServer extends ServiceHandler {
	
	public void handle(Message msg) throws Exception {
		int opcode = msg.getCode();
		Environment env = msg.getEnvironment();
		// Slot 0 is cast to String for every opcode, so a non-String name fails before dispatch.
		// For 302, slot 1 carries the new name.
		String name = (String) msg.get(0);
		Object obj = msg.get(1);
		Attributes attrs = (Attributes) msg.get(5);
		
		switch (opcode) {
		case 301:
			handleReplicate(name, obj, env, attrs);
			break;
		case 302:
			handleReplace(name, (String) obj);
			break;
		case 303:
			handleDrop(name, env);
		    break;
		default:
			handleDefault();
		}
	}

	protected void handleReplicate(String name, Object obj, Environment env, Attributes attrs) throws Exception {
		if (logger.isLoggable(JeusMessage_JNSServer._150_LEVEL)) {
			logger.log(JeusMessage_JNSServer._150_LEVEL, JeusMessage_JNSServer._150, name);
		}

		try {
			dirService.replicate(name, obj, env, attrs);
			// env must be non-null here. A null env throws inside the try and is only logged,
			// after the local replicate has already happened, so the clients are not told.
			if (env.getCache()) {
				// The forwarded request reuses opcode 301, with the name in slot 0 and the object
				// in slot 1. Slot 5 is set only when attributes exist.
				Message request = new Message(301, null, name, obj);
				if (attrs != null)
					request.put(5, attrs);
				broadcastToClients(request);
			}
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_JNSServer._244_LEVEL)) {
				logger.log(JeusMessage_JNSServer._244_LEVEL, JeusMessage_JNSServer._244, name, e);
			}
		}
	}

	protected void handleReplace(String oldName, String newName) throws NamingException {
		if (logger.isLoggable(JeusMessage_JNSServer._154_LEVEL)) {
			logger.log(JeusMessage_JNSServer._154_LEVEL, JeusMessage_JNSServer._154);
		}

		try {
			dirService.rename(oldName, newName);
			// Clients receive only a 303 drop for the old name, whatever the caching flag, and the
			// new name is not sent.
			Message request = new Message(303, null, oldName, null);
			broadcastToClients(request);
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_JNSServer._245_LEVEL)) {
				logger.log(JeusMessage_JNSServer._245_LEVEL, JeusMessage_JNSServer._245, oldName, e);
			}
		}
	}

	protected void handleDrop(String name, Environment env) throws Exception {
		if (logger.isLoggable(JeusMessage_JNSServer._158_LEVEL)) {
			logger.log(JeusMessage_JNSServer._158_LEVEL, JeusMessage_JNSServer._158, name);
		}

		try {
			dirService.unbind(name);
			if (env.getCache()) {
				Message request = new Message(303, null, name, null);
				broadcastToClients(request);
			}
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_JNSServer._246_LEVEL)) {
				logger.log(JeusMessage_JNSServer._246_LEVEL, JeusMessage_JNSServer._246, name, e);
			}
		}
	}

	protected void handleDropDLR(String serverName) throws Exception {
		if (logger.isLoggable(JeusMessage_JNSServer._158_LEVEL)) {
			logger.log(JeusMessage_JNSServer._158_LEVEL, JeusMessage_JNSServer._158, "DLR");
		}

		// Only the root context is listed, and entries are matched by exact class name, so
		// bindings in subcontexts or subclasses of DynamicLinkRef are not touched.
		NameEnumerationImpl enumeration = dirService.list("");
		List list = enumeration.getList();
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			NameClassPair nameClassPair = (NameClassPair) iter.next();
			String className = nameClassPair.getClassName();
			if (className.equals(DynamicLinkRef.class.getName())) {
				String name = nameClassPair.getName();
				try {
					DynamicLinkRef dlr = (DynamicLinkRef) dirService.lookup(name);
					List<String> links = dlr.getLinks();
					Iterator<String> it = links.iterator();
					while (it.hasNext()) {
						String link = it.next();
						String dlrServerName = DynamicLinkRef.getServerName(link);
						// A link matches if its server name equals serverName, or equals the
						// address composed from that server's host info. For example, serverName
						// "s1" removes a link whose server name is "s1".
						if (serverName.equals(dlrServerName)) {
							dlr.remove(link);
							// The scan stops after the first removal, so each reference loses at
							// most one link per call.
							break;
						} else {
							// The host info is fetched again for every link that does not match by
							// name. A null result throws, and the catch below handles that entry.
							HostInfo hostInfo = JeusEnvironment.currentServerContext().getServerHostInfo(serverName);
							String serverAddress = hostInfo.composeServerAddress();
							if (serverAddress.equals(dlrServerName)) {
								dlr.remove(link);
								break;
							}
						}
					}
				} catch (Exception e) {
					if (logger.isLoggable(JeusMessage_JNSServer._246_LEVEL)) {
						logger.log(JeusMessage_JNSServer._246_LEVEL, JeusMessage_JNSServer._246, name, e);
					}
				}
			}
		}
	}

	public void handleAddNamingListener(Integer listenerID, 
		String name, Integer type, Integer scope, String filterExpr, 
			Object[] filterArgs, SearchControls cons) throws NamingException
	{
		// FromServer does NOT use this method
	}

	public void handleRemoveNamingListener(Integer listenerID) throws NamingException
	{
		// FromServer does NOT use this method
	}
}
