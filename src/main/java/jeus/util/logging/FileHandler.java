package jeus.util.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.logging.ErrorManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jeus.util.logging.FileRotator.FileRotationType;
import jeus.util.logging.FileRotator.FileRotatorBuilder;

/**
 * Writes records to a log file through a buffer of bufferSize bytes, flushed after each record.
 * With enableRotation the file is rotated through a {@link LogFileRotator}: by size (validSize,
 * in kilobytes) or every validHour hours or validDay days into rotationDir, keeping
 * rotationCount files (0: all). On opening, a file left from before is rotated unless it is
 * appended to and still in the current period. A file rotated by time is named by the pattern:
 * "%d{n}" becomes the date (yyyyMMdd) and "%h{n}" the hour rounded down to a multiple of n. A
 * fileName that holds such a pattern itself is written directly, a new file each period.
 */
public class FileHandler extends StreamHandler implements JeusHandler {
	private static final Pattern TIME_PATTERN = Pattern.compile("%([dh])(\\{(\\d*)\\})?");

	private String name;
	private String fileName;
	private File file;
	private boolean enableRotation;
	private boolean append;
	private int bufferSize;
	private LogFileRotator rotator;
	private long nextRotationTime = Long.MAX_VALUE;

	public synchronized void setProperty(Map properties) throws IOException {
		fileName = String.valueOf(properties.get("fileName"));
		enableRotation = Boolean.parseBoolean(String.valueOf(properties.get("enableRotation")));
		append = Boolean.parseBoolean(String.valueOf(properties.get("append")));
		bufferSize = intValue(properties.get("bufferSize"), 8192);

		FileRotationType type = FileRotationType.DAY;
		Object validOption = properties.get("validDay");
		if (properties.get("validSize") != null) {
			type = FileRotationType.SIZE;
			validOption = properties.get("validSize");
		} else if (properties.get("validHour") != null) {
			type = FileRotationType.HOUR;
			validOption = properties.get("validHour");
		}
		FileRotatorBuilder builder = new FileRotatorBuilder().fileName(fileName)
				.pattern((String) properties.get("pattern")).rotationDir((String) properties.get("rotationDir"))
				.rotationType(type).rotationCount(intValue(properties.get("rotationCount"), 0))
				.validOption(intValue(validOption, 1)).append(append).isLogFile(true);
		rotator = new LogFileRotator(builder);
		rotator.initialize(this);
		open();
	}

	private static int intValue(Object value, int defaultValue) {
		return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
	}

	/**
	 * Rotates the file if its rule says so and opens a stream on the current file.
	 */
	private void open() throws IOException {
		Calendar now = Calendar.getInstance();
		boolean patternedName = fileName.indexOf('%') >= 0;
		file = patternedName ? getPatternedTime(fileName, now) : new File(fileName);
		if (enableRotation) {
			Calendar fileTime = Calendar.getInstance();
			fileTime.setTimeInMillis(rotator.setFile(file));
			nextRotationTime = rotator.getNextRotationTime((Calendar) now.clone());
			if (!patternedName) {
				try {
					rotator.generate(fileTime);
				} catch (IllegalStateException e) {
					// The records go on into the file that could not be rotated.
					reportError(null, e, ErrorManager.GENERIC_FAILURE);
				}
			}
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		setOutputStream(new BufferedOutputStream(new FileOutputStream(file, append), Math.max(bufferSize, 1)) {
			@Override
			public synchronized void write(byte[] b, int off, int len) throws IOException {
				super.write(b, off, len);
				rotator.increaseFileSize(len);
			}
		});
	}

	private void reopen() {
		try {
			open();
		} catch (IOException e) {
			reportError(null, e, ErrorManager.OPEN_FAILURE);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * A closed handler writes nothing; a record past the rotation time goes to the new file.
	 */
	@Override
	public synchronized void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		if (enableRotation && System.currentTimeMillis() >= nextRotationTime) {
			reopen();
		}
		super.publish(record);
		flush();
		if (enableRotation && rotator.rotationType == FileRotationType.SIZE && rotator.isRotateBySize()) {
			reopen();
		}
	}

	/**
	 * The file named by a pattern at the given time.
	 */
	public File getPatternedTime(String pattern, Calendar cal) {
		Matcher matcher = TIME_PATTERN.matcher(pattern);
		StringBuffer name = new StringBuffer();
		while (matcher.find()) {
			String value;
			if (matcher.group(1).equals("d")) {
				value = String.format("%tY%<tm%<td", cal);
			} else {
				String n = matcher.group(3);
				int hours = n == null || n.length() == 0 ? 1 : Math.max(Integer.parseInt(n), 1);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				value = String.format("%02d", hour - hour % hours);
			}
			matcher.appendReplacement(name, value);
		}
		matcher.appendTail(name);
		return new File(name.toString());
	}

	/**
	 * The first hour of the current period when a day is cut into periods of the given hours
	 * (0: the whole day).
	 */
	public int getCurrentTimeFraction(int hours) {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hours <= 0 ? 0 : hour - hour % hours;
	}

	@Override
	public String toString() {
		return "FileHandler[" + name + ", " + file + "]";
	}
}
