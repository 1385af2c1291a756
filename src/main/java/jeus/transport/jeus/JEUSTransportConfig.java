/*
 * Holds the settings of one JEUS transport as prefixed string properties in the inherited property
 * store, and turns them into the runtime objects a transport needs: socket IDs, I/O component
 * creators, stream content handler creators, thread pools and an SSLContext. Typed setters write
 * keys under the jeus.transport.jeus. prefix, and getters read them back with defaults, so an
 * unset key yields the default. Pluggable factories are named by class and built by reflection on
 * first use. They are then cached in the same store under the class name plus a suffix, so later
 * calls reuse one instance per class name. The SSL path runs getSSLContext, then getKeyManagers
 * and getTrustManagers, then getStore, loading stores from files on each call, while getSSLConfig
 * separately filters socket-level options against the supported cipher list.
 */
package jeus.transport.jeus;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CRLException;
import java.security.cert.CertPathParameters;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.helper.IOComponentCreator;
import jeus.io.protocol.ssl.SSLConfig;
import jeus.net.SocketID;
import jeus.net.SocketIDParser;
import jeus.server.work.ManagedThreadPool;
import jeus.transport.TransportConfig;
import jeus.transport.TransportException;
import jeus.transport.unification.UnifiedTransportKeyManager;
import jeus.util.properties.JeusNetProperties;

public class JEUSTransportConfig extends TransportConfig {
	/**
	 * Every key below is built on this prefix, and accept() claims only names that start with it
	 * once surrounding spaces are trimmed.
	 */
	public static final String PROPERTY_PREFIX = "jeus.transport.jeus.";
	
	public static final String NAME = PROPERTY_PREFIX + "name";
	
	public static final String IO_TYPE = PROPERTY_PREFIX + "io-type";
	
	public static final String NON_BLOCKING_WRITE_LIMIT = PROPERTY_PREFIX + "non-blocking.write-limit";
	
	public static final String NON_BLOCKING_WRITE_RESTART = PROPERTY_PREFIX + "non-blocking.write-restart";
	
	public static final String NON_BLOCKING_WRITE_REPEAT = PROPERTY_PREFIX + "non-blocking.write-repeat";
	
	public static final String BLOCKING_USE_DEAMON = PROPERTY_PREFIX + "blocking.use-deamon";
	
	public static final String SOCKET_ID_FACTORY = PROPERTY_PREFIX + "socket-id-factory";
	
	/**
	 * Appended to the factory class name to form the cache key. With the default factory the key
	 * becomes jeus.transport.jeus.DefaultSocketIDFactory.socket-id-factory-cache.
	 */
	private static final String SOCKET_ID_FACTORY_CACHE_SUFFIX = ".socket-id-factory-cache";
	
	private static final String DEFAULT_SOCKET_ID_FACTORY = "jeus.transport.jeus.DefaultSocketIDFactory";
	
	public static final String SOCKET_ID_HOST = PROPERTY_PREFIX + "socket-id.host";
	
	public static final String SOCKET_ID_PORT = PROPERTY_PREFIX + "socket-id.port";
	
	public static final String SOCKET_ID_VIRTUAL_ID = PROPERTY_PREFIX + "socket-id.virtual-id";
	
	public static final String SOCKET_ID_CONNECTION_TYPE = PROPERTY_PREFIX + "socket-id.connection-type";
	
	public static final String LOCAL_SOCKET_ID_HOST = PROPERTY_PREFIX + "local-socket-id.host";
	
	public static final String LOCAL_SOCKET_ID_PORT = PROPERTY_PREFIX + "local-socket-id.port";
	
	public static final String LOCAL_SOCKET_ID_CONNECTION_TYPE = PROPERTY_PREFIX + "local-socket-id.connection-type";

	public static final String BACKLOG = PROPERTY_PREFIX + "backlog";
	
	public static final String NON_BLOCKING_SELECTOR_COUNT = PROPERTY_PREFIX
			+ "non-blocking.selector-count";
	
	public static final String NON_BLOCKING_USE_DUAL_SELECTOR = PROPERTY_PREFIX
			+ "non-blocking.use-dual-selector";
	
	public static final String CONNECT_TRY_COUNT = PROPERTY_PREFIX + "connect-try-count";
	
	public static final String CONNECT_TIMEOUT = PROPERTY_PREFIX + "connect-timeout";

	public static final String READ_TIMEOUT = PROPERTY_PREFIX + "read-timeout";
	
	public static final String LINGER_ON = PROPERTY_PREFIX + "linger-on";
	
	public static final String LINGER = PROPERTY_PREFIX + "linger";
	
	public static final String NO_DELAY = PROPERTY_PREFIX + "no-delay";
	
	public static final String RECV_BUFFER_SIZE = PROPERTY_PREFIX + "recv-buffer-size";
	
	public static final String SEND_BUFFER_SIZE = PROPERTY_PREFIX + "send-buffer-size";
	
	public static final String CONNECT_INTERVAL = PROPERTY_PREFIX + "connect-interval";
	
	public static final String ENABLE_PING = PROPERTY_PREFIX + "enable-ping";

	public static final String PING_PERIOD = PROPERTY_PREFIX + "ping-period";

	public static final String PING_TIMEOUT = PROPERTY_PREFIX + "ping-timeout";
	
	public static final String DISABLE_LOCAL_CONNECT = PROPERTY_PREFIX + "disable-local-connect";

	public static final String ENABLE_SSL = PROPERTY_PREFIX + "enable-ssl";
	
	/**
	 * Cipher suites and protocols are stored one per key, as ssl.cipher-suites.0,
	 * ssl.cipher-suites.1 and so on, rather than as one joined value.
	 */
	public static final String SSL_CIPHER_SUITES = PROPERTY_PREFIX + "ssl.cipher-suites";
	
