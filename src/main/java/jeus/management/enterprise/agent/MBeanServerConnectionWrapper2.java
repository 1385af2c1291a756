package jeus.management.enterprise.agent;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import jeus.management.remote.JeusMPUtility;
import jeus.management.remote.security.JeusSecurityClientHandler;
import jeus.security.base.SecurityCommonService;
import jeus.server.Server;

/**
 * An MBeanServerConnection to another server over the jeusmp connector. It connects on first use
 * with the subject of the calling thread (for the code subject, the user the server was started
 * by), and when a call fails on the connection it connects again and repeats the call once,
 * unless the calling thread turned retries off.
 */
public class MBeanServerConnectionWrapper2 implements InvocationHandler {
	private static final ThreadLocal<Boolean> noRetry = new ThreadLocal<Boolean>();

	private final JMXServiceURL url;
	final MBeanServerConnection proxy;
	private JMXConnector connector;
	private MBeanServerConnection connection;
	private boolean closed;

	MBeanServerConnectionWrapper2(JMXServiceURL url) {
		this.url = url;
		proxy = (MBeanServerConnection) Proxy.newProxyInstance(MBeanServerConnection.class.getClassLoader(),
				new Class[] { MBeanServerConnection.class }, this);
	}

	/**
	 * Turns retries on or off for calls made by this thread.
	 */
	public static void changeRetryMode(boolean retry) {
		if (retry) {
			noRetry.remove();
		} else {
			noRetry.set(Boolean.TRUE);
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		try {
			return invokeOnConnection(method, args);
		} catch (IOException e) {
			if (e instanceof MBSCAlreadyClosedException || noRetry.get() != null) {
				throw e;
			}
			disconnect();
			return invokeOnConnection(method, args);
		}
	}

	private Object invokeOnConnection(Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(getConnection(), args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private synchronized MBeanServerConnection getConnection() throws IOException {
		if (closed) {
			throw new MBSCAlreadyClosedException("The connection to " + url + " is already closed");
		}
		if (connection == null) {
			Map<String, Object> env = new HashMap<String, Object>();
			// The code subject is authenticated by this process alone: another server is called
			// as the user this server was started by.
			Server server = Server.getInstance();
			if (server != null && SecurityCommonService.isCodeSubject(SecurityCommonService.getCurrentSubject())) {
				env.put(Context.SECURITY_PRINCIPAL, server.getLoginUserName());
				env.put(Context.SECURITY_CREDENTIALS, server.getLoginPassword());
			}
			JeusSecurityClientHandler.putSubject(env);
			JMXConnector newConnector = JeusMPUtility.newJeusMPConnector(url, env);
			newConnector.connect();
			connector = newConnector;
			connection = newConnector.getMBeanServerConnection();
		}
		return connection;
	}

	private synchronized void disconnect() {
		if (connector != null) {
			try {
				connector.close();
			} catch (IOException e) {
				// the connection is dropped anyway
			}
		}
		connector = null;
		connection = null;
	}

	synchronized void close() {
		disconnect();
		closed = true;
	}
}
