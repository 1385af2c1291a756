package jeus.node;

/**
 * How a node is reached: through a Java node manager or over SSH.
 */
public enum NODE_TYPE {
	JAVA, SSH
}
