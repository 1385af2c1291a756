/*
 * Implements the business home operations on the client: each is sent to the server under the
 * BusinessHome interface name and a fixed method signature, through the inherited call path.
 * Failover state is set after construction: cluster support with the idempotent method names,
 * redeployment support with a version label, and the callee id that selects a same-JVM target.
 * When a call throws RemoteException, switchServer may swap in another stub, and the call is then
 * tried exactly once more.
 */
package jeus.ejb.client;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;

import jeus.ejb.bean.objectbase.JEUSClusterStub;
import jeus.ejb.bean.rmi.HomeStubRedeploymentSupport;
import jeus.ejb.bean.rmi.StubClusterSupport;
import jeus.ejb.client.rmi.RemoteInvoker;
import jeus.ejb.util.MethodTable;
import jeus.jndi.jns.common.DynamicLinkRef;

/**
 * What a remote client holds of a business home (bound in the remote naming service). A call that
 * fails to reach its server goes on with another cluster member when the method is idempotent,
 * or with the new version of a gracefully redeployed application.
 */
public class RemoteBusinessHomeClientHandler extends RemoteClientHandler implements BusinessHome, JEUSClusterStub {
	private static final long serialVersionUID = 1L;

	/**
	 * Each signature is the method name, a colon and its JVM descriptor; together with the
	 * interface name it identifies the method to the server.
	 */
	public static final String createMethodSig = "create:(Ljava/lang/String;)Ljava/lang/Object;";
	public static final String findByInstanceKeyMethodSig = "findByInstanceKey:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;";
	public static final String pingMethodSig = "ping:()V";

	/**
	 * Same-JVM home targets, keyed by EJB id and shared by all handlers of this class. The map is
	 * separate from the other handler classes' registries.
	 */
	private static final Map<String, LocalTarget> sameJVM = newRegistry();

	private String calleeEJBId;
	private StubClusterSupport clusterSupport;
	private Set<String> idempotentMethods;
	private HomeStubRedeploymentSupport redeploymentSupport;
	private String version;

	public RemoteBusinessHomeClientHandler(RemoteInvoker stub) {
		super(stub);
	}

	public static void putEJBInfoInSameJVM(String ejbId, RemoteInvokerHandler home, ClassLoader loader) {
		put(sameJVM, ejbId, home, loader);
	}

	public static void removeEJBInfoInSameJVM(String ejbId) {
		sameJVM.remove(ejbId);
	}

	/**
	 * Without a callee id no local target is looked up, so every call goes through the stub.
	 */
	protected LocalTarget localTarget() {
		return calleeEJBId == null ? null : sameJVM.get(calleeEJBId);
	}

	public void setCalleeEJBId(String calleeEJBId) {
		this.calleeEJBId = calleeEJBId;
	}

	/**
	 * The keys of the method table are copied as method names. A null table gives an empty set, so
	 * no method counts as idempotent and only redeployment can trigger a retry.
	 */
	public void setStubClusterSupport(StubClusterSupport support, MethodTable idempotent) {
		this.clusterSupport = support;
		this.idempotentMethods = new HashSet<String>();
		if (idempotent != null)
			for (Object key : idempotent.keySet())
				idempotentMethods.add((String) key);
	}

	public void setStubRedeploymentSupport(HomeStubRedeploymentSupport support) {
		this.redeploymentSupport = support;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Ignored until setStubClusterSupport has given this handler cluster support.
	 */
	public void __jeus_setCluster(String exportName, DynamicLinkRef linkRef) {
		if (clusterSupport != null)
			clusterSupport.setCluster(exportName, linkRef);
	}

	public Object create(String interfaceName) {
		return invokeHome("create", createMethodSig, interfaceName);
	}

	public Object findByInstanceKey(String interfaceName, String sessionID) {
		return invokeHome("findByInstanceKey", findByInstanceKeyMethodSig, interfaceName, sessionID);
	}

	public void ping() {
		invokeHome("ping", pingMethodSig);
	}

	/**
	 * Runtime exceptions pass through as they are. Every other checked exception becomes an
	 * EJBException, including the original RemoteException when no switch is possible, a second
	 * RemoteException after the retry, and a naming failure inside switchServer.
	 */
	private Object invokeHome(String name, String signature, Object... args) {
		try {
			try {
				return call(BusinessHome.class.getName(), signature, args);
			} catch (RemoteException ex) {
				if (!switchServer(name))
					throw ex;
				return call(BusinessHome.class.getName(), signature, args);
			}
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new EJBException("Calling the business home failed.", ex);
		}
	}

	/**
	 * Takes the stub of another member, or of the application's new version.
	 *
	 * @return whether the call may be tried again
	 */
	private boolean switchServer(String method) throws Exception {
		// Cluster failover is tried first. It needs a cluster link, and the method name or "*"
		// must be among the idempotent ones. For example, with {"ping"} a failed ping moves on,
		// while a failed create falls through to the redeployment check.
		if (clusterSupport != null && clusterSupport.isClustered()
				&& (idempotentMethods.contains(method) || idempotentMethods.contains("*"))) {
			// Only the stub is taken from the other member's handler; it replaces this handler's
			// stub for all later calls, too.
			stub = ((RemoteBusinessHomeClientHandler) clusterSupport.failover()).stub;
			return true;
		}
		if (redeploymentSupport != null) {
			RemoteBusinessHomeClientHandler current = (RemoteBusinessHomeClientHandler) redeploymentSupport.relookup();
			// Versions are compared null-safely, and only a different version switches: null
			// against "2", or "1" against "2". If the bound home has the same version, the method
			// returns false and the original RemoteException is thrown wrapped.
			if (version == null ? current.version != null : !version.equals(current.version)) {
				stub = current.stub;
				version = current.version;
				return true;
			}
		}
		return false;
	}
}
