/*
 * Exercises ConfigFile reading and writing in a temporary directory. A file is read again only
 * when its modification time moves, the charset comes from the XML declaration, and a leading byte
 * order mark is skipped. inArchive builds each ConfigFile over the temp directory with a
 * CONFIG_HOME-prefixed path, and the tests expect that path to land directly under the temp
 * directory.
 */
package jeus.util.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {
    @TempDir
    Path tmp;

    private ConfigFile inArchive(String name) {
        ConfigFile f = new ConfigFile(tmp.toString(), true);
        f.setPath(ConfigFile.CONFIG_HOME + name);
        return f;
    }

    @Test
    void rereadsOnlyAfterTheFileChanges() throws IOException {
        ConfigFile writer = inArchive("sub/a.xml");
        writer.setContent("one");
        writer.writeConfigFile();

        ConfigFile reader = inArchive("sub/a.xml");
        assertTrue(reader.readConfigFile());
        assertEquals("one", reader.getContent());
        // Reading again with no change returns false, so callers can tell nothing new was loaded.
        assertFalse(reader.readConfigFile());

        File file = tmp.resolve("sub/a.xml").toFile();
        Files.write(file.toPath(), "two".getBytes(StandardCharsets.UTF_8));
        // Moves the file's time 2 s past what the reader recorded, so the reread is set off by a
        // newer timestamp rather than by timing luck.
        file.setLastModified(reader.lastModified() + 2000);
        assertTrue(reader.readConfigFile());
        assertEquals("two", reader.getContent());
    }

    @Test
    void readsInTheEncodingOfTheXmlDeclaration() throws IOException {
        // In ISO-8859-1 the é is a single byte that does not decode as UTF-8, so matching content
        // shows the declared encoding was used.
        String text = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<a>\u00e9</a>";
        Files.write(tmp.resolve("l.xml"), text.getBytes(StandardCharsets.ISO_8859_1));
        ConfigFile f = inArchive("l.xml");
        f.readConfigFile();
        assertEquals(text, f.getContent());
        assertEquals("ISO-8859-1", f.getEncoding());
    }

    @Test
    void skipsAByteOrderMark() throws IOException {
        byte[] body = "<a>\u00e9</a>".getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[body.length + 3];
        bytes[0] = (byte) 0xEF;
        bytes[1] = (byte) 0xBB;
        bytes[2] = (byte) 0xBF;
        System.arraycopy(body, 0, bytes, 3, body.length);
        Files.write(tmp.resolve("b.xml"), bytes);
        ConfigFile f = inArchive("b.xml");
        f.readConfigFile();
        // The content must start right at <a>, with the three marker bytes dropped and é decoded
        // as UTF-8.
        assertEquals("<a>\u00e9</a>", f.getContent());
    }
}
