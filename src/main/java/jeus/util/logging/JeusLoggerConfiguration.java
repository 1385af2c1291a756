package jeus.util.logging;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import jeus.security.util.EncryptionUtil;
import jeus.server.JeusEnvironment;
import jeus.server.ServerContext;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.util.StringUtil;
import jeus.xml.binding.jeusDD.CommonHandlerType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.HandlerPropertySetType;
import jeus.xml.binding.jeusDD.HandlerType;
import jeus.xml.binding.jeusDD.PropertyType;
import jeus.xml.binding.jeusDD.SmtpHandlerType;
import jeus.xml.binding.jeusDD.SocketHandlerType;
import jeus.xml.binding.jeusDD.SystemLoggingType;
import jeus.xml.binding.jeusDD.UserHandlerType;

public class JeusLoggerConfiguration {
	/**
	 * Subdirectory under the server log directory plus a base file name without extension;
	 * setFileHandler appends ".log", and an empty dir means the log directory itself.
	 */
	public static class LoggerSetting {
		public final String dir;
		public final String fileName;

		LoggerSetting(String dir, String fileName) {
			this.dir = dir;
			this.fileName = fileName;
		}
	}

	/**
	 * Keyed by exact logger name; addFileHandler does not look up parent loggers, so a child
	 * logger without its own entry falls back to its own name.
	 */
	public static final ConcurrentMap<String, LoggerSetting> defaultLoggerSetting =
			new ConcurrentHashMap<String, LoggerSetting>();

	/**
	 * put replaces existing entries, so calling this after putDefaultFilePath overwrites custom
	 * values for these four names; for example "jeus" resolves to <logdir>/JeusServer.log.
	 */
	public static void initDefaultLoggerSettings(){
		defaultLoggerSetting.put("jeus", new LoggerSetting("", "JeusServer"));
		defaultLoggerSetting.put(JeusLoggerHierachy.SYSTEMUSER, new LoggerSetting("", "UserLog"));
		defaultLoggerSetting.put("jeus.webaccess", new LoggerSetting("servlet", "access"));
		defaultLoggerSetting.put(JeusLoggerHierachy.SYSTEMUSER_WEBUSER, new LoggerSetting("servlet", "user"));
	}

	public static void putDefaultFilePath(String loggerName, String dir, String fileName) {
		defaultLoggerSetting.put(loggerName, new LoggerSetting(dir, fileName));
	}

	/**
	 * If the server configuration has no handler configured, create jeusLogger which is associated with console handler
	 *
	 * @param logging
	 * @throws JAXBException
	 */
	public static void createDefaultConsoleHandler(SystemLoggingType logging) throws JAXBException {
		HandlerType handlers = logging.getHandler();
		// Only a missing handler element triggers the console default; a present but empty handler
		// element leaves the logger without this console setup.
		if (handlers == null) {
			JeusLogger.createDefaultConsoleJeusLogger(logging.getName());
		}
	}

	/**
	 * Configure the logger with the {@link SystemLoggingType} using {@link SimpleFormatter} and {@link jeus.util.logging.ErrorHandlerFactory}
	 *
	 * @param logger
	 * @param logging
	 * @throws Exception
	 */
	public static void configLogger(Logger logger, SystemLoggingType logging) throws Exception {
		configLogger(logger, logging, new SimpleFormatter(), ErrorHandlerFactory.handlerFactory);
	}

