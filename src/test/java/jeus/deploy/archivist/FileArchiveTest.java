/*
 * Writes a module directory through a FileArchive and packs it into a jar inside the parent
 * archive. It checks the jar's manifest attribute and entry count, then deletes the directory. It
 * then extracts the jar back under the same name and checks that the same two entries return.
 */
package jeus.deploy.archivist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.Collections;
import java.util.TreeSet;
import java.util.jar.Attributes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileArchiveTest {
    @TempDir
    File dir;

    /**
     * Writes content as UTF-8 into a new entry; closing the stream finishes the entry.
     */
    private static void add(AbstractArchive archive, String name, String content) throws Exception {
        OutputStream os = archive.addEntry(name);
        os.write(content.getBytes("UTF-8"));
        os.close();
    }

    @Test
    void aDirectoryIsPackedWithItsManifestAndExtractedBack() throws Exception {
        // The archive sits in a subdirectory of the temporary directory, so its parent is that
        // directory.
        FileArchive module = FileArchiveFactory.createArchiveStatic(new File(dir, "module").getPath());
        add(module, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nJeus-Use-Graceful-Redeploy: true\n");
        add(module, "a/b/C.class", "c");

        FileArchive parent = module.getParentArchive();
        module.jarArchive(parent, "module.jar");
        InputJarArchive jar = parent.getEmbeddedJarArchive("module.jar");
        assertEquals("true", jar.getManifest().getMainAttributes().getValue(new Attributes.Name("Jeus-Use-Graceful-Redeploy")));
        // Two entries, the manifest and the class; no directory entries are counted.
        assertEquals(2, Collections.list(jar.entries()).size());

        assertTrue(module.delete());
        // After the delete the directory is gone, so the entries found later can only come from
        // extraction.
        assertFalse(parent.contains("module"));
        jar.extractArchive(parent, "module");
        jar.close();
        // The TreeSet sorts the names so the comparison does not depend on listing order.
        assertEquals("[META-INF/MANIFEST.MF, a/b/C.class]", new TreeSet<String>(Collections.list(module.entries())).toString());
        assertTrue(parent.deleteEntry("module"));
    }
}
