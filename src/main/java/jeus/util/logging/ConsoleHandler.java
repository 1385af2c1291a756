package jeus.util.logging;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Writes records to the process's standard output, whatever System.out has been replaced with,
 * flushing after each. The "encoding" property sets the character set.
 */
public class ConsoleHandler extends StreamHandler implements JeusHandler {
	private String name;

	public ConsoleHandler() {
		setOutputStream(new FileOutputStream(FileDescriptor.out));
	}

	public void setProperty(Map properties) {
		Object encoding = properties.get("encoding");
		if (encoding != null) {
			try {
				setEncoding(encoding.toString());
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public synchronized void publish(LogRecord record) {
		super.publish(record);
		flush();
	}

	/**
	 * Standard output stays open.
	 */
	@Override
	public synchronized void close() {
		flush();
	}

	@Override
	public String toString() {
		return "ConsoleHandler[" + name + "]";
	}
}
