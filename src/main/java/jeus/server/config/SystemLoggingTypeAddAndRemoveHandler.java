/*
 * Handles loggers added to and removed from this server's system-logging list. add configures the
 * logger from a copy of the entry with defaults filled in. Only when that succeeds does add append
 * the entry to the runtime list, register modify observers for the logger and its handler list,
 * and record the change as activated; a failure records a pending change and nothing else. remove
 * strips the logger's handlers, filter and SMTP handler and drops its entry. Both methods file
 * their change under one shared change of the list.
 */
package jeus.server.config;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

import jeus.server.config.observer.ListHandler;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.internal.JeusLogService;
import jeus.util.XmlUtils;
import jeus.util.logging.ConsoleHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.JeusLoggerConfiguration;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.SystemLoggingType;

/**
 * Configures the loggers added to this server's system-logging list, with the observers of their
 * edits, and takes the handlers off the loggers removed from it. A logger is configured from a
 * copy with the schema's defaults filled in, so that the runtime model stays as written.
 */
public class SystemLoggingTypeAddAndRemoveHandler extends AbstractModifyObserver implements ListHandler<SystemLoggingType> {
    /**
     * This query names the list itself; getRuntimeLoggings reads it and addLoggingChange keys the
     * parent change by it.
     */
    public SystemLoggingTypeAddAndRemoveHandler() {
        this.query = QueryFactory.SYSTEM_LOGGING;
    }

    public String getId() {
        return "name";
    }

    public void add(Observable observable, String id, SystemLoggingType target) {
        if (logger.isLoggable(JeusMessage_Configuration._403_LEVEL)) {
            logger.log(JeusMessage_Configuration._403_LEVEL, JeusMessage_Configuration._403, getClass().getSimpleName(), id);
        }
        ConfigurationChange change = addLoggingChange(observable, id, ConfigurationChange.ACTION.ADD);
        try {
            // Defaults are filled into a clone, so the target appended to the runtime list keeps
            // its unset values.
            JeusLoggerConfiguration.configLogger(JeusLogService.getLogger(id),
                    XmlUtils.fillDefault(target.cloneSystemLoggingType()));
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, change.getQuery(),
                        "Configuring the logger failed.", e);
            }
            // On failure the runtime list and observers are left untouched.
            change.setPending(null, target, null);
            return;
        }
        // The entry is listed and its observers registered only after configuration succeeded, so
        // edits are observed only for a configured logger.
        getRuntimeLoggings(observable).add(target);
        observable.add(ObserverFactory.getObserver(new SystemLoggingTypeModifyHandler(id)));
        observable.add(ObserverFactory.getObserver(new HandlerTypeListModifyHandler(id)));
        change.setActivated(null, target, target);
    }

    /**
     * The logger keeps its console handler, as configLogger does; its other handlers are closed.
     */
    public void remove(Observable observable, String id, SystemLoggingType target) {
        if (logger.isLoggable(JeusMessage_Configuration._404_LEVEL)) {
            logger.log(JeusMessage_Configuration._404_LEVEL, JeusMessage_Configuration._404, getClass().getSimpleName(), id);
        }
        ConfigurationChange change = addLoggingChange(observable, id, ConfigurationChange.ACTION.REMOVE);
        Logger removed = JeusLogService.getLogger(id);
        // getHandlers returns an array, so removing handlers while looping over it does not
        // disturb the loop.
        for (Handler handler : removed.getHandlers()) {
            if (!(handler instanceof ConsoleHandler)) {
                removed.removeHandler(handler);
                handler.close();
            }
        }
        // The SMTP handler is held apart from the handler list and is cleared here.
        if (removed instanceof JeusLogger) {
            ((JeusLogger) removed).setSmtpHandler(null);
        }
        removed.setFilter(null);
        // With its own handlers gone, the logger's records go to its parent's handlers.
        removed.setUseParentHandlers(true);

        // Every runtime entry with this name is removed, not just the first.
        for (Iterator<SystemLoggingType> iterator = getRuntimeLoggings(observable).iterator(); iterator.hasNext();) {
            if (iterator.next().getName().equals(id)) {
                iterator.remove();
            }
        }
        // This is the same query the logger's change is filed under, built from serverName and the
        // logger's name.
        observable.remove(QueryFactory.getSystemLogging(serverName, id));
        change.setActivated(target, null, null);
    }

    @SuppressWarnings("unchecked")
    private List<SystemLoggingType> getRuntimeLoggings(Observable observable) {
        return (List<SystemLoggingType>) Utils.read(observable.getRootObject(), getQuery());
    }

    /**
     * Each logger's change goes under one change of the list, shared by the loggers of the same
     * notification.
     */
    private ConfigurationChange addLoggingChange(Observable observable, String id, ConfigurationChange.ACTION action) {
        ConfigurationChange rootChange = observable.getChange();
        ConfigurationChange listChange = rootChange.getChildChange(getQuery());
        if (listChange == null) {
            listChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(listChange);
        }
        // serverName is the inherited field, so the query is scoped to this server.
        ConfigurationChange change = new ConfigurationChange(QueryFactory.getSystemLogging(serverName, id), action);
        listChange.addChildChange(change);
        return change;
    }
}
