/*
 * Runs one listen address, builds each accepted socket into a transport and hands it to accept
 * listeners chosen by protocol. Two static maps, one keyed by address and one by name, list the
 * started servers. Both are guarded by the addressServersMap monitor, filled in doStart and
 * emptied in doStop. The static lookups resolve addresses and socket IDs against these maps.
 * Listeners are held per protocol, and a virtual transport server is registered by default. Each
 * socket reaching onSocket is wrapped, prepared and scheduled on the thread pool with the listener
 * snapshot current at that moment.
 */
package jeus.transport.unification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import jeus.io.Acceptor;
import jeus.io.Selector;
import jeus.io.SocketListener;
import jeus.io.helper.IOComponentCreator;
import jeus.io.protocol.ssl.SSLConfig;
import jeus.net.SocketID;
import jeus.server.work.ManagedThreadPool;
import jeus.transport.LifeCycleSupport;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportServer;
import jeus.transport.unification.channel.SocketChannelUnifiedTransportIOFactory;
import jeus.transport.unification.socket.SocketUnifiedTransportIOFactory;
import jeus.transport.unification.virtual.VirtualTransportListener;
import jeus.transport.unification.virtual.VirtualTransportServer;
import jeus.util.logging.JeusLogger;

/**
 * Unified Transport Server. Accepts sockets on a single listen address and
 * dispatches them to the registered accept listeners by protocol.
 */
public final class UnifiedTransportServer extends LifeCycleSupport implements TransportServer, SocketListener {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transport.unification");
	/**
	 * Supplies the numeric suffix for default names of servers whose config has no name.
	 */
	private static final AtomicInteger idGenerator = new AtomicInteger(0);

	/**
	 * Map to store all UnifiedTransport Server instances.
	 */
	private static final Map<InetSocketAddress, UnifiedTransportServer> addressServersMap = new LinkedHashMap<InetSocketAddress, UnifiedTransportServer>();
	/**
	 * Keyed by config name. It is only written together with addressServersMap and under that
	 * map's lock, so a server can be found only between a successful start and its stop.
	 */
	private static final Map<String, UnifiedTransportServer> listenerNameServersMap = new LinkedHashMap<String, UnifiedTransportServer>();

	/**
	 * Each server line shows name, secure or plain, and host:port, right-aligned in 64 columns.
	 * Each protocol follows on its own line, padded to line up with the first. The dump is logged
	 * only when the level is loggable.
	 */
	public static void dumpUnifiedTransportServers() {
		final int n = 64;
		StringBuilder dump = new StringBuilder();
		Formatter formatter = new Formatter(dump);
		synchronized (addressServersMap) {
			for (String listenerName : listenerNameServersMap.keySet()) {
				UnifiedTransportServer server = listenerNameServersMap.get(listenerName);
				formatter.format("%" + n + "s",
						listenerName + " (" + (server.config.isEnableSSL() ? "secure" : "plain") + ", "
								+ server.config.getHostName() + " : " + server.config.getPort() + ")");
				UnifiedTransportAcceptListener[] listeners = server.getAllListeners();
				for (int i = 0; i < listeners.length; ++i) {
					UnifiedTransportAcceptListener listener = listeners[i];
					formatter.format(" - %s", listener.getProtocol());
					// The VIRTUAL listener is the virtual transport server; its expose names are
					// printed too, each wrapped onto a new line indented by 74 columns.
					if (listener.getProtocol().equals("VIRTUAL")) {
						VirtualTransportServer vtServer = (VirtualTransportServer)listener;
						List<VirtualTransportListener> vtListeners =
							new LinkedList<VirtualTransportListener>(
									vtServer.getVirtualTransportListeners().values());
						for (int j = 0; j < vtServer.getVirtualTransportListeners().size(); j++) {
							VirtualTransportListener vtListener = vtListeners.get(j); 
							formatter.format(" - %s", vtListener.getExposeName());
							if (j < vtListeners.size() - 1) formatter.format("\n%" + (n+10) + "s", "");	
						}
					} 
					
					dump.append("\n");
					
					if (i < listeners.length - 1) {
						formatter.format("%" + n + "s", "");
					}
				}
			}
		}
		if (logger.isLoggable(JeusMessage_Unification._100_LEVEL)) {
			logger.log(JeusMessage_Unification._100_LEVEL, JeusMessage_Unification._100, dump);
		}
	}

