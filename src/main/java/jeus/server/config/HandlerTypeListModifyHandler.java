/*
 * Handles additions, removals and edits of the log handlers of one named logger. Each call finds
 * or creates the handler-list change under the observable's root change and adds one child change
 * for the handler. It then applies the change to JeusLogService at runtime and mirrors it into the
 * SystemLoggingType and HandlerType held in the observable's root. modify only applies the level
 * of file handlers, and everything else is recorded as pending.
 */
package jeus.server.config;

import java.util.List;
import java.util.Map;

import jeus.server.config.observer.ListModifyHandler;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.internal.JeusLogService;
import jeus.server.service.internal.JeusLogServiceMBean;
import jeus.util.message.JeusMessage_Configuration;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.CommonHandlerType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.HandlerType;
import jeus.xml.binding.jeusDD.LoggingLevelType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.SmtpHandlerType;
import jeus.xml.binding.jeusDD.SocketHandlerType;
import jeus.xml.binding.jeusDD.SystemLoggingType;
import jeus.xml.binding.jeusDD.UserHandlerType;

public class HandlerTypeListModifyHandler extends AbstractModifyObserver implements ListModifyHandler<CommonHandlerType> {
    /**
     * Selects the logger whose handlers are managed; it enters every query and every log service
     * call, alongside the inherited serverName.
     */
    private String loggerName;

    public HandlerTypeListModifyHandler(String loggerName) {

        this.loggerName = loggerName;
        // The file handler sub-properties are the only ones modify compares, because other handler
        // types are rejected before the comparison.
        this.queries = QueryFactory.FILE_HANDLER_SUBS;
    }

    @Override
    public String getQuery() {
        return QueryFactory.getLogHandlerList(serverName, loggerName);
    }

    @Override
    public String getId() {
        // Handlers are identified by their name property; modify uses the received id as the
        // handler name for the level call and the handler query.
        return "name";
    }

