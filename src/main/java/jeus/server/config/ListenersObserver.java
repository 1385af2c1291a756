package jeus.server.config;

import java.util.Collections;

import jeus.server.config.util.GenericSubObserver;
import jeus.server.config.util.QueryFactory;
import jeus.xml.binding.jeusDD.ListenersType;

/**
 * Observes the listeners of one server. The handlers registered on it (ListenerTypeHandler) get
 * queries relative to the listeners bean; listeners are told apart by name in the change tree.
 */
public class ListenersObserver extends GenericSubObserver<ListenersType> {
    private final String serverName;

    public ListenersObserver(String serverName) {
        super(Collections.singletonMap("listener", "name"));
        this.serverName = serverName;
    }

    @Override
    public String getParentQuery() {
        return QueryFactory.getServer(serverName);
    }

    @Override
    public String getSubQuery() {
        return "listeners";
    }
}
