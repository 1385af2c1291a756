package jeus.server.config;

import java.net.InetSocketAddress;

import jeus.transport.TransportConfig;
import jeus.transport.unification.UnifiedTransportConfig;
import jeus.xml.binding.jeusDD.ListenerType;

/**
 * Turns a configured listener into the settings of the unified transport server that serves it.
 */
public class TransportConfigHelper {
    /** A listener without a listen address listens on every address of the machine. */
    private static final String ANY_ADDRESS = new InetSocketAddress(0).getAddress().getHostAddress();

    /**
     * Values the listener leaves unset keep the transport's defaults; the read timeout is in
     * seconds in both.
     */
    public static TransportConfig createTransportConfig(ListenerType listener) {
        UnifiedTransportConfig config = new UnifiedTransportConfig();
        config.setName(listener.getName());
        config.setHostName(listener.isSetListenAddress() ? listener.getListenAddress() : ANY_ADDRESS);
        if (listener.isSetListenPort()) {
            config.setPort(listener.getListenPort());
        }
        if (listener.isSetReadTimeout()) {
            config.setReadTimeout(listener.getReadTimeout());
        }
        if (listener.isSetReservedThreadNum()) {
            config.setReservedThreads(listener.getReservedThreadNum());
        }
        return config;
    }
}
