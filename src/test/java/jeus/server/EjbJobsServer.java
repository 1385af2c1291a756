package jeus.server;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.server.identity.JeusEngineType;
import jeus.ejb.EJBEngine;
import jeus.deploy.deployer.EJBModuleDeployerFactory;
import jeus.launcher.Launcher;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.admin.DomainAdminServer;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.util.console.ServerOptionParser;
import jeus.util.logging.JeusLogger;

/**
 * The server process of the job tests: boots as Server.main does, but with the EJB engine left
 * out of the boot's engine list, then starts the engine behind its edition check
 * (EJBEngine.startEngine, as EJBEngine.createEngine would after it). Then it runs the static
 * run(Server, ServerOptionParser) of the class named by jobs.run, or else the EJB jobs: deploys
 * the EJB jar given as the property jobs.jar and prints what each job answers as "JOB
 * name=value"; after "JOB ready" it waits for its input to end before it undeploys the jar.
 */
public class EjbJobsServer {
	public static void main(String[] args) throws Throwable {
		try {
			ServerOptionParser options = new ServerOptionParser();
			options.checkArgumentsAndSetValues(args);
			Server server = boot(options);
			String run = System.getProperty("jobs.run");
			if (run == null)
				ejbJobs(server);
			else
				Class.forName(run).getMethod("run", Server.class, ServerOptionParser.class).invoke(null, server, options);
		} catch (Throwable t) {
			if (t instanceof InvocationTargetException)
				t = t.getCause();
			t.printStackTrace(System.out);
		}
		System.exit(0);
	}

	/**
	 * Boots the server as Server.main does, a DAS unless jobs.admin is false, with the EJB engine
	 * left out of the engine list and then started behind its edition check; logs the boot user in.
	 */
	public static Server boot(ServerOptionParser options) throws Exception {
		boolean admin = !"false".equals(System.getProperty("jobs.admin"));
		Launcher.initializeLogger(options.getServerName());
		Server.logger = (JeusLogger) JeusLogger.getLogger("jeus");
		Server.domainLogger = (JeusLogger) JeusLogger.getLogger("jeus.domain");
		ServerContext context = Server.createServerRuntimeContext(options, admin);
		context.setIndependentServerMode(options.isIndependentServerMode());
		callServer("initializeSystemThreadPoolFacotry");
		Server server = admin ? new DomainAdminServer(context) : new Server(context);
		server.init();
		callServer("initializeClassLoader", context.currentDomain());
		JEUSConfigurationRoot.getInstance().getServerDescriptor().getEngineTypeList().remove(JeusEngineType.EJB);
		server.start(options);
		Method start = EJBEngine.class.getDeclaredMethod("startEngine", String[].class);
		start.setAccessible(true);
		start.invoke(null, (Object) new String[] { server.getServerName() + "_EJB" });
		DeploymentAdministrator.getInstance().setEjbModuleDeployerFactory(new EJBModuleDeployerFactory());
		SecurityCommonService.loginWithRuntimeException(Subject.makeSubject("SYSTEM_DOMAIN", options.getUsername(),
				options.getPassword()));
		return server;
	}

	/** Deploys the archive to this server as the DAS deploys an application to itself. */
	public static ApplicationDeploymentDescription deploy(Server server, String name, File archive, JeusModuleType type)
			throws Exception {
		ApplicationDeploymentDescription dd = new ApplicationDeploymentDescription();
		dd.setApplicationId(name);
		dd.setApplicationName(name);
		dd.setDASApplicationPath(archive.getAbsolutePath());
		dd.setApplicationPath(archive.getAbsolutePath());
		dd.setApplicationType(type);
		dd.setServerNames(Collections.singleton(server.getServerName()));
		DeploymentAdministrator.getInstance().deploy(dd);
		return dd;
	}

	/** The EJB jobs: deploys the jar given as jobs.jar and prints what each bean answers. */
	private static void ejbJobs(Server server) throws Exception {
		ApplicationDeploymentDescription dd = deploy(server, "jobs", new File(System.getProperty("jobs.jar")),
				JeusModuleType.EJB);
		InitialContext ic = new InitialContext();
		Object greeter = ic.lookup("java:global/jobs/GreeterBean!jeus.ejb.jobs.Greeter");
		job("stateless", greeter, "greet", "ejb");
		Object remote = ic.lookup("java:global/jobs/GreeterBean!jeus.ejb.jobs.RemoteGreeter");
		System.out.println("JOB handler=" + Proxy.getInvocationHandler(remote).getClass().getName());
		job("remote", remote, "greet", "ejb");
		Object cart = ic.lookup("java:global/jobs/CartBean!jeus.ejb.jobs.Cart");
		job("stateful", cart, "add", "a");
		job("stateful", cart, "add", "b");
		job("stateful", ic.lookup("java:global/jobs/CartBean!jeus.ejb.jobs.Cart"), "add", "c");
		Object counter = ic.lookup("java:global/jobs/CounterBean!jeus.ejb.jobs.CounterBean");
		job("startup", counter, "created");
		job("singleton", counter, "next");
		job("singleton", ic.lookup("java:global/jobs/CounterBean"), "next");
		job("environment", greeter, "environment");
		job("rollback", greeter, "fail");
		job("rollback", greeter, "lastStatus");
		job("refused", greeter, "secret");
		Object future = call(greeter, "later", "x");
		job("async", future, "get");
		Thread.sleep(2500);
		job("timer", counter, "ticks");
		System.out.println("JOB ready");
		System.in.read();
		DeploymentAdministrator.getInstance().undeploy(dd);
		try {
			ic.lookup("java:global/jobs/CartBean!jeus.ejb.jobs.Cart");
		} catch (NameNotFoundException e) {
			System.out.println("JOB undeployed");
		}
	}

	public static Object call(Object target, String method, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length)
				return m.invoke(target, args);
		}
		throw new NoSuchMethodException(method);
	}

	/** Prints "JOB name=answer", or the class and message of what the call throws. */
	public static void job(String name, Object target, String method, Object... args) {
		String answer;
		try {
			answer = String.valueOf(call(target, method, args));
		} catch (Throwable t) {
			if (t instanceof InvocationTargetException)
				t = t.getCause();
			t.printStackTrace(System.out);
			answer = t.getClass().getName();
		}
		System.out.println("JOB " + name + "=" + answer);
	}

	/** Waits (at most 20 s) until at least that many sessions of the server are passivated; answers how many are. */
	public static int passivated(int atLeast) throws InterruptedException {
		File dir = new File(JeusEnvironment.currentServerContext().getSessionDirPath());
		for (int i = 0; i < 100 && sessions(dir) < atLeast; i++)
			Thread.sleep(200);
		return sessions(dir);
	}

	/** The passivated sessions under the directory. */
	private static int sessions(File dir) {
		int n = 0;
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files)
			n += f.isDirectory() ? sessions(f) : f.getName().endsWith(".ses") ? 1 : 0;
		return n;
	}

	/** Runs one of the private static steps of Server.main. */
	private static void callServer(String name, Object... args) throws Exception {
		for (Method m : Server.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				m.invoke(null, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}
}
