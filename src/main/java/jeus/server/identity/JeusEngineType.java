package jeus.server.identity;

/**
 * The engines a server runs.
 */
public enum JeusEngineType {
	EJB, SERVLET, JMS
}
