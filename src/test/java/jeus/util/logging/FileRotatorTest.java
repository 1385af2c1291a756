package jeus.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileRotatorTest {
	/**
	 * A file that is not a log file is copied with its extension kept last, a name taken in the
	 * same second gets "_N" before it, and only the rotation count of copies is kept.
	 */
	@Test
	void copiesOfAConfigurationFileKeepTheExtensionAndTheRotationCount(@TempDir File dir) throws Exception {
		File file = new File(dir, "domain.xml");
		Files.write(file.toPath(), "<domain/>".getBytes("UTF-8"));
		File history = new File(dir, ".history");
		FileRotator rotator = new FileRotator.FileRotatorBuilder().fileName(file.getPath()).rotationDir(history.getPath())
				.rotationType(FileRotator.FileRotationType.SECONDS).rotationCount(2).isLogFile(false).build();
		Calendar now = Calendar.getInstance();
		String stamp = String.format("domain_%tY%<tm%<td%<tH%<tM%<tS", now);
		assertTrue(rotator.generate(now));
		assertTrue(new File(history, stamp + ".xml").isFile());
		assertTrue(rotator.generate(now));
		assertTrue(new File(history, stamp + "_1.xml").isFile());
		assertTrue(rotator.generate(now));
		assertTrue(file.isFile());
		String[] copies = history.list();
		assertEquals(2, copies.length);
		for (String copy : copies)
			assertTrue(copy.startsWith(stamp) && copy.endsWith(".xml"), copy);
	}
}
