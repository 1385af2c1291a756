package jeus.util.console;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The options of a server process, which its launchers take too and pass on: -domain, -server,
 * -u, -p, -verbose, -standby, -force, -independent, -rollingpatch and -h. Subclasses add their
 * own options in getOptions and read them in setValues.
 */
public class ServerOptionParser {
	private boolean managedServer;
	private String domainName;
	private String serverName;
	private String username;
	private String password;
	private boolean verbose;
	private boolean standby;
	private boolean startForce;
	private boolean independentServerMode;
	private boolean rollingPatch;

	public Options getOptions() {
		Options options = new Options();
		options.addOption("domain", true, "the domain name (the only domain under JEUS_HOME/domains when omitted)");
		options.addOption("server", true, "the server name");
		options.addOption("u", true, "the user name");
		options.addOption("p", true, "the password");
		options.addOption("verbose", false, "keep printing the server's output on the console");
		options.addOption("standby", false, "stop in STANDBY instead of going on to RUNNING");
		options.addOption("force", false, "go on to RUNNING even if applications fail to distribute");
		options.addOption("independent", false, "run without the Domain Administration Server");
		options.addOption("rollingpatch", false, "start as part of a rolling patch");
		options.addOption("h", false, "print this help");
		return options;
	}

	/**
	 * Parses the arguments against getOptions and sets the values from them.
	 */
	public CommandLine parseCommandLine(String[] args) throws ParseException {
		CommandLine cli = new DefaultParser().parse(getOptions(), args);
		setValues(cli);
		return cli;
	}

	public void setValues(CommandLine cli) {
		domainName = cli.getOptionValue("domain");
		serverName = cli.getOptionValue("server");
		username = cli.getOptionValue("u");
		password = cli.getOptionValue("p");
		verbose = cli.hasOption("verbose");
		standby = cli.hasOption("standby");
		startForce = cli.hasOption("force");
		independentServerMode = cli.hasOption("independent");
		rollingPatch = cli.hasOption("rollingpatch");
	}

	/**
	 * Returns false, after printing why, when the arguments do not parse.
	 */
	public boolean checkArgumentsAndSetValues(String[] args) {
		try {
			parseCommandLine(args);
			return true;
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			return false;
		}
	}

	public boolean isManagedServer() {
		return managedServer;
	}

	public void setManagedServer(boolean managedServer) {
		this.managedServer = managedServer;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getServerName() {
		return serverName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public boolean isStandby() {
		return standby;
	}

	public boolean isStartForce() {
		return startForce;
	}

	public boolean isIndependentServerMode() {
		return independentServerMode;
	}

	public boolean isRollingPatch() {
		return rollingPatch;
	}
}
