/*
 * A java.util.logging Logger subclass that keeps one instance per name, registers it with the
 * LogManager and applies a level predefined in system properties or the logging configuration,
 * lowering the root logger's handler levels to match. The numbered-message overloads check the
 * level and pack their arguments into an ErrorLogRecord. A private publish method then applies the
 * filter and hands the record to handlers up the parent chain. A per-thread log-off flag, backed
 * by a shared counter, silences isLoggable for one thread at a time. Static factories attach
 * default console or rotating file handlers, and the class initializer builds the "jeus" console
 * logger and the system-out logger used by the raw-output methods.
 */
package jeus.util.logging;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import jeus.util.EnvironmentCall;
import jeus.util.JeusBootstrapProperties;
import jeus.util.JeusBootstrapPropertyValues;

public class JeusLogger extends Logger implements Journal {

	/**
	 * Name-to-instance cache. It is read and written inside getLogger under the Logger.class lock,
	 * and initializeLogger is reached only from there in this class.
	 */
	protected static final Map<String, Logger> loggerMap = new HashMap<String, Logger>();

	private static final Map<String, Map<String, Object>> presets =
			new HashMap<String, Map<String, Object>>();

	private static boolean adjustGlobalHandlerLevel;
	/**
	 * Set by setSmtpHandler, which casts its argument, so passing a handler that is not an
	 * SmtpHandler throws ClassCastException; getValidSmtpHandler falls back to ancestors when this
	 * is null.
	 */
	private SmtpHandler smtpHandler;
	/**
	 * True once a level came from a property via setPredefinedLevel, so the create methods leave
	 * that level in place instead of forcing INFO.
	 */
	private boolean isPredefinedLevel;
	/**
	 * Set for names starting with "jeus.servlet"; the private publish method then stamps each
	 * record with the environment name.
	 */
	protected boolean printEnvRoot;
	public static final String ACCESS_LOGGER_NAME = "jeus.webaccess";
	/**
	 * Console handlers that createDefaultJeusLogger added to a logger that had none; shared by all
	 * instances.
	 */
	private static Set<Handler> defaultHandlers = new HashSet<Handler>();

	private static JeusLogger systemOutLogger;

	private static final ThreadLocal<Boolean> logOffContext = new ThreadLocal<Boolean>();
	// this flag is possibly set to false theoretically
	// if logOffUsecount becomes 0 (it needs Integer range of newly entered logOff threads)
	private static volatile boolean checkLogOffInThread;

	/**
	 * Number of outstanding setLogOffInThread calls across all threads, guarded by logOffLock.
	 */
	private static int logOffUseCount;
	private static final Object logOffLock = new Object();

	static {
		// Read before any logger is created because setAllHandlerLevel consults it; any value
		// other than "true" (case ignored) disables handler adjustment.
		String adjustGlobalHandlerLevel = JeusBootstrapPropertyValues.getSystemProperty("logger.adjustGlobalLevel", "true");
		JeusLogger.adjustGlobalHandlerLevel = adjustGlobalHandlerLevel.equalsIgnoreCase("true");

		try {
			// The static fields above are initialized before this block runs, so loggerMap and
			// defaultHandlers already exist when the first logger is built here.
			JeusLogger.createDefaultJeusLogger("jeus");
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure other than SecurityException aborts class initialization, so later uses
			// of JeusLogger fail too.
			throw new RuntimeException(e);
		}

		systemOutLogger = (JeusLogger) JeusLogger.getLogger("jeus.system.out");
	}

	/**
	 * Must be paired with unsetLogOffInThread on the same thread. The counter keeps the global
	 * flag on until every pair is closed.
	 */
	public static final void setLogOffInThread() {
		logOffContext.set(true);
		synchronized (logOffLock) {
			logOffUseCount ++;
			checkLogOffInThread = true;
		}
	}

