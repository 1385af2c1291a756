/*
 * Keeps the user logger in step with the server's user-logging. update computes the change map
 * over the user-logging sub-queries, then takes one of three paths. A newly added user-logging
 * configures the logger and is stored in the runtime server bean. A removed one is only marked
 * pending. An edit goes through the inherited applyChanges.
 */
package jeus.server.config;

import java.util.Map;

import jeus.server.config.observer.Add;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.internal.JeusLogService;
import jeus.util.UserLogger;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLoggerConfiguration;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SystemLoggingType;

/**
 * Applies the user-logging of this server to the user logger: edits as SystemLoggingTypeModifyHandler
 * does, a user-logging added where there was none configures the logger; a removed one is left
 * to the restart.
 */
public class UserLoggingTypeObserver extends SystemLoggingTypeModifyHandler implements Observer<SystemLoggingType> {
    public UserLoggingTypeObserver() {
        super(UserLogger.USER_LOGGER_NAME);
        // Replaces the queries the super constructor set, so applyChanges walks the user-logging
        // sub-queries.
        this.queries = QueryFactory.USER_LOGGING_SUBS;
    }

    @Override
    public String getQuery() {
        // Depends only on serverName, since there is a single user-logging per server.
        return QueryFactory.getUserLogging(serverName);
    }

    public void update(Observable observable, SystemLoggingType oldValue, SystemLoggingType newValue) {
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());
        Modify modify = changes.get(Constants.THIS);
        if (modify instanceof Add) {
            ConfigurationChange change = getObserverConfigurationChange(observable, null, newValue, null);
            try {
                // Defaults are filled in on a clone, not on newValue, which is what the runtime
                // server bean receives next.
                JeusLoggerConfiguration.configLogger(JeusLogService.getLogger(loggerName),
                        XmlUtils.fillDefault(newValue.cloneSystemLoggingType()));
                ((ServerType) Utils.read(observable.getRootObject(), getServerQuery())).setUserLogging(newValue);
                // Reached only after both configuring and storing succeed, with newValue as the
                // result in effect.
                change.setActivated(null, newValue, newValue);
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                    logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, getQuery(),
                            "Configuring the user logger failed.", e);
                }
                // Pending with a null result: nothing of the new user-logging is in effect.
                change.setPending(null, newValue, null);
            }
        } else if (newValue == null) {
            // Removal is not applied; the result stays oldValue, so the logger keeps its current
            // setup.
            getObserverConfigurationChange(observable, oldValue, null, oldValue).setPending();
        } else {
            applyChanges(observable, changes);
        }
    }
}
