package jeus.server.config;

import java.util.Iterator;
import java.util.List;

import jeus.server.config.observer.ListHandler;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * Keeps a managed server's runtime list of the domain's servers in step with the servers added
 * to and removed from the domain. A server that is running can be neither added nor removed: the
 * change stays pending.
 */
public class ServerAddRemoveHandlerInMS implements ListHandler<ServerType> {
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");

    public String getQuery() {
        return QueryFactory.getServerList();
    }

    public String getId() {
        return "name";
    }

    public void add(Observable observable, String id, ServerType target) {
        addServer(observable, id, target);
    }

    public void remove(Observable observable, String id, ServerType target) {
        removeServer(observable, id, target);
    }

    /**
     * Returns whether the server was added at run time.
     */
    protected boolean addServer(Observable observable, String id, ServerType target) {
        ConfigurationChange change = addServerChange(observable, id, ConfigurationChange.ACTION.ADD);
        if (JEUSGroupManagementService.getInstance().isMemberAlive(id)) {
            if (logger.isLoggable(JeusMessage_Configuration._20_LEVEL)) {
                logger.log(JeusMessage_Configuration._20_LEVEL, JeusMessage_Configuration._20, id);
            }
            change.setPending(null, target, null);
            return false;
        }
        getRuntimeServers(observable).add(target);
        change.setActivated(null, target, target);
        return true;
    }

    /**
     * Returns whether the server was removed at run time.
     */
    protected boolean removeServer(Observable observable, String id, ServerType target) {
        ConfigurationChange change = addServerChange(observable, id, ConfigurationChange.ACTION.REMOVE);
        if (JEUSGroupManagementService.getInstance().isMemberAlive(id)) {
            if (logger.isLoggable(JeusMessage_Configuration._23_LEVEL)) {
                logger.log(JeusMessage_Configuration._23_LEVEL, JeusMessage_Configuration._23);
            }
            change.setPending(target, null, target);
            return false;
        }
        for (Iterator<ServerType> iterator = getRuntimeServers(observable).iterator(); iterator.hasNext();) {
            if (iterator.next().getName().equals(id)) {
                iterator.remove();
            }
        }
        observable.remove(QueryFactory.getServer(id));
        change.setActivated(target, null, null);
        return true;
    }

    @SuppressWarnings("unchecked")
    private List<ServerType> getRuntimeServers(Observable observable) {
        return (List<ServerType>) Utils.read(observable.getRootObject(), getQuery());
    }

    /**
     * Each server's change goes under one change of the server list, shared by the servers of the
     * same notification.
     */
    protected ConfigurationChange addServerChange(Observable observable, String id, ConfigurationChange.ACTION action) {
        ConfigurationChange rootChange = observable.getChange();
        ConfigurationChange listChange = rootChange.getChildChange(getQuery());
        if (listChange == null) {
            listChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(listChange);
        }
        ConfigurationChange change = new ConfigurationChange(QueryFactory.getServer(id), action);
        listChange.addChildChange(change);
        return change;
    }
}