	public static final String SSL_PROTOCOLS = PROPERTY_PREFIX + "ssl.protocols";
	
	public static final String SSL_ENABLE_SESSION_CREATION = PROPERTY_PREFIX + "ssl.enable-session-creation";
	
	public static final String SSL_WANT_CLIENT_AUTH = PROPERTY_PREFIX + "ssl.want-client-auth";
	
	public static final String SSL_NEED_CLIENT_AUTH = PROPERTY_PREFIX + "ssl.need-client-auth";
	
	public static final String SSL_KEY_STORE_TYPE = PROPERTY_PREFIX + "ssl.key-store-type";

	public static final String SSL_KEY_STORE_PASS = PROPERTY_PREFIX + "ssl.key-store-passphrase";
	
	public static final String SSL_KEY_STORE_KEY_PASS = PROPERTY_PREFIX + "ssl.key-store-key-passphrase";
	
	public static final String SSL_KEY_ALIAS = PROPERTY_PREFIX + "ssl.key-alias";
	
	public static final String SSL_KEY_STORE_FILE = PROPERTY_PREFIX + "ssl.key-store-file";
	
	public static final String SSL_KEY_MANAGEMENT_ALGORITHM = PROPERTY_PREFIX + "ssl.key-management-algorithm";
	
	/**
	 * Setting a CRL file switches the four-argument getTrustManagers from plain trust store
	 * checking to PKIX revocation checking.
	 */
	public static final String SSL_CLRS_FILE = PROPERTY_PREFIX + "ssl.clrs-file";
	
	public static final String SSL_TRUST_STORE_TYPE = PROPERTY_PREFIX + "ssl.trust-store-type";
	
	public static final String SSL_TRUST_STORE_PASS = PROPERTY_PREFIX + "ssl.trust-store-passphrase";
	
	public static final String SSL_TRUST_STORE_FILE = PROPERTY_PREFIX + "ssl.trust-store-file";
	
	public static final String SSL_TRUST_MANAGEMENT_ALGORITHM = PROPERTY_PREFIX + "ssl.trust-management-algorithm";
	
	public static final String SSL_PROTOCOL = PROPERTY_PREFIX + "ssl.protocol";
	
	public static final String SSL_USE_CLIENT_MODE = PROPERTY_PREFIX + "ssl.use-client-mode";

	/**
	 * Default type for both the key store and the trust store. It is also the only type for which
	 * getKeyManagers lowercases the key alias.
	 */
	public static final String SSL_DEFAULT_KEY_STORE_TYPE = "JKS";
	
	public static final String STREAM_CONTENT_HANDLER_CREATOR_FACTORY = PROPERTY_PREFIX + "stream-content-handler-creator-factory";
	
	private static final String STREAM_CONTENT_HANDLER_CREATOR_FACTORY_CACHE_SUFFIX = ".stream-content-handler-creator-factory-cache";
	
	private static final String DEFAULT_STREAM_CONTENT_HANDLER_CREATOR_FACTORY = "jeus.transport.jeus.DefaultStreamContentHandlerCreatorFactory";
	
	/**
	 * Chosen automatically by setContentHandlerClassLoader.
	 */
	private static final String CLASS_LOADER_STREAM_CONTENT_HANDLER_CREATOR_FACTORY = "jeus.transport.jeus.ClassLoaderStreamContentHandlerCreatorFactory";
	
	private static final String USE_THREAD_POOL = PROPERTY_PREFIX + "use-thread-pool";
	
	private static final String TRANSPORT_THREAD_POOL_FACTORY = PROPERTY_PREFIX + "transport-thread-pool-factory";
	
	private static final String TRANSPORT_THREAD_POOL_FACTORY_CACHE_SUFFIX = ".transport-thread-pool-factory-cache";

	private static final String DEFAULT_TRANSPORT_THREAD_POOL_FACTORY = "jeus.transport.jeus.DefaultTransportThreadPoolFactory";
	
	/**
	 * When non-null, getSSLContext returns this context as it is and ignores every ssl.* key.
	 */
	private SSLContext givenSSLContext;
	
	private ClassLoader contentHandlerClassLoader;
	
	/**
	 * Per-instance counter used only to name an unnamed config. Because getName stores the
	 * generated name, the counter advances once per instance, so an unnamed config is always named
	 * JEUSTransport0.
	 */
	private AtomicInteger idGenerator = new AtomicInteger(0);
	
 	/**
 	 * Shared by every config. It is returned when no factory class is set or the default class
 	 * name is set, and as the fallback when loading a named factory fails.
 	 */
 	public final static TransportThreadPoolFactory defaultTransportThreadPoolFactory = new DefaultTransportThreadPoolFactory();
 	
	public JEUSTransportConfig() {
	}

	/**
	 * Splits an address with SocketIDParser into host, port and virtual ID. The port text goes
	 * through Integer.parseInt, so a non-numeric port throws NumberFormatException, and a null
	 * virtual ID leaves that key unset.
	 */
	public JEUSTransportConfig(String address) throws TransportException {
		String[] results = SocketIDParser.parse(address);

		setHost(results[0]);
		setPort(Integer.parseInt(results[1]));
		setVirtualID(results[2]);
	}
	
