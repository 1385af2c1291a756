/*
 * Runs a node manager daemon on loopback in a temporary home, writes a nodes.xml there and builds
 * a NodeManager from it. The home holds a bin/startManagedServer script that writes its arguments
 * to a file named args and exits with 11. One test checks the state a start returns and the
 * arguments the script got. The other adds a node and checks that saving nodes.xml keeps node2's
 * encoded truststore password as written. The daemon runs on its own thread for the whole class
 * and is closed after all tests.
 */
package jeus.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import jeus.node.java.JavaNode;
import jeus.nodemanager.JeusNodeManager;
import jeus.server.admin.ManagedServerState;

/**
 * Fails any test method in the class that runs longer than 60 seconds, for example when the daemon
 * never answers.
 */
@Timeout(60)
class JavaNodeManagerTest {
    @TempDir
    static Path home;
    static JeusNodeManager daemon;
    static NodeManager manager;

    /** A node manager on loopback, and nodes.xml: node1 on it (no use-ssl), node2 with an encoded truststore password. */
    @BeforeAll
    static void start() throws Exception {
        Path bin = Files.createDirectories(home.resolve("bin"));
        // The script writes args into its working directory, and the first test reads it from bin,
        // so the launcher runs with bin as its working directory; the first test expects exit 11
        // to come back as STANDBY.
        Path script = write(bin.resolve("startManagedServer"), "#!/bin/sh\necho \"$@\" > args\nexit 11\n");
        script.toFile().setExecutable(true);
        // Port 0 lets the daemon pick a free port; nodes.xml needs the bound port for node1, so
        // the file is written only after the daemon exists.
        daemon = new JeusNodeManager(InetAddress.getLoopbackAddress(), 0, home.toFile());
        new Thread(daemon).start();
        write(Files.createDirectories(home.resolve("domains")).resolve("nodes.xml"),
                "<nodes xmlns=\"http://www.vendor.example/xml/ns/jeus\">"
                + "<node><name>node1</name><host>127.0.0.1</host><java><port>" + daemon.getPort() + "</port></java></node>"
                + "<node><name>node2</name><host>127.0.0.1</host><java><use-ssl>true</use-ssl>"
                + "<truststore-password>{base64}c2VjcmV0</truststore-password></java></node></nodes>");
        // jeus.home is set only around getNodeManager, which takes the home from it; the earlier
        // value is then restored, or the property cleared, so other tests keep their own setting.
        String previous = System.setProperty("jeus.home", home.toString());
        manager = JavaNodeManager.getNodeManager();
        if (previous == null) System.clearProperty("jeus.home"); else System.setProperty("jeus.home", previous);
    }

    @AfterAll
    static void stop() throws Exception {
        daemon.close();
    }

    @Test
    void startsAManagedServerThroughTheNodeManagerAndReadsTheStateItsLauncherEndsIn() throws Exception {
        assertEquals(ManagedServerState.STANDBY,
                manager.startServer("node1", "127.0.0.1:9736", "domain1", "server1", "administrator", "jeusadmin", false, true));
        // The launcher receives the DAS address, domain, server, the standby flag and then the
        // credentials, in this order.
        assertEquals("-dasurl 127.0.0.1:9736 -domain domain1 -server server1 -standby -u administrator -p jeusadmin",
                new String(Files.readAllBytes(home.resolve("bin/args")), StandardCharsets.UTF_8).trim());
    }

    @Test
    void savingTheNodesKeepsATruststorePasswordEncoded() throws Exception {
        // addNode writes nodes.xml back; node2 isn't touched by this call and must keep its
        // truststore password in the encoded form it was read in.
        manager.addNode(new JavaNode("node3", "127.0.0.1", 7731, false, null, null));
        String saved = new String(Files.readAllBytes(home.resolve("domains/nodes.xml")), StandardCharsets.UTF_8);
        assertTrue(saved.contains("{base64}c2VjcmV0</truststore-password>") && saved.contains("node3"), saved);
    }

    private static Path write(Path file, String text) throws Exception {
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
