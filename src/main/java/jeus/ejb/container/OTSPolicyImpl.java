package jeus.ejb.container;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;

/**
 * The CORBA OTS policy of an EJB POA: invocations may carry a transaction (ADAPTS).
 */
public class OTSPolicyImpl extends LocalObject implements Policy {
	private static final long serialVersionUID = 1L;

	/** OTSPolicy policy type of CosTransactions. */
	public static final int OTS_POLICY_TYPE = 56;
	/** OTSPolicyValue ADAPTS. */
	public static final short ADAPTS = 3;

	public int policy_type() {
		return OTS_POLICY_TYPE;
	}

	private boolean destroyed;

	public short value() {
		if (destroyed)
			throw new org.omg.CORBA.OBJECT_NOT_EXIST();
		return ADAPTS;
	}

	public Policy copy() {
		return new OTSPolicyImpl();
	}

	public void destroy() {
		destroyed = true;
	}
}
