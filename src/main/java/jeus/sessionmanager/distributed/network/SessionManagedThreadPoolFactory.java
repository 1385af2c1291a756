/*
 * Supplies the thread pool for the distributed-session transport: a reserved system pool labelled
 * for session traffic when a positive thread count was given, otherwise the shared system pool.
 */
package jeus.sessionmanager.distributed.network;

import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.jeus.TransportThreadPoolFactory;

public class SessionManagedThreadPoolFactory implements TransportThreadPoolFactory
{
    private int reservedThreadPoolNum = 0;

    public SessionManagedThreadPoolFactory(int reservedThreadNum)
    {
        this.reservedThreadPoolNum = reservedThreadNum;
    }

    @Override
    public ManagedThreadPool createThreadPool(JEUSTransportConfig config)
    {
        // A count of zero or less, including the field's default, selects the shared system pool.
        if(reservedThreadPoolNum > 0)
        {
            return ManagedThreadPoolFactory.getReservedThreadPool("threadpool.System",
                    "D-Session", reservedThreadPoolNum);
        }
        else
        {
           return ManagedThreadPoolFactory.getSystemThreadPool();
        }
    }
}
