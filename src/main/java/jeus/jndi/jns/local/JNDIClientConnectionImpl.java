/*
 * A remote naming client talks to its server through this connection, and openConnection must run
 * before any request; until then sendMessage fails with ConnectionClosedException. sendMessage
 * writes a request on the shared stream and blocks the caller until its reply arrives. The same
 * object is the listener for the endpoint's socket. Incoming packets pass through
 * runDelegatedTask, which sends replies and pushes down different threads, and receiveMessage then
 * applies each push to the client's DirService. connectionAccepted rejects a server whose protocol
 * version differs.
 */
package jeus.jndi.jns.local;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.naming.Context;
import javax.naming.NamingException;

import jeus.io.helper.IOComponentCreator;
import jeus.jndi.JNSContext;
import jeus.jndi.JNSContextFactory;
import jeus.jndi.io.JndiContentHandlerCreator;
import jeus.jndi.jns.common.JNDIUtil;
import jeus.jndi.jns.common.Message;
import jeus.net.ConnectionListener;
import jeus.net.ConnectionListenerFactory;
import jeus.net.Endpoint;
import jeus.net.MsgSync;
import jeus.net.NoListenID;
import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.impl.NodeInfo;
import jeus.util.properties.JeusJNDIProperties;

/**
 * The network connection of a JNDIRemoteClient: one message stream to the naming server's
 * "JNSServer" virtual listener, opened as connection type -1. A request waits for its reply at
 * most the socket read timeout (the local naming timeout when that is 0). Pushes from the server
 * run in order on one thread of their own: 301 evicts the cached name, 302 and 303 drop it, and
 * events go to the client's naming listeners.
 */
public class JNDIClientConnectionImpl implements JNDIClientConnection, ConnectionListenerFactory, ConnectionListener {
	private final JNDIRemoteClient client;
	private final int connectTimeout;
	private final long readTimeout;
	private final NodeInfo serverID;
	private Endpoint endpoint;
	/**
	 * Volatile because sendMessage and isConnectionClosed read it without the lock that
	 * openConnection holds; each reads it once into a local so a concurrent change cannot swap it
	 * mid-call.
	 */
	private volatile SocketStream stream;
	private ExecutorService pushes;

	public JNDIClientConnectionImpl(JNDIRemoteClient client, int connectTimeout, int socketReadTimeout, NodeInfo serverID) {
		this.client = client;
		this.connectTimeout = connectTimeout;
		// A timeout of 0 or less falls back to the naming wait time; 5000 stays 5000.
		this.readTimeout = socketReadTimeout > 0 ? socketReadTimeout : JeusJNDIProperties.JNDI_WAIT_TIME_OUT;
		this.serverID = serverID;
	}

	public synchronized void openConnection() throws IOException {
		String name = "JNDIClient-" + serverID.getHost() + ":" + serverID.getBasePort();
		// The push executor exists before the stream is opened, so pushes arriving right after
		// connect already queue in order on its one daemon thread.
		pushes = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "JNDIClientEvent-" + serverID.getHost() + ":" + serverID.getBasePort());
				thread.setDaemon(true);
				return thread;
			}
		});
		// This object serves as the endpoint's listener for every socket, since
		// createConnectionListener returns it.
		endpoint = new Endpoint(name, new IOComponentCreator(1, "IO-" + name), new NoListenID(-1),
				new JndiContentHandlerCreator(), this, null);
		try {
			stream = endpoint.getSocketStream(serverID, 1, null, connectTimeout, (int) readTimeout);
		} catch (IOException e) {
			// The endpoint and push thread just created are released before the error is rethrown.
			closeConnection();
			throw e;
		}
	}

	public synchronized void closeConnection() {
		if (endpoint != null) endpoint.unexport();
		// shutdown lets pushes already queued finish but accepts no new ones.
		if (pushes != null) pushes.shutdown();
		endpoint = null;
	}

	public boolean isConnectionClosed() {
		SocketStream current = stream;
		return current == null || current.isClosed();
	}

	public Message sendMessage(Message request) throws NamingException {
		SocketStream current = stream;
		if (current == null) throw new ConnectionClosedException("The connection to " + serverID + " is not open.");
		// waitReply blocks at most readTimeout; a timeout or any other failure is turned into a
		// NamingException.
		MsgSync reply = new MsgSync(readTimeout);
		try {
			current.write(request, reply);
			return (Message) reply.waitReply();
		} catch (Exception e) {
			throw JNDIUtil.makeNamingException(e);
		}
	}

	public ConnectionListener createConnectionListener(Socket socket, SocketID socketID) {
		return this;
	}

	public void connectionConnected(SocketStream socketStream) {
	}

	/**
	 * The server answers with its protocol version first.
	 */
	public void connectionAccepted(SocketStream socketStream, int connectionType, Object piggybackedData) throws IOException {
		Object[] data = (Object[]) piggybackedData;
		// A null payload or a first element other than this client's version raises IOException,
		// refusing the connection.
		if (data == null || !Integer.valueOf(JNDIRemoteClient.JNDI_PROTOCOL_VERSION).equals(data[0])) {
			throw new IOException("The naming server " + serverID + " speaks another protocol version.");
		}
	}

	public void connectionClosed(Exception exception, SocketStream socketStream) {
	}

	public void runDelegatedTask(Runnable messageProcessor, boolean isReplyPacket, Object message) {
		// Replies run on the I/O thread so the waiting sendMessage wakes at once; pushes keep
		// their arrival order on the single push thread, and before it exists they run inline.
		if (isReplyPacket || pushes == null) {
			messageProcessor.run();
		} else {
			pushes.execute(messageProcessor);
		}
	}

	public Object getPiggybackData(int msgType, SocketStream socketStream, Object piggybackedData) {
		return piggybackedData;
	}

	public void writeDone(SocketStream socketStream) {
	}

	public void receiveMessage(Object message, SocketStream socketStream, Object controlInfo) {
		Message msg = (Message) message;
		DirService dirService = client.getDirService();
		if (msg.getType() == Message.EVENT) {
			// The event source is made from the thread's context environment: here, this server.
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, JNSContextFactory.class.getName());
			env.put(Context.PROVIDER_URL, serverID.getHost() + ":" + serverID.getBasePort());
			// The thread-local stays set on the push thread after dispatch and is replaced at the
			// next event.
			JNSContext.currentContextEnvironment.set(env);
			dirService.dispatchEvent(msg);
		} else if (msg.getCode() == 301) {
			// Slot 0 holds the name and slot 1 the object; push codes other than 301 to 303 are
			// ignored.
			dirService.replicate((String) msg.get(0), msg.get(1));
		} else if (msg.getCode() == 302 || msg.getCode() == 303) {
			dirService.drop((String) msg.get(0));
		}
	}
}
