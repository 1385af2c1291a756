/*
 * Turns XAException error codes into their constant names for log and exception messages, falling
 * back to the plain decimal number for any code not listed.
 */
package jeus.transaction.util;

import javax.transaction.xa.XAException;

/**
 * Names of XA values for messages.
 */
public class XidToString {

	/**
	 * The name of an XAException error code, such as XAER_DUPID; the number for an unknown one.
	 */
	public static String getXAErrorCode(int errorCode) {
		// XA_RBBASE and XA_RBEND share values with XA_RBROLLBACK and XA_RBTRANSIENT. They cannot
		// be case labels of their own and print under those names.
		switch (errorCode) {
		case XAException.XA_RBROLLBACK: return "XA_RBROLLBACK";
		case XAException.XA_RBCOMMFAIL: return "XA_RBCOMMFAIL";
		case XAException.XA_RBDEADLOCK: return "XA_RBDEADLOCK";
		case XAException.XA_RBINTEGRITY: return "XA_RBINTEGRITY";
		case XAException.XA_RBOTHER: return "XA_RBOTHER";
		case XAException.XA_RBPROTO: return "XA_RBPROTO";
		case XAException.XA_RBTIMEOUT: return "XA_RBTIMEOUT";
		case XAException.XA_RBTRANSIENT: return "XA_RBTRANSIENT";
		case XAException.XA_NOMIGRATE: return "XA_NOMIGRATE";
		case XAException.XA_HEURHAZ: return "XA_HEURHAZ";
		case XAException.XA_HEURCOM: return "XA_HEURCOM";
		case XAException.XA_HEURRB: return "XA_HEURRB";
		case XAException.XA_HEURMIX: return "XA_HEURMIX";
		case XAException.XA_RETRY: return "XA_RETRY";
		case XAException.XA_RDONLY: return "XA_RDONLY";
		case XAException.XAER_ASYNC: return "XAER_ASYNC";
		case XAException.XAER_RMERR: return "XAER_RMERR";
		case XAException.XAER_NOTA: return "XAER_NOTA";
		case XAException.XAER_INVAL: return "XAER_INVAL";
		case XAException.XAER_PROTO: return "XAER_PROTO";
		case XAException.XAER_RMFAIL: return "XAER_RMFAIL";
		case XAException.XAER_DUPID: return "XAER_DUPID";
		case XAException.XAER_OUTSIDE: return "XAER_OUTSIDE";
		// For example, a vendor-specific code of 42 matches no case and yields "42", so formatting
		// never fails on an unknown code.
		default: return String.valueOf(errorCode);
		}
	}
}
