/*
 * Exports itself through a RemoteExporter on demand and turns each remote invocation into a call
 * on its RemoteInvokerHandler, returning the result in a response object. The cached stub marks
 * the exported state, so repeated export or unexport calls change nothing.
 */
package jeus.ejb.baseimpl;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import jeus.ejb.client.RemoteInvokerHandler;
import jeus.ejb.client.rmi.RemoteInvocation;
import jeus.ejb.client.rmi.RemoteInvocationResponse;
import jeus.ejb.client.rmi.RemoteInvocationResponseImpl;
import jeus.ejb.client.rmi.RemoteInvoker;

/**
 * The remote invoker of an asynchronous call's handle, exported while a remote client may still
 * ask for the result.
 */
public class RemoteFutureInvokerServer implements RemoteInvoker {
	private final RemoteInvokerHandler handler;
	private final RemoteExporter exporter;
	private RemoteInvoker stub;

	public RemoteFutureInvokerServer(RemoteInvokerHandler handler, RemoteExporter exporter) {
		this.handler = handler;
		this.exporter = exporter;
	}

	public synchronized boolean isExported() {
		return stub != null;
	}

	public synchronized RemoteInvoker export() throws RemoteException {
		if (stub == null)
			stub = (RemoteInvoker) exporter.export(this);
		return stub;
	}

	public synchronized void unexport(boolean force) {
		if (stub != null) {
			try {
				// An object already withdrawn counts as done. The stub is cleared either way, so
				// isExported turns false and export can run again.
				exporter.unexport(this, force);
			} catch (NoSuchObjectException e) {
				// already withdrawn
			}
			stub = null;
		}
	}

	public synchronized RemoteInvoker getStub() {
		return stub;
	}

	public RemoteInvocationResponse invoke(RemoteInvocation invocation) throws Exception {
		RemoteInvocationResponseImpl response = new RemoteInvocationResponseImpl();
		// Exceptions from the handler propagate to the remote caller rather than going into the
		// response.
		response.setResult(handler.invoke(invocation.getInterface(), invocation.getSignature(), invocation.getArgs()));
		return response;
	}
}
