/*
 * Logs a message by its id, with its level constant, an argument and a throwable, into an
 * in-memory stream. It then checks the formatted line with its code and argument, and the stack
 * trace.
 */
package jeus.util.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;

import jeus.util.message.JeusMessage_CFG;

class JeusLoggerTest {
	@Test
	void messageLoggedByIdIsPrintedWithItsCodeAndArguments() {
		JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.test.byid");
		// The record is kept out of the parents' handlers. FINE gets through both the logger and
		// the handler, whose default level would be INFO. StreamHandler buffers, so it is flushed
		// before the output is read.
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.FINE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(out, new SimpleFormatter());
		handler.setLevel(Level.ALL);
		logger.addHandler(handler);

		logger.log(JeusMessage_CFG._1010_LEVEL, JeusMessage_CFG._1010, "select 1", new IllegalStateException("boom"));
		handler.flush();

		String text = out.toString();
		assertTrue(text.contains("[FINE] [CFG:1010] Check query [select 1]"), text);
		assertTrue(text.contains("java.lang.IllegalStateException: boom"), text);
	}
}
