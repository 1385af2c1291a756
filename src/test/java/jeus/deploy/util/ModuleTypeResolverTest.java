/*
 * Builds modules either packed as jars or exploded as directories and checks the type from
 * ModuleTypeResolver and the name from ModuleNameResolver. Names come from the descriptor's
 * module-name or application-name, or from the file name when there is none. A directory holding
 * only a jar counts as an EAR. A descriptor-less jar counts as EJB if it has a @Stateless class
 * and has no type otherwise. The write and jarBytes helpers are also used by the application.xml
 * test in this package.
 */
package jeus.deploy.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.ejb.Stateless;
import javax.enterprise.deploy.shared.ModuleType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.ArchiveHelper;

class ModuleTypeResolverTest {
    static final String NS = " xmlns=\"http://java.sun.com/xml/ns/javaee\"";
    /**
     * The EJB descriptor names its module "orders", the connector descriptor "legacy", and the
     * application descriptor "shop" with ejb1.jar as its one module.
     */
    static final String EJB_JAR = "<ejb-jar" + NS + " version=\"3.1\"><module-name>orders</module-name></ejb-jar>";
    static final String RA = "<connector" + NS + " version=\"1.6\"><module-name>legacy</module-name><resourceadapter/></connector>";
    static final String APP = "<application" + NS + " version=\"6\"><application-name>shop</application-name>"
            + "<module><ejb>ejb1.jar</ejb></module></application>";

    @TempDir
    File dir;

    /** Writes the (name, content) pairs as a jar file or, not packed, as a directory tree. */
    static File write(File target, boolean packed, Object... entries) throws Exception {
        target.getParentFile().mkdirs();
        // The jar stream exists only when packing; the exploded branch never touches it.
        JarOutputStream jar = packed ? new JarOutputStream(new FileOutputStream(target)) : null;
        // Entries come in pairs, name then content; content given as a String is UTF-8 encoded,
        // otherwise it must be a byte array.
        for (int i = 0; i < entries.length; i += 2) {
            String name = (String) entries[i];
            byte[] content = entries[i + 1] instanceof String
                    ? ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[]) entries[i + 1];
            if (packed) {
                jar.putNextEntry(new JarEntry(name));
                jar.write(content);
            } else {
                File file = new File(target, name);
                // Creates parent directories for nested names such as META-INF/ejb-jar.xml.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), content);
            }
        }
        // Closing the jar writes its central directory; without it the file is not a readable
        // archive.
        if (packed) {
            jar.close();
        }
        return target;
    }

    static byte[] jarBytes(File dir, Object... entries) throws Exception {
        // Writes the entries to a uniquely named jar in dir and returns its bytes, ready to be
        // nested inside another archive.
        return Files.readAllBytes(write(File.createTempFile("module", ".jar", dir), true, entries).toPath());
    }

    /**
     * Checks the type and the name, with the path as the failure message, and closes the archive
     * even when an assertion fails.
     */
    private void assertModule(File file, ModuleType type, String name) throws Exception {
        AbstractArchive archive = ArchiveHelper.openArchive(file.getPath());
        try {
            assertEquals(type, ModuleTypeResolver.getModuleType(archive), file.getPath());
            assertEquals(name, ModuleNameResolver.getModuleName(archive, null), file.getPath());
        } finally {
            archive.close();
        }
    }

    @Test
    void packedAndExplodedModulesAreToldApartAndNamedFromTheirDescriptors() throws Exception {
        byte[] ejbJar = jarBytes(dir, "META-INF/ejb-jar.xml", EJB_JAR);
        // Each module is checked once packed and once exploded, under separate roots so the names
        // do not collide.
        for (boolean packed : new boolean[] {true, false}) {
            File root = new File(dir, packed ? "packed" : "exploded");
            assertModule(write(new File(root, "ejb1.jar"), packed, "META-INF/ejb-jar.xml", EJB_JAR), ModuleType.EJB, "orders");
            assertModule(write(new File(root, "conn.rar"), packed, "META-INF/ra.xml", RA), ModuleType.RAR, "legacy");
            // The EAR is named "shop" from its application-name, not "app" from its file.
            assertModule(write(new File(root, "app.ear"), packed, "META-INF/application.xml", APP, "ejb1.jar", ejbJar),
                    ModuleType.EAR, "shop");
        }
        // A plain directory with one jar and no application.xml is an EAR named after the
        // directory, while the jar inside keeps its descriptor's name "orders".
        File bare = write(new File(dir, "bare"), false, "ejb1.jar", ejbJar);
        assertModule(bare, ModuleType.EAR, "bare");
        assertEquals("orders", ModuleNameResolver.getModuleNameInEAR(ArchiveHelper.openArchive(bare.getPath()), "ejb1.jar", null));
    }

    @Stateless
    static class Bean {
    }

    @Test
    void aJarWithoutDescriptorsIsAnEjbModuleOnlyWhenABeanClassIsAnnotated() throws Exception {
        // Reads the compiled bytes of the annotated Bean class so that they can be placed in a
        // jar.
        InputStream is = Bean.class.getResourceAsStream("ModuleTypeResolverTest$Bean.class");
        byte[] bean = new byte[is.available()];
        is.read(bean);
        is.close();
        // The entry path matches the class's package and nested-class name.
        String entry = "jeus/deploy/util/ModuleTypeResolverTest$Bean.class";
        // With no descriptor, the annotated class makes it an EJB module, named "beans" after the
        // file without ".jar".
        assertModule(write(new File(dir, "beans.jar"), true, entry, bean), ModuleType.EJB, "beans");
        AbstractArchive plain = ArchiveHelper.openArchive(write(new File(dir, "plain.jar"), true, "a.txt", "").getPath());
        // Neither a descriptor nor an annotated class: the resolver gives null rather than a type.
        assertNull(ModuleTypeResolver.getModuleType(plain));
        plain.close();
    }
}
