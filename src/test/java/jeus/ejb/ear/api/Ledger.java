package jeus.ejb.ear.api;

/** The ledger module's view, packed in the library of the EAR for both modules. */
public interface Ledger {
	String boss();

	String everyone();

	String secret();
}
