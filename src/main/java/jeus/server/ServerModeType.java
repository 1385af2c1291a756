package jeus.server;

/**
 * How a server relates to the Domain Administration Server: DEPENDENT takes its configuration
 * from it, INDEPENDENT runs on the local configuration without it.
 */
public enum ServerModeType {
	DEPENDENT,
	INDEPENDENT
}
