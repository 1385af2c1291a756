/*
 * Builds an exploded EAR directory without application.xml that holds an EJB jar, a RAR and an EJB
 * jar under lib/. The helper derives the modules from the modules' own descriptors. The lib/ jar
 * is not listed as a module. The helper writes META-INF/application.xml at version 6, which reads
 * back with the same modules.
 */
package jeus.deploy.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import javax.enterprise.deploy.shared.ModuleType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.ArchiveHelper;
import jeus.deploy.io.ApplicationDeploymentDescriptorFile;
import jeus.xml.binding.j2ee.ApplicationType;

class ApplicationTypeJaxbHelperTest {
    @TempDir
    File dir;

    /**
     * Gives one string per module, "ejb <uri>" or otherwise "connector <uri>", in a sorted set so
     * that order does not matter.
     */
    private static Set<String> modules(ApplicationType application) {
        Set<String> modules = new TreeSet<String>();
        for (jeus.xml.binding.j2ee.ModuleType module : application.getModule()) {
            modules.add(module.isSetEjb() ? "ejb " + module.getEjb().getValue() : "connector " + module.getConnector().getValue());
        }
        return modules;
    }

    @Test
    void anApplicationXmlIsWrittenForAnEarWithoutOne() throws Exception {
        // With packed false, app.ear is created as a directory; each module inside is a real jar
        // built by jarBytes.
        File ear = ModuleTypeResolverTest.write(new File(dir, "app.ear"), false,
                "ejb1.jar", ModuleTypeResolverTest.jarBytes(dir, "META-INF/ejb-jar.xml", ModuleTypeResolverTest.EJB_JAR),
                "conn.rar", ModuleTypeResolverTest.jarBytes(dir, "META-INF/ra.xml", ModuleTypeResolverTest.RA),
                "lib/util.jar", ModuleTypeResolverTest.jarBytes(dir, "META-INF/ejb-jar.xml", ModuleTypeResolverTest.EJB_JAR));
        AbstractArchive archive = ArchiveHelper.openArchive(ear.getPath());
        // Resolved as an EAR even though it has no application.xml.
        assertEquals(ModuleType.EAR, ModuleTypeResolver.getModuleType(archive));

        Set<String> expected = new TreeSet<String>();
        expected.add("ejb ejb1.jar");
        expected.add("connector conn.rar");
        // lib/util.jar has an ejb-jar.xml but is left out, so only two modules are expected.
        assertEquals(expected, modules(ApplicationTypeJaxbHelper.getApplicationInfo(archive, true)));

        // After the call the descriptor exists in the directory, and reading it back gives version
        // 6 and the same modules.
        assertTrue(new File(ear, "META-INF/application.xml").isFile());
        ApplicationType written = (ApplicationType) new ApplicationDeploymentDescriptorFile().getDeploymentDescriptor(archive);
        assertEquals("6", written.getVersion());
        assertEquals(expected, modules(written));
    }
}
