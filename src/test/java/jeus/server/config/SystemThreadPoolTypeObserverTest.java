/*
 * Checks that when a change clears the stuck-thread maximum time of server1's system thread pool,
 * the runtime model ends up holding that field's default value. The test sets up a server context
 * and a small managed pool, then makes three copies of the sample domain: before, runtime and
 * after. It wires a SystemThreadPoolTypeObserver into an Observable rooted at the runtime copy and
 * notifies it with the observer's own query. The finally block destroys the pool and resets the
 * environment, so later tests start with no server context.
 */
package jeus.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import jeus.server.JeusEnvironment;
import jeus.server.ServerContextImpl;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.ManagedThreadPoolImpl;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.StuckThreadHandlingType;
import jeus.xml.binding.jeusDD.SystemThreadPoolType;

public class SystemThreadPoolTypeObserverTest {
    @Test
    void aRemovedStuckHandlingFieldRestartsTheCheckerWithItsDefault() throws Exception {
        ServerContextImpl context = new ServerContextImpl();
        context.setServerName("server1");
        JeusEnvironment.init(context, JeusEnvironment.ContextType.ServerContext);
        // The observer is handed this pool as its current system pool, so the factory must return
        // a ManagedThreadPoolImpl or the cast below fails.
        ManagedThreadPool pool = ManagedThreadPoolFactory.createManagedThreadPool("test.systemObserver", 1, 2, 1000, 10, true);
        try {
            DomainType before = UtilsTest.sampleDomain();
            SystemThreadPoolType threadPool = new SystemThreadPoolType();
            threadPool.setStuckThreadHandling(new StuckThreadHandlingType());
            threadPool.getStuckThreadHandling().setMaxStuckThreadTime(1000L);
            threadPool.getStuckThreadHandling().setStuckThreadCheckPeriod(100L);
            // Index 1 is server1 in the sample domain, as the descriptor test asserts.
            before.getServers().getServer().get(1).setSystemThreadPool(threadPool);
            // Runtime is a separate clone, so the observer's writes land in neither before nor
            // after; after differs from before only by the null maximum time.
            DomainType runtime = before.cloneDomainType();
            DomainType after = before.cloneDomainType();
            after.getServers().getServer().get(1).getSystemThreadPool().getStuckThreadHandling().setMaxStuckThreadTime(null);

            SystemThreadPoolTypeObserver observer = new SystemThreadPoolTypeObserver();
            observer.currentSystemThreadPool = (ManagedThreadPoolImpl) pool;
            Observable<DomainType> observable = new Observable<DomainType>();
            observable.add(observer);
            observable.setRootObject(runtime);
            observable.setRootChange(new ConfigurationChange("domain.xml"));
            // Passing the observer's query as the changed-query list is what routes this diff to
            // the observer.
            observable.notifyObservers(before, after, Collections.singletonList(observer.getQuery()));

            StuckThreadHandlingType held = runtime.getServers().getServer().get(1).getSystemThreadPool().getStuckThreadHandling();
            assertEquals(held.getDefaultMaxStuckThreadTime(), held.getMaxStuckThreadTime());
        } finally {
            ManagedThreadPoolFactory.destroyJeusThreadPool(pool, 0);
            JeusEnvironment.destroy();
            // Re-initialising with ContextType.None keeps this server context from leaking into
            // other tests in the same JVM.
            JeusEnvironment.init(null, JeusEnvironment.ContextType.None);
        }
    }
}
