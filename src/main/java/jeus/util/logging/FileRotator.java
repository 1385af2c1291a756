package jeus.util.logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Moves a file aside into a rotation directory: by size, giving "name.1", "name.2", ..., or by
 * time, giving a name with the date (DAY), date and hour (HOUR) or date and time to the second
 * (SECONDS). A log file is moved, so its writer starts a new one; any other file is copied and
 * stays, its copy keeping the file's extension at the end ("domain_20261217101500.xml"). A name
 * already taken gets the next ".N" ("_N" before a kept extension). With a rotation count above
 * zero only that many rotated files are kept, the oldest removed first.
 */
public class FileRotator {
	public enum FileRotationType {
		SIZE, HOUR, DAY, SECONDS
	}

	/**
	 * Settings of a rotator. validOption is the limit in kilobytes for SIZE, else the period in
	 * hours or days.
	 */
	public static class FileRotatorBuilder {
		private String fileName;
		private String pattern;
		private String rotationDir;
		private FileRotationType rotationType = FileRotationType.DAY;
		private int rotationCount;
		private int validOption = 1;
		private boolean append;
		private boolean isLogFile;

		public FileRotatorBuilder fileName(String fileName) {
			this.fileName = fileName;
			return this;
		}

		public FileRotatorBuilder pattern(String pattern) {
			this.pattern = pattern;
			return this;
		}

		public FileRotatorBuilder rotationDir(String rotationDir) {
			this.rotationDir = rotationDir;
			return this;
		}

		public FileRotatorBuilder rotationType(FileRotationType rotationType) {
			this.rotationType = rotationType;
			return this;
		}

		public FileRotatorBuilder rotationCount(int rotationCount) {
			this.rotationCount = rotationCount;
			return this;
		}

		public FileRotatorBuilder validOption(int validOption) {
			this.validOption = validOption;
			return this;
		}

		public FileRotatorBuilder append(boolean append) {
			this.append = append;
			return this;
		}

		public FileRotatorBuilder isLogFile(boolean isLogFile) {
			this.isLogFile = isLogFile;
			return this;
		}

		public FileRotator build() {
			return new FileRotator(this);
		}
	}

	protected File file;
	protected long fileSize;
	protected int validOption;
	protected boolean append;
	protected String rotationDir;
	protected final NumberFormat numberFormat = new DecimalFormat("'.'0");
	protected String pattern;
	protected FileRotationType rotationType;
	protected boolean isLogFile;
	private final int rotationCount;
	private File rotatedFile;

	public FileRotator(FileRotatorBuilder builder) {
		file = new File(builder.fileName);
		fileSize = file.length();
		pattern = builder.pattern;
		rotationDir = builder.rotationDir != null ? builder.rotationDir : file.getAbsoluteFile().getParent();
		rotationType = builder.rotationType;
		rotationCount = builder.rotationCount;
		validOption = builder.validOption;
		append = builder.append;
		isLogFile = builder.isLogFile;
	}

	/**
	 * Rotates the file if it exists and its rule says so. The calendar gives the time for a
	 * time-based name.
	 *
	 * @return whether the file was rotated
	 */
	public boolean generate(Calendar currentCal) {
		if (!file.exists()) {
			return false;
		}
		boolean rotated = rotationType == FileRotationType.SIZE ? rotateBySize() : rotateByDate(currentCal);
		if (rotated && rotationCount > 0) {
			removeOldFiles();
		}
		return rotated;
	}

	protected boolean rotateBySize() {
		if (fileSize < validOption * 1024L && append) {
			return false;
		}
		return rotate(new File(rotationDir, rotatedName(file.getName(), numberFormat.format(1))));
	}

	protected boolean rotateByDate(Calendar currentCal) {
		String format = rotationType == FileRotationType.DAY ? "_%tY%<tm%<td"
				: rotationType == FileRotationType.HOUR ? "_%tY%<tm%<td_%<tH" : "_%tY%<tm%<td%<tH%<tM%<tS";
		return rotate(new File(rotationDir, rotatedName(file.getName(), String.format(format, currentCal))));
	}

	/** The name or path with the suffix added at suffixAt. */
	private String rotatedName(String name, String suffix) {
		int at = suffixAt(name);
		return name.substring(0, at) + suffix + name.substring(at);
	}

	/** Where a rotated name takes its suffix: before the extension of a file that is not a log file, else at the end. */
	private int suffixAt(String name) {
		int dot = name.lastIndexOf('.');
		return isLogFile || dot <= name.lastIndexOf(File.separatorChar) + 1 ? name.length() : dot;
	}

	protected boolean rotate(File newFile) {
		File target = newFile;
		if (target.exists()) {
			String base = rotationType == FileRotationType.SIZE ? new File(rotationDir, file.getName()).getPath()
					: newFile.getPath();
			for (int i = 1; target.exists(); i++) {
				target = new File(rotatedName(base, isLogFile ? numberFormat.format(i) : "_" + i));
			}
		}
		File dir = target.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		try {
			if (isLogFile) {
				Files.move(file.toPath(), target.toPath());
				fileSize = 0;
			} else {
				Files.copy(file.toPath(), target.toPath());
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot rotate " + file + " to " + target, e);
		}
		rotatedFile = target;
		return true;
	}

	/**
	 * Puts the last rotated file back in place of the file.
	 */
	public void rollbackRotatedFile() {
		if (rotatedFile != null && rotatedFile.exists()) {
			try {
				Files.move(rotatedFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				rotatedFile = null;
			} catch (IOException e) {
				throw new IllegalStateException("cannot restore " + file + " from " + rotatedFile, e);
			}
		}
	}

	private void removeOldFiles() {
		int at = suffixAt(file.getName());
		String prefix = file.getName().substring(0, at);
		String extension = file.getName().substring(at);
		String patternName = pattern == null ? "" : new File(pattern).getName();
		if (rotationType != FileRotationType.SIZE && patternName.indexOf('%') > 0) {
			prefix = patternName.substring(0, patternName.indexOf('%'));
		}
		File[] files = new File(rotationDir).listFiles();
		if (files == null) {
			return;
		}
		List<File> rotated = new ArrayList<File>();
		for (File f : files) {
			if (f.getName().startsWith(prefix) && f.getName().endsWith(extension) && !f.getName().equals(file.getName())
					&& f.isFile()) {
				rotated.add(f);
			}
		}
		Collections.sort(rotated, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < rotated.size() - rotationCount; i++) {
			rotated.get(i).delete();
		}
	}
}
