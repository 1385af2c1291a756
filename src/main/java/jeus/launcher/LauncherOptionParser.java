package jeus.launcher;

import java.util.ArrayList;
import java.util.List;

import jeus.util.console.ServerOptionParser;
import jeus.util.message.JeusMessageBundles;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class LauncherOptionParser extends ServerOptionParser {
	
	/**
	 * Constant representing option name of DAS Url
	 */
	private static final String OPTION_NAME_DAS_URL = "dasurl";
	
	/**
	 * Constant representing option name of Cache Login
	 */
	private static final String OPTION_NAME_CACHELOGIN = "cachelogin";
	
	/**
	 * Constant representing option name of verbose
	 */
	private static final String OPTION_NAME_VERBOSE = "verbose";
	
	/**
	 * Constant representing option name of file (for password)
	 */
	private static final String OPTION_NAME_FILE = "f";
	
	/**
	 * List of arguments that will be passed to the JEUS Server process
	 */
	private ArrayList<String> serverArgs = new ArrayList<String>();
	
	/**
	 * Represents dasurl
	 */
	private String dasUrl = null;
	
	/**
	 * Represents cache login specified
	 */
	private boolean isCacheLogin = false;
	
	/**
	 * Represents filename containing password
	 */
	private String filename= null;
	
	/**
	 * represents verbose option is set
	 */
	private boolean isSetVerbose = false;

	@Override
	public Options getOptions() {
		Options options = super.getOptions();

		if(isManagedServer()) {
			// OptionBuilder keeps its settings in static state until create() consumes them, so
			// these calls must stay directly before create() and never be interleaved with
			// building another option.
			OptionBuilder.withArgName("das-url");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("das url");
			Option	domain = OptionBuilder.create(OPTION_NAME_DAS_URL);
			options.addOption(domain);
		}
		

		OptionBuilder.withArgName("file-path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("the password file path which has username and password");
		
		Option filename = OptionBuilder.create(OPTION_NAME_FILE);
		options.addOption(filename);
		
		options.addOption(OPTION_NAME_CACHELOGIN, false, "remember username and password for specific(or default) domain. further starting of JEUS Server contained in that domain need not username and password until logout via jeusadmin");
		
		return options;
	}
	
	@Override
	public boolean checkArgumentsAndSetValues(String[] args) {
		
		CommandLine launcherCLI = null;
		try {
			launcherCLI = super.parseCommandLine(args);
			
		} catch (ParseException e) {
			
			String errMessage = JeusMessageBundles.getMessage(JeusMessage_Launcher._3);
			
			System.out.println(errMessage + e.getMessage());
			
			return false;
		}
		
		// Any argument left unparsed is an error. List.toString gives "[a, b]" and the substring
		// strips the brackets, so the message shows "a, b".
		List<String> remains = launcherCLI.getArgList();
		if(remains.size() > 0) {
			String arguments = remains.toString();
			System.out.println(JeusMessageBundles.getMessage(JeusMessage_Launcher._5) + arguments.substring(1, arguments.length() - 1));
			return false;
		}
		
		// Help prints usage under the script name for this kind of server and stops the launch by
		// returning false.
		if(launcherCLI.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			
			String console = isManagedServer() ? "startManagedServer" : "startDomainAdminServer";
			
			formatter.printHelp(console , getOptions());
			return false;
		}

		// A managed server cannot start without -server; the admin server has no such requirement
		// here.
		if(isManagedServer() && !launcherCLI.hasOption("server")) {
			System.out.println(JeusMessageBundles.getMessage(JeusMessage_Launcher._4));
			return false;
		}
		
		isSetVerbose = launcherCLI.hasOption(OPTION_NAME_VERBOSE);
		
		// Rebuilds the arguments for the server process from the raw args. dasurl and -f are
		// skipped together with the value that follows each. cachelogin is dropped. Everything
		// else is forwarded unchanged and in order.
		for(int i = 0 ; i < args.length ; i++) {
			
			if( args[i].endsWith(OPTION_NAME_DAS_URL) || args[i].equals("-"+OPTION_NAME_FILE) ) {
				i++;
				continue;
			} 
			
			if(args[i].endsWith(OPTION_NAME_CACHELOGIN)) {
				continue;
			}
			
			//simple pass in
			serverArgs.add(args[i]);
		}
		
		return true;
	}

	@Override
	public void setValues(CommandLine cli) {
		super.setValues(cli);
		
		isCacheLogin = cli.hasOption(OPTION_NAME_CACHELOGIN);
		
		if(cli.hasOption(OPTION_NAME_FILE)) {
			filename = cli.getOptionValue(OPTION_NAME_FILE);
		}
		
		if(cli.hasOption(OPTION_NAME_DAS_URL)) {
			dasUrl = cli.getOptionValue(OPTION_NAME_DAS_URL);
		}
	}

	
	public String getDasUrl() {
		return dasUrl;
	}


	public boolean isCacheLogin() {
		return isCacheLogin;
	}


	public String getFilename() {
		return filename;
	}


	public boolean isSetVerbose() {
		return isSetVerbose;
	}


	/**
	 * <p>
	 * Add pair of option and argument which will bee delivered to the JEUS Sever process
	 * </p>
	 * 
	 * @param option	option
	 * @param arg		argument
	 */
	public void addServerArg(String option, String arg) {
		// Only the option string is checked, so a second call for the same option keeps the first
		// value and ignores the new one.
		String fullOption = "-" + option;
		if(!serverArgs.contains(fullOption)) {
			serverArgs.add(fullOption);
			serverArgs.add(arg);
		}
	}

	/**
	 * <p>
	 * Add option which will be delivered to the JEUS Server process (without argument)
	 * </p>
	 * 
	 * @param option option
	 */
	public void addServerOption(String option) {
		// There is no duplicate check here, unlike addServerArg.
		serverArgs.add("-" + option);
	}
	
	/**
	 * <p>
	 * Get arguments which will bee delivered to the JEUS Sever process
	 * </p>
	 * 
	 * @return arguments which will bee delivered to the JEUS Sever process
	 */
	public ArrayList<String> getServerArgs() {
		// Returns the live list, so any change made by a caller affects what is passed on.
		return serverArgs;
	}
	
}
