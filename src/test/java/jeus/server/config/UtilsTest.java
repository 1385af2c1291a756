/*
 * Tests Utils.read, which walks dotted query strings over the JAXB domain model, against the
 * queries QueryFactory builds. sampleDomain loads the sample domain.xml from a temporary copy, and
 * other tests in this package reuse it. The first test reads present values, absent ones and a
 * misspelt property. The second test reads every tracked sub-query from a bean of the type it is
 * meant for, so a sub-query naming no property of that bean fails it.
 */
package jeus.server.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import jeus.server.config.util.QueryFactory;
import jeus.service.descriptor.JEUSDomainDescriptorFile;
import jeus.util.file.ConfigFile;
import jeus.xml.binding.jeusDD.ClusterServersType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.ClustersType;
import jeus.xml.binding.jeusDD.DedicatedPoolType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.GroupCommunicationInfoType;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.StuckThreadHandlingType;
import jeus.xml.binding.jeusDD.SystemLoggingType;
import jeus.xml.binding.jeusDD.SystemThreadPoolType;
import jeus.xml.binding.jeusDD.ThreadPoolingType;
import jeus.xml.binding.jeusDD.TmConfigType;

public class UtilsTest {
    /** The sample domain's model, loaded as the server loads domain.xml. */
    public static DomainType sampleDomain() throws Exception {
        // The file is copied into a fresh temporary directory, so loading, and any write-back,
        // never touches the sample in the source tree.
        File config = Files.createTempDirectory("domain").toFile();
        Files.copy(Paths.get("src/main/home/domains/domain1/config/domain.xml"), new File(config, "domain.xml").toPath());
        // Null is passed as the earlier descriptor, so a new model is always built.
        return (DomainType) new JEUSDomainDescriptorFile(new ConfigFile(config.getPath(), true)).getConfigDescriptor(null);
    }

    @Test
    void queriesOfQueryFactoryReadAndFilterTheSampleDomain() throws Exception {
        DomainType domain = sampleDomain();
        // The sample's servers are placed in a new cluster c1, so the cluster-server query below
        // has something to match.
        ClusterType cluster = new ClusterType();
        cluster.setName("c1");
        cluster.setServers(new ClusterServersType());
        cluster.getServers().getServerName().addAll(Arrays.asList("adminServer", "server1"));
        domain.setClusters(new ClustersType());
        domain.getClusters().getCluster().add(cluster);

        assertSame(domain, Utils.read(domain, QueryFactory.getDomain()));
        ServerType server1 = domain.getServers().getServer().get(1);
        assertSame(server1, Utils.read(domain, QueryFactory.getServer("server1")));
        assertEquals("node1", Utils.read(domain, QueryFactory.getServerNodeName("server1")));
        // A query read from a bean starts with _this_, and the {? name == 'base' } segment filters
        // the listener list down to the entry named base.
        assertEquals(9936, ((ListenerType) Utils.read(server1, "_this_.listeners.listener.{? name == 'base' }")).getListenPort().intValue());
        // QueryFactory.DESCRIPTION is a bare property name, so a leading dot is prepended to make
        // it a query from the domain root.
        assertEquals(domain.getDescription(), Utils.read(domain, "." + QueryFactory.DESCRIPTION));
        assertEquals("server1", Utils.read(domain, QueryFactory.getClusterServer("c1", "server1")));
        assertEquals("SYSTEM_DOMAIN", Utils.read(domain, QueryFactory.getSecurityDomainListQuery() + ".{? name == 'SYSTEM_DOMAIN' }.name"));

        // A missing server, a server with no GMS section and a domain with no heartbeat port all
        // read as null rather than throwing.
        assertNull(Utils.read(domain, QueryFactory.getServer("server2")));
        assertNull(Utils.read(domain, QueryFactory.getServerGms("server1")));
        assertNull(Utils.read(domain, QueryFactory.getDomainGroupCommunicationInfo() + ".heartbeatPort"));
        // A path segment that is not a property of the bean throws IllegalArgumentException,
        // unlike a property whose value is absent.
        assertThrows(IllegalArgumentException.class, () -> Utils.read(domain, "servers.servr"));
        // Split drops the leading dot and keeps the filter segment whole, even though 'a.b' inside
        // it contains a dot, giving four parts.
        assertArrayEquals(new String[] {"servers", "server", "{? name == 'a.b' }", "listeners"},
                Utils.split(".servers.server.{? name == 'a.b' }.listeners"));
    }

    /** Every sub-query the observers track names a property of the bean it is read from. */
    @Test
    void trackedSubQueriesArePropertiesOfTheModel() throws Exception {
        // Each row pairs a bean with its sub-query array; TP_SUBS is checked against both the
        // system pool type and the dedicated pool type.
        Object[][] beans = {{sampleDomain(), QueryFactory.DOMAIN_SUBS}, {new ClusterType(), QueryFactory.CLUSTER_SUBS},
                {new ServerType(), QueryFactory.SERVER_SUBS}, {new TmConfigType(), QueryFactory.TM_SUBS},
                {new SystemThreadPoolType(), QueryFactory.TP_SUBS}, {new DedicatedPoolType(), QueryFactory.TP_SUBS},
                {new StuckThreadHandlingType(), QueryFactory.STUCK_THREAD_HANDLING_SUBS},
                {new ThreadPoolingType(), QueryFactory.DED_TP_SUBS}, {new SystemLoggingType(), QueryFactory.SYSTEM_LOGGING_SUBS},
                {new FileHandlerType(), QueryFactory.FILE_HANDLER_SUBS},
                {new GroupCommunicationInfoType(), QueryFactory.GROUP_COMMUNICATION_INFO_SUBS}};
        for (Object[] bean : beans) {
            for (String query : (String[]) bean[1]) {
                // There is no assertion here: a pass means read threw for no sub-query, even
                // though most values on fresh beans are null.
                Utils.read(bean[0], query);
            }
        }
    }
}
