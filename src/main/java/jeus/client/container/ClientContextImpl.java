package jeus.client.container;

import jeus.util.RuntimeContextImpl;

/**
 * The runtime context of a process that is no server, such as a client or a node manager: the
 * installation's home and its domains, without a server of its own.
 */
public class ClientContextImpl extends RuntimeContextImpl {
}
