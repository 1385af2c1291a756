package jeus.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.LogRecord;

import jeus.util.ErrorMsgManager;
import jeus.util.properties.JeusLoggerProperties;

/**
 * The default formatter. One line per record:
 * <pre>
 * [2024.01.02 13:45:01] [INFO] [jvm id] [application] [CFG:1010] Check query [x]
 * </pre>
 * The jvm id, application and message code parts appear only when the record has them; a record
 * logged by message id shows its code and the catalogue text with the parameters filled in, any
 * other record its message. The stack trace of a throwable follows the line. Levels are printed
 * with their Java names, or with the server's names (DEBUG, DEV) when
 * -Djeus.logging.formatter.level-type=jeus. The "dateFormat" property is a SimpleDateFormat
 * pattern for the time.
 */
public class SimpleFormatter extends JeusFormatter {
	private static final boolean JEUS_LEVEL_NAMES = "jeus".equalsIgnoreCase(
			JeusLoggerProperties.LOGGING_FORMATTER_LEVEL_TYPE);
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static volatile boolean logStdoutToRawFormat = true;

	private final String defaultDatePattern;
	private SimpleDateFormat dateFormat;

	public SimpleFormatter() {
		this("yyyy.MM.dd HH:mm:ss");
	}

	protected SimpleFormatter(String defaultDatePattern) {
		this.defaultDatePattern = defaultDatePattern;
		this.dateFormat = new SimpleDateFormat(defaultDatePattern);
	}

	/**
	 * Whether text written to standard output is printed as it is rather than as a log line.
	 */
	public static void setLogStdoutToRawFormat(boolean raw) {
		logStdoutToRawFormat = raw;
	}

	@Override
	public synchronized void setProperty(Map properties) {
		Object pattern = properties.get("dateFormat");
		dateFormat = new SimpleDateFormat(pattern == null ? defaultDatePattern : pattern.toString());
	}

	@Override
	public String format(LogRecord record) {
		if (record instanceof SystemOutRecord && (logStdoutToRawFormat || ((SystemOutRecord) record).isRaw())) {
			return record.getMessage();
		}

		StringBuilder line = new StringBuilder(128);
		synchronized (this) {
			line.append('[').append(dateFormat.format(new Date(record.getMillis()))).append("] ");
		}
		line.append('[').append(JeusLevel.nameOf(record.getLevel(), JEUS_LEVEL_NAMES)).append("] ");
		if (JeusLogRecord.JVM_ID != null) {
			line.append('[').append(JeusLogRecord.JVM_ID).append("] ");
		}
		if (record instanceof JeusLogRecord && ((JeusLogRecord) record).getAppName() != null) {
			line.append('[').append(((JeusLogRecord) record).getAppName()).append("] ");
		}

		int msgNum = record instanceof ErrorLogRecord ? ((ErrorLogRecord) record).getMessageNumber() : -1;
		if (msgNum >= 0) {
			line.append('[').append(ErrorMsgManager.getMessageCode(msgNum)).append("] ");
			line.append(ErrorMsgManager.getLocalizedString(msgNum, record.getParameters()));
		} else {
			line.append(formatMessage(record));
		}
		line.append(LINE_SEPARATOR);

		if (record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace));
			line.append(trace);
		}
		return line.toString();
	}
}
