package jeus.gms.shoal.transport;

/**
 * Keys of the server's own group-communication properties, beside Shoal's ConfigConstants.
 * VIRTUAL_MULTICAST_LIST holds "host:port|name" entries of the other servers, TCPPORT this
 * server's base listen port (an Integer) and USE_TCP_MESH a Boolean.
 */
public enum JeusConfigConstants {
    VIRTUAL_MULTICAST_LIST,
    TCPPORT,
    USE_TCP_MESH
}
