package jeus.management.enterprise.agent;

import jeus.management.JeusManagementException;

/**
 * A call on MBean server connections that have already been closed.
 */
public class MBSCAlreadyClosedException extends JeusManagementException {
	public MBSCAlreadyClosedException(String message) {
		super(message);
	}
}
