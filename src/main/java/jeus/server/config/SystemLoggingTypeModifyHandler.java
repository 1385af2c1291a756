/*
 * Applies edits of one configured logger to the live java.util.logging Logger, property by
 * property. applyChanges does nothing when the logger as a whole was added or deleted. Otherwise,
 * for each sub-query in queries that has an entry in the change map, apply sets that property on
 * the logger. On success, copy writes the edited value into the runtime bean and the child change
 * is activated; on failure the child change is left pending. newInstance loads filter and
 * formatter classes through the root class loader.
 */
package jeus.server.config;

import java.util.Map;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Logger;

import jeus.server.classloader.RootClassLoaderHelper;
import jeus.server.config.observer.Add;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.internal.JeusLogService;
import jeus.util.logging.JeusFormatter;
import jeus.util.logging.JeusLevel;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.SimpleFormatter;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.LoggingLevelType;
import jeus.xml.binding.jeusDD.SystemLoggingType;

/**
 * Applies the edits of one configured logger of this server: level, useParentHandlers, filter
 * and formatter class take effect at once. A logger added or removed as a whole is
 * SystemLoggingTypeAddAndRemoveHandler's, its handlers HandlerTypeListModifyHandler's.
 */
public class SystemLoggingTypeModifyHandler extends AbstractModifyObserver implements ModifyHandler {
    /**
     * Key used both to fetch the live logger from JeusLogService and to build the query of this
     * logger's configuration.
     */
    protected final String loggerName;

    public SystemLoggingTypeModifyHandler(String loggerName) {
        this.loggerName = loggerName;
        // Sub-queries that applyChanges walks; a subclass may replace them after this constructor
        // runs.
        this.queries = QueryFactory.SYSTEM_LOGGING_SUBS;
    }

    @Override
    public String getQuery() {
        return QueryFactory.getSystemLogging(serverName, loggerName);
    }

    public void applyChanges(Observable observable, Map<String, Modify> changes) {
        // The THIS entry describes the logger bean itself; an Add or Delete there is left to other
        // handlers, so no child change is activated or marked pending.
        Modify loggingModify = changes.get(Constants.THIS);
        if (loggingModify instanceof Add || loggingModify instanceof Delete) {
            return;
        }
        SystemLoggingType newValue = (SystemLoggingType) loggingModify.getNewValue();
        // Live runtime bean: copy updates it only for properties that apply accepted, so it keeps
        // showing what is actually in effect.
        SystemLoggingType resultJaxb = (SystemLoggingType) Utils.read(observable.getRootObject(), getQuery());
        ConfigurationChange loggingChange =
                getObserverConfigurationChange(observable, loggingModify.getOldValue(), newValue, resultJaxb);
        Logger target = JeusLogService.getLogger(loggerName);

        for (String query : getQueries()) {
            Modify modify = changes.get(query);
            if (modify == null) {
                continue;
            }
            if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401,
                        getClass().getSimpleName(), modify);
            }
            ConfigurationChange childChange = getObserverChildConfigurationChange(loggingChange, query);
            // The order matters: the runtime bean and the activation follow only a successful
            // apply, and a pending property leaves the runtime bean at its old value.
            if (apply(target, query, newValue)) {
                copy(query, newValue, resultJaxb);
                activate(modify, childChange);
            } else {
                pending(modify, childChange);
            }
        }
    }

    /**
     * Sets one property of the logger from the edited configuration; false when it cannot be
     * applied.
     */
    private boolean apply(Logger target, String query, SystemLoggingType newValue) {
        if (query.equals(QueryFactory.LEVEL)) {
            // An unset level falls back to the schema default, so removing the level still gives
            // the logger a concrete level.
            LoggingLevelType level = newValue.isSetLevel() ? newValue.getLevel() : newValue.getDefaultLevel();
            target.setLevel(JeusLevel.parse(level.value()));
        } else if (query.equals(QueryFactory.USE_PARENT_HANDLERS)) {
            // The "jeus" logger and the access logger refuse this edit, and the result is pending.
            if (loggerName.equals("jeus")) {
                logger.log(JeusMessage_Configuration._74_LEVEL, JeusMessage_Configuration._74);
                return false;
            }
            if (loggerName.equals(JeusLogger.ACCESS_LOGGER_NAME)) {
                logger.log(JeusMessage_Configuration._75_LEVEL, JeusMessage_Configuration._75);
                return false;
            }
            Boolean useParentHandlers = newValue.getUseParentHandlers();
            // A null useParentHandlers means unset, so the schema default is used.
            target.setUseParentHandlers(useParentHandlers == null ? newValue.getDefaultUseParentHandlers() : useParentHandlers);
        } else if (query.equals(QueryFactory.FILTER_CLASS)) {
            String filterClass = newValue.getFilterClass();
            // A null class clears the filter through setFilter(null); a class that fails to load
            // yields null and so fails the Filter check.
            Object filterInstance = filterClass == null ? null : newInstance(filterClass);
            if (filterClass != null && !(filterInstance instanceof Filter)) {
                return false;
            }
            Filter filter = (Filter) filterInstance;
            target.setFilter(filter);
        } else if (query.equals(QueryFactory.FORMATTER_CLASS)) {
            String formatterClass = newValue.getFormatterClass();
            // With no class configured, a new SimpleFormatter is used. The formatter goes to each
            // handler attached to the logger at this moment.
            Object formatterInstance = formatterClass == null ? new SimpleFormatter() : newInstance(formatterClass);
            if (!(formatterInstance instanceof JeusFormatter)) {
                return false;
            }
            JeusFormatter formatter = (JeusFormatter) formatterInstance;
            for (Handler handler : target.getHandlers()) {
                handler.setFormatter(formatter);
            }
        } else {
            // Any query not matched above counts as not applicable and ends up pending.
            return false;
        }
        return true;
    }

    /**
     * Copies the raw edited value, not the default apply may have used, so an unset level stays
     * unset in the runtime bean. It is only called after apply returned true, so the final branch
     * sees only the formatter class.
     */
    private static void copy(String query, SystemLoggingType from, SystemLoggingType to) {
        if (query.equals(QueryFactory.LEVEL)) {
            to.setLevel(from.getLevel());
        } else if (query.equals(QueryFactory.USE_PARENT_HANDLERS)) {
            to.setUseParentHandlers(from.getUseParentHandlers());
        } else if (query.equals(QueryFactory.FILTER_CLASS)) {
            to.setFilterClass(from.getFilterClass());
        } else {
            to.setFormatterClass(from.getFormatterClass());
        }
    }

    private static Object newInstance(String className) {
        try {
            // Calls the class's no-argument constructor; any failure, whether loading, access or
            // constructor, is logged and turned into null.
            return RootClassLoaderHelper.loader.loadClass(className).newInstance();
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Configuration._71_LEVEL)) {
                logger.log(JeusMessage_Configuration._71_LEVEL, JeusMessage_Configuration._71, className, e);
            }
            return null;
        }
    }
}