	public static final void unsetLogOffInThread() {
		logOffContext.remove();
		synchronized (logOffLock) {
			// The flag drops only when the last pairing closes, e.g. two threads set it, one
			// unsets (count 1, still checked), the other unsets (count 0, off).
			if (--logOffUseCount == 0) {
				checkLogOffInThread = false;
			}
		}
	}

	@Override
	public boolean isLoggable(Level level) {
		// Both conditions are needed: the volatile flag alone would silence every thread, and the
		// ThreadLocal is only consulted while some thread has log-off set.
		if (checkLogOffInThread && logOffContext.get() != null) {
			return false;
		} else {
			// Level.ALL records pass regardless of the configured level, but not while the
			// thread's log-off is on.
			return level == Level.ALL || super.isLoggable(level);
		}
	}

	/**
	 * Uses super.isLoggable, so the record is published even while this thread has log-off set,
	 * and Level.ALL gets no special pass.
	 */
	public void logRegardlessOfLogOffContext(Level level, int msgNum, Object param1) {
		if (!super.isLoggable(level)) {
			return;
		}

		Object[] params = { param1 };

		ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
		lr.setParameters(params);
		lr.setLoggerName(this.getName());

		log(lr);
	}

	private static Map<String, String> setupHandler(String handlerName, String formatterName, String pros) {
		Map<String, String> propertyMap = new HashMap<String, String>();

		propertyMap.put("handler", handlerName);
		propertyMap.put("formatter", formatterName == null ? SimpleFormatter.class.getName() : formatterName);

		String[] properties = pros == null ? new String[] {} : pros.split(",");
		for (String property : properties) {
			String value = property.trim();
			int index = value.indexOf("=");
			if (index > 0 && index < value.length()) {
				propertyMap.put(value.substring(0, index), value.substring(index + 1));
			}
		}

		return propertyMap;
	}

	protected JeusLogger(String name) {
		// Null resource bundle name; instances are meant to come from getLogger so they enter the
		// cache and the LogManager.
		super(name, null);
	}

	@Override
	public String getLoggerName() {
		return getName();
	}

	@Override
	public void info(String message, Throwable t) {
		// The early check avoids building the record; Logger.log checks the level again.
		if (!isLoggable(Level.INFO)) {
			return;
		}

		log(Level.INFO, message, t);
	}

	@Override
	public void warning(String message, Throwable t) {
		if (!isLoggable(Level.WARNING)) {
			return;
		}

		log(Level.WARNING, message, t);
	}

	@Override
	public void severe(String message, Throwable t) {
		if (!isLoggable(Level.SEVERE)) {
			return;
		}

		log(Level.SEVERE, message, t);
	}

	/**
	 * Same pattern as info/warning/severe, added at FINE; this overload is declared here rather
	 * than overriding.
	 */
	public void fine(String message, Throwable t) {
		if (!isLoggable(Level.FINE)) {
			return;
		}

		log(Level.FINE, message, t);
	}


	@Override
	public void log(String message) {
		// A message without a level is routed to directLog and so is recorded at SEVERE.
		directLog(message);
	}

	@Override
	public void log(String msg, Throwable t) {
		directLog(msg, t);
	}

	public void log(Level level, int msgNum) {
		// Each numbered overload checks first so no parameter array is allocated for suppressed
		// levels; the delegated method repeats the check.
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = null;

		log(level, msgNum, params);
	}

	public void log(Level level, int msgNum, Throwable thrown) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = null;

