package jeus.ejb.container;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import jeus.ejb.baseimpl.RemoteExporter;
import jeus.util.properties.JeusServerProperties;

/**
 * Exports a container's remote objects over Java RMI: on the bean's export port if it has one,
 * else on the server's default RMI export port, else on an anonymous port.
 */
public class RMIExporter implements RemoteExporter {
	private final AbstractContainer container;
	private boolean useJeusRmi;

	public RMIExporter(AbstractContainer container) {
		this.container = container;
	}

	public void setUseJeusRmi(boolean useJeusRmi) {
		this.useJeusRmi = useJeusRmi;
	}

	private int port() {
		if (container.exportPort > 0)
			return container.exportPort;
		int port = useJeusRmi ? JeusServerProperties.RMI_DEFAULT_EXPORT_PORT_FOR_JEUSRMI
				: JeusServerProperties.RMI_DEFAULT_EXPORT_PORT;
		return port > 0 ? port : 0;
	}

	public Remote export(Remote obj) throws RemoteException {
		return UnicastRemoteObject.exportObject(obj, port());
	}

	public void unexport(Remote obj, boolean force) throws NoSuchObjectException {
		UnicastRemoteObject.unexportObject(obj, force);
	}
}
