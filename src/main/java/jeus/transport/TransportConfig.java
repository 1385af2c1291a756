package jeus.transport;

import jeus.util.config.Config;

/**
 * Settings of a transport, made by its TransportFactory.
 */
public abstract class TransportConfig extends Config {
}
