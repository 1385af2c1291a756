/*
 * Round-trips directory trees through ZipUtility. Zipping a tree and unzipping it into a new
 * directory must give back the same relative paths and bytes, empty directories included. tree
 * flattens a tree into a sorted map, so two trees compare with a single assertEquals.
 */
package jeus.util.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilityTest {
    @TempDir
    Path tmp;

    @Test
    void unzipGivesBackTheZippedTree() throws IOException {
        Path src = Files.createDirectories(tmp.resolve("src/a/b"));
        // Bytes 0 and 255 make sure the comparison covers binary content and not just text.
        Files.write(src.resolve("x.bin"), new byte[] { 0, 1, 2, (byte) 255 });
        Files.write(tmp.resolve("src/top.txt"), "top".getBytes(StandardCharsets.UTF_8));
        // An empty directory holds no file that could carry it into the archive, so this checks
        // that directory entries survive on their own.
        Files.createDirectories(tmp.resolve("src/empty"));
        Path zip = tmp.resolve("out/src.zip");

        ZipUtility.createZipFileFromDirectory(tmp.resolve("src").toString(), zip.toString());
        ZipUtility.unZipFile(zip.toString(), tmp.resolve("dst").toString(), null);

        assertEquals(tree(tmp.resolve("src")), tree(tmp.resolve("dst")));
    }

    @Test
    void compressFilesCreatesTheDirectoryOfTheArchive() throws IOException {
        Path app = Files.createDirectories(tmp.resolve("app"));
        Files.write(app.resolve("index.jsp"), "page".getBytes(StandardCharsets.UTF_8));
        // staging/app does not exist yet, so compressFiles must create it before writing the
        // archive.
        Path zip = tmp.resolve("staging/app/app.war");

        ZipUtility.compressFiles(app.toFile(), zip.toFile(), null);
        ZipUtility.unZipFile(zip.toString(), tmp.resolve("dst").toString(), null);

        assertEquals(tree(app), tree(tmp.resolve("dst")));
    }

    /** Relative path to contents ("dir" for directories). */
    private static Map<String, String> tree(Path root) throws IOException {
        Map<String, String> m = new TreeMap<String, String>();
        try (Stream<Path> s = Files.walk(root)) {
            // The cast lets a for-each loop run over the stream, which stays inside
            // try-with-resources so the walk is closed.
            for (Path p : (Iterable<Path>) s::iterator) {
                m.put(root.relativize(p).toString(),
                        Files.isDirectory(p) ? "dir" : new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
            }
        }
        return m;
    }
}