	public static Collection<UnifiedTransportServer> getAllUnifiedTransportServer() {
		synchronized (addressServersMap) {
			// Returns a copy of the map's values taken under the lock.
			return new ArrayList<UnifiedTransportServer>(listenerNameServersMap.values());
		}
	}
	
	/**
	 * returns UnifiedTransportServer instance used for given listener name
	 * @param id
	 * @return UnifiedTransportServer instance used for given listener name
	 */
	public static UnifiedTransportServer getUnifiedTransportServer(String id) {
		synchronized (addressServersMap) {
			return listenerNameServersMap.get(id);
		}
	}
	
	/**
	 * returns UnifiedTransportServer instance used to listen given socket address
	 * @param addr
	 * @return UnifiedTransportServer instance used to listen given socket address
	 */
	public static UnifiedTransportServer getUnifiedTransportServer(InetSocketAddress addr) {
		synchronized (addressServersMap) {
			UnifiedTransportServer result = addressServersMap.get(addr);
			if (result == null) {
				result = addressServersMap.get(new InetSocketAddress(addr.getPort()));
			}
			return result;
		}
	}
	
	/**
	 * returns UnifiedTransportServer instance used to listen given socket id
	 * @param socketID
	 * @return UnifiedTransportServer instance used to listen given socket id
	 */
	public static UnifiedTransportServer getUnifiedTransportServer(SocketID socketID) {
		/* Try to use Socket ID informations */
		try {
			// Every address the host resolves to is tried with the base port, and the first match
			// wins. Each lookup already falls back to the wildcard, and an unresolvable host just
			// skips to the later steps.
			for (InetAddress address : InetAddress.getAllByName(socketID.getHost())) {
				InetSocketAddress addr = new InetSocketAddress(address, socketID.getBasePort());
				UnifiedTransportServer server = getUnifiedTransportServer(addr);
				if (server != null) {
					return server;
				}
			}
		} catch (UnknownHostException ignore) {}

		/* Try to use wildcard address */
		UnifiedTransportServer server;
		synchronized (addressServersMap) {
			server = addressServersMap.get(new InetSocketAddress(socketID.getBasePort()));
		}

		/* Try to use default address */
		try {
			if (server == null) {
				// A null host name makes getByName return the loopback address, the last fallback.
				InetSocketAddress defaultAddr = new InetSocketAddress(InetAddress.getByName(null), socketID.getBasePort());
				synchronized (addressServersMap) {
					server = addressServersMap.get(defaultAddr);
				}
			}
		} catch (UnknownHostException ignore) {}

		return server;
	}

	/**
	 * returns IOComponentCreator instance used to create IO instances
	 * for given name and listen address
	 * @param name
	 * @param addr
	 * @return IOComponentCreator instance
	 */
	public static IOComponentCreator createIOComponentCreator(String name, InetSocketAddress addr) {
		// Only started servers are registered, so this throws IllegalArgumentException if no
		// started server covers the address.
		UnifiedTransportServer utserver = getUnifiedTransportServer(addr);
		if (utserver == null) {
			throw new IllegalArgumentException("Unable to find UnifiedTransportServer for '" + addr + "'.");
		}
		return utserver.createIOComponentCreator(name);
	}
	
	public static IOComponentCreator createIOComponentCreator(String name, SocketID socketID) {
		UnifiedTransportServer utserver = getUnifiedTransportServer(socketID);
		if (utserver == null) {
			throw new IllegalArgumentException("Unable to find UnifiedTransportServer for '" + socketID + "'.");
		}
		return utserver.createIOComponentCreator(name);
	}
	
	private final UnifiedTransportConfig config;
	/**
	 * Builds this server's acceptor and selector. It is not the per-socket
	 * UnifiedTransportIOFactory made in onSocket.
	 */
	private final IOComponentCreator ioFactory;
	private final ManagedThreadPool threadPool;
	
	private InetSocketAddress address;
	private Acceptor acceptor;
	/**
	 * Set in doStart and cleared in doStop, and shared with every creator from
	 * createIOComponentCreator.
	 */
	private jeus.io.Selector selector;
	private SSLContext sslContext;
	
	/**
	 * Listeners keyed by protocol in registration order. listenerArray is rebuilt on every change
	 * rather than mutated, so a returned array stays stable for its holder.
	 */
	private final Map<String, UnifiedTransportAcceptListener> listeners;
	private UnifiedTransportAcceptListener[] listenerArray;
	/**
	 * True while an exclusive listener is registered; registering any new protocol then fails.
	 */
	private boolean isExclusive = false;
	/**
	 * Registered under its own protocol at construction and removed only while an exclusive
	 * listener holds the server.
	 */
	private VirtualTransportServer vtserver;
	
