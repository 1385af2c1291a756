/*
 * Checks which observers notifyObservers calls and in what order. An observer runs only when its
 * query is among the saved queries and its value differs between before and after. A
 * ListModifyHandler, wrapped by ObserverFactory, gets remove, modify and add calls for list items,
 * matched by their name.
 */
package jeus.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import jeus.server.config.observer.ListModifyHandler;
import jeus.server.config.util.QueryFactory;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ServerType;

public class ObservableTest {
    /**
     * Every call is appended in order, so the single assertion at the end checks both which
     * observers ran and their order.
     */
    private final List<String> calls = new ArrayList<String>();

    /** Records each update it gets. */
    private Observer<Object> recorder(final String query) {
        return new Observer<Object>() {
            public String getQuery() {
                return query;
            }

            public void update(Observable observable, Object oldValue, Object newValue) {
                calls.add(query + ": " + oldValue + " -> " + newValue);
            }
        };
    }

    @Test
    void onlyObserversWhoseQueryWasSavedAndWhoseValueChangedRun() throws Exception {
        DomainType before = UtilsTest.sampleDomain();
        DomainType after = before.cloneDomainType();
        // The description changes, but .description is not among the saved queries, so its
        // recorder is expected never to run.
        after.setDescription("edited");
        ServerType server1 = after.getServers().getServer().get(1);
        server1.setNodeName("node2");
        // server1 changes in two fields, yet the list handler is expected to report a single
        // modify for it.
        server1.getListeners().getListener().get(0).setReadTimeout(5);
        ServerType server2 = new ServerType();
        server2.setName("server2");
        after.getServers().getServer().add(server2);
        // Removing index 0 drops adminServer, the first server of the sample domain.
        after.getServers().getServer().remove(0);

        Observable<DomainType> observable = new Observable<DomainType>();
        String nodeName = QueryFactory.getServerNodeName("server1");
        observable.add(recorder(nodeName));
        observable.add(recorder(".description"));
        // This query is saved, but adminServer is gone from after and the expected calls hold no
        // entry for it.
        observable.add(recorder(QueryFactory.getServerNodeName("adminServer")));
        observable.add(ObserverFactory.getObserver(new ListModifyHandler<ServerType>() {
            public String getQuery() {
                return QueryFactory.getServerList();
            }

            // Items are matched and reported by their name field, so the calls read adminServer,
            // server1 and server2.
            public String getId() {
                return "name";
            }

            public void add(Observable observable, String id, ServerType bean) {
                calls.add("add " + id);
            }

            public void remove(Observable observable, String id, ServerType bean) {
                calls.add("remove " + id);
            }

            public void modify(Observable observable, String id, ServerType oldValue, ServerType newValue) {
                calls.add("modify " + id);
            }
        }));

        observable.notifyObservers(before, after, Arrays.asList(nodeName, QueryFactory.getServerList(),
                QueryFactory.getServerNodeName("adminServer")));

        // The list handler's calls come first, in the order remove, modify, add, and the node name
        // recorder comes last, though it was added to the observable first.
        assertEquals(Arrays.asList("remove adminServer", "modify server1", "add server2", nodeName + ": node1 -> node2"), calls);
    }
}
