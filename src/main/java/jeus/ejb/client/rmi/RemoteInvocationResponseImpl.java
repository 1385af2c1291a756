/*
 * Holds a remote call's result together with the transaction context and trace id in byte form.
 * Every field starts null and is filled only through the setters.
 */
package jeus.ejb.client.rmi;

import java.io.Serializable;

/**
 * The serializable answer a remote invoker sends back.
 */
public class RemoteInvocationResponseImpl implements RemoteInvocationResponse, Serializable {
	private static final long serialVersionUID = 1L;

	private Object result;
	private byte[] txContext;
	/**
	 * The client handler makes a non-null value the caller's current trace id.
	 */
	private byte[] gid;

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public byte[] getTxContext() {
		return txContext;
	}

	public void setTxContext(byte[] txContext) {
		this.txContext = txContext;
	}

	public byte[] getGID() {
		return gid;
	}

	public void setGID(byte[] gid) {
		this.gid = gid;
	}
}