	public UnifiedTransportServer(UnifiedTransportConfig config) {
		this.config = config;
		
		// For example, the first unnamed server built becomes "UnifiedTransportServer-0".
		if (config.getName() == null) {
			this.config.setName("UnifiedTransportServer-" + idGenerator.getAndIncrement());
		}
		
		threadPool = config.getManagedThreadPool();

		// selector type 2: blocking socket IO, 1: non-blocking channel IO
		if (config.getIoType() == UnifiedTransportIoType.BLOCKING) {
			// Only the blocking creator receives the thread pool.
			ioFactory = new IOComponentCreator(2, this.config.getName(), threadPool); 
		} else {
			ioFactory = new IOComponentCreator(1, this.config.getName());
		}
		
		listeners = new LinkedHashMap<String, UnifiedTransportAcceptListener>();
		vtserver = new VirtualTransportServer();
		register(vtserver);
	}
	
	@Override
	protected void doStart(Object[] params) throws Throwable {
		// The whole start runs under the registry lock, so two servers cannot both pass the
		// duplicate check for one address.
		synchronized (addressServersMap) {
			address = config.getInetSocketAddress(); 
			
			// A duplicate address fails here, before any acceptor or selector exists.
			if (addressServersMap.containsKey(address)) {
				throw new TransportException("Unified Transport for '"+address+"' aleady exists.");
			}
			
			sslContext = config.getSSLContext();

			SSLConfig sslConfig = null;
			
			// SSL settings are derived only when a context exists, using the cipher suites that
			// context supports.
			if (sslContext != null) {
				String[] supportedCipherSuites = 
					sslContext.getSupportedSSLParameters().getCipherSuites();
				
				sslConfig = config.getSSLConfig(supportedCipherSuites);
			}
			
			int selectors = config.getSelectors();
			// With selectors set to 0 and non-blocking IO on an 8-processor machine, 8 selectors
			// are used. Blocking IO keeps the configured value.
			if (selectors == 0 && config.getIoType() == UnifiedTransportIoType.NON_BLOCKING) {
				selectors = Runtime.getRuntime().availableProcessors();
				if (logger.isLoggable(JeusMessage_Unification._102_LEVEL)) {
					logger.log(JeusMessage_Unification._102_LEVEL, JeusMessage_Unification._102, config.getName(), selectors);
				}
			}
			
			acceptor = ioFactory.createAcceptor(config.getHostName(), config.getPort(), this, sslContext, sslConfig, config.getBackLog());
			selector = ioFactory.createSelector(config.getName(), selectors, config.isUseDualSelector());
			
			// If the acceptor fails to start, the new selector is destroyed and the error
			// rethrown, leaving the server unregistered.
			try {
				acceptor.start(config.getName());
			} catch (Throwable t) {
				selector.destroySelector();
				throw t;
			}
			// Registration happens only after the acceptor has started successfully.
			addressServersMap.put(address, this);
			listenerNameServersMap.put(config.getName(), this);
		}
	}

	@Override
	protected void doPreStop(Object... params) throws Throwable {
		synchronized (addressServersMap) {
			// Stops taking new sockets; the selector stays alive until doStop.
			acceptor.stop();
		}
	}

	@Override
	protected void doStop(Object[] params) throws Throwable {
		synchronized (addressServersMap) {
			try {
				// The finally block deregisters the server and clears its fields even if
				// destroying the selector throws.
				selector.destroySelector();
			} finally {
				addressServersMap.remove(address);
				listenerNameServersMap.remove(config.getName());
				address = null;
				acceptor = null;
				selector = null;
			}
		}
	}
	
	/**
	 * The returned creator reuses this server's current selector and applies the configured write
	 * limit, restart and repeat values.
	 */
	public IOComponentCreator createIOComponentCreator(String name) {
		return new UnifiedTransportIOComponentCreator(selector, name, config.getWriteLimit(), config.getWriteRestart(), config.getWriteRepeatCount());
	}
	
	@Override
	public void setAcceptListener(TransportAcceptListener acceptListener) {
		// Listeners of any other type are ignored.
		if (acceptListener instanceof UnifiedTransportAcceptListener) {
			register((UnifiedTransportAcceptListener)acceptListener);
		}
	}
	
