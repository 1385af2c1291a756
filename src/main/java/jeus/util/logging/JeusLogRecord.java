package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A log record that also carries the name of the application it was logged for.
 */
public class JeusLogRecord extends LogRecord {
	/**
	 * Id of this JVM, printed on every record when set (the launcher sets it).
	 */
	public static String JVM_ID;

	private String appName;

	public JeusLogRecord(Level level, String msg) {
		super(level, msg);
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