	/**
	 * Configure the logger.
	 * On failure, the settings changed up to the failed step are restored and the exception is rethrown.
	 *
	 * @param logger             logger for config
	 * @param loggingType        SystemLogging Configuration from server xml configuration
	 * @param formatter          default formatter
	 * @param factory            file handler factory
	 * @throws Exception
	 */
	synchronized public static void configLogger(Logger logger, SystemLoggingType loggingType,
	                                             JeusFormatter formatter, HandlerFactory factory) throws Exception {
		// step records the last phase entered, and the catch block's switch falls through from
		// that phase down to 1, undoing it and every earlier phase in reverse order.
		int step = 0;
		final boolean originUseParentHandlers;
		final Filter originFilter;
		Handler[] originHandlers;

		originUseParentHandlers = logger.getUseParentHandlers();
		originFilter = logger.getFilter();
		originHandlers = logger.getHandlers();
		// For a JeusLogger the default handlers, not getHandlers(), are what gets detached and, on
		// failure, reattached.
		if(logger instanceof JeusLogger)
			originHandlers = ((JeusLogger)logger).getDefaultHandlers();
		final Level originLevel = logger.getLevel();

		boolean setLevel = false;
		try {
			step = 1;
			SystemLoggingType cloneLoggingType = (SystemLoggingType) loggingType.cloneType();

			Boolean useParentHandler = cloneLoggingType.getUseParentHandlers();

			String loggerName = logger.getName();

			/*
			 * the jeus logger never uses parent handlers; a logger without handlers always does
			 */
			if (loggerName.equals("jeus")) {
				useParentHandler = false;
			} else if (loggingType.getHandler() == null) {
				useParentHandler = true;
			}
			// Unboxing needs a non-null value; an unset flag on a logger other than "jeus" that
			// has handlers raises an exception, which the step 1 rollback handles.
			logger.setUseParentHandlers(useParentHandler);

			step = 2;
			ClassLoader loader;
			// Filter and formatter classes are loaded by name through the root class loader and
			// built with their no-argument constructors.
			loader = RootClassLoaderHelper.loader;

			String filter = cloneLoggingType.getFilterClass();
			if (filter != null) {
				try {
					logger.setFilter((Filter) loader.loadClass(filter).newInstance());
				} catch (Exception e) {
					// A filter class that cannot be loaded or built leaves the logger with no
					// filter instead of aborting; filters for individual handlers are not caught
					// this way.
					logger.setFilter(null);
				}
			}

			if (cloneLoggingType.isSetFormatterClass()) {
				String formatterClass = cloneLoggingType.getFormatterClass();
				try {
					formatter = (JeusFormatter) loader.loadClass(formatterClass).newInstance();
				} catch (Exception e1) {
					// A bad formatter class falls back to SimpleFormatter; the resulting instance
					// is given to the file, SMTP and socket handlers and to the retained console
					// handlers, while user handlers load their own.
					formatter = new SimpleFormatter();
				}
			}

			step = 3;
			HandlerType handlerType = cloneLoggingType.getHandler();
			Level defaultLoggerLevel = Level.SEVERE;

			if (handlerType != null) {
				List<CommonHandlerType> loggingHandlers = handlerType.getFileHandlerOrSmtpHandlerOrSocketHandler();
				List<String> handlerNames = new ArrayList<String>();
				for (int i = 0; i < loggingHandlers.size(); i++) {
					CommonHandlerType loggingHandlerType = loggingHandlers.get(i);
					String handlerName = loggingHandlerType.getName();
					// Null, empty or repeated names are replaced by the simple class name of the
					// handler list object plus the entry index, e.g. a repeated name at index 2
					// becomes "<SimpleName>-2"; generated names are recorded too, so later entries
					// cannot reuse them.
					if (handlerName == null || handlerName.equals("") || handlerNames.contains(handlerName)) {
						String className = handlerType.getClass().getName();
						handlerName = className.substring(className.lastIndexOf('.') + 1) + "-" + i;
						loggingHandlerType.setName(handlerName);
					}
					handlerNames.add(handlerName);

					if (loggingHandlerType instanceof FileHandlerType)
						addFileHandler(logger, (FileHandlerType) loggingHandlerType, null, null, formatter, factory);
					else if (loggingHandlerType instanceof SmtpHandlerType)
						addSmtpHandler(logger, (SmtpHandlerType) loggingHandlerType, formatter);
					else if (loggingHandlerType instanceof SocketHandlerType)
						addSocketHandler(logger, (SocketHandlerType) loggingHandlerType, formatter);
					else if (loggingHandlerType instanceof UserHandlerType)
						addUserHandler(logger, (UserHandlerType) loggingHandlerType);

					Level level = JeusLevel.parse(loggingHandlerType.getLevel().value());
					if (level.intValue() < defaultLoggerLevel.intValue())
						defaultLoggerLevel = level;
				}
			}

			step = 4;
			// New handlers are already attached, so only the old non-console ones are detached
			// here; console handlers stay and switch to the new formatter.
			if (originHandlers != null) {
				for (Handler originHandler : originHandlers) {
					if(!(originHandler instanceof ConsoleHandler)){
						logger.removeHandler(originHandler);
					} else {
						originHandler.setFormatter(formatter);
					}
				}
			}
			// Clearing the defaults stops a later configLogger call from treating them as
			// originals to detach or restore.
			if(logger instanceof JeusLogger)
				((JeusLogger)logger).clearDefaultHandlers();


			step = 5;
			// Loggers with a predefined level keep it; setLevel marks whether this call changed
			// the level.
			if (JeusLogger.getPredefinedLevel(loggerName) == null ) {
				setConfiguredLevel(cloneLoggingType, logger);
				setLevel = true;
			}
		} catch (Exception ex) {
			// After the rollback the same exception is rethrown, so callers still see the failure.
			ex.printStackTrace();
			switch (step) {
				case 5:
				case 6:
					if(setLevel && originLevel != null){
						try {
							logger.setLevel(originLevel);
						} catch (Throwable t) {}
					}
				case 4:
				case 3:
					// Removes every non-console handler attached so far, including handlers added
					// before the failure, and then reattaches the non-console originals.
					Handler [] currentHandlers = logger.getHandlers();
					if(currentHandlers != null){
						for (Handler currentHandler : currentHandlers) {
							try {
								if(!(currentHandler instanceof ConsoleHandler)){
									logger.removeHandler(currentHandler);
								}
							} catch (Throwable t) {}
						}
					}
					if (originHandlers != null) {
						for (Handler originHandler : originHandlers) {
							try {
								if(!(originHandler instanceof ConsoleHandler)){
									logger.addHandler(originHandler);
								}
							} catch (Throwable t) {}
						}
					}
				// Reached directly on a failure while loading the filter or formatter, and by
				// fall-through from later steps.
				case 2:
					try {
						logger.setFilter(originFilter);
					} catch (Throwable t) {}
				// Undoes the parent-handler flag; this case runs for every failing step.
				case 1:
					try {
						logger.setUseParentHandlers(originUseParentHandlers);
					} catch (Throwable t) {}
			}
			throw ex;
		}
		step = 6;
	}