	@Override
	protected boolean accept(String name) {
		// The name is trimmed before the prefix check, so a name with leading spaces is still
		// claimed; null is rejected.
		if (name != null && name.trim().startsWith(PROPERTY_PREFIX)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Null is ignored, which leaves getName free to generate a name later.
	 */
	public void setName(String name) {
		if (name != null) {
			setProperty(NAME, name);
		}
	}
	
	public String getName() {
		// Names the config lazily on first read and stores the result, so repeated calls return
		// the same name.
		if (!containsKey(NAME)) {
			setProperty(NAME, new StringBuilder().append("JEUSTransport")
					.append(idGenerator.getAndIncrement()).toString());
		}

		return getProperty(NAME);
	}
	
	public void setIoType(IoType type) {
		setProperty(IO_TYPE, type.name());
	}
	
	public IoType getIoType() {
		// SSL client mode forces blocking I/O whatever io-type says. Otherwise the stored enum
		// name is used, defaulting to NON_BLOCKING, and an unknown name makes valueOf throw
		// IllegalArgumentException.
		if (isEnableSSL() && isSSLUseClientMode()) {
			return IoType.valueOf(IoType.BLOCKING.name());
		}
		
		return IoType.valueOf(getProperty(IO_TYPE, IoType.NON_BLOCKING.name()));
	}
	
	public void setNonBlockingWriteLimit(int writeLimit) {
		setIntProperty(NON_BLOCKING_WRITE_LIMIT, writeLimit);
	}
	
	/**
	 * The three non-blocking write settings reach IOComponentCreator only when getIoType returns
	 * NON_BLOCKING; each defaults to its JeusNetProperties value.
	 */
	public int getNonBlockingWriteLimit() {
		return getIntProperty(NON_BLOCKING_WRITE_LIMIT,JeusNetProperties.WRITE_LIMIT);
	}
	
	public void setNonBlockingWriteRestart(int writeRestart) {
		setIntProperty(NON_BLOCKING_WRITE_RESTART, writeRestart);
	}
	
	public int getNonBlockingWriteRestart() {
		return getIntProperty(NON_BLOCKING_WRITE_RESTART, JeusNetProperties.WRITE_RESTART);
	}
	
	public void setNonBlockingWriteRepeat(int writeRepeat) {
		setIntProperty(NON_BLOCKING_WRITE_REPEAT, writeRepeat);
	}
	
	public int getNonBlockingWriteRepeat() {
		return getIntProperty(NON_BLOCKING_WRITE_REPEAT, JeusNetProperties.WRITE_REPEAT_COUNT);
	}
	
	public void setBlockingUseDeamon(boolean useDeamon) {
		setBooleanProperty(BLOCKING_USE_DEAMON, useDeamon);
	}
	
	public boolean isBlockingUseDeamon() {
		// Defaults to true when unset, unlike the other boolean keys here, whose explicit defaults
		// are false.
		return getBooleanProperty(BLOCKING_USE_DEAMON, true);
	}
	
	public ClassLoader getContentHandlerClassLoader() {
		return contentHandlerClassLoader;
	}
	
	/**
	 * Besides storing the loader, this switches the content handler factory property to the
	 * class-loader-based factory. A later setStreamContentHandlerCreatorFactory call overrides
	 * that choice while the loader stays set.
	 */
	public void setContentHandlerClassLoader(
			ClassLoader contentHandlerClassLoader) {
		this.contentHandlerClassLoader = contentHandlerClassLoader;
		setStreamContentHandlerCreatorFactory(CLASS_LOADER_STREAM_CONTENT_HANDLER_CREATOR_FACTORY);
	}
	
	public void setSocketIDFactory(String factory) {
		setProperty(SOCKET_ID_FACTORY, factory);
	}
	
	/**
	 * Resolves the factory class name, using the default class if none is set, and returns the
	 * instance cached for that name. Otherwise it loads the class, which must have a public
	 * constructor taking a JEUSTransportConfig, builds it with this config and caches it. Changing
	 * the factory name later builds a new instance under a new key.
	 */
	public SocketIDFactory getSocketIDFactory() throws TransportException {
		String className;
		className = getProperty(SOCKET_ID_FACTORY, DEFAULT_SOCKET_ID_FACTORY);
		String cacheName = className + SOCKET_ID_FACTORY_CACHE_SUFFIX;

		if (containsKey(cacheName)) {
			return (SocketIDFactory) get(cacheName);
		}

		// Each reflection failure, including an exception thrown inside the constructor, is
		// wrapped in TransportException.
		try {
			Class factoryClass = Class.forName(className);
			Constructor constructor = factoryClass
					.getConstructor(JEUSTransportConfig.class);
			SocketIDFactory factory = (SocketIDFactory) constructor
					.newInstance(this);

			put(cacheName, factory);
			return factory;
		} catch (InstantiationException e) {
			throw new TransportException(e);
		} catch (IllegalAccessException e) {
			throw new TransportException(e);
		} catch (ClassNotFoundException e) {
			throw new TransportException(e);
		} catch (NoSuchMethodException e) {
			throw new TransportException(e);
		} catch (InvocationTargetException e) {
			throw new TransportException(e);
		}
	}
	
	/**
	 * Both socket ID creators reuse the factory cached by getSocketIDFactory instead of reflecting
	 * each time.
	 */
	public SocketID createLocalSocketID() throws TransportException {
		SocketIDFactory factory = getSocketIDFactory();
		return factory.createLocalSocketID();
	}
	
	public SocketID createSocketID() throws TransportException {
		SocketIDFactory factory = getSocketIDFactory();
		return factory.createSocketID();
	}
	
	/**
	 * Null is ignored rather than clearing the key, as in the other String setters that check for
	 * null.
	 */
	public void setHost(String host) {
		if (host != null) {
			setProperty(SOCKET_ID_HOST, host);
		}
	}
	
	public String getHost() {
		return getProperty(SOCKET_ID_HOST);
	}
	
	public void setPort(int port) {
		setIntProperty(SOCKET_ID_PORT, port);
	}
	
	public int getPort() {
		return getIntProperty(SOCKET_ID_PORT);
	}
	
	public void setVirtualID(String virtualID) {
		if (virtualID != null) {
			setProperty(SOCKET_ID_VIRTUAL_ID, virtualID);
		}
	}
	
	public String getVirtualID() {
		return getProperty(SOCKET_ID_VIRTUAL_ID);
	}
	
	public void setConnectionType(int connectionType) {
		setIntProperty(SOCKET_ID_CONNECTION_TYPE, connectionType);
	}
	
	/**
	 * -1 stands for an unset connection type, here and in getLocalConnectionType.
	 */
	public int getConnectionType() {
		return getIntProperty(SOCKET_ID_CONNECTION_TYPE, -1);
	}
	
	public void setLocalHost(String host) {
		if (host != null) {
			setProperty(LOCAL_SOCKET_ID_HOST, host);
		}
	}
	
	public String getLocalHost() {
		return getProperty(LOCAL_SOCKET_ID_HOST);
	}
	
	public void setLocalPort(int port) {
		setIntProperty(LOCAL_SOCKET_ID_PORT, port);
	}
	
	public int getLocalPort() {
		return getIntProperty(LOCAL_SOCKET_ID_PORT);
	}
	
	public void setLocalConnectionType(int connectionType) {
		setIntProperty(LOCAL_SOCKET_ID_CONNECTION_TYPE, connectionType);
	}
	
	public int getLocalConnectionType() {
		return getIntProperty(LOCAL_SOCKET_ID_CONNECTION_TYPE, -1);
	}
	
	public void setBacklog(int backlog) {
		setIntProperty(BACKLOG, backlog);
	}
	
	public int getBacklog() {
		return getIntProperty(BACKLOG, JeusNetProperties.DEFAULT_BACKLOG);
	}
	
	public void setNonBlockingSelectorCount(int count) {
		setIntProperty(NON_BLOCKING_SELECTOR_COUNT, count);
	}
	
	public int getNonBlockingSelectorCount() {
		return getIntProperty(NON_BLOCKING_SELECTOR_COUNT, 1);
	}
	
	public void setNonBlockingUseDualSelector(boolean useDualSelector) {
		setBooleanProperty(NON_BLOCKING_USE_DUAL_SELECTOR, useDualSelector);
	}
	
	public boolean isNonBlockingUseDualSelector() {
		return getBooleanProperty(NON_BLOCKING_USE_DUAL_SELECTOR, false);
	}
	
	public void setConnectTryCount(int count) {
		setIntProperty(CONNECT_TRY_COUNT, count);
	}
	
	/**
	 * Defaults to a single connection attempt; the pause between attempts defaults to 3000 in
	 * getConnectInterval.
	 */
	public int getConnectTryCount() {
		return getIntProperty(CONNECT_TRY_COUNT, 1);
	}
	
	public void setConnectTimeout(int timeout) {
		setIntProperty(CONNECT_TIMEOUT, timeout);
	}
	
	public int getConnectTimeout() {
		return getIntProperty(CONNECT_TIMEOUT, 0);
	}
	
	public void setReadTimeout(int timeout) {
		setIntProperty(READ_TIMEOUT, timeout);
	}
	
	public int getReadTimeout() {
		return getIntProperty(READ_TIMEOUT, 0);
	}

	public void setLinger(int linger) {
		setIntProperty(LINGER, linger);
	}
	
	/**
	 * Applies linger only when the linger key exists, and then always turns it on. The socket
	 * keeps its own setting otherwise, and the int overload above only records the value.
	 */
	public void setSoLinger(Socket socket) throws SocketException {
		if (containsKey(LINGER)) {
			socket.setSoLinger(true, getIntProperty(LINGER));
		}
	}

	public void setRecvBufferSize(int size) {
		setIntProperty(RECV_BUFFER_SIZE, size);
	}
	
	/**
	 * Like setSoLinger, this leaves the socket's existing receive buffer size in place unless the
	 * key was set.
	 */
	public void setRecvBufferSize(Socket socket) throws SocketException {
		if (containsKey(RECV_BUFFER_SIZE)) {
			socket.setReceiveBufferSize(getIntProperty(RECV_BUFFER_SIZE));
		}
	}
	
	public void setSendBufferSize(int size) {
		setIntProperty(SEND_BUFFER_SIZE, size);
	}
	
	/**
	 * Same rule as the receive buffer: the socket is changed only when send-buffer-size was
	 * stored.
	 */
	public void setSendBufferSize(Socket socket) throws SocketException {
		if (containsKey(SEND_BUFFER_SIZE)) {
			socket.setSendBufferSize(getIntProperty(SEND_BUFFER_SIZE));
		}
	}

	public void setConnectInterval(int time) {
		setIntProperty(CONNECT_INTERVAL, time);
	}
	
	public int getConnectInterval() {
		return getIntProperty(CONNECT_INTERVAL, 3000);
	}

	public void setEnablePing(boolean enable) {
		setBooleanProperty(ENABLE_PING, enable);
	}
	
	public boolean isEnablePing() {
		return getBooleanProperty(ENABLE_PING, false);
	}

	public void setPingPeriod(long period) {
		setLongProperty(PING_PERIOD, period);
	}
	
	public long getPingPeriod() {
		// Defaults to 10*60*1000 = 600000; the ping timeout below defaults to 60*1000 = 60000, one
		// tenth of the period.
		return getLongProperty(PING_PERIOD, 10*60*1000);
	}
	
	public void setPingTimeout(long timeout) {
		setLongProperty(PING_TIMEOUT, timeout);
	}
	
	public long getPingTimeout() {
		return getLongProperty(PING_TIMEOUT, 60*1000);
	}
	
	public void setDisableLocalConnect(boolean disable) {
		setBooleanProperty(DISABLE_LOCAL_CONNECT, disable);
	}
	
	public boolean isDisableLocalConnect() {
		return getBooleanProperty(DISABLE_LOCAL_CONNECT, false);
	}
	
	public void setEnableSSL(boolean enable) {
		setBooleanProperty(ENABLE_SSL, enable);
	}
	
	public boolean isEnableSSL() {
		// Also set as a side effect of setSSLContext.
		return getBooleanProperty(ENABLE_SSL, false);
	}
	
	/**
	 * Chooses the branch from getIoType, so enabling SSL client mode selects the blocking branch.
	 * That branch builds a thread pool through getTransportThreadPoolFactory.
	 */
	public IOComponentCreator createIOComponentCreator() {
		// first argument selects the I/O mode: 1 non-blocking, 2 blocking
		if(getIoType() == IoType.NON_BLOCKING) {
			return new IOComponentCreator(1,
					getName(),
					getNonBlockingWriteRepeat(),
					getNonBlockingWriteLimit(),
					getNonBlockingWriteRestart());
		} else {
			return new IOComponentCreator(2, getName(),
					createTransportThreadPool());
		}
	}
	
	/**
	 * Writes suites at indexes 0 to n-1. This overload expects a non-null array, whereas the List
	 * overload returns on null.
	 */
	public void setSSLCipherSuites(String[] suites) {
		for (int i = 0;i < suites.length;i++)
			setProperty(SSL_CIPHER_SUITES + '.' + i, suites[i]);
	}
	
	public void setSSLCipherSuites(List<String> suites) {
		if(suites == null) {
			return;
		}
		
		Iterator<String> iter = suites.iterator();
		int i = 0;
		
		while (iter.hasNext()) {
			setProperty(SSL_CIPHER_SUITES + '.' + i, iter.next());
			i++;
		}
	}
	
	/**
	 * Reads indexes upward from 0 and stops at the first missing one, so a gap hides every later
	 * entry. It returns null, not an empty array, when index 0 is absent, and getSSLConfig reads
	 * that as leaving the cipher defaults.
	 */
	public String[] getSSLCipherSuites() {
		String suite;
		List<String> suites = new ArrayList<String>();

		for (int i = 0;; i++) {
			suite = getProperty(SSL_CIPHER_SUITES + '.' + i);

			if (suite == null)
				break;

			suites.add(suite);
		}

		if (suites.isEmpty()) 
			return null;

		return suites.toArray(new String[0]);
	}
	
	public void setSSLProtocols(String[] protocols) {
		for (int i = 0;i < protocols.length;i++)
			setProperty(SSL_PROTOCOLS+'.'+i, protocols[i]);
	}
	
	/**
	 * Same indexed scheme as the cipher suites: reading stops at the first gap, and null comes
	 * back when none are set.
	 */
	public String[] getSSLProtocols() {
		String protocol;
		List<String> protocols = new ArrayList<String>();

		for (int i = 0;; i++) {
			protocol = getProperty(SSL_PROTOCOLS + '.' + i);

			if (protocol == null)
				break;

			protocols.add(protocol);
		}

		if (protocols.isEmpty()) 
			return null;

		return protocols.toArray(new String[0]);
	}
	
	public void setSSLEnableSessionCreation(boolean enable) {
		setBooleanProperty(SSL_ENABLE_SESSION_CREATION, enable);
	}
	
	public boolean isSSLEnableSessionCreation() {
		return getBooleanProperty(SSL_ENABLE_SESSION_CREATION);
	}
	
	public void setSSLKeyStoreType(String type) {
		if(type != null) {
			setProperty(SSL_KEY_STORE_TYPE, type);
		}
	}
	
	public String getSSLKeyStoreType() {
		return getProperty(SSL_KEY_STORE_TYPE, SSL_DEFAULT_KEY_STORE_TYPE);
	}
	
	public void setSSLKeyStorePass(String pass) {
		if(pass != null) {
			setProperty(SSL_KEY_STORE_PASS, pass);
		}
	}
	
	/**
	 * Falls back to a fixed default passphrase when unset; the trust store passphrase uses the
	 * same fallback.
	 */
	public String getSSLKeyStorePass() {
		return getProperty(SSL_KEY_STORE_PASS, "changeit");
	}
	
	public void setSSLKeyAlias(String alias) {
		if(alias != null) {
			setProperty(SSL_KEY_ALIAS, alias);
		}
	}
	
	public String getSSLKeyAlias() {
		return getProperty(SSL_KEY_ALIAS);
	}
	
	public void setSSLKeyStoreKeyPass(String keypass) {
		if(keypass != null) {
			setProperty(SSL_KEY_STORE_KEY_PASS, keypass);
		}
	}
	
	/**
	 * When no separate key passphrase is set, the key store passphrase is also used to unlock the
	 * private keys.
	 */
	public String getSSLKeyStoreKeyPass() {
		return getProperty(SSL_KEY_STORE_KEY_PASS, getSSLKeyStorePass());
	}
	
	public void setSSLKeyStoreFile(String file) {
		if(file != null) {
			setProperty(SSL_KEY_STORE_FILE, file);
		}
	}
	
	public String getSSLKeyStoreFile() {
		return getProperty(SSL_KEY_STORE_FILE);
	}
	
	public void setSSLKeyManagementAlgorithm(String algorithm) {
		if(algorithm != null) {
			setProperty(SSL_KEY_MANAGEMENT_ALGORITHM, algorithm);
		}
	}
	
	public String getSSLKeyManagementAlgorithm() {
		// SunX509 is the default for both key and trust management and must be available as a JSSE
		// algorithm in the running JDK.
		return getProperty(SSL_KEY_MANAGEMENT_ALGORITHM, "SunX509");
	}
	
	public void setSSLCRLsFile(String clrsFile) {
		setProperty(SSL_CLRS_FILE, clrsFile);
	}
	
	public String getSSLCRLsFile() {
		return getProperty(SSL_CLRS_FILE);
	}
	
	public void setSSLTrustStoreType(String type) {
		if(type != null) {
			setProperty(SSL_TRUST_STORE_TYPE, type);
		}
	}
	
	public String getSSLTrustStoreType() {
		return getProperty(SSL_TRUST_STORE_TYPE, SSL_DEFAULT_KEY_STORE_TYPE);
	}
	
	public void setSSLTrustStorePass(String pass) {
		if(pass != null) {
			setProperty(SSL_TRUST_STORE_PASS, pass);
		}
	}
	
	public String getSSLTrustStorePass() {
		return getProperty(SSL_TRUST_STORE_PASS, "changeit");
	}
	
	public void setSSLTrustStoreFile(String file) {
		if(file != null) {
			setProperty(SSL_TRUST_STORE_FILE, file);
		}
	}
	
	public String getSSLTrustStoreFile() {
		return getProperty(SSL_TRUST_STORE_FILE);
	}
	
	public void setSSLTrustManagementAlgorithm(String algorithm) {
		if(algorithm != null) {
			setProperty(SSL_TRUST_MANAGEMENT_ALGORITHM, algorithm);
		}
	}
	
	public String getSSLTrustManagementAlgorithm() {
		return getProperty(SSL_TRUST_MANAGEMENT_ALGORITHM, "SunX509");
	}
	
	public void setSSLProtocol(String protocol) {
		if(protocol != null) {
			setProperty(SSL_PROTOCOL, protocol);
		}
	}
	
	public String getSSLProtocol() {
		// Passed to SSLContext.getInstance; TLS when unset.
		return getProperty(SSL_PROTOCOL, "TLS");
	}
	
	public void setSSLUseClientMode(boolean useClientMode) {
		setBooleanProperty(SSL_USE_CLIENT_MODE, useClientMode);
	}
	
	public boolean isSSLUseClientMode() {
		return getBooleanProperty(SSL_USE_CLIENT_MODE, false);
	}
	
	public void setSSLWantClientAuth(boolean want) {
		setBooleanProperty(SSL_WANT_CLIENT_AUTH, want);
	}
	
	public boolean isSSLWantClientAuth() {
		return getBooleanProperty(SSL_WANT_CLIENT_AUTH, false);
	}
	
	public void setSSLNeedClientAuth(boolean need) {
		setBooleanProperty(SSL_NEED_CLIENT_AUTH, need);
	}
	
	public boolean isSSLNeedClientAuth() {
		return getBooleanProperty(SSL_NEED_CLIENT_AUTH, false);
	}
	
	/**
	 * Trust managers are built only when this side checks peer certificates: as a client, or as a
	 * server that wants or needs client certificates. Otherwise null trust managers go to
	 * SSLContext.init, which then falls back to the platform's default trust managers.
	 */
	protected boolean isSSLNeedTrustManagerFactoryCreation() {
		return isSSLUseClientMode() || isSSLWantClientAuth()
				|| isSSLNeedClientAuth();
	}
	
	/**
	 * A non-null context enables SSL and overrides all SSL properties. Passing null disables SSL,
	 * even if enable-ssl was set to true before.
	 */
	public void setSSLContext(SSLContext givenSSLContext) {
		this.givenSSLContext = givenSSLContext;
		setEnableSSL(givenSSLContext == null ? false : true);
	}
	
	/**
	 * A given context wins even when enable-ssl is false. Without one, SSL must be enabled, and a
	 * fresh context is built on every call, rereading the key and trust store files each time.
	 */
	public SSLContext getSSLContext() throws TransportException {
		if (givenSSLContext != null) {
			return givenSSLContext;
		}

		if (!isEnableSSL()) {
			return null;
		}
		
		try {
			SSLContext ctx = SSLContext.getInstance(getSSLProtocol());
			ctx.init(getKeyManagers(), getTrustManagers(), new SecureRandom());
			return ctx;
		} catch (NoSuchAlgorithmException e) {
			throw new TransportException(e);
		} catch (KeyManagementException e) {
			throw new TransportException(e);
		} catch (Exception e) {
			// Also catches failures from store loading and the manager factories, so callers only
			// ever see TransportException.
			throw new TransportException(e);
		}
	}
	
	/**
	 * Loads the key store and, when an alias is configured, checks that the alias names a key
	 * entry before building key managers.
	 */
	private KeyManager[] getKeyManagers() throws Exception {
		KeyStore ks = getStore(getSSLKeyStoreType(), getSSLKeyStoreFile(),
				getSSLKeyStorePass());
		String keyAlias = getSSLKeyAlias();
		if (keyAlias != null && !ks.isKeyEntry(keyAlias)) {
			throw new TransportException("key alias is no entry. alias="
					+ keyAlias);
		}

		KeyManagerFactory kmf = KeyManagerFactory
				.getInstance(getSSLKeyManagementAlgorithm());
		// The key passphrase unlocks private keys, which can differ from the store passphrase that
		// getStore used to open the file.
		kmf.init(ks, getSSLKeyStoreKeyPass().toCharArray());
		KeyManager[] kms = kmf.getKeyManagers();

		if (keyAlias != null) {
			// JKS reports aliases in lower case, so the alias is lowercased to match; other store
			// types keep the alias as written.
			if (SSL_DEFAULT_KEY_STORE_TYPE.equals(getSSLKeyStoreType())) {
				keyAlias = keyAlias.toLowerCase();
			}

			// Each key manager is wrapped in UnifiedTransportKeyManager together with the alias.
			// Without an alias, the factory's key managers are returned unwrapped.
			for (int i = 0; i < kms.length; i++) {
				kms[i] = new UnifiedTransportKeyManager(
						(X509KeyManager) kms[i], keyAlias);
			}
		}

		return kms;
	}
	
	/**
	 * Builds trust managers from the configured trust store without CRL checking, or returns null
	 * when isSSLNeedTrustManagerFactoryCreation is false.
	 */
	protected TrustManager[] getTrustManagers() throws Exception {
		TrustManager[] tms = null;

		if (isSSLNeedTrustManagerFactoryCreation()) {
			KeyStore trustStore = getStore(getSSLTrustStoreType(), getSSLTrustStoreFile(), getSSLTrustStorePass());

			if (trustStore != null) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(getSSLTrustManagementAlgorithm());
				tmf.init(trustStore);
				tms = tmf.getTrustManagers();
			}
		}
		
		return tms;
	}
	
	/**
	 * With no CRL file configured, this ignores its arguments and uses the configured trust store
	 * settings. With a CRL file, it loads the store from the given type, path and passphrase and
	 * uses the given algorithm for revocation checking.
	 */
	protected TrustManager[] getTrustManagers(String truststoreType, String algorithm, String path, String pass) throws Exception {
		if (!isSSLNeedTrustManagerFactoryCreation()) {
			return null;
		}

		String crlf = getSSLCRLsFile();
		if (crlf == null) {
			KeyStore trustStore = getStore(getSSLTrustStoreType(), getSSLTrustStoreFile(), getSSLTrustStorePass());
			
			if (trustStore != null) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(getSSLTrustManagementAlgorithm());
				tmf.init(trustStore);
				return tmf.getTrustManagers();
			}
		}

		TrustManager[] tms = null;
		KeyStore trustStore = getStore(truststoreType, path, pass);

		if (trustStore != null) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
			// The factory is initialised with certificate path parameters rather than a bare
			// KeyStore so that the CRLs take part in validation.
			CertPathParameters params = getParameters(algorithm, crlf, trustStore);
			ManagerFactoryParameters mfp = new CertPathTrustManagerParameters(params);
			tmf.init(mfp);
			tms = tmf.getTrustManagers();
		}

