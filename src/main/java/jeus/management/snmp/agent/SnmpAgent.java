package jeus.management.snmp.agent;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.management.ObjectName;

/**
 * The SNMP agent of a server, which answers for the server's MBeans on a UDP port. It is
 * remote so that it can be bound in naming.
 */
public interface SnmpAgent extends Remote {
	/**
	 * Gives the agent the name of its own MBean, whose JMXManager key names the server.
	 */
	void setMbeanName(ObjectName name) throws RemoteException;

	void start() throws IOException;

	void stop() throws IOException;
}