	/**
	 * An empty level string leaves the logger's level as it is.
	 */
	private static void setConfiguredLevel(SystemLoggingType loggingType, Logger logger) {
		String levelString = loggingType.getLevel().value();
		if(levelString == null || "".equals(levelString))
			return;
		logger.setLevel(JeusLevel.parse(levelString));
	}

	/**
	 * Add Smtp handler to logger
	 *
	 * @param logger
	 * @param smtpHandler
	 * @param formatter
	 * @throws Exception
	 */
	public static void addSmtpHandler(Logger logger, SmtpHandlerType smtpHandler, JeusFormatter formatter) throws Exception {
		// With sendForAllMessages the handler receives every record that passes its level and
		// filter; otherwise it is only given to a JeusLogger, and a plain Logger gets no SMTP
		// handler.
		Handler handler = new SmtpHandler();
		setSmtpHandler(smtpHandler, handler, formatter);
		if (smtpHandler.getSendForAllMessages()) {
			logger.addHandler(handler);
		} else if (logger instanceof JeusLogger) {
			((JeusLogger) logger).setSmtpHandler(handler);
		}
	}

	/**
	 * Map {@link SmtpHandlerType} to {@link jeus.util.logging.SmtpHandler} property
	 *
	 * @param handlerType
	 * @param handler
	 * @param formatter
	 * @throws Exception
	 */
	public static void setSmtpHandler(SmtpHandlerType handlerType, Handler handler, JeusFormatter formatter) throws Exception {
		Map<String, Object> propertyMap = new HashMap<String, Object>();

		// Put first so a user property with the same key can override it, whereas the fixed keys
		// put after the loop override any same-named user property.
		propertyMap.put("mail.smtp.auth", "true");
		for (PropertyType prop : handlerType.getProperty()) {
			propertyMap.put(prop.getKey(), prop.getValue());
		}
		// The configured sender password is decrypted before the handler receives it.
		propertyMap.put("password", EncryptionUtil.decryptPassword(handlerType.getSenderPassword()));
		propertyMap.put("username", handlerType.getSenderId());
		propertyMap.put("mail.smtp.host", handlerType.getSmtpHostAddress());
		propertyMap.put("mail.from.address", handlerType.getFromAddress());
		propertyMap.put("mail.to.recipients", handlerType.getToAddress());
		propertyMap.put("mail.to.ccrecipients", handlerType.getCcAddress());
		propertyMap.put("mail.to.bccrecipients", handlerType.getBccAddress());
		Map formatterPropertyMap = Collections.emptyMap();
		setCommonHandler(handlerType, handler, propertyMap, formatter, formatterPropertyMap);
	}

