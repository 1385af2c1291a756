/*
 * Applies this server's edited entry: update compares the old and new ServerType over the
 * SERVER_SUBS queries, then handles each changed setting under the server's configuration change.
 * Settings it can apply are pushed to the running server, copied into the runtime model read at
 * getQuery(), and marked activated. Any other setting, and any setting whose application throws,
 * is marked pending instead.
 */
package jeus.server.config;

import java.util.Map;

import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.server.ResourceLeakManager;
import jeus.server.Server;
import jeus.server.config.observer.Add;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.ClassFTPService;
import jeus.util.logging.SimpleFormatter;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.jeusDD.ActionOnResourceLeakType;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * Applies the edits of this server's own entry: the MEJB, the class FTP service, the raw format
 * of standard output and the action on resource leaks change at once; the JVM settings, user
 * interceptor, interoperability and resource references wait for a restart. An unset value falls
 * back to the schema's default.
 */
public class ServerTypeObserver extends AbstractModifyObserver implements Observer<ServerType> {
    /**
     * The queries set here are what getQueries() returns, so they decide both what trackingChanges
     * compares and what the loop below visits.
     */
    public ServerTypeObserver() {
        this.queries = QueryFactory.SERVER_SUBS;
    }

    @Override
    public String getQuery() {
        return getServerQuery();
    }

    public void update(Observable observable, ServerType oldValue, ServerType newValue) {
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());
        Modify rootChange = changes.get(Constants.THIS);
        // When the whole entry appeared or vanished there is no per-setting work, so this method
        // records no change at all.
        if (rootChange instanceof Add || rootChange instanceof Delete) {
            return;
        }
        // The runtime model of this server; each applied setting is copied into it below.
        ServerType resultJaxb = (ServerType) Utils.read(observable.getRootObject(), getQuery());
        ConfigurationChange serverChange = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);

        // Queries are visited in their declared order, and a query with no Modify is skipped.
        for (String query : getQueries()) {
            Modify modify = changes.get(query);
            if (modify == null) {
                continue;
            }
            if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, getClass().getSimpleName(), modify);
            }
            ConfigurationChange childChange = getObserverChildConfigurationChange(serverChange, query);
            try {
                if (query.equals(QueryFactory.USE_MEJB)) {
                    // An unset value means the schema default decides; for example, if use-mejb is
                    // left out of the new entry, getDefaultUseMEJB chooses whether MEJB starts or
                    // stops.
                    boolean useMEJB = newValue.getUseMEJB() == null ? newValue.getDefaultUseMEJB() : newValue.getUseMEJB();
                    if (useMEJB) {
                        Server.getInstance().startupMEJB();
                    } else {
                        Server.getInstance().shutdownMEJB();
                    }
                    // The raw value, possibly null, is stored rather than the resolved one, so the
                    // runtime model stays as written.
                    resultJaxb.setUseMEJB(newValue.getUseMEJB());
                } else if (query.equals(QueryFactory.CLASS_FTP)) {
                    boolean classFtp = newValue.getClassFtp() == null ? newValue.getDefaultClassFtp() : newValue.getClassFtp();
                    if (classFtp) {
                        Server.getInstance().startJeusService(ClassFTPService.class.getName());
                    } else {
                        Server.getInstance().stopJeusLifeCycleService(ClassFTPService.class.getName());
                    }
                    resultJaxb.setClassFtp(newValue.getClassFtp());
                } else if (query.equals(QueryFactory.SOUT_RAW_FORMAT)) {
                    Boolean raw = newValue.getLogStdoutToRawFormat();
                    SimpleFormatter.setLogStdoutToRawFormat(raw == null ? newValue.getDefaultLogStdoutToRawFormat() : raw);
                    resultJaxb.setLogStdoutToRawFormat(raw);
                } else if (query.equals(QueryFactory.ACTION_ON_RESOURCE_LEAK)) {
                    ActionOnResourceLeakType action = newValue.getActionOnResourceLeak();
                    ResourceLeakManager.setGlobalActionOnLeak(DatabaseResourceJaxbHelper.convertToStaticInteger(
                            action == null ? newValue.getDefaultActionOnResourceLeak() : action));
                    resultJaxb.setActionOnResourceLeak(action);
                } else {
                    if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                        logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
                                "This is not a dynamic configuration.");
                    }
                    // continue skips activate, so a non-dynamic setting is only recorded as
                    // pending.
                    pending(modify, childChange);
                    continue;
                }
                activate(modify, childChange);
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                    logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query,
                            "Applying the change failed.", e);
                }
                pending(modify, childChange);
            }
        }
    }
}
