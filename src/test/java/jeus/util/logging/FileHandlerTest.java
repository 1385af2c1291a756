/*
 * Tests the logging FileHandler's rotation by size and by day in a temporary directory. handler
 * builds a property map with the file name, rotation pattern and rotation directory, with rotation
 * and append switched on. It then lays the test's own key/value pairs over that map before handing
 * it to setProperty.
 */
package jeus.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHandlerTest {
	@TempDir
	File dir;

	private FileHandler handler(String name, Object... keysAndValues) throws Exception {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("fileName", new File(dir, name + ".log").getPath());
		properties.put("pattern", new File(dir, name + "_%d{1}.log").getPath());
		properties.put("rotationDir", dir.getPath());
		properties.put("enableRotation", Boolean.TRUE);
		properties.put("append", Boolean.TRUE);
		// Arguments come as key, value pairs, and a pair with the same key replaces the default.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		FileHandler handler = new FileHandler();
		handler.setFormatter(new SimpleFormatter());
		handler.setProperty(properties);
		return handler;
	}

	@Test
	void rotatesBySizeAndKeepsRotationCountFiles() throws Exception {
		// The assertions below treat validSize 1 as 1024 bytes, and rotationCount 1 keeps a single
		// rotated file.
		FileHandler handler = handler("size", "validSize", 1, "rotationCount", 1);
		char[] text = new char[100];
		Arrays.fill(text, 'x');
		// 25 records of 100 characters each come to at least 2500 bytes, well past 1024, so
		// rotation happens and older rotated files are dropped, leaving exactly two files.
		for (int i = 0; i < 25; i++) {
			handler.publish(new LogRecord(Level.INFO, new String(text)));
		}
		handler.close();

		File[] files = dir.listFiles();
		assertEquals(2, files.length);
		for (File file : files) {
			boolean current = file.getName().equals("size.log");
			// The live file stays under 1024 bytes, and the rotated file is named size.log. plus a
			// suffix and holds at least 1024 bytes.
			assertTrue(current ? file.length() < 1024 : file.getName().startsWith("size.log.") && file.length() >= 1024);
		}
	}

	@Test
	void fileFromAnEarlierDayIsRotatedUnderItsDateOnOpening() throws Exception {
		File old = new File(dir, "day.log");
		Files.write(old.toPath(), "old\n".getBytes());
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		// Dating the existing file two days back places it on an earlier day than the first record
		// written now.
		old.setLastModified(twoDaysAgo);

		FileHandler handler = handler("day", "validDay", 1);
		handler.publish(new LogRecord(Level.INFO, "new"));
		handler.close();

		// The %d{1} in the pattern is expected to become the old file's date as four-digit year,
		// month and day.
		File rotated = new File(dir, String.format("day_%tY%<tm%<td.log", twoDaysAgo));
		assertEquals("old\n", new String(Files.readAllBytes(rotated.toPath())));
		// The live file keeps its name and ends with the new record in SimpleFormatter's "[INFO]
		// message" form.
		assertTrue(new String(Files.readAllBytes(old.toPath())).endsWith("[INFO] new" + System.lineSeparator()));
	}
}
