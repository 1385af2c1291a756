/*
 * Checks a listener edit on server1 against a live UnifiedTransportServer named cfgListener. The
 * changed read timeout is set on the running server's config and in the runtime tree, while the
 * port change stays PENDING, so the listener's change as a whole is PARTIALLY_ACTIVATED.
 */
package jeus.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import jeus.server.config.ConfigurationChange.RESULT;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.UnifiedTransportServerTest;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ListenerType;

public class ListenersObserverTest {
    @Test
    void listenerEditAppliesTheReadTimeoutLiveAndLeavesThePortPending() throws Throwable {
        // A running transport server gives the handler a live config to change; the finally block
        // stops it even when an assertion fails.
        UnifiedTransportServer server = UnifiedTransportServerTest.startServer("cfgListener", null);
        try {
            DomainType before = UtilsTest.sampleDomain();
            ListenerType listener = new ListenerType();
            listener.setName("cfgListener");
            // The listener starts on the port the server really uses, so before matches what is
            // running.
            listener.setListenPort(server.getConfig().getPort());
            listener.setReadTimeout(30);
            // Server index 1 is server1 and already holds a listener, so the new one is at index
            // 1, as the lookup below expects.
            before.getServers().getServer().get(1).getListeners().getListener().add(listener);
            DomainType runtime = before.cloneDomainType();
            DomainType after = before.cloneDomainType();
            ListenerType edited = after.getServers().getServer().get(1).getListeners().getListener().get(1);
            edited.setReadTimeout(5);
            // If the server listens on port p, after asks for p + 1, which the running server is
            // not expected to take.
            edited.setListenPort(edited.getListenPort() + 1);

            ListenersObserver observer = new ListenersObserver("server1");
            observer.register(ObserverFactory.getObserver(new ListenerTypeHandler()));
            Observable<DomainType> observable = new Observable<DomainType>();
            observable.add(observer);
            observable.setRootObject(runtime);
            observable.setRootChange(new ConfigurationChange("domain.xml"));
            // Only the ListenersObserver's own query is saved, so the edit is reported through it.
            observable.notifyObservers(before, after, Collections.singletonList(observer.getQuery()));

            assertEquals(5, server.getConfig().getReadTimeout());
            assertEquals(Integer.valueOf(5), runtime.getServers().getServer().get(1).getListeners().getListener().get(1).getReadTimeout());
            String query = observer.getQuery() + ".listener";
            // The change is nested as observer query, then its listener list, then the item chosen
            // by name.
            ConfigurationChange change = observable.getChange().getChildChange(observer.getQuery()).getChildChange(query)
                    .getChildChange(query + ".{? name == 'cfgListener' }");
            // One child activated and one pending make the listener's change PARTIALLY_ACTIVATED.
            assertEquals(RESULT.PARTIALLY_ACTIVATED, change.getResult());
            assertEquals(RESULT.ACTIVATED, change.getChildChange(change.getQuery() + ".readTimeout").getResult());
            assertEquals(RESULT.PENDING, change.getChildChange(change.getQuery() + ".listenPort").getResult());
        } finally {
            server.stop();
        }
    }
}
