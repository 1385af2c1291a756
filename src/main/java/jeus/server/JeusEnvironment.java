/*
 * Holds the process-wide runtime context and its kind in static volatile fields, set by init and
 * read through typed accessors. Each current...Context accessor checks the recorded type and
 * throws IllegalStateException on a mismatch before casting the shared context.
 */
package jeus.server;

import jeus.launcher.LauncherContext;
import jeus.nodemanager.NodeManagerContext;
import jeus.util.RuntimeContext;

public class JeusEnvironment {
	private volatile static RuntimeContext runtimeContext;

	private volatile static boolean isServer;

	private volatile static boolean isEmbeddedContainer;  // whether server in embedded container or not

	private volatile static ContextType type = ContextType.None;

	public static enum ContextType {
		ServerContext,

		ClientContext,

		LauncherContext,

		EmbeddedContainer,
		
		ClientContainer,

		NodeManagerContext,
		
		None
		;
	}

	public static boolean isRunningInServer() {
		return isServer;
	}

	public static boolean isRunningInOthers() {
		return !isServer;
	}
	
	public static ContextType getType() {
		return type;
	}

	/**
	 * A second init without destroy throws. isServer is turned on here only for ServerContext and
	 * is never reset to false.
	 */
	public static void init(RuntimeContext runtimecontext, ContextType contextType) {
		if (runtimeContext != null) {
			throw new IllegalStateException("already initialized");
		}
		runtimeContext = runtimecontext;
		type = contextType;
		if (type.equals(ContextType.ServerContext)) {
			isServer = true;
		}
	}
	
	/**
	 * Marks the process as a server without going through init.
	 */
	public static void setServerType() {
		isServer = true;
	}

	/**
	 * Clears only the context; type and isServer keep their values, and a later init can run
	 * again.
	 */
	public static void destroy() {
		if (runtimeContext == null) {
			throw new IllegalStateException("already destroyed");
		}

		runtimeContext = null;
	}

	public static boolean isServerContext() {
		return type.equals(ContextType.ServerContext);
	}

	public static boolean isLauncherContext() {
		return type.equals(ContextType.LauncherContext);
	}

	public static boolean isClientContainer() {
		return type.equals(ContextType.ClientContainer);
	}

	public static boolean isNodeManager() {
		return type.equals(ContextType.NodeManagerContext);
	}

	public static ServerContext currentServerContext() {
		checkIfServerEnv();
		return (ServerContext)runtimeContext;
	}

	public static LauncherContext currentLauncherContext() {
		if (!isLauncherContext()) {
			throw new IllegalStateException("this must be called in the launcher environment");
		}
		return (LauncherContext)runtimeContext;
	}

	public static NodeManagerContext currentNodeManagerContext() {
		if (!isNodeManager()) {
			throw new IllegalStateException("this must be called in the node manager environment");
		}
		return (NodeManagerContext)runtimeContext;
	}

	/**
	 * Returns null outside a server context, or when there is no context or domain. The field is
	 * read once into a local, so a concurrent destroy cannot null it between the checks.
	 */
	public static DomainContext currentDomain() {
		RuntimeContext context = runtimeContext;
		if (isServerContext() && context != null && context.currentDomain() != null) {
			return context.currentDomain();
		}
		return null;
	}
	
	/**
	 * Outside a server context the fixed value 9736 is returned and the context is not asked.
	 */
	public static int getListenPort() {
		return !isServerContext() ? 9736 : ((ServerContext)runtimeContext).getListenPort();
	}

	public static String getCurrentServerName() {
		checkIfServerEnv();
		return ((ServerContext)runtimeContext).getServerName();
	}

	private static void checkIfServerEnv() {
		if (!isServerContext()) {
			throw new IllegalStateException("this must be called in the server environment");
		}
	}

	public static boolean isEmbeddedContainer() {
		return isEmbeddedContainer;
	}

	public static void setEmbeddedContainer(boolean embeddedContainer) {
		isEmbeddedContainer = embeddedContainer;
	}
}
