/*
 * Covers FileUtils' naming helpers for deployment roots and two copy operations. The directory
 * copy overwrites files in an existing target while keeping the target's other files. The
 * single-file copy keeps the source's modification time and creates missing parent directories.
 */
package jeus.util.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {
    @TempDir
    Path tmp;

    @Test
    void deploymentRootsLieBesideTheirArchives() {
        // The root name replaces the extension's dot with an underscore, so shop.ear gives
        // shop_ear, and only the file name is returned.
        assertEquals("shop_ear", FileUtils.getDeploymentRootName(tmp.resolve("shop.ear").toString()));
        // With a relative path the directory part stays, joined by the platform separator:
        // lib/a.jar gives lib, the separator, then a_jar.
        assertEquals("lib" + File.separator + "a_jar", FileUtils.getDeploymentRootPath("lib/a.jar"));
        assertEquals("ejb", FileUtils.getPathWithoutExtension("ejb.jar", ".jar"));
        // Only the given extension is stripped, so a .war path comes back unchanged.
        assertEquals("ejb.war", FileUtils.getPathWithoutExtension("ejb.war", ".jar"));
    }

    @Test
    void copiesAnExplodedApplicationAndMergesOverATarget() throws IOException {
        Path app = tmp.resolve("app");
        Files.createDirectories(app.resolve("META-INF"));
        Files.write(app.resolve("META-INF/ejb-jar.xml"), "new".getBytes(StandardCharsets.UTF_8));
        Path target = tmp.resolve("app.original");
        Files.createDirectories(target.resolve("META-INF"));
        Files.write(target.resolve("META-INF/ejb-jar.xml"), "old".getBytes(StandardCharsets.UTF_8));
        // kept.txt exists only in the target, so it shows that copy merges into the target rather
        // than replacing it.
        Files.write(target.resolve("kept.txt"), new byte[0]);

        FileUtils.copy(app.toString(), target.toString());

        assertEquals("new", new String(Files.readAllBytes(target.resolve("META-INF/ejb-jar.xml")), StandardCharsets.UTF_8));
        assertTrue(Files.exists(target.resolve("kept.txt")));
    }

    @Test
    void aCopyKeepsTheLastModifiedTimeOfItsSource() throws IOException {
        File plan = tmp.resolve("plan.xml").toFile();
        Files.write(plan.toPath(), "p".getBytes(StandardCharsets.UTF_8));
        // A fixed time in the past that is a whole number of seconds, so the copy cannot match it
        // just by having been written now.
        plan.setLastModified(1000000000000L);
        File copy = tmp.resolve("deployed/app/plan.xml").toFile();

        FileUtils.copyWithLastModified(plan.getPath(), copy.getPath());

        assertEquals(plan.lastModified(), copy.lastModified());
    }
}