	/**
	 * Add socket handler to logger
	 *
	 * @param logger
	 * @param socketHandler
	 * @param formatter
	 * @throws Exception
	 */
	public static void addSocketHandler(Logger logger, SocketHandlerType socketHandler, JeusFormatter formatter) throws Exception {
		Handler handler = new SocketHandler();
		setSocketHandler(socketHandler, handler, formatter);
		logger.addHandler(handler);
	}

	/**
	 * Map {@link SocketHandlerType} to {@link jeus.util.logging.SocketHandler} property
	 *
	 * @param handlerType
	 * @param handler
	 * @param formatter
	 * @throws Exception
	 */
	public static void setSocketHandler(SocketHandlerType handlerType, Handler handler, JeusFormatter formatter)
			throws Exception {
		Map<String, Object> propertyMap = new HashMap<String, Object>();
		// These keys are read by the handler's setProperty; socket handlers get no formatter
		// properties.
		propertyMap.put("socket.host.addr", handlerType.getAddress());
		propertyMap.put("socket.host.port", handlerType.getPort());

		Map formatterPropertyMap = Collections.emptyMap();
		setCommonHandler(handlerType, handler, propertyMap, formatter, formatterPropertyMap);
	}

	///////////////////////////////////////////////////////////
	// SubMethod
	///////////////////////////////////////////////////////////

	/**
	 * Map {@link CommonHandlerType} to {@link jeus.util.logging.JeusHandler} property
	 *
	 * @param handler
	 * @param level
	 * @param filter
	 * @param encoding
	 * @throws SecurityException
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	private static void setHandlerSetting(Handler handler,
			Map propertyMap,
			JeusFormatter formatter,
			Map formatterPropertyMap,
			String level, String filter, String encoding)
			throws Exception {
		((JeusHandler) handler).setProperty(propertyMap);

		// The formatter may be shared by several handlers in one configLogger call, so its
		// properties are those of the latest call.
		formatter.setProperty(formatterPropertyMap);
		handler.setFormatter(formatter);

		if (level != null) {
			handler.setLevel(JeusLevel.parse(level));
		}

		if (filter != null) {
			// Unlike the logger filter in configLogger, a failure to load this class propagates to
			// the caller.
			handler.setFilter((Filter) RootClassLoaderHelper.loader.loadClass(filter).newInstance());
		}
		if (encoding != null) {
			handler.setEncoding(encoding);
		}
	}

	/**
	 * The handler must implement JeusHandler because of the casts here and in setHandlerSetting; a
	 * null handlerType leaves name, level, filter and encoding unset.
	 */
	private static void setCommonHandler(CommonHandlerType handlerType, Handler handler,
			Map propertyMap, JeusFormatter formatter, Map formatterPropertyMap)
			throws Exception {
		String level = null;
		String filter = null;
		String encoding = null;
		if (handlerType != null) {
			if (handlerType.getName() != null) {
				((JeusHandler) handler).setName(handlerType.getName());
			}

			if (handlerType.getLevel() != null) {
				level = handlerType.getLevel().value();
			}
			filter = handlerType.getFilterClass();
			encoding = handlerType.getEncoding();
		}
		setHandlerSetting(handler, propertyMap, formatter, formatterPropertyMap, level, filter, encoding);
	}

