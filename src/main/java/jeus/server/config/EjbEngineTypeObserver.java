/*
 * Applies live changes to the EJB engine settings of the current server. update compares
 * resolution and activeManagement. It pushes a new resolution into the default EJBEngine and then
 * into the stored configuration, and marks every other change, or a failed resolution update, as
 * pending.
 */
package jeus.server.config;

import java.util.Map;

import jeus.ejb.EJBEngine;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.EjbEngineType;

public class EjbEngineTypeObserver extends AbstractModifyObserver implements Observer<EjbEngineType> {
    /**
     * These constants serve both as the compared property names and as the order in which update
     * handles them.
     */
    protected static final String RESOLUTION = "resolution";
    protected static final String ACTIVE_MANAGEMENT = "activeManagement";

    public EjbEngineTypeObserver() {
        this.queries =
                new String[] { RESOLUTION, ACTIVE_MANAGEMENT };
    }

    @Override
    public String getQuery() {
        // The engine element sits under the current server's path, so the query is prefixed with
        // the server query.
        return getServerQuery() + QueryFactory.getEjbEngine();
    }

    @Override
    public void update(Observable observable, EjbEngineType oldValue, EjbEngineType newValue) {
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

        EjbEngineType resultJaxb = (EjbEngineType) Utils.read(observable.getRootObject(), getQuery());
        ConfigurationChange ejbEngineConfig =
                getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);
        EJBEngine ejbEngine = EJBEngine.getDefaultEngine();

        for (String query : getQueries()) {
            Modify modify = changes.get(query);
            if (modify != null) {

                if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                    logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401,
                            getClass().getSimpleName(), modify);
                }

                ConfigurationChange childChange = getObserverChildConfigurationChange(ejbEngineConfig, query);

                if (query.equals(RESOLUTION)) {

                    Long value = (Long) modify.getNewValue();

                    try {
                        // The engine is updated first, and the stored configuration is written
                        // only after that succeeds. If updateResolution throws, resultJaxb keeps
                        // its previous resolution and the change is pending.
                        ejbEngine.updateResolution(value);
                        activate(modify, childChange);
                        resultJaxb.setResolution(value);
                    } catch (Exception e) {
                        if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                            logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
                                    "Setting the EJB engine resolution failed.", e);
                        }
                        pending(modify, childChange);
                    }

                } else {
                    // activeManagement has no runtime path here, so its change always waits.
                    pending(modify, childChange);
                }
            }
        }
    }

}
