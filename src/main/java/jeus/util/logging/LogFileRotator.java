/*
 * Rotates the log file of a FileHandler by size or time. setFile records the file's size and
 * last-modified time. generate closes the handler and then delegates to the FileRotator base,
 * which calls the rotateBy* overrides to pick the target file. initialize must run before generate
 * or getNextRotationTime, since both use the handler.
 */
package jeus.util.logging;

import java.io.File;
import java.util.Calendar;

public class LogFileRotator extends FileRotator {
	private long logFileLastModifiedTime;
	private long nextChangeTime = Long.MAX_VALUE;
	private FileHandler fileHandler;

	public LogFileRotator(FileRotatorBuilder builder) {
		super(builder);
		isLogFile = true;
	}

	public void initialize(FileHandler fileHandler) {
		this.fileHandler = fileHandler;
	}

	/**
	 * Sets the log file; if it exists, its last modified time and size are read.
	 *
	 * @param file
	 * @return last modified time of the log file
	 */
	public long setFile(File file) {
		this.file = file;
		if (file.exists()) {
			logFileLastModifiedTime = file.lastModified();
			fileSize = file.length();
		}

		// If the file does not exist, the previously recorded time is returned, 0 before any
		// existing file was set.
		return logFileLastModifiedTime;
	}

	@Override
	public boolean generate(Calendar currentCal) {
		if (file.exists()) {
			fileHandler.close();
			return super.generate(currentCal);
		}
		return false;
	}

	@Override
	protected boolean rotateBySize() {
		// Only an appending handler under the limit skips rotation; e.g. validOption 10 means
		// 10240 bytes.
		if (fileSize < validOption * 1024) {
			if (append)
				return false;
		}
		File newFile = new File(rotationDir + File.separator + file.getName() + numberFormat.format(1));
		return rotate(newFile);
	}

	@Override
	protected boolean rotateByDate(Calendar currentCal) {
		long period;
		if (rotationType == FileRotationType.HOUR) {
			period = 3600000L * validOption;
		} else {
			period = 86400000L * validOption;
		}

		// With validOption 2 on HOUR, period is 7200000 ms; an appending file last modified less
		// than two hours before the next boundary is kept.
		if (append && nextChangeTime - logFileLastModifiedTime < period) {
			return false;
		}
		File newFile = fileHandler.getPatternedTime(pattern, currentCal);
		return rotate(newFile);
	}

	public long getNextRotationTime(Calendar currentCal) {
		long currentTime = currentCal.getTimeInMillis();
		if (rotationType == FileRotationType.SIZE) {
			return nextChangeTime;
		}

		int previousCreateHourFraction = -1;
		if (rotationType == FileRotationType.HOUR) {
			// HOUR rotation starts from the handler's current hour fraction; DAY rotation starts
			// from midnight validOption days ahead.
			previousCreateHourFraction = fileHandler.getCurrentTimeFraction(validOption % 24);
		}
		if (previousCreateHourFraction >= 0) {
			currentCal.set(currentCal.get(Calendar.YEAR),
					currentCal.get(Calendar.MONTH),
					currentCal.get(Calendar.DAY_OF_MONTH),
					previousCreateHourFraction + validOption,
					0,
					0);
		} else {
			currentCal.set(currentCal.get(Calendar.YEAR),
					currentCal.get(Calendar.MONTH),
					currentCal.get(Calendar.DAY_OF_MONTH) + validOption,
					0, 0, 0);
		}
		currentCal.set(Calendar.MILLISECOND, 0);
		long changeTime = currentCal.getTime().getTime();

		// A computed boundary not after now leaves the previous nextChangeTime in place.
		if (currentTime < changeTime) {
			nextChangeTime = changeTime;
		}

		return nextChangeTime;
	}

	public void increaseFileSize(long writtenByte) {
		if (rotationType == FileRotationType.SIZE) {
			fileSize += writtenByte;
		}
	}

	public boolean isRotateBySize() {
		return fileSize >= validOption * 1024;
	}
}