    @Override
    public void add(Observable observable, String id, CommonHandlerType target) {

        if (logger.isLoggable(JeusMessage_Configuration._403_LEVEL)) {
            logger.log(JeusMessage_Configuration._403_LEVEL, JeusMessage_Configuration._403,
                    getClass().getSimpleName(), id);
        }

        ConfigurationChange rootChange = observable.getChange();
        // Find-or-create, so that several handler changes in one update share a single list change
        // under the root.
        ConfigurationChange handlerListChange = rootChange.getChildChange(getQuery());
        if (handlerListChange == null) {
            handlerListChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(handlerListChange);
        }

        // Each handler change is keyed by the logger's logging query, not by the handler's own
        // name.
        ConfigurationChange handlerChange = new ConfigurationChange(getLoggingQuery());
        handlerListChange.addChildChange(handlerChange);

        SystemLoggingType loggingType = (SystemLoggingType) Utils.read(observable.getRootObject(), getLoggingQuery());
        // Without a logging element, the stored configuration is left untouched, but the runtime
        // add below is still attempted.
        if( loggingType != null )
        {
            HandlerType resultJaxb = (HandlerType) Utils.read(observable.getRootObject(), getLogHandlerTypeQuery());
            // The handler container is created on first use and attached to the logging element
            // before the target is appended.
            if (resultJaxb == null) {
                ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
                resultJaxb = objectFactory.createHandlerType();
                loggingType.setHandler(resultJaxb);
            }
            resultJaxb.getFileHandlerOrSmtpHandlerOrSocketHandler().add(target);
        }

        try
        {
            // Dispatches on the concrete handler type; a target of none of these four types
            // reaches setActivated with no log service call.
            JeusLogServiceMBean logServiceMBean = JeusLogService.getInstance();

            if (target instanceof FileHandlerType) {
                logServiceMBean.addFileHanlder(loggerName, (FileHandlerType) target, null, null);
            } else if (target instanceof SmtpHandlerType) {
                logServiceMBean.addSmtpHandler(loggerName, (SmtpHandlerType) target);
            } else if (target instanceof SocketHandlerType) {
                logServiceMBean.addSocketHandler(loggerName, (SocketHandlerType) target);
            } else if (target instanceof UserHandlerType) {
                logServiceMBean.addUserHandler(loggerName, (UserHandlerType) target);
            }

            handlerChange.setActivated();
            handlerChange.setValues(null, target, target);
        }
        catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400,
                        query, "Adding the handler failed.", e);
            }

            // The target was already appended to the stored configuration above, so on failure
            // only the runtime side is missing, and the change is recorded as pending.
            handlerChange.setPending();
            handlerChange.setValues(null, target, target);
        }
    }

    @Override
    public void remove(Observable observable, String id, CommonHandlerType target) {
        if (logger.isLoggable(JeusMessage_Configuration._404_LEVEL)) {
            logger.log(JeusMessage_Configuration._404_LEVEL, JeusMessage_Configuration._404,
                    getClass().getSimpleName(), id);
        }
        ConfigurationChange rootChange = observable.getChange();
        ConfigurationChange handlerListChange = rootChange.getChildChange(getQuery());
        if (handlerListChange == null) {
            handlerListChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(handlerListChange);
        }

        ConfigurationChange handlerChange = new ConfigurationChange(getLoggingQuery());
        handlerListChange.addChildChange(handlerChange);

        HandlerType resultJaxb = (HandlerType) Utils.read(observable.getRootObject(), getLogHandlerTypeQuery());

        try
        {
            JeusLogServiceMBean logServiceMBean = JeusLogService.getInstance();
            // The runtime handler is removed first. If that throws, the stored handler list is
            // left unchanged and the change is pending.
            logServiceMBean.removeHandler(loggerName, target.getName());

            List<CommonHandlerType> handlerList = resultJaxb.getFileHandlerOrSmtpHandlerOrSocketHandler();
            handlerList.remove(target);
            // When the last handler goes, the whole handler element is dropped from the logging
            // configuration instead of leaving an empty list.
            if (handlerList.isEmpty()) {
                SystemLoggingType loggingType =
                        (SystemLoggingType) Utils.read(observable.getRootObject(), getLoggingQuery());
                loggingType.setHandler(null);
            }

            handlerChange.setActivated();
            // A removal is recorded with the target as the old value and null for both later
            // values.
            handlerChange.setValues(target, null, null);
        }
        catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400,
                        query, "Adding the handler failed.", e);
            }

            handlerChange.setPending();
            handlerChange.setValues(target, null, null);
        }
    }

    @Override
    public void modify(Observable observable, String id, CommonHandlerType oldValue, CommonHandlerType newValue) {

        if (logger.isLoggable(JeusMessage_Configuration._405_LEVEL)) {
            logger.log(JeusMessage_Configuration._405_LEVEL, JeusMessage_Configuration._405,
                    getClass().getSimpleName(), id);
        }

        ConfigurationChange rootChange = observable.getChange();
        ConfigurationChange handlerListChange = rootChange.getChildChange(getQuery());

        if (handlerListChange == null) {
            handlerListChange = new ConfigurationChange(getQuery());
            rootChange.addChildChange(handlerListChange);
        }

        ConfigurationChange handlerChange = new ConfigurationChange(getLoggingQuery());
        handlerListChange.addChildChange(handlerChange);

        // Only file handlers are compared property by property; for any other type, the whole
        // change is pending with both values recorded.
        if (!(oldValue instanceof FileHandlerType)) {
            if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400,
                        query, "Only file handlers can be changed dynamically.");
            }
            handlerChange.setPending();
            handlerChange.setValues(oldValue, newValue, newValue);
            return;
        }

        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

        // The live handler entry is found by logger and handler name, so a level change can be
        // written back into it.
        CommonHandlerType resultJaxb =
                (CommonHandlerType) Utils.read(observable.getRootObject(), getLogHandlerQuery(id));

        for (String query : getQueries()) {
            Modify modify = changes.get(query);
            if (modify != null) {

                if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                    logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401,
                            getClass().getSimpleName(), modify);
                }

                ConfigurationChange childChange = getObserverChildConfigurationChange(handlerChange, query);

                // Only a non-null new level is applied: its string value goes to the log service
                // and the level is copied into the stored handler. A cleared level, like every
                // other property, is left pending.
                if (query.equals("level") && modify.getNewValue() != null) {
                    LoggingLevelType level = (LoggingLevelType) modify.getNewValue();
                    JeusLogServiceMBean logServiceMBean = JeusLogService.getInstance();
                    logServiceMBean.setHandlerLevel(loggerName, id, level.value());
                    resultJaxb.setLevel(newValue.getLevel());
                    activate(modify, childChange);
                } else {

                    if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL)) {
                        logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400,
                                query, "This is not a dynamic configuration.");
                    }
                    pending(modify, childChange);
                }
            }
        }
    }

    /**
     * The query for this logger's logging element; add and remove read it to reach the handler
     * container.
     */
    protected String getLoggingQuery() {
        return QueryFactory.getSystemLogging(serverName, loggerName);
    }

    /**
     * The query for the handler container inside this logger's logging element.
     */
    protected String getLogHandlerTypeQuery() {
        return QueryFactory.getLogHandlerType(serverName, loggerName);
    }

    /**
     * The query for one named handler entry of this logger.
     */
    protected String getLogHandlerQuery(String handlerName) {
        return QueryFactory.getLogHandler(serverName, loggerName, handlerName);
    }
}
