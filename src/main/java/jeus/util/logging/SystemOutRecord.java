package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Text written to standard output, logged at INFO. A raw record is printed as it is;
 * any other is printed raw only while {@link SimpleFormatter#setLogStdoutToRawFormat} is on.
 */
public class SystemOutRecord extends LogRecord {
	private final boolean raw;

	public SystemOutRecord(String msg, boolean raw) {
		super(Level.INFO, msg);
		this.raw = raw;
	}

	public boolean isRaw() {
		return raw;
	}
}
