package jeus.server.service.internal;

import jeus.server.service.JEUSServiceMBean;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.SmtpHandlerType;
import jeus.xml.binding.jeusDD.SocketHandlerType;
import jeus.xml.binding.jeusDD.UserHandlerType;

/**
 * Changes the handlers of this server's loggers while it runs. Handlers are named by their
 * configured name.
 */
public interface JeusLogServiceMBean extends JEUSServiceMBean {
    String J2EE_TYPE = "JeusService";
    String JEUS_TYPE = "JeusLogService";
    String[] parentKeyMap = new String[]{"J2EEServer"};

    /**
     * The default directory (under the server's log directory) and file name apply when the
     * handler gives no file name; null takes the logger's defaults.
     */
    void addFileHanlder(String loggerName, FileHandlerType handlerType, String defaultDirectory, String defaultFileName)
            throws Exception;

    void addSmtpHandler(String loggerName, SmtpHandlerType handlerType) throws Exception;

    void addSocketHandler(String loggerName, SocketHandlerType handlerType) throws Exception;

    void addUserHandler(String loggerName, UserHandlerType handlerType) throws Exception;

    void removeHandler(String loggerName, String handlerName);

    void setHandlerLevel(String loggerName, String handlerName, String level);
}
