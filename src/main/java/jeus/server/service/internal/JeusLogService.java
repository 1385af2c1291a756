/*
 * Adds, removes and re-levels the handlers of named loggers at run time, and flushes the
 * configured loggers when the server stops. startService records the names of the system-logging
 * loggers plus the user logger; stopService flushes every handler of those loggers and empties the
 * record. The add methods resolve the logger through getLogger, hand JeusLoggerConfiguration a
 * default-filled clone of the handler settings and the formatter the logger's handlers already
 * use. Handlers are looked up by their JeusHandler name, including the SMTP handler a JeusLogger
 * holds outside its handler list.
 */
package jeus.server.service.internal;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.xml.bind.JAXBException;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.util.UserLogger;
import jeus.util.XmlUtils;
import jeus.util.logging.ErrorHandlerFactory;
import jeus.util.logging.JeusFormatter;
import jeus.util.logging.JeusHandler;
import jeus.util.logging.JeusLevel;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.JeusLoggerConfiguration;
import jeus.util.logging.SimpleFormatter;
import jeus.xml.binding.jeusDD.CommonHandlerType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.SmtpHandlerType;
import jeus.xml.binding.jeusDD.SocketHandlerType;
import jeus.xml.binding.jeusDD.SystemLoggingType;
import jeus.xml.binding.jeusDD.UserHandlerType;

/**
 * The server's log service: adds, removes and adjusts the handlers of the loggers configured by
 * system-logging and user-logging at run time, through JeusLoggerConfiguration, and flushes them
 * when the server stops.
 */
public class JeusLogService extends JEUSService implements JeusLogServiceMBean, JeusLifeCycleService {
    private static final JeusLogService instance = new JeusLogService();

    /**
     * A LinkedHashSet, so a logger named twice is kept and flushed once, in configuration order.
     */
    private final Set<String> configuredLoggers = new LinkedHashSet<String>();
    private boolean startOnBoot = true;

    public static JeusLogService getInstance() {
        return instance;
    }

    /**
     * Loggers whose names start with "jeus" are JeusLoggers, as the server configures them.
     */
    public static Logger getLogger(String loggerName) {
        // The prefix test is case-sensitive, so a name such as "Jeus.x" gets a plain
        // java.util.logging Logger; a null name throws NullPointerException.
        return loggerName.startsWith("jeus") ? JeusLogger.getLogger(loggerName) : Logger.getLogger(loggerName);
    }

    @Override
    public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException, IOException {
        // Registers this singleton with J2EE type "JeusService" and jeus type "JeusLogService"
        // under the J2EEServer parent.
        instance.createMBean(srvName, J2EE_TYPE, parent, parentKeyMap, JEUS_TYPE);
    }

    @Override
    protected String initPermissionName() throws JMXManagerException {
        J2EEManagedObjectMBean parent = JMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
        // The permission name extends the parent's: for a parent permission "srv" and name "log"
        // the result is "srv.JeusLogService.log".
        return parent.getPermissionName() + "." + getJeusType() + "." + myNameString;
    }

    @Override
    public String getJeusType() {
        return JEUS_TYPE;
    }

    @Override
    public String getServiceName() {
        return getClass().getSimpleName();
    }

    /**
     * Notes the loggers the server configured at boot, so that stopService flushes them.
     */
    @Override
    public void startService() {
        JEUSServerDescriptor descriptor = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
        for (SystemLoggingType logging : descriptor.getSystemLoggingList()) {
            configuredLoggers.add(logging.getName());
        }
        // The user logger is added even when no system-logging entry names it.
        configuredLoggers.add(UserLogger.USER_LOGGER_NAME);
    }

    @Override
    public void stopService() {
        for (String loggerName : configuredLoggers) {
            for (Handler handler : getLogger(loggerName).getHandlers()) {
                handler.flush();
            }
        }
        // Emptying the set lets a later startService rebuild it from the descriptor current at
        // that time.
        configuredLoggers.clear();
    }

    @Override
    public boolean isStartOnBoot() {
        return startOnBoot;
    }