		return tms;
	}
	
	private CertPathParameters getParameters(String algorithm, String crlf,
			KeyStore trustStore) throws Exception {

		CertPathParameters params = null;
		// Only PKIX accepts these parameters. Any other algorithm, such as the SunX509 default,
		// throws CRLException, so a CRL file needs the trust algorithm set to PKIX.
		if ("PKIX".equalsIgnoreCase(algorithm)) {
			// An empty X509CertSelector puts no constraint on the target certificate.
			PKIXBuilderParameters xparams = new PKIXBuilderParameters(trustStore, new X509CertSelector());
			Collection crls = getCRLs(crlf);
			CertStoreParameters csp = new CollectionCertStoreParameters(crls);
			CertStore store = CertStore.getInstance("Collection", csp);
			xparams.addCertStore(store);
			// Revocation checking is switched on so that the CRLs in the collection store are
			// consulted.
			xparams.setRevocationEnabled(true);
			params = xparams;
		} else {
			throw new CRLException("CRLs not supported for type: " + algorithm);
		}
		
		return params;
	}
	
	/**
	 * Parses every CRL in the file as X.509. Close failures are swallowed so they cannot replace
	 * the result or an earlier exception.
	 */
	private Collection getCRLs(String crlf) throws IOException,
			CRLException, CertificateException {
		Collection crls = null;
		InputStream is = null;

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			is = new FileInputStream(crlf);
			crls = cf.generateCRLs(is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}

		return crls;
	}
	
	/**
	 * PKCS11 stores are loaded with a null stream because they live on a token rather than in a
	 * file; every other type reads path. Any failure, including a null path or passphrase,
	 * surfaces as TransportException, so this never returns null.
	 */
	private KeyStore getStore(String type, String path, String pass) throws TransportException {
		KeyStore ks = null;
		InputStream istream = null;
		try {
			ks = KeyStore.getInstance(type);
			
			if (!"PKCS11".equalsIgnoreCase(type)) {
				istream = new FileInputStream(path);
			}

			ks.load(istream, pass.toCharArray());
		} catch (Exception e) {
			throw new TransportException(e);
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException ioe) {
				}
			}
		}
		return ks;
	}
	
	/**
	 * Builds socket-level SSL options. Flags are copied only when true and lists only when set, so
	 * everything else keeps SSLConfig's own defaults.
	 */
	public SSLConfig getSSLConfig(String[] supportedCipherSuites) {
		SSLConfig config = new SSLConfig();

		String[] cipherSuites = getSSLCipherSuites();
		if (cipherSuites != null) {
			config.setCipherSuites(getEnabledCiphers(Arrays
					.asList(cipherSuites), supportedCipherSuites));
		}

		String[] protocols = getSSLProtocols();
		if (protocols != null) {
			config.setProtocols(protocols);
		}

		if (isSSLNeedClientAuth())
			config.setNeedClientAuth(isSSLNeedClientAuth());

		if (isSSLWantClientAuth())
			config.setWantClientAuth(isSSLWantClientAuth());

		if (isSSLEnableSessionCreation())
			config.setEnableSessionCreation(isSSLEnableSessionCreation());

		return config;
	}
	
	/**
	 * Keeps requested ciphers that the platform supports, trimmed and in requested order. For
	 * example, requested [" A ", "X", ""] with supported [A, B] gives [A]. If nothing matches, as
	 * with only [X], the full supported list is returned instead of an empty one.
	 */
	private String[] getEnabledCiphers(List<String> requestedCiphers,
			String[] supportedCiphers) {
		if (requestedCiphers == null) {
			return supportedCiphers;
		}

		String[] enabledCiphers = null;
		Vector<String> vec = null;
		for (String cipher : requestedCiphers) {
			cipher = cipher.trim();
			if (cipher.length() > 0) {
				for (int i = 0; supportedCiphers != null
						&& i < supportedCiphers.length; i++) {
					if (supportedCiphers[i].equals(cipher)) {
						if (vec == null) {
							vec = new Vector<String>();
						}
						vec.addElement(cipher);
						break;
					}
				}
			}
		}

		if (vec != null) {
			enabledCiphers = new String[vec.size()];
			vec.copyInto(enabledCiphers);
		} else {
			enabledCiphers = supportedCiphers;
		}

		return enabledCiphers;
	}
	
	public void setStreamContentHandlerCreatorFactory(String creator) {
		setProperty(STREAM_CONTENT_HANDLER_CREATOR_FACTORY, creator);
	}
	
	/**
	 * Same lookup and cache scheme as getSocketIDFactory, except that a factory may offer either a
	 * constructor taking this config or a public no-argument one.
	 */
	public StreamContentHandlerCreatorFactory getStreamContentHandlerCreatorFactory() throws TransportException {
		String className = getProperty(STREAM_CONTENT_HANDLER_CREATOR_FACTORY, DEFAULT_STREAM_CONTENT_HANDLER_CREATOR_FACTORY);
		String cacheName = className + STREAM_CONTENT_HANDLER_CREATOR_FACTORY_CACHE_SUFFIX;

		if(containsKey(cacheName)) {
			return (StreamContentHandlerCreatorFactory) get(cacheName);
		}

		try {
			Class factoryClass = Class.forName(className);
			StreamContentHandlerCreatorFactory factory;

			try {
				Constructor constructor = factoryClass.getConstructor(JEUSTransportConfig.class);
				factory = (StreamContentHandlerCreatorFactory) constructor.newInstance(this);
			} catch (NoSuchMethodException e) {
				try {
					Constructor constructor = factoryClass.getConstructor();
					factory = (StreamContentHandlerCreatorFactory) constructor.newInstance();
				} catch (NoSuchMethodException e1) {
					throw new TransportException(e1);
				}
			}

			put(cacheName, factory);
			return factory;
		} catch (InstantiationException e) {
			throw new TransportException(e);
		} catch (IllegalAccessException e) {
			throw new TransportException(e);
		} catch (ClassNotFoundException e) {
			throw new TransportException(e);
		} catch (InvocationTargetException e) {
			throw new TransportException(e);
		}
	}
	
	public StreamContentHandlerCreator createStreamContentHandlerCreator() throws TransportException {
		StreamContentHandlerCreatorFactory factory = getStreamContentHandlerCreatorFactory();
		return factory.createStreamContentHandlerCreator();
	}
	
	public void setUseThreadPool(boolean useThreadPool) {
		setBooleanProperty(USE_THREAD_POOL, useThreadPool);
	}
	
	public boolean getUseThreadPool() {
		return getBooleanProperty(USE_THREAD_POOL, false);
	}
	
	/**
	 * Naming a factory also turns use-thread-pool on.
	 */
	public void setManagedThreadPoolFactory(String factoryName) {
		setProperty(TRANSPORT_THREAD_POOL_FACTORY, factoryName);
		setBooleanProperty(USE_THREAD_POOL, true);
	}

	/**
	 * Registers the instance under its class name. If an instance of that class is already cached,
	 * the earlier one is kept. A factory whose class is the default class is never returned,
	 * because getTransportThreadPoolFactory answers with the shared default first.
	 */
	public void setManagedThreadPoolFactory(TransportThreadPoolFactory factory) {
		if (factory != null) {
			String factoryName = factory.getClass().getName();
			setProperty(TRANSPORT_THREAD_POOL_FACTORY, factoryName);
			setBooleanProperty(USE_THREAD_POOL, true);

			String cacheName = factoryName + TRANSPORT_THREAD_POOL_FACTORY_CACHE_SUFFIX;
			if(!containsKey(cacheName)) {
				put(cacheName, factory);
			}
		}
	}
	
	/**
	 * Unlike the other factory getters, this never throws. With no class, or the default class, it
	 * returns the shared default; otherwise it builds a no-argument instance and caches it. A load
	 * failure prints a stack trace and falls back to the default without caching, so the next call
	 * tries to load again.
	 */
	public TransportThreadPoolFactory getTransportThreadPoolFactory() {
		String className = getProperty(TRANSPORT_THREAD_POOL_FACTORY);

		if (className == null || DEFAULT_TRANSPORT_THREAD_POOL_FACTORY.equals(className)) {
			return defaultTransportThreadPoolFactory;
		}

		String cacheName = className + TRANSPORT_THREAD_POOL_FACTORY_CACHE_SUFFIX;

		if(containsKey(cacheName)) {
			return (TransportThreadPoolFactory) get(cacheName);
		}

		try {
			Class factoryClass = Class.forName(className);
			Constructor constructor = factoryClass.getConstructor();
			TransportThreadPoolFactory factory = (TransportThreadPoolFactory) constructor.newInstance(); 
		
			put(cacheName, factory);
			return factory;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return defaultTransportThreadPoolFactory;
	}
	
	/**
	 * Hands this config to the chosen factory; createIOComponentCreator calls this for blocking
	 * I/O.
	 */
	public ManagedThreadPool createTransportThreadPool() {
		return getTransportThreadPoolFactory().createThreadPool(this);
	}
}
