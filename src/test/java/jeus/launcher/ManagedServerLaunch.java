package jeus.launcher;

import jeus.server.DomainContext;
import jeus.server.JeusEnvironment;
import jeus.service.descriptor.JEUSDomainDescriptorFile;
import jeus.util.file.ConfigFile;

/**
 * What ManagedServerLauncher.start does after the licence check, up to the command it spawns (as
 * LauncherTest.main does for the DAS): the configuration is downloaded from the DAS of -dasurl, or
 * the local one is checked and the server starts independent. Prints the command on one line.
 */
public class ManagedServerLaunch {
	public static void main(String[] args) throws Exception {
		ManagedServerLauncher launcher = new ManagedServerLauncher();
		LauncherOptionParser options = new LauncherOptionParser();
		options.setManagedServer(true);
		if (!options.checkArgumentsAndSetValues(args))
			return;
		launcher.serverName = options.getServerName();
		launcher.launcherContext = new LauncherContextImpl();
		DomainContext domain = launcher.launcherContext.createDomainContext(null, null);
		JeusEnvironment.init(launcher.launcherContext, JeusEnvironment.ContextType.LauncherContext);
		launcher.domainName = domain.getName();
		options.addServerArg("domain", launcher.domainName);
		launcher.domainTypeMaker = new JEUSDomainDescriptorFile(new ConfigFile(domain.getConfigDirPath(), true));
		Launcher.initializeLogger("launcher");
		options.addServerArg("u", options.getUsername());
		options.addServerArg("p", options.getPassword());
		launcher.readDescriptor(options);
		launcher.des.setServerInfo(launcher.serverName);
		launcher.launcherContext.setServerName(launcher.serverName);
		if (launcher.launcherContext.isIndependentMode())
			options.addServerOption("independent");
		ServerProcessCommandBuilder builder = new ServerProcessCommandBuilder(launcher.domainName, launcher.isAdminServer());
		builder.build(launcher.des).addAll(options.getServerArgs());
		System.out.println("COMMAND\t" + String.join("\t", builder.getCommandArray()));
	}
}
