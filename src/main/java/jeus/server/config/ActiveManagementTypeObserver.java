/*
 * Applies live edits to the EJB engine's active management settings. update asks the inherited
 * trackingChanges which of maxBlockedThread and maxIdleTime differ. It reads the matching element
 * of the observable's root object as the result and writes each changed value into both the engine
 * descriptor and that element. It then restarts the active manager and records that field's child
 * change as activated, or as pending when the restart throws.
 */
package jeus.server.config;

import java.util.Map;

import jeus.ejb.EJBEngine;
import jeus.ejb.ejbserver.EJBServerException;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.ActiveManagementType;

public class ActiveManagementTypeObserver extends AbstractModifyObserver
        implements
            Observer<ActiveManagementType> {
    /**
     * These names are both the queries handed to trackingChanges and the keys of the returned
     * change map.
     */
    protected static final String MAX_BLOCKED_THREAD = "maxBlockedThread";
    protected static final String MAX_IDLE_TIME = "maxIdleTime";

    public ActiveManagementTypeObserver() {
        this.queries = new String[]{MAX_BLOCKED_THREAD, MAX_IDLE_TIME};
    }

    @Override
    public String getQuery() {
        // The active management path appended to the current server's query.
        return getServerQuery() + QueryFactory.getActiveManagement();
    }

    @Override
    public void update(Observable observable, ActiveManagementType oldValue, ActiveManagementType newValue) {
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

        ActiveManagementType resultJaxb = (ActiveManagementType) Utils.read(observable.getRootObject(), getQuery());
        ConfigurationChange activeManagementConfig = getObserverConfigurationChange(observable, oldValue, newValue,
                resultJaxb);

        EJBEngine ejbEngine = EJBEngine.getDefaultEngine();
        Modify modify;
        ConfigurationChange childChange;
        for (String query : getQueries()) {
            modify = changes.get(query);
            // A field missing from the map did not change and gets no child change.
            if (modify == null) {
                continue;
            }

            if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401,
                        getClass().getSimpleName(), modify);
            }

            childChange = getObserverChildConfigurationChange(activeManagementConfig, query);

            if (query.equals(MAX_BLOCKED_THREAD)) {
                Integer value = (Integer) modify.getNewValue();
                // The descriptor is updated before restartActiveManager so the restart runs with
                // the new value; the cast requires an Integer new value.
                ejbEngine.getEjbEngineDescriptor().getActiveManagement().setMaxBlockedThread(value);
                resultJaxb.setMaxBlockedThread(value);
                try {
                    // The restart runs once per changed field, so changing both fields restarts
                    // the manager twice.
                    ejbEngine.restartActiveManager();
                    activate(modify, childChange);
                } catch (EJBServerException e) {
                    if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                        logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
                                "Restarting the active manager failed.", e);
                    }
                    // On failure the descriptor and resultJaxb already hold the new value; only
                    // the recorded state differs.
                    pending(modify, childChange);
                }
            } else if (query.equals(MAX_IDLE_TIME)) {
                // Same sequence as above, with a Long value for the idle time.
                Long value = (Long) modify.getNewValue();
                ejbEngine.getEjbEngineDescriptor().getActiveManagement().setMaxIdleTime(value);
                resultJaxb.setMaxIdleTime(value);
                try {
                    ejbEngine.restartActiveManager();
                    activate(modify, childChange);
                } catch (EJBServerException e) {
                    if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                        logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
                                "Restarting the active manager failed.", e);
                    }
                    pending(modify, childChange);
                }
            } else {
                // should never go to here
                pending(modify, childChange);
            }
        }
    }
}