		log(level, msgNum, params, thrown);
	}

	public void log(Level level, int msgNum, Object param1) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = { param1 };

		log(level, msgNum, params);
	}

	public void log(Level level, int msgNum, Object param1, Throwable thrown) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = { param1 };

		log(level, msgNum, params, thrown);
	}

	public void log(Level level, int msgNum, Object param1, Object param2) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = { param1, param2 };
		log(level, msgNum, params);
	}

	public void log(Level level, int msgNum, Object param1, Object param2, Throwable thrown) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = { param1, param2 };
		log(level, msgNum, params, thrown);
	}

	public void log(Level level, int msgNum, Object param1, Object param2, Object param3) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = { param1, param2, param3 };
		log(level, msgNum, params);
	}

	public void log(Level level, int msgNum, Object param1, Object param2, Object param3, Throwable thrown) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = { param1, param2, param3 };
		log(level, msgNum, params, thrown);
	}

	public void log(Level level, int msgNum, Object param1, Object param2, Object param3, Object param4) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = { param1, param2, param3, param4 };
		log(level, msgNum, params);
	}

	public void log(Level level, int msgNum, Object param1, Object param2, Object param3, Object param4,
			Throwable thrown) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = { param1, param2, param3, param4 };
		log(level, msgNum, params, thrown);
	}

	public void log(Level level, int msgNum, Object[] params) {
		if (!isLoggable(level)) {
			return;
		}

		// The record carries the message number and parameters; rendering is left to the handlers
		// and formatters.
		ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
		lr.setParameters(params);
		lr.setLoggerName(this.getName());

		log(lr);
	}

	public void log(Level level, int msgNum, Object[] params, Throwable thrown) {
		if (!isLoggable(level)) {
			return;
		}

		ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
		lr.setParameters(params);
		lr.setThrown(thrown);
		lr.setLoggerName(this.getName());

		log(lr);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, int msgNum) {
		if (!isLoggable(level)) {
			return;
		}

		// The cast picks the Object[] overload instead of the single-Object one.
		logp(level, sourceClass, sourceMethod, msgNum, (Object[]) null);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, int msgNum, Object param1) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = { param1 };
		logp(level, sourceClass, sourceMethod, msgNum, params);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, int msgNum, Object param1,
			Object param2) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = { param1, param2 };
		logp(level, sourceClass, sourceMethod, msgNum, params);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, int msgNum, Object param1,
			Object param2, Object param3) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = { param1, param2, param3 };
		logp(level, sourceClass, sourceMethod, msgNum, params);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, int msgNum, Object[] params) {
		if (!isLoggable(level)) {
			return;
		}

		ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
		lr.setParameters(params);
		lr.setSourceClassName(sourceClass);
		lr.setSourceMethodName(sourceMethod);
		lr.setLoggerName(this.getName());

		log(lr);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, int msgNum, Throwable thrown) {
		if (!isLoggable(level)) {
			return;
		}

		Object[] params = null;

		ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
		lr.setThrown(thrown);
		lr.setSourceClassName(sourceClass);
		lr.setParameters(params);
		lr.setSourceMethodName(sourceMethod);
		lr.setLoggerName(this.getName());

		log(lr);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, int msgNum, Object param,
			Throwable thrown) {
		if (!isLoggable(level)) {
			return;
		}

		// Wraps the single parameter and delegates to the array-and-throwable overload.
		logp(level, sourceClass, sourceMethod, msgNum, new Object[] { param }, thrown);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, int msgNum, Object[] params,
			Throwable thrown) {
		if (!isLoggable(level)) {
			return;
		}

		ErrorLogRecord lr = new ErrorLogRecord(level, msgNum);
		lr.setParameters(params);
		lr.setThrown(thrown);
		lr.setSourceClassName(sourceClass);
		lr.setSourceMethodName(sourceMethod);
		lr.setLoggerName(this.getName());

		log(lr);
	}


	/**
	 * Does no level check of its own; every caller checks isLoggable before reaching here.
	 */
	private void log(ErrorLogRecord record) {
		Filter filter = this.getFilter();

		if (filter != null) {
			if (!filter.isLoggable(record)) {
				return;
			}
		}

		if (printEnvRoot) {
			record.setAppName(EnvironmentCall.getEnvName());
		}
		
		// publish to this logger's handlers, then up the parents while useParentHandlers is set
		for (Logger logger = this; logger != null; logger = logger.getParent()) {
			Handler[] targets = logger.getHandlers();
			if (targets != null) {
				for (Handler target : targets) {
					target.publish(record);
				}
			}

			if (!logger.getUseParentHandlers()) {
				break;
			}
		}
	}

	public void log(SystemOutRecord r) {
		r.setLoggerName(this.getName());
		// Goes through Logger.log(LogRecord), so the level, filter and per-thread log-off checks
		// of isLoggable apply.
		super.log(r);
	}

	@Override
	public void directLog(String msg) {
		log(Level.SEVERE, msg);
	}

	@Override
	public void directLog(String msg, Throwable t) {
		Object[] params = null;
		// Built as a plain text record at SEVERE, unlike the numbered ErrorLogRecord path.
		JeusLogRecord lr = new JeusLogRecord(Level.SEVERE, msg);
		lr.setThrown(t);
		lr.setParameters(params);
		lr.setLoggerName(this.getName());

		log(lr);
	}

	public void directLog(Throwable t) {

		// Each stack frame becomes its own SEVERE record; causes and suppressed exceptions are not
		// printed.
		directLog(t.toString());
		StackTraceElement[] trace = t.getStackTrace();
		for (StackTraceElement aTrace : trace) {
			directLog("\tat " + aTrace);
		}
	}

	public static void printRawOutput(String msg) {
		// String.valueOf turns a null message into "null". The flush pushes the output out at once
		// through the "jeus.system.out" logger's handlers.
		SystemOutRecord record = new SystemOutRecord(String.valueOf(msg), true);
		systemOutLogger.log(record);
		systemOutLogger.flush();
	}

	public static void printlnRawOutput(String msg) {
		printRawOutput(String.valueOf(msg) + JeusBootstrapPropertyValues.lineSeparator);
	}

	@Override
	public void debug(String msg) {
		log(JeusLevel.DEBUG, msg);
	}

	@Override
	public void dev(String msg) {
		log(JeusLevel.DEV, msg);
	}

	@Override
	public void debug(String msg, Throwable e) {
		log(JeusLevel.DEBUG, msg, e);
	}

	public void debugp(String msg) {
		// Prefixes the current thread's toString and logs at DEV, not DEBUG.
		log(JeusLevel.DEV, "[" + Thread.currentThread() + "]" + msg);
	}

	public static JeusLogger createDefaultJeusLogger(String name) {
		boolean isDefaultConsoleHandlerCreated;

		JeusLogger logger = (JeusLogger) JeusLogger.getLogger(name);
		// Records stop at this logger, so root handlers do not print them a second time.
		logger.setUseParentHandlers(false);

		isDefaultConsoleHandlerCreated = true;
		for (Handler currentHandler : logger.getHandlers()) {
			if (currentHandler instanceof ConsoleHandler) {
				isDefaultConsoleHandlerCreated = false;
				break;
			}
		}

		Handler handler = getDefaultHandler();
		// addHandler drops any existing ConsoleHandler, so the logger ends with exactly one
		// console handler.
		logger.addHandler(handler);
		// only remember it as a default handler if no console handler was there before
		if (isDefaultConsoleHandlerCreated)
			defaultHandlers.add(handler);

		if (!logger.isPredefinedLevel()) {
			// INFO is only a default; a level from properties set during getLogger wins.
			logger.setLevel(Level.INFO);
		}

		return logger;
	}

	private static Handler getDefaultHandler() {
		ConsoleHandler handler = new ConsoleHandler();
		// Empty property maps leave the handler and formatter at their own defaults; level ALL
		// lets the logger's level do the filtering.
		handler.setProperty(Collections.EMPTY_MAP);
		handler.setLevel(Level.ALL);

		SimpleFormatter formatter = new SimpleFormatter();
		formatter.setProperty(Collections.EMPTY_MAP);
		handler.setFormatter(formatter);

		return handler;
	}

	/**
	 * Logger의 handler를 강제로 Console로 변환한다.
	 */
	public static JeusLogger createDefaultConsoleJeusLogger(String name) {
		JeusLogger logger = (JeusLogger) JeusLogger.getLogger(name);
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			// getHandlers returns an array copy, so removing inside the loop is safe.
			logger.removeHandler(handler);
		}
		logger.setUseParentHandlers(false);

		Handler h = new ConsoleHandler();
		h.setLevel(Level.ALL);
		
		CommanderFormatter formatter = new CommanderFormatter();
		formatter.setProperty(Collections.EMPTY_MAP);
		h.setFormatter(formatter);
		logger.addHandler(h);

		return logger;
	}

	public static JeusLogger createDefaultFileLauncherLogger(String domainName, String serverName) {
		JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus");
		String fileName = null;
		String logDir = JeusBootstrapProperties.JEUS_LAUNCHER_LOG_HOME;
		if (logDir == null) {
			// With no launcher log home, e.g. domain d1 and server s1 give
			// <JEUS_HOME>/domains/d1/servers/s1/logs/JeusLauncher.log.
			fileName = JeusBootstrapProperties.JEUS_HOME + File.separator + "domains" + File.separator + domainName + File.separator
					+ "servers" + File.separator + serverName + File.separator + "logs" + File.separator
					+ "JeusLauncher.log";
		} else {
			File logDirPath = new File(logDir);
			// Only the base directory is created here; the server subdirectory is appended to the
			// path afterwards.
			logDirPath.mkdirs();
			fileName = logDirPath.getAbsolutePath() + File.separator + serverName + File.separator
					+ "JeusLauncher.log";
		}

		Handler fileHandler = createDefaultFileHandler(fileName);
		// No console handler is removed and useParentHandlers is not changed, so file logging is
		// added alongside whatever handlers "jeus" already has.
		logger.addHandler(fileHandler);

		if (!logger.isPredefinedLevel()) {
			logger.setLevel(Level.INFO);
		}

		return logger;
	}

	public static JeusLogger createDefaultFileNodeManagerLogger() {
		JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.nodemanager");
		String fileName = JeusBootstrapProperties.JEUS_HOME + File.separator + "nodemanager" + File.separator + "logs"
				+ File.separator + "JeusNodeManager.log";

		Handler fileHandler = createDefaultFileHandler(fileName);
		logger.addHandler(fileHandler);

		if (!logger.isPredefinedLevel()) {
			logger.setLevel(Level.INFO);
		}

		return logger;
	}

	private static Handler createDefaultFileHandler(String fileName) {
		FileHandler handler = new FileHandler();
		handler.setLevel(Level.ALL);

		Map<String, Object> propertyMap = new HashMap<String, Object>();
		File file = new File(fileName);
		String rotationDir = file.getParent();

		// Splits before the extension to insert the rotation suffix. For
		// "/x/logs/JeusLauncher.log" the pattern is "/x/logs/JeusLauncher_%d{1}.log"; with no dot
		// at all the suffix is appended at the end.
		int index = fileName.lastIndexOf(".");
		if (index < 0) {
			index = fileName.length();
		}

		String pattern = fileName.substring(0, index) + "_%d{" + 1 + "}"
				+ fileName.substring(index);

		propertyMap.put("fileName", fileName);
		propertyMap.put("pattern", pattern);
		propertyMap.put("enableRotation", Boolean.TRUE);
		propertyMap.put("rotationDir", rotationDir);
		// Property values stay typed (Boolean, Integer, String); the handler's setProperty reads
		// them by these keys.
		propertyMap.put("rotationCount", 0);
		propertyMap.put("bufferSize", 1024);
		propertyMap.put("append", Boolean.TRUE);
		propertyMap.put("validDay", 1);

		// An IOException is printed and the handler is returned anyway, so the start goes on.
		try {
			handler.setProperty(propertyMap);
		} catch (IOException e) {
			e.printStackTrace();
		}

		SimpleFormatter formatter = new SimpleFormatter();
		formatter.setProperty(Collections.EMPTY_MAP);

		handler.setFormatter(formatter);

		return handler;
	}

	public static Logger getLogger(Class clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		// Locking on Logger.class serializes creation, so concurrent callers for one name get the
		// same instance. The lock is reentrant, which allows the recursive getLogger from
		// initializeLogger.
		synchronized (Logger.class) {
			JeusLogger logger;
			logger = (JeusLogger) loggerMap.get(name);
			if (logger != null) {
				return logger;
			}

			return initializeLogger(name, new JeusLogger(name));
		}
	}

	protected static Logger initializeLogger(String name, JeusLogger logger) {
		if (name.startsWith("jeus.servlet")) {
			logger.printEnvRoot = true;
		}

		// Registered before level lookup so the LogManager can link this logger into the name
		// hierarchy.
		LogManager.getLogManager().addLogger(logger);

		String preDefinedLoggerLevel = JeusLogger.getPredefinedLevel(name);
		if (preDefinedLoggerLevel == null) {
			// look for the nearest ancestor with a predefined level
			String pname = name;
			// E.g. "jeus.servlet.x" with no own level tries "jeus.servlet", then "jeus"; when none
			// of them has a level, the logger is cached and returned without touching any
			// ancestor.
			do {
				int ix = pname.lastIndexOf(".");
				if (ix < 0) {
					loggerMap.put(name, logger);
					return logger;
				}
				pname = pname.substring(0, ix);
				preDefinedLoggerLevel = JeusLogger.getPredefinedLevel(pname);
			} while (preDefinedLoggerLevel == null);

			// Creates the nearest ancestor that has a predefined level, which applies that level,
			// so this logger inherits it through its parent.
			getLogger(pname);

		} else {
			Level predefinedLevel = JeusLevel.parse(preDefinedLoggerLevel.trim());
			logger.setPredefinedLevel(predefinedLevel);

			// Lowers the root logger's handlers so records at the predefined level are not dropped
			// there.
			JeusLogger.setAllHandlerLevel(predefinedLevel, Logger.getLogger(""));
		}

		loggerMap.put(name, logger);

		return logger;
	}


	@Override
	public Level getEffectiveLevel() {
		// Own level first, otherwise the nearest ancestor's non-null level, otherwise null when
		// the chain has none.
		Level logLevel = getLevel();
		if (logLevel != null) {
			return logLevel;
		}

		Logger parentlogger = this;
		do {
			parentlogger = parentlogger.getParent();

			if (parentlogger == null) {
				return null;
			}

			logLevel = parentlogger.getLevel();
		} while (logLevel == null);
		return logLevel;
	}

	protected void setPredefinedLevel(Level predefinedLevel) {
		this.isPredefinedLevel = true;
		setLevel(predefinedLevel);
	}

	public static String getPredefinedLevel(String pname) {
		// A system property "<name>.log.level" takes precedence over the LogManager entry
		// "<name>.level".
		String loggerLevel = System.getProperty(pname + ".log.level");

		if (loggerLevel != null) {
			return loggerLevel;
		}

		return LogManager.getLogManager().getProperty(pname + ".level");
	}

	protected static void setAllHandlerLevel(Level preDefinedLevel, Logger logger) {
		if (adjustGlobalHandlerLevel) {
			Handler[] handlers = logger.getHandlers();
			for (Handler handler : handlers) {
				Level handlerLevel = handler.getLevel();
				// Only lowers, never raises: a predefined FINE (500) lowers an INFO (800) handler
				// to FINE, while a predefined SEVERE (1000) leaves it at INFO.
				if (preDefinedLevel.intValue() < handlerLevel.intValue()) {
					handler.setLevel(preDefinedLevel);
				}
			}
		}
	}

	public void close() {
		// Affects only this logger's own handlers; ancestors' handlers stay open.
		Handler[] handlers = getHandlers();
		for (Handler handler : handlers) {
			handler.close();
			removeHandler(handler);
		}
	}

	public void flush() {
		Handler[] handlers = getHandlers();
		for (Handler handler : handlers) {
			handler.flush();
		}
	}

	public static String[] getLoggerNames() {
		// Returns a snapshot array, so later additions to the cache do not change it.
		Set<String> keySet = loggerMap.keySet();
		return keySet.toArray(new String[keySet.size()]);
	}

	public void setSmtpHandler(Handler handler) {
		this.smtpHandler = (SmtpHandler) handler;
	}

	public SmtpHandler getSmtpHandler() {
		return this.smtpHandler;
	}

	/**
	 * Returns this logger's handler or the first one set on a JeusLogger ancestor; other Logger
	 * types in the chain are skipped.
	 */
	private SmtpHandler getValidSmtpHandler() {
		if (this.smtpHandler != null) {
			return this.smtpHandler;
		}

		// validate smtpHandler from the parent to root
		Logger currentLogger = getParent();
		SmtpHandler currentHandler = null;

		while (currentLogger != null) {
			if (currentLogger instanceof JeusLogger) {
				currentHandler = ((JeusLogger) currentLogger).getSmtpHandler();
			}

			if (currentHandler != null) {
				return currentHandler;
			} else {
				// continue to validate
				currentLogger = currentLogger.getParent();
			}
		}

		return null;
	}

	public void sendEmailNotification(Level level, String msg) {
		sendEmailNotification(level, null, msg, null);
	}

	public void sendEmailNotification(Level level, String msg, Throwable e) {
		sendEmailNotification(level, null, msg, e);
	}

	public void sendEmailNotification(Level level, String subject, String msg) {
		sendEmailNotification(level, subject, msg, null);
	}

	/**
	 * Publishes straight to the SMTP handler with no level, filter or log-off check; does nothing
	 * when no SMTP handler is found.
	 */
	public void sendEmailNotification(Level level, String subject, String msg, Throwable e) {
		SmtpHandler validSmtpHandler = getValidSmtpHandler();
		if (validSmtpHandler != null) {
			ErrorLogRecord record = new ErrorLogRecord(level, subject, msg);
			record.setThrown(e);
			record.setLoggerName(this.getName());
			validSmtpHandler.publish(record);
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(64);
		// E.g. "[jeus:INFO]" followed by the handlers' toString values separated by commas.
		buf.append('[').append(getName()).append(':').append(getEffectiveLevel()).append(']');
		Handler[] handlers = getHandlers();
		for (int i = 0; i < handlers.length; i++) {
			buf.append(handlers[i]);
			if (i != handlers.length - 1) {
				buf.append(',');
			}
		}
		return buf.toString();
	}

	public boolean isPredefinedLevel() {
		return this.isPredefinedLevel;
	}

	@Override
	public synchronized void addHandler(Handler handler) throws SecurityException {
		// Keeps at most one ConsoleHandler per logger; super.removeHandler is called directly
		// inside this synchronized method.
		if (handler instanceof ConsoleHandler) {
			Handler[] currentHandlers = this.getHandlers();
			for (Handler currentHandler : currentHandlers) {
				if (currentHandler instanceof ConsoleHandler) {
					super.removeHandler(currentHandler);
				}
			}
		}
		super.addHandler(handler);
	}

	@Override
	public synchronized void removeHandler(Handler handler) throws SecurityException {
		super.removeHandler(handler);
	}

	public synchronized Handler[] getDefaultHandlers() {
		// Returns null rather than an empty array when no default handler is recorded; the array
		// order follows HashSet iteration.
		if (JeusLogger.defaultHandlers.isEmpty())
			return null;

		Handler[] handlers = new Handler[JeusLogger.defaultHandlers.size()];
		int i = 0;

		for (Handler handler : JeusLogger.defaultHandlers) {
			handlers[i] = handler;
			i++;
		}

		return handlers;
	}

	public synchronized void clearDefaultHandlers() {
		// Clears only the tracking set; the handlers stay attached to their loggers.
		JeusLogger.defaultHandlers.clear();
	}
}
