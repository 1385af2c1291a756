/*
 * Serves one request from a remote naming client: handle reads the opcode and payload slots of the
 * incoming Message, runs the matching handler, and writes a reply on the same SocketStream. A
 * normal reply uses code 401, and any failure, including a bad cast of a payload slot, becomes a
 * 402 reply carrying the Throwable. The request and the stream are kept in fields during handle.
 * handleSearch and the listener methods read extra slots and the connection from those fields, so
 * they only work after handle has set them. broadcastToClientsExceptSource drops a name from the
 * local client cache and passes a request on to the other clients.
 */
package jeus.jndi.jns.server;

import java.io.IOException;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import jeus.jndi.jns.common.Environment;
import jeus.jndi.jns.common.JNDIUtil;
import jeus.jndi.jns.common.Message;
import jeus.jndi.jns.local.JNDIClient;
import jeus.jndi.jns.local.JNDILocalClient;
import jeus.jndi.jns.server.repository.SearchFilter;
import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.util.message.JeusMessage_JNSServer;

public class ServiceHandlerFromRemoteClient extends ServiceHandler {
	/**
	 * Both fields are overwritten by each handle call, so two overlapping handle calls on one
	 * instance would see each other's request and stream.
	 */
	private Message msg;
	private SocketStream sockStream;

	public void handle(Message msg, SocketStream sockStream)
			throws Exception {
		this.msg = msg;
		this.sockStream = sockStream;
		int opcode = msg.getCode();
		Environment env = msg.getEnvironment();
		// Slots 0, 1 and 5 are read for every opcode, and the casts below depend on the opcode:
		// 207 treats slot 0 as byte[] and slot 1 as String[], while most others treat slot 0 as a
		// String name.
		Object name = msg.get(0);
		Object obj = msg.get(1);
		Attributes attrs = (Attributes) msg.get(5);
		try {
			Message replyMsg;
			Integer listenerID;

			switch (opcode) {
			case 203:
				handleUnbind((String) name, env);
				replyMsg = new Message(401, null);
				break;
			case 202:
				handleRebind((String) name, obj, env, attrs);
				replyMsg = new Message(401, null);
				break;
			case 201:
				handleBind((String) name, obj, env, attrs);
				replyMsg = new Message(401, null);
				break;
			case 204:
				// The lookup array holds the bound object at index 0, its Environment at 1 and the
				// dereferenced object at 2. The reply puts the environment first, then the object,
				// then the dereferenced object.
				Object[] results = handleLookup((String) name);
				Object lookupObj = results[0];
				Environment lookupEnv = (Environment) results[1];
				Object derefObj = results[2];
				replyMsg = new Message(401, lookupEnv, lookupObj,
						derefObj);
				break;
			case 205:
				Object result = handleList((String) name);
				replyMsg = new Message(401, null, result, null);
				break;
			case 206:
				handleRename((String) name, (String) obj, env);
				replyMsg = new Message(401, null);
				break;
			case 207:
				handleAuthenticate((byte[]) name, (String[]) obj);
				replyMsg = new Message(401, null);
				break;
			case 208:
				String[] attrIds = (String[]) msg.get(6);
				Attributes reslutAttr = handleGetAttributes((String) name, attrIds);
				replyMsg = new Message(401, null,
						reslutAttr, null);
				break;
			case 209:
				ModificationItem[] mods = (ModificationItem[])msg.get(7);
				handleModifyAttributes((String) name, env, mods);
				replyMsg = new Message(401, null);
				break;
			case 210:
				List list = handleSearch((String)name, attrs);
				replyMsg = new Message(401, null, list, null);
				break;
			// These codes do no work and are only acknowledged with an empty 401 reply.
			case 105:
			case 403:
				replyMsg = new Message(401, null);
				break;
			case 211:
				handleGetSchema((String) name);
				replyMsg = new Message(401, null);
				break;
			case 213:
				// Listener registration reads slots 8 to 13. A null scope in slot 13 makes
				// handleAddNamingListener register by filter instead of by scope.
				listenerID = (Integer) msg.get(9);
				Integer type = (Integer) msg.get(10);
				Integer scope = (Integer) msg.get(13);
				String filterExpr = (String) msg.get(11);
				Object[] filterArgs = (Object[])msg.get(12);
				SearchControls cons = (SearchControls)msg.get(8);
				handleAddNamingListener(listenerID, (String)name, type, scope, 
											filterExpr, filterArgs, cons);
				replyMsg = new Message(401, null);
				break;
			case 214:
				listenerID = (Integer) msg.get(9);
				handleRemoveNamingListener(listenerID);
				replyMsg = new Message(401, null);
				break;
			default:
				handleDefault();
				replyMsg = new Message(401, null);
			}
			
			sendReplyMessage(replyMsg);
		} catch (Throwable t) {
			sendExceptionResponse(t);
		}
	}
	
