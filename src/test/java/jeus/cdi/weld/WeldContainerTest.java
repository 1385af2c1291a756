/*
 * Runs the Weld bootstrap in a child JVM and checks what it prints. The test method starts this
 * class's main with the test's own classpath and reads the first line of its output. main builds
 * an exploded EJB module from the compiled Greeter and Client classes, scans it as an EAR, starts
 * Weld through WeldContainer, then resolves Client from the bean manager of the module's archive
 * and calls the injected Greeter.
 */
package jeus.cdi.weld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.inject.Inject;

import jeus.cdi.util.CDIArchiveInfo;
import jeus.cdi.util.CDIScanner;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.deployer.EJBModuleDeployer;

import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Weld 2.4 defines its proxy classes through ClassLoader.defineClass, which JDK 17 lets it call
 * only with java.lang opened, so the bootstrap runs in a JVM started with that option.
 */
class WeldContainerTest {
    /**
     * Static and public so Weld can instantiate it from its copied class file without an enclosing
     * instance.
     */
    public static class Greeter {
        String greet() {
            return "hello";
        }
    }

    public static class Client {
        /**
         * Filled by Weld with the Greeter bean; main reads the field directly, which works from
         * the same package.
         */
        @Inject
        Greeter greeter;
    }

    @Test
    void injectsFieldOfBeanInEjbModule(@TempDir Path ear) throws Exception {
        // The child gets the same classpath so it finds the server, Weld and these nested classes;
        // its stderr is inherited so failures show in the test output.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                WeldContainerTest.class.getName(), ear.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Read before waitFor so the child never blocks on a full output pipe; readLine gives null
        // if the child exits without printing.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // Fails only if the child is still running after 60 seconds; the exit code is not checked,
        // only the printed line.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals("hello", line);
    }

    /**
     * Deploys an EJB module holding beans.xml, Greeter and Client under the EAR directory given,
     * starts Weld over it and prints what the injected Greeter answers.
     */
    public static void main(String[] args) throws Exception {
        Path ejb = Paths.get(args[0], "ejb");
        Files.createDirectories(ejb.resolve("META-INF"));
        // An empty beans.xml makes the module a bean archive in which every class is discovered.
        Files.createFile(ejb.resolve("META-INF/beans.xml"));
        ClassLoader loader = WeldContainerTest.class.getClassLoader();
        for (Class<?> c : new Class<?>[] {Greeter.class, Client.class}) {
            // Entries follow the binary name, e.g. jeus/cdi/weld/WeldContainerTest$Greeter.class,
            // read from the test classpath.
            String entry = c.getName().replace('.', '/') + ".class";
            Files.createDirectories(ejb.resolve(entry).getParent());
            try (InputStream in = loader.getResourceAsStream(entry)) {
                Files.copy(in, ejb.resolve(entry));
            }
        }
        // The temporary directory, parent of ejb, is opened as the EAR, and the module's URI is
        // the only one passed.
        CDIArchiveInfo info = CDIScanner.scanEar(FileArchiveFactory.openArchiveStatic(ejb.getParent().toFile()),
                loader, Collections.singletonList(ejb.toUri()));

        // A one-element array lets the anonymous subclass store the archive handed to
        // setBeanDeploymentArchive, which getManager then looks up.
        final BeanDeploymentArchive[] archive = new BeanDeploymentArchive[1];
        EJBModuleDeployer module = new EJBModuleDeployer(null) {
            @Override
            public void setBeanDeploymentArchive(BeanDeploymentArchive bda) {
                archive[0] = bda;
            }
        };
        WeldBootstrap weld = WeldContainer.startCDIContainer(info, loader, null, module);
        try {
            BeanManager manager = weld.getManager(archive[0]);
            Bean<?> bean = manager.resolve(manager.getBeans(Client.class));
            Client client = (Client) manager.getReference(bean, Client.class, manager.createCreationalContext(bean));
            System.out.println(client.greeter.greet());
        } finally {
            // Shutdown sits in finally so Weld stops even when resolution or the call fails.
            weld.shutdown();
        }
    }
}
