package jeus.server.filetransfer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.naming.InitialContext;

import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.DeploymentResult;
import jeus.server.EjbJobsServer;
import jeus.server.Server;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.config.ConfigurationUtility;
import jeus.server.config.ConfigurationChange;
import jeus.server.config.ListenersObserver;
import jeus.server.config.SystemThreadPoolTypeObserver;
import jeus.server.service.internal.ConfigurationManager;
import jeus.server.service.internal.ConfigurationType;
import jeus.server.service.internal.DomainApplicationManagementService;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.ManagedThreadPoolImpl;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.console.ServerOptionParser;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * The server side of the file transfer jobs (run by jeus.server.EjbJobsServer after the boot): after
 * "JOB ready" it reads commands from its input. "activate" locks, edits and activates the domain
 * three times through the ConfigurationManager (the system pool's max and a listener added; the
 * queue size; the listener removed) and prints what domain.xml and the running server hold after
 * each, then the descriptions of the configuration history; "deploy target archive" deploys the EJB jar to the target server; "call name method arg"
 * calls the bean found under the name.
 */
public class FileTransferJobs {
	public static void run(Server server, ServerOptionParser options) throws Exception {
		System.out.println("JOB ready");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.split(" ");
			try {
				if (words[0].equals("activate"))
					activate(server.getServerName(), Integer.parseInt(words[1]));
				else if (words[0].equals("deploy"))
					deploy(words[1], new File(words[2]));
				else if (words[0].equals("call"))
					EjbJobsServer.job("call", new InitialContext().lookup(words[1]), words[2], words[3]);
			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
			System.out.println("JOB done " + words[0]);
		}
	}

	private static void activate(String serverName, int extraPort) throws Exception {
		String pool = new SystemThreadPoolTypeObserver().getQuery();
		String listeners = new ListenersObserver(serverName).getQuery();

		edit(serverName, extraPort, Arrays.asList(pool, listeners), domain -> {
			server(domain, serverName).getSystemThreadPool().setMax(45);
			ListenerType extra = new ListenerType();
			extra.setName("extra");
			extra.setListenPort(extraPort);
			extra.setListenAddress("127.0.0.1");
			server(domain, serverName).getListeners().getListener().add(extra);
		});
		edit(serverName, extraPort, Collections.singletonList(pool),
				domain -> server(domain, serverName).getSystemThreadPool().setQueueSize(2048));
		edit(serverName, extraPort, Collections.singletonList(listeners),
				domain -> server(domain, serverName).getListeners().getListener().removeIf(l -> l.getName().equals("extra")));
		System.out.println("JOB history=" + ConfigurationManager.getInstance().getDomainConfigurationHistory().values());
	}

	private static int activations;

	/** One lock, edit, save and activate, each with its own description; prints the results and what the server holds then. */
	private static void edit(String serverName, int extraPort, List<String> changes, Consumer<DomainType> edit) throws Exception {
		ConfigurationManager manager = ConfigurationManager.getInstance();
		manager.tryLock();
		DomainType domain = (DomainType) manager.getEditingDomainType();
		domain.setDescription("activation " + ++activations);
		edit.accept(domain);
		manager.saveDomainType(domain, changes);
		Map<ConfigurationType, ConfigurationChange> results = manager.activate();
		System.out.println("JOB results=" + results);
		String xml = new String(Files.readAllBytes(new File(ConfigurationUtility.getRuntimeXmlPath(ConfigurationType.DOMAIN_TYPE)).toPath()), "UTF-8");
		ServerType inMemory = server((DomainType) manager.getXmlDomainType(), serverName);
		System.out.println("JOB xml max=" + xml.contains("<max>45</max>") + " queue=" + xml.contains("<queue-size>2048</queue-size>")
				+ " extra=" + xml.contains("<name>extra</name>"));
		System.out.println("JOB held max=" + inMemory.getSystemThreadPool().getMax() + " queue=" + inMemory.getSystemThreadPool().getQueueSize()
				+ " extra=" + inMemory.getListeners().getListener().stream().anyMatch(l -> l.getName().equals("extra")));
		System.out.println("JOB running max=" + ((ManagedThreadPoolImpl) ManagedThreadPoolFactory.getSystemManagedThreadPool()).getMaximumPoolSize()
				+ " extra=" + (UnifiedTransportServer.getUnifiedTransportServer("extra") != null) + " listening=" + listening(extraPort));
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static ServerType server(DomainType domain, String name) {
		for (ServerType s : domain.getServers().getServer()) {
			if (s.getName().equals(name))
				return s;
		}
		throw new IllegalArgumentException(name);
	}

	/** Deploys the EJB jar to the target server once the DAS sees it running. */
	private static void deploy(String target, File archive) throws InterruptedException {
		for (int i = 0; i < 120 && !ManagedServerManager.isRunning(target); i++)
			Thread.sleep(500);
		ApplicationDeploymentDescription dd = new ApplicationDeploymentDescription();
		dd.setApplicationPath(archive.getAbsolutePath());
		dd.setApplicationType(JeusModuleType.EJB);
		dd.setServerNames(Collections.singleton(target));
		DeploymentResult result = DomainApplicationManagementService.getInstance().deploy(null, dd);
		System.out.println("JOB deployed=" + result.isSuccessful() + " " + result.getMessage() + " " + result.getFailedTargetResult());
	}
}