	/**
	 * A protocol already present is silently kept, so the first listener wins. Registering an
	 * exclusive listener first removes the virtual transport server.
	 */
	public void register(UnifiedTransportAcceptListener acceptListener) {
		synchronized (listeners) {
			if (!listeners.containsKey(acceptListener.getProtocol())) {
				if (isExclusive) {
					throw new IllegalStateException("Cannot register with exclusive UnifiedTransportAcceptListener");
				}

				if (acceptListener.isExclusive()) {
					unregister(vtserver);
					isExclusive = true;
				}
				
				listeners.put(acceptListener.getProtocol(), acceptListener);
				listenerArray = listeners.values().toArray(new UnifiedTransportAcceptListener[listeners.size()]);
			}
		}
	}
	
	/**
	 * Removes whatever is registered under the listener's protocol, and if the listener is
	 * exclusive, clears the flag and re-registers the virtual transport server.
	 */
	public void unregister(UnifiedTransportAcceptListener acceptListener) {
		synchronized (listeners) {
			if (listeners.containsKey(acceptListener.getProtocol())) {
				listeners.remove(acceptListener.getProtocol());
				listenerArray = listeners.values().toArray(new UnifiedTransportAcceptListener[listeners.size()]);
			}

			if (acceptListener.isExclusive()) {
				isExclusive = false;
				register(vtserver);
			}
		}
	}

	public void register(VirtualTransportListener listener) {
		vtserver.register(listener);
	}

	public void unregister(VirtualTransportListener listener) {
		vtserver.unregister(listener);
	}

	/**
	 * Unlike unregister, this leaves the exclusive flag and the virtual transport server
	 * untouched.
	 */
	public UnifiedTransportAcceptListener unregisterByProtocol(String protocol) {
		synchronized (listeners) {
			if (listeners.containsKey(protocol)) {
				UnifiedTransportAcceptListener listener = listeners.remove(protocol);
				listenerArray = listeners.values().toArray(new UnifiedTransportAcceptListener[listeners.size()]);
				return listener;
			} else {
				return null;
			}
		}
	}
	
	public UnifiedTransportAcceptListener getListenerByProtocol(String protocol) {
		synchronized (listeners) {
			return listeners.get(protocol);
		}
	}
	
	/**
	 * Names come from the snapshot array, in registration order.
	 */
	public String[] getAllListenerProtocols() {
		synchronized (listeners) {
			String[] names = new String[listenerArray.length];
			for (int i = 0; i < names.length; ++i) {
				names[i] = listenerArray[i].getProtocol();
			}
			return names;
		}
	}
	
	/**
	 * Returns the shared snapshot; callers must not modify it.
	 */
	public UnifiedTransportAcceptListener[] getAllListeners() {
		synchronized (listeners) {
			return listenerArray;
		}
	}

	public String getName() {
		return config.getName();
	}

	public UnifiedTransportConfig getConfig() {
		return config;
	}
	
	public SSLContext getSSLContext() {
		return sslContext;
	}

	public Acceptor getAcceptor() {
		return acceptor;
	}
	
	public jeus.io.Selector getSelector() {
		return selector;
	}
	
	public ManagedThreadPool getThreadPool() {
		return threadPool;
	}

	public InetSocketAddress getAddress() {
		return address;
	}


	@Override
	public String toString() {
		return config.getName();
	}
	
	/**
	 * The per-socket factory follows the configured IO type. Any failure while building or
	 * preparing the transport reaches the caller as an IOException, with other throwables wrapped.
	 */
	@Override
	public void onSocket(Socket socket) throws IOException {
		UnifiedTransportIOFactory ioFactory;
		
		if (config.getIoType() == UnifiedTransportIoType.BLOCKING) {
			ioFactory = new SocketUnifiedTransportIOFactory(socket, config);
		} else {
			ioFactory = new SocketChannelUnifiedTransportIOFactory(socket, config);
		}
		
		UnifiedServerTransport transport;
		
		try {
			transport = new UnifiedServerTransport(this, ioFactory, socket);
			transport.prepare();
		} catch(Throwable e) {
			if (e instanceof IOException) { 
				throw (IOException) e;
			} else {
				throw new IOException(e);
			}
		}

		if (logger.isLoggable(JeusMessage_Unification._101_LEVEL)) {
			logger.log(JeusMessage_Unification._101_LEVEL, JeusMessage_Unification._101, transport, acceptor);
		}

		// The dispatcher gets the listeners as of this moment; listeners registered later do not
		// see this socket.
		threadPool.schedule(new UnifiedTransportDispatcher(transport, getAllListeners()));
	}
}