	/**
	 * Add fileHandler to logger
	 *
	 * @param logger
	 * @param handlerType
	 * @param defaultDirectory
	 * @param defaultFileName
	 * @param formatter
	 * @param factory
	 * @throws Exception
	 */
	public static void addFileHandler(Logger logger, FileHandlerType handlerType,
	                                   String defaultDirectory, String defaultFileName,
	                                   JeusFormatter formatter, HandlerFactory factory) throws Exception {
		// Explicit arguments win, then the defaultLoggerSetting entry, then the logger name as
		// file name with no subdirectory; e.g. logger "jeus.ejb" with no entry writes
		// <logdir>/jeus.ejb.log.
		LoggerSetting loggerSetting = defaultLoggerSetting.get(logger.getName());
		if (defaultDirectory == null && loggerSetting != null) {
			//already checked that loggerSetting exists
			defaultDirectory = loggerSetting.dir;
		}
		if (defaultFileName == null) {
			if (loggerSetting != null) {
				//already checked above
				defaultFileName = loggerSetting.fileName;
			} else {
				defaultFileName = logger.getName();
			}
		}

		// The factory decides the handler class; setFileHandler then fills in its properties
		// before it is attached.
		Handler handler = factory.createFileHandler(formatter);
		setFileHandler(handlerType, defaultDirectory, defaultFileName, handler, formatter);
		logger.addHandler(handler);
	}

	/**
	 * A rotationDir equal to exactly this text is replaced with the current server log directory
	 * path.
	 */
	private static final String variable = "${SERVER_HOME}/logs";

