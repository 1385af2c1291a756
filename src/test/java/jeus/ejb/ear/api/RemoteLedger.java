package jeus.ejb.ear.api;

/** The ledger's remote view, for a client in a JVM of its own. */
public interface RemoteLedger {
	String boss();
}
