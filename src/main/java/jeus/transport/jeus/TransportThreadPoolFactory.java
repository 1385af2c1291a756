/*
 * Supplies the thread pool a JEUS transport uses, based on its config.
 */
package jeus.transport.jeus;

import jeus.server.work.ManagedThreadPool;

public interface TransportThreadPoolFactory {

    ManagedThreadPool createThreadPool(JEUSTransportConfig jeusTransportConfig);
}