	public static void setFileHandler(FileHandlerType handlerType,
			String defaultDir, String defaultFileName,
			Handler handler, JeusFormatter formatter) throws Exception {

		/* Step.1. Get parameters for initializing FileHandler
		 * such as fileName or pattern, rotationCount, etc.
		 */
		int day = handlerType.getValidDay() == null ? handlerType.getDefaultValidDay() : handlerType.getValidDay().intValue();
		// A missing hour or size becomes 0, meaning that criterion is unused.
		int hour = handlerType.getValidHour() == null ? 0 : handlerType.getValidHour().intValue();
		int size = handlerType.getValidSize() == null ? 0 : handlerType.getValidSize().intValue();

		/* The difference between fileName & pattern variable is whether date & hour of log had been attached.
		 * fileName is a full pathname of log file.
		 */
		String fileName = handlerType.getFileName();
		// Stays empty when the configured file name already contains "%d", so that name is used as
		// given.
		String pattern = "";

		ServerContext serverCtx = JeusEnvironment.currentServerContext();
		String baseDir = serverCtx.getServerLogDirPath();

		// addFileHandler always passes a non-null defaultFileName, which the lastIndexOf call
		// below relies on when no file name is configured.
		if (fileName == null) {
			if (defaultFileName != null) {
				/* set default directory pathname. */
				if (defaultDir != null && !defaultDir.equals("")) {
					fileName = baseDir + File.separator + defaultDir + File.separator + defaultFileName + ".log";
				} else {
					fileName = baseDir + File.separator + defaultFileName + ".log";
				}
			}

			/* calculate filename without extension */
			int index = fileName.lastIndexOf(".");
			if (index < 0)
				index = fileName.length();
			// The time pattern goes before the extension, e.g. <logdir>/servlet/access.log with
			// day 1 gives <logdir>/servlet/access_%d{1}.log; without a dot it is appended at the
			// end.
			pattern = attachTimePattern(day, fileName.substring(0, index), hour) + fileName.substring(index);
		} else if (!fileName.contains("%d")) {
			File f = new File(fileName);
			// Absolute names are kept; relative ones resolve under the log directory and the
			// default subdirectory.
			if (!f.isAbsolute()) {
				if (defaultDir != null && !defaultDir.equals("")) {
					fileName = baseDir + File.separator + defaultDir + File.separator + fileName;
				} else {
					fileName = baseDir + File.separator + fileName;
				}
			}
			int index = fileName.lastIndexOf(".");
			if (index < 0)
				index = fileName.length();
			pattern = attachTimePattern(day, fileName.substring(0, index), hour) + fileName.substring(index);
		}

		/* set rotation parameters. */
		int rotationCount = handlerType.getRotationCount() == null ? 0 : handlerType.getRotationCount().intValue();
		String rotationDir = handlerType.getRotationDir();
		if (rotationDir == null)
			rotationDir = new File(fileName).getParent();
		else {
			if (rotationDir.equals(variable)) {
				rotationDir = JeusEnvironment.currentServerContext().getServerLogDirPath();
			} else if (!(new File(rotationDir).isAbsolute())) {
				rotationDir = new File(fileName).getParent() + File.separator + rotationDir;
			}
		}

		boolean enableRotation = handlerType.getDefaultEnableRotation();
		if (handlerType.isSetEnableRotation()) {
			enableRotation = handlerType.getEnableRotation();
		}

		/* The following "propertyMap" and "formatterPropertyMap" varaible
		 * are the map of key - value pair like "fileName - data.log".
		 * FileHandler and formatter will be initialized by internal setProperty method.
		 */
		Map<String, Object> propertyMap = new HashMap<String, Object>();

		propertyMap.put("enableRotation", enableRotation);
		propertyMap.put("rotationDir", rotationDir);
		propertyMap.put("rotationCount", rotationCount);
		propertyMap.put("fileName", fileName);
		propertyMap.put("pattern", pattern);
		propertyMap.put("bufferSize",  handlerType.isSetBufferSize() ?
				                        handlerType.getBufferSize().intValue() : handlerType.getDefaultBufferSize());

		boolean isAppend;
		if (handlerType.isSetAppend()) {
			isAppend = handlerType.getAppend();
		} else {
			// Without an explicit setting, appending defaults on only when rotation is disabled.
			isAppend = !enableRotation && handlerType.getDefaultAppend();
		}
		propertyMap.put("append", isAppend);

		/* for the usage of attach time pattern(%d),
		 * time-fraction parameter, which is validSize or validHour, should be set.
		 */
		if (size > 0)
			propertyMap.put("validSize", size);
		else if (hour > 0)
			propertyMap.put("validHour", hour);
		else
			propertyMap.put("validDay", day);

		Map formatterPropertyMap = Collections.EMPTY_MAP;
		setCommonHandler(handlerType, handler, propertyMap, formatter, formatterPropertyMap);
	}

	/**
	 * Day wins over hour: ("app", day 1) gives "app_%d{1}", (day 0, hour 6) gives
	 * "app_%d{1}_%h{6}", and both zero return the name unchanged.
	 */
	public static String attachTimePattern(int day, String fileName, int hour) {
		if (day > 0)
			fileName += "_%d{" + day + "}";
		else if (hour > 0)
			fileName += "_%d{1}_%h{" + hour + "}";
		return fileName;
	}

	public static String detachTimePattern(int day, String fileName, int hour) {
		// When day or hour is positive the name must contain "_%d", since everything from its
		// first occurrence is cut off.
		if (day > 0 || hour > 0) {
			int index = fileName.indexOf("_%d");
			fileName = fileName.substring(0, index);
		}
		return fileName;
	}

