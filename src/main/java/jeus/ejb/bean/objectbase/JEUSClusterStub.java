package jeus.ejb.bean.objectbase;

import jeus.jndi.jns.common.DynamicLinkRef;

/**
 * A client stub that can go on with another cluster member: naming gives it the cluster link it
 * was looked up through.
 */
public interface JEUSClusterStub {
	void __jeus_setCluster(String exportName, DynamicLinkRef linkRef);
}
