package jeus.jndi.jns.local;

import javax.naming.NamingException;

import jeus.jndi.jns.common.Message;

/**
 * The connection of a remote naming client to its server: requests go out and their replies
 * come back; pushes from the server reach the client's DirService.
 */
public interface JNDIClientConnection {
	void openConnection() throws Exception;

	void closeConnection() throws Exception;

	Message sendMessage(Message request) throws NamingException;

	boolean isConnectionClosed();
}