	/**
	 * Add UserDefined handler to logger
	 *
	 * @param logger
	 * @param handlerType
	 * @throws Exception
	 */
	public static void addUserHandler(Logger logger, UserHandlerType handlerType) throws Exception {
		String className = handlerType.getHandlerClass();
		// The class is loaded by name through the root class loader and built with its no-argument
		// constructor; it must also implement JeusHandler for setCommonHandler.
		Handler handler = (Handler) RootClassLoaderHelper.loader.loadClass(className).newInstance();
		setUserHandler(handlerType, handler);
		logger.addHandler(handler);
	}

	/**
	 * Map {@link UserHandlerType} to {@link JeusHandler} property
	 *
	 * @param handlerType
	 * @param handler
	 * @throws Exception
	 */
	public static void setUserHandler(UserHandlerType handlerType, Handler handler) throws Exception {
		Map propertyMap = makePropertyMap(handlerType.getHandlerProperty());
		Map formatterPropertyMap = makePropertyMap(handlerType.getFormatterProperty());

		ClassLoader loader = RootClassLoaderHelper.loader;
		// User handlers get a formatter of their own configured class rather than the one chosen
		// in configLogger.
		JeusFormatter formatter = (JeusFormatter) loader.loadClass(handlerType.getFormatterClass()).newInstance();

		setCommonHandler(handlerType, handler, propertyMap, formatter, formatterPropertyMap);
	}

	/**
	 * Map {@link HandlerPropertySetType} to {@link Map}
	 *
	 * @param propertySet
	 * @return Map consumed for setting property
	 */
	public static Map makePropertyMap(HandlerPropertySetType propertySet) {
		// A missing property set yields the immutable empty map; with repeated keys the last value
		// wins.
		if (propertySet == null) {
			return Collections.EMPTY_MAP;
		}
		List<PropertyType> property = propertySet.getProperty();
		Map<String, Object> map = new HashMap<String, Object>();
		for (PropertyType propertyType : property) {
			map.put(propertyType.getKey(), propertyType.getValue());
		}
		return map;
	}

	public static void replaceHandlers(Logger target, Logger source) {
		// The target ends up with exactly the source's handlers, and the source keeps them too, so
		// both loggers write through the same instances.
		Handler[] oldHandlers = target.getHandlers();
		for (Handler oldHandler : oldHandlers) {
			target.removeHandler(oldHandler);
		}
		Handler[] handlers = source.getHandlers();
		for (Handler handler : handlers) {
			target.addHandler(handler);
		}
	}

	public static void printLoggerInformation(Logger logger) {
		StringBuffer buffer = new StringBuffer("***** logger name : ").append(logger.getName()).append(StringUtil.lineSeparator);
		buffer.append("\t logger level : ").append(logger.getLevel()).append(StringUtil.lineSeparator);

		Handler[] handlers = logger.getHandlers();
		buffer.append("\t logger handlers : ").append(handlers.length).append(StringUtil.lineSeparator);
		for (Handler handler : handlers) {
			buffer.append("\t\t handler toString() : ").append(handler).append(StringUtil.lineSeparator);
			buffer.append("\t\t handler class : ").append(handler.getClass()).append(StringUtil.lineSeparator);
			buffer.append("\t\t handler level : ").append(handler.getLevel()).append(StringUtil.lineSeparator);
		}
		buffer.append("\t use parent handler : ").append(logger.getUseParentHandlers()).append(StringUtil.lineSeparator);
		Logger parent = logger.getParent();
		buffer.append("\t parent logger : ").append(parent == null ? "null" : parent.getName()).append(StringUtil.lineSeparator);
		System.out.print(buffer.toString());
		// Recursion follows the parent chain only while useParentHandlers is true, the same chain
		// records are passed along, printing everything to standard output.
		if (logger.getUseParentHandlers() && parent != null) {
			printLoggerInformation(parent);
		}
	}
}
