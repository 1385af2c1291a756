package jeus.management.snmp.agent;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.SortedMap;

import org.snmp4j.smi.OID;

import jeus.descriptor.jeusserver.JMXManagerDescriptor;

/**
 * The SNMP agent with fixed object identifiers: the MBeans are numbered once, when the agent
 * starts, so the numbers stay the same while it runs. It is exported over RMI from its creation,
 * for its binding in naming, until it stops.
 */
public class SnmpAgentForRMIImpl extends SnmpAgentImpl {
	private SortedMap<OID, Cell> fixedTable;

	public SnmpAgentForRMIImpl(int port, JMXManagerDescriptor desc) throws RemoteException {
		super(port, desc, null);
		UnicastRemoteObject.exportObject(this, 0);
	}

	public synchronized void start() throws IOException {
		fixedTable = super.table();
		super.start();
	}

	public synchronized void stop() throws IOException {
		super.stop();
		UnicastRemoteObject.unexportObject(this, true);
	}

	protected SortedMap<OID, Cell> table() {
		return fixedTable;
	}
}
