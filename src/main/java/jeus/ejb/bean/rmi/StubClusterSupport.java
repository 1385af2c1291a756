package jeus.ejb.bean.rmi;

import java.io.Serializable;

import javax.naming.NamingException;

import jeus.jndi.jns.common.DynamicLinkRef;

/**
 * What a clustered stub needs to fail over: the cluster link it was looked up through, from which
 * another live member's object is taken when its own member fails.
 */
public class StubClusterSupport implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 0 business home, 1 stateless object, 2 stateful object, 3 entity object. */
	private final int clusterType;
	private final Object stub;
	private String exportName;
	private DynamicLinkRef linkRef;

	private StubClusterSupport(int clusterType, Object stub) {
		this.clusterType = clusterType;
		this.stub = stub;
	}

	public static StubClusterSupport createStubClusterSupport(int clusterType, Object stub) {
		return new StubClusterSupport(clusterType, stub);
	}

	public int getClusterType() {
		return clusterType;
	}

	public Object getStub() {
		return stub;
	}

	public void setCluster(String exportName, DynamicLinkRef linkRef) {
		this.exportName = exportName;
		this.linkRef = linkRef;
	}

	public boolean isClustered() {
		return linkRef != null;
	}

	/**
	 * The object another live member exports under the same cluster name.
	 */
	public Object failover() throws NamingException {
		if (linkRef == null)
			throw new NamingException("The stub was not looked up through a cluster link.");
		return linkRef.getLinkObject();
	}

	@Override
	public String toString() {
		return "StubClusterSupport[" + exportName + "]";
	}
}