	/**
	 * Slot 11 chooses the search kind. With no filter expression it matches on the given
	 * attributes and returns the ids from slot 6. Otherwise it uses the filter with the arguments
	 * in slot 12 and the SearchControls in slot 8.
	 */
	protected List handleSearch(String name, Attributes attrs) throws Exception
	{
		List list;
		String filterEx = (String) msg.get(11);
		if (filterEx == null) {
			String[] attrIds = (String[]) msg.get(6);
			list = handleSearchAttrs(name, attrs, attrIds);
		} else {
			Object[] filterArgs = (Object[])msg.get(12);
			SearchControls cons = (SearchControls)msg.get(8);
			list = handleSearchFilter(name, filterEx, filterArgs, cons);
		}
		
		return list;
	}

	public void handleAddNamingListener(Integer listenerID, 
		String name, Integer type, Integer scope, String filterExpr, 
			Object[] filterArgs, SearchControls cons) throws NamingException
	{
		if (logger.isLoggable(JeusMessage_JNSServer._142_LEVEL))
			logger.log(JeusMessage_JNSServer._142_LEVEL, JeusMessage_JNSServer._142);

		Environment objEnv = null;
		try {
			SearchFilter filter;
			// Scope-based registration ignores the filter and controls. type is unboxed here, so a
			// null type fails and is reported through the catch below.
			if (scope != null)
				dirService.addNamingListener(this.sockStream, name, 
											listenerID, scope, 
											type.intValue());
			else { 
				// When arguments are given, they are first substituted into the expression by
				// SearchFilter.format, and the formatted string is then parsed.
				if (filterArgs != null) {
					String filterS = SearchFilter.format(filterExpr, filterArgs);
					filter = new SearchFilter(filterS);
				} else {
					filter = new SearchFilter(filterExpr);
				}

				dirService.addNamingListener(this.sockStream, name, 
											listenerID, filter, cons, type.intValue());
			}

			if (logger.isLoggable(JeusMessage_JNSServer._144_LEVEL))
				logger.log(JeusMessage_JNSServer._144_LEVEL, JeusMessage_JNSServer._144, listenerID);

		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._145_LEVEL))
				logger.log(JeusMessage_JNSServer._145_LEVEL, JeusMessage_JNSServer._145, listenerID);
			
			// Every Throwable, including runtime errors from the directory service, leaves this
			// method as a NamingException, after the failure is logged with the listener id.
			throw JNDIUtil.makeNamingException(e);
		}
	}

	public void handleRemoveNamingListener(Integer listenerID) throws NamingException
	{
		if (logger.isLoggable(JeusMessage_JNSServer._146_LEVEL))
			logger.log(JeusMessage_JNSServer._146_LEVEL, JeusMessage_JNSServer._146);

		try {
			// Removal is keyed by this connection's SocketID together with the listener id, so the
			// same id sent over another connection addresses a different registration.
			SocketID socketID = this.sockStream.getSocketID();
			dirService.removeNamingListener(socketID, listenerID);

			if (logger.isLoggable(JeusMessage_JNSServer._148_LEVEL))
				logger.log(JeusMessage_JNSServer._148_LEVEL, JeusMessage_JNSServer._148, listenerID);

		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_JNSServer._149_LEVEL))
				logger.log(JeusMessage_JNSServer._149_LEVEL, JeusMessage_JNSServer._149);
			
			throw JNDIUtil.makeNamingException(e);
		}
	}


	/**
	 * If the write fails with an IOException, one more write of that exception as a 402 reply is
	 * tried on the same stream, and a second failure propagates.
	 */
	private void sendReplyMessage(Message replyMsg) throws IOException {
		try {
			sockStream.writeReply(replyMsg);
		} catch (IOException e) {
			sendExceptionResponse(e);
		}
	}


	private void sendExceptionResponse(Throwable t) throws IOException {
		Message resMsg = new Message(402, null, t, null);
		// A null stream means there is nowhere to answer, so the error reply is silently dropped.
		if (sockStream != null)
			sockStream.writeReply(resMsg);
	}

	protected void broadcastToClientsExceptSource(Message request) {
		// The name in slot 0 is dropped from the local client cache before the broadcast. The
		// originating stream is passed to the server so that it can tell the source connection
		// apart. Only a true result is logged.
		JNDIClient jndiClient = JNDILocalClient.getInstance(null);
		jndiClient.getDirService().drop((String) request.get(0));
		
		JNSServer jnsServer = JNSServer.getJNSServer(null);
		boolean flag = jnsServer.broadcastToClients(sockStream, request);

		if (flag) {
			if (logger.isLoggable(JeusMessage_JNSServer._96_LEVEL))
				logger.log(JeusMessage_JNSServer._96_LEVEL, JeusMessage_JNSServer._96);
		}
	}
}
