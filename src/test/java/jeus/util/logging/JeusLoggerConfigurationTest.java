/*
 * Configures a logger from a system-logging element that holds one file handler, then checks the
 * result. The logger must take the element's level and have exactly that handler, and a record it
 * logs must reach the handler's file. The configuration call runs inside a server environment that
 * is set up just for it and torn down afterwards.
 */
package jeus.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.server.JeusEnvironment;
import jeus.server.ServerContextImpl;
import jeus.util.XmlUtils;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.HandlerType;
import jeus.xml.binding.jeusDD.LoggingLevelType;
import jeus.xml.binding.jeusDD.SystemLoggingType;

public class JeusLoggerConfigurationTest {
    @TempDir
    File logs;

    @Test
    void systemLoggingWithAFileHandlerSendsTheLoggersRecordsToItsFile() throws Exception {
        FileHandlerType fileHandler = new FileHandlerType();
        fileHandler.setName("file");
        fileHandler.setFileName(new File(logs, "cfg.log").getPath());
        SystemLoggingType logging = new SystemLoggingType();
        logging.setName("jeus.cfgtest");
        logging.setLevel(LoggingLevelType.FINE);
        logging.setHandler(new HandlerType());
        logging.getHandler().getFileHandlerOrSmtpHandlerOrSocketHandler().add(fileHandler);

        Logger logger = JeusLogger.getLogger("jeus.cfgtest");
        // configLogger runs with a server context in place. The finally block destroys that
        // context and re-initialises with no context, even when configuration fails, so the
        // logging calls below run without a server.
        JeusEnvironment.init(new ServerContextImpl(), JeusEnvironment.ContextType.ServerContext);
        try {
            JeusLoggerConfiguration.configLogger(logger, XmlUtils.fillDefault(logging));
        } finally {
            JeusEnvironment.destroy();
            JeusEnvironment.init(null, JeusEnvironment.ContextType.None);
        }
        logger.fine("configured from system-logging");
        // Closing the handler before reading cfg.log makes it flush what it buffered into the
        // file.
        Handler handler = logger.getHandlers()[0];
        handler.close();

        assertEquals(Level.FINE, logger.getLevel());
        assertEquals(1, logger.getHandlers().length);
        assertEquals("file", ((JeusHandler) handler).getName());
        assertTrue(new String(Files.readAllBytes(new File(logs, "cfg.log").toPath()), "UTF-8").contains("configured from system-logging"));
    }
}