    @Override
    public void setStartOnBoot(boolean start) {
        startOnBoot = start;
    }

    public void addFileHanlder(String loggerName, FileHandlerType handlerType, String defaultDirectory,
            String defaultFileName) throws Exception {
        Logger logger = getLogger(loggerName);
        // ErrorHandlerFactory.handlerFactory is passed along with the filled settings and the
        // logger's existing formatter.
        JeusLoggerConfiguration.addFileHandler(logger, filled(handlerType), defaultDirectory, defaultFileName,
                getFormatter(logger), ErrorHandlerFactory.handlerFactory);
    }

    public void addSmtpHandler(String loggerName, SmtpHandlerType handlerType) throws Exception {
        Logger logger = getLogger(loggerName);
        JeusLoggerConfiguration.addSmtpHandler(logger, filled(handlerType), getFormatter(logger));
    }

    public void addSocketHandler(String loggerName, SocketHandlerType handlerType) throws Exception {
        Logger logger = getLogger(loggerName);
        JeusLoggerConfiguration.addSocketHandler(logger, filled(handlerType), getFormatter(logger));
    }

    public void addUserHandler(String loggerName, UserHandlerType handlerType) throws Exception {
        // A user handler is given no formatter from here.
        JeusLoggerConfiguration.addUserHandler(getLogger(loggerName), filled(handlerType));
    }

    /**
     * The handlers are set up from a copy with the schema's defaults filled in; the configuration
     * keeps what was written.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CommonHandlerType> T filled(T handlerType) throws JAXBException {
        // The cast is unchecked because cloneType is taken to return the same type it was called
        // on.
        return XmlUtils.fillDefault((T) handlerType.cloneType());
    }

    /**
     * An SMTP handler that is not sent every message is held by the JeusLogger itself, not in its
     * handler list.
     */
    public void removeHandler(String loggerName, String handlerName) {
        Logger logger = getLogger(loggerName);
        // An unknown handler name throws IllegalArgumentException here, before anything is
        // detached or closed.
        Handler handler = findHandler(logger, handlerName);
        // Identity with the logger's held SMTP handler decides whether it is cleared from the
        // JeusLogger or taken out of the handler list.
        if (logger instanceof JeusLogger && handler == ((JeusLogger) logger).getSmtpHandler()) {
            ((JeusLogger) logger).setSmtpHandler(null);
        } else {
            logger.removeHandler(handler);
        }
        // Closed only after it is detached, so this logger no longer routes records to it.
        handler.close();
    }

    public void setHandlerLevel(String loggerName, String handlerName, String level) {
        // JeusLevel.parse turns the level text into a Level; an unknown handler name throws
        // IllegalArgumentException before the level is parsed.
        findHandler(getLogger(loggerName), handlerName).setLevel(JeusLevel.parse(level));
    }

    private static Handler findHandler(Logger logger, String handlerName) {
        for (Handler handler : logger.getHandlers()) {
            // Only JeusHandlers carry a name; other handlers are skipped, and the first name match
            // in list order wins.
            if (handler instanceof JeusHandler && handlerName.equals(((JeusHandler) handler).getName())) {
                return handler;
            }
        }
        if (logger instanceof JeusLogger) {
            Handler handler = ((JeusLogger) logger).getSmtpHandler();
            // The held SMTP handler is checked last, after the whole handler list.
            if (handler != null && handlerName.equals(((JeusHandler) handler).getName())) {
                return handler;
            }
        }
        throw new IllegalArgumentException("The logger " + logger.getName() + " has no handler named " + handlerName);
    }

    /**
     * A new handler formats as the logger's other handlers do: they share the logger's formatter.
     */
    private static JeusFormatter getFormatter(Logger logger) {
        for (Handler handler : logger.getHandlers()) {
            // The first handler with a JeusFormatter decides; handlers with other formatters are
            // passed over.
            if (handler.getFormatter() instanceof JeusFormatter) {
                return (JeusFormatter) handler.getFormatter();
            }
        }
        // With no such handler each call returns a new SimpleFormatter, not one shared across
        // handlers.
        return new SimpleFormatter();
    }
}
