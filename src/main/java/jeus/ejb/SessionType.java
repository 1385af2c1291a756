package jeus.ejb;

/**
 * The kinds of session bean.
 */
public enum SessionType {
	STATELESS, STATEFUL, SINGLETON
}
