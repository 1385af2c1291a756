package jeus.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import jeus.security.util.EncryptionUtil;
import jeus.server.JeusEnvironment;
import jeus.server.ServerBootstrapper;
import jeus.server.admin.DomainAdminServerBootstrapper;
import jeus.util.JeusBootstrapProperties;
import jeus.util.QuotedStringTokenizer;
import jeus.util.StringUtil;
import jeus.util.logging.FileRotator;
import jeus.util.message.JeusMessageBundles;
import jeus.util.properties.JeusPropertyValues;
import jeus.util.properties.JeusServerProperties;

/**
 * <p>
 * Utility class which builds(composes) the command of the JEUS Sever process.
 * </p>
 */
public class ServerProcessCommandBuilder {

	private static final String fs = File.separator;
	private static final String clsp = File.pathSeparator;
	private final String domainName;
	private final boolean isAdminServer;

	private List<String> cmds = new ArrayList<String>(50);

	private boolean isNativeThread = false;
	private boolean isServerJVM = true;
	private boolean isOldJVM = false;
	private boolean isNTService = false;


	/**
	 * The prefixes come from the comma-separated REPLICATE_SYSTEM_PROPERTIES value, with "jeus."
	 * as the fallback array.
	 */
	static final String[] REPLICATE_PROPERTY_PREFIXS = 
		StringUtil.makeArrayFromCommaString(JeusServerProperties.REPLICATE_SYSTEM_PROPERTIES, 
				new String[] { "jeus." });

	/**
	 * 20 * 1024 = 20480 is the size limit handed to the thread dump file rotator.
	 */
	private static final int APROXIMATE_THREAD_DUMP = 20 * 1024;

	private static final String LOG_FILE_PREFIX = "-XX:LogFile=";

	/**
	 * The spaces are deliberate: this goes through addAll(String), which splits it into three JVM
	 * options.
	 */
	private static final String THREAD_DUMP_ON_FILE_PREFIX = "-XX:+UnlockDiagnosticVMOptions -XX:+LogVMOutput -XX:LogFile=";
	/**
	 * <p>
	 * Construct a ServerProcessCommandBuilder object.
	 * </p>
	 * 
	 * @param domainName domainName
	 * @param isAdminServer is that server's DAS?
	 */
	public ServerProcessCommandBuilder(String domainName, boolean isAdminServer) {
		this.domainName = domainName;
		this.isAdminServer = isAdminServer;

		// "old" adds neither -server nor -classic. "hotspot" keeps -server, and any other value
		// switches to -classic.
		final String jvmType = JeusServerProperties.JVM_VERSION;
		if (jvmType.equals("old"))
			isOldJVM = true;
		// serverJVM is true by default
		else if (!jvmType.equals("hotspot")) {
			isServerJVM = false;
		}

		isNativeThread = JeusServerProperties.JVM_NATIVE;
		isNTService = JeusServerProperties.JVM_NT_SERVICE;
	}
	
	/**
	 * <p>
	 * Build a java process command (the launcher launches JEUS Server with this command.)
	 * </p>
	 * 
	 * @param launcherDescriptor it contains launcher specific properties
	 * @return this builder
	 */
	public ServerProcessCommandBuilder build(LauncherDescriptor launcherDescriptor) {
		try {
			final String javaHome = System.getProperty("java.home");
			final String jeusHome = JeusBootstrapProperties.JEUS_HOME;
			final String serverName = launcherDescriptor.getServerName();
			final String libSystemDir = jeusHome + fs + "lib" + fs + "system";

			// Cleared so that calling build again does not append a second command.
			cmds.clear();
			
			// A command configured to run before java is split on whitespace and placed ahead of
			// the executable.
			String precedingCommand = launcherDescriptor.getPrecedingCommand();

			if (precedingCommand != null && !precedingCommand.isEmpty()) 
				addAll(precedingCommand);
			

			add(javaHome + fs + "bin" + fs + "java");

			// A bare -D puts the server name on the process command line as a property without a
			// value.
			add("-D" + serverName);

			if( !launcherDescriptor.isProductionMode() && JeusLauncherProperties.USE_HOT_SWAP_AGENT) { 
				add(	"-javaagent:" + libSystemDir + fs + "jeus-hotswap.jar");
			}

			List<String> jvmOptionList = launcherDescriptor.getJvmOptionList();
			
			for(String jvmOption:jvmOptionList){
				// The user's library path is extended with the launcher's own java.library.path,
				// or with lib/system when that is unset. On Unix, "-Djava.library.path=/opt/a"
				// becomes "-Djava.library.path=/opt/a:<launcher path>".
				if(jvmOption.startsWith("-Djava.library.path")){
					String value = System.getProperty("java.library.path");
					
					String newJvmOption;
					if (value != null) {
						newJvmOption = jvmOption + clsp + value;
					} else {
						newJvmOption = jvmOption + clsp + libSystemDir;
					}
					
					// The list is modified inside a for-each, so the break right after is required
					// to avoid ConcurrentModificationException. The rewritten option moves to the
					// end of the list.
					jvmOptionList.remove(jvmOption);
					jvmOptionList.add(newJvmOption);
					break;
				}
			}
			
			addAll(jvmOptionList);

			if (!isOldJVM) {
				if (isServerJVM) {
					add("-server");
				}
				else {
					add("-classic");
				}
			}
			
			if (isNativeThread)
				add("-native");
			
			if (isNTService)
				add("-Xrs");
			
			// 64 bit os option
			String is64bits = JeusLauncherProperties.VM_BITS;
			if (is64bits != null && is64bits.equals("64")) {
				add("-d64");
			}

			// -Xbootclasspath/p: (gone in JDK 9, where group membership needs java.io opened instead)
			if (JeusBootstrapProperties.JAVA_VERSION < 9)
				add("-Xbootclasspath/p:" + libSystemDir + fs + "extension.jar");
			else {
				add("--add-opens=java.base/java.io=ALL-UNNAMED");
				// and Weld defines its CDI proxy classes through ClassLoader.defineClass
				add("--add-opens=java.base/java.lang=ALL-UNNAMED");
			}
			
			// -classpath and its value must be consecutive elements. bootstrap.jar always comes
			// first, e.g. ".../lib/system/bootstrap.jar:/extra/app.jar".
			add("-classpath");
			
			String classpath = libSystemDir + fs + "bootstrap.jar";

			String AppCLclassPath = launcherDescriptor.getBootClassloaderAppendClassPath();
			if (AppCLclassPath != null) {
				classpath += clsp + AppCLclassPath;
			}

			add(classpath);

			String path;
			path = launcherDescriptor.getJeusClassloaderAppendClassPath();
			if (path != null && path.length() > 0) {
				addProperty("jeus.classloader.append.class.path", path);
			}

			path = launcherDescriptor.getJeusClassloaderAppendDirs();
			if (path != null && path.length() > 0) {
				addProperty("jeus.classloader.append.dirs", path);
			}

			//policy file of the domain
			addProperty("java.security.policy", jeusHome + fs + "domains" + fs + domainName + fs + "config" + fs
					+ "security" + fs + "policy");

			for (int i = 0; i < JeusPropertyValues.propertiesForContainer.length; i++) {
				final String property = JeusPropertyValues.propertiesForContainer[i];

				// A container property the user already set through any -D<name> prefix is left as
				// given. Otherwise the launcher's own value is copied, if it has one.
				if (!containStartWith("-D" + property)) {
					final String value = System.getProperty(property);
					if (value != null)
						addProperty(property, value);
				}
			}

			//replicates system properties having the configured prefixes
			Properties properties = System.getProperties();
			Enumeration<?> e = properties.propertyNames();
			while (e.hasMoreElements()) {
				final String property = (String) e.nextElement();
				// Here an exact "-D<name>" element or a "-D<name>=" element counts as already present.
				if (StringUtil.isStartWith(property, REPLICATE_PROPERTY_PREFIXS) && !containEquals("-D" + property)
						&& !containStartWith("-D" + property + "=")) {
					final String value = System.getProperty(property);
					if (value != null)
						addProperty(property, value);
				}
			}

			addProperty("jeus.domain.name", domainName);
			addProperty("java.util.logging.manager", "jeus.util.logging.JeusLogManager");

			//JNDI settings for JNS
			addProperty("java.naming.factory.initial", "jeus.jndi.JNSContextFactory");
			addProperty("java.naming.factory.url.pkgs", "jeus.jndi.jns.url");

			boolean isProtectMode = false;
			// Protect mode is on whenever a secret-key password is available to the launcher.
			if (EncryptionUtil.getPasswordForSecretKey() != null)
				isProtectMode = true;
			addProperty("jeus.server.protectmode", String.valueOf(isProtectMode));

			// adds thread dump option on file 
			String jvmType = JeusServerProperties.JVM_VERSION;
			// Thread dump logging options are added only for the hotspot JVM type, and only when
			// JVM logging is not disabled.
			if(jvmType.equals("hotspot") && !JeusServerProperties.NO_LOGGING_JVM) {
				addThreadDumpOnFileOption(launcherDescriptor);
			}

			// Profile options and the main class go last, because anything after the main class
			// would be read as an application argument.
			addAll(launcherDescriptor.getProfileClassOptionName());

			if(isAdminServer) {
				add(DomainAdminServerBootstrapper.class.getName());
			} else {
				add(ServerBootstrapper.class.getName());
			}

			return this;
		} catch (Throwable ex) {
			// Any failure, including an Error, is rewrapped as a RuntimeException carrying the
			// launcher message.
			throw new RuntimeException(JeusMessageBundles.getMessage(JeusMessage_Launcher._1), ex);
		}
	}
	
	/**
	 * <p>
	 * adds jvm option about logging vm output (thread dump) on file.
	 * </p>
	 * 
	 * @param launcherDescriptor it contains launcher specific properties
	 */
	private void addThreadDumpOnFileOption(LauncherDescriptor launcherDescriptor) throws Exception {
		//get default log directory
		String logDir = JeusEnvironment.currentLauncherContext().getServerLogDirPath();
		
		//if log directory doesn't exist, make it.
		File logDirFile = new File(logDir);
		// Created up front because the rotator below uses this directory as its rotation target.
		if (!logDirFile.exists()) {
			logDirFile.mkdirs();
		}
		
		//if having option of "-XX:LogFile=[target]" in the command, it is used as thread dump target.
		String userConfigLogFile = getStartWithPrefix(LOG_FILE_PREFIX);
		
		//if there is no option of "-XX:LogFile=[target]", set default target(jvm.log) in default log directory
		String threadDumpFileName = null;
		// A -XX:LogFile= already in the command wins. Otherwise jvm.log goes into a per-server
		// subdirectory of the log home, or, when no log home is set, directly into the server log
		// directory.
		if (userConfigLogFile == null) {
			String logHomeDir = launcherDescriptor.getLogHome();
			if(logHomeDir == null) {
				threadDumpFileName = logDir + fs + "jvm.log";
			} else {
				//if logHomeDir is specified, set target on that.
				File f = new File(logHomeDir);
				threadDumpFileName = f.getAbsolutePath() + fs + launcherDescriptor.getServerName() + fs + "jvm.log";
				File dumpDir = new File(threadDumpFileName);
				if (!dumpDir.getParentFile().exists()) {
					dumpDir.getParentFile().mkdirs();
				}
			} 
		} else {
			// Strips the prefix to leave the path, so "-XX:LogFile=/tmp/j.log" yields
			// "/tmp/j.log".
			threadDumpFileName = userConfigLogFile.substring(LOG_FILE_PREFIX.length());
		}
		
		//create new instance of file rotator for thread dump file
		FileRotator.FileRotatorBuilder builder = new FileRotator.FileRotatorBuilder();
		// The previous dump file is rotated by size before the new JVM starts writing to the same
		// name.
		FileRotator fileRotator = builder.fileName(threadDumpFileName).rotationDir(logDir).rotationType(FileRotator.FileRotationType.SIZE)
				.validOption(APROXIMATE_THREAD_DUMP).isLogFile(true).build();
		//rotates the existing thread dump file
		try {
			fileRotator.generate(Calendar.getInstance());
		} catch (IllegalStateException e) {
			// a dump file that cannot be rotated does not stop the start
		}
		
		//add option to java command line.
		String threadDumpOnFileOption = THREAD_DUMP_ON_FILE_PREFIX + threadDumpFileName;
		addAll(threadDumpOnFileOption);
	}

	/**
	 * <p>
	 * add given name to the JVM cmds.
	 * </p>
	 * 
	 * @param name	
	 */
	public void add(String name) {
		// Added as a single element without splitting, unlike addAll(String).
		cmds.add(name);
	}
	
	/**
	 * <p>
	 * add tokenized strings of the list to the cmds.
	 * </p>
	 * 
	 * @param strList string list.
	 */
	public void addAll(List<String> strList){
		List<String> tokenizedArguments = new ArrayList<String>();
		for(String combinedArgs:strList){
			tokenizedArguments.addAll(tokenize(combinedArgs));
		}
		cmds.addAll(tokenizedArguments);
	}
	
	/**
	 * <p>
	 * add tokenized string array to the cmds.
	 * </p>
	 * 
	 * @param string string which should be separated.
	 */
	public void addAll(String string){
		cmds.addAll(tokenize(string));
	}
	
	/**
	 * <p>
	 * add string array to the cmds.
	 * </p>
	 * 
	 * @param strs string array
	 */
	public void addAll(String[] strs) {
		// Array elements are added verbatim, without tokenizing.
		for (int i = 0; i < strs.length; i++) {
			cmds.add(strs[i]);
		}
	}

	/**
	 * <p>
	 * add property(String) to the cmds.
	 * </p>
	 * 
	 * @param key property name
	 * @param value property value
	 */
	public void addProperty(String key, String value) {
		cmds.add("-D" + key + "=" + value);
	}

	/**
	 * <p>
	 * Return whether the strs contains equals given str to the Sever JVM Command Array.
	 * </p>
	 * 
	 * @param str given string
	 * @return true if the strs contains equals given str to the Sever JVM Command Array; false if not
	 */
	public boolean containEquals(String str) {
		for (final String e : cmds) {
			if (e.equals(str))
				return true;
		}
		return false;
	}

	/**
	 * <p>
	 * Get whether the cmds contains starts with the given str to the Sever JVMCommand Array.
	 * </p>
	 * 
	 * @param str given string
	 * @return true if thestrs contains starts with the given str to the Sever JVM Command Array; false if not
	 */
	public boolean containStartWith(String str) {
		// This is a prefix match, so "-Dfoo" also matches "-Dfoobar=1".
		for (final String e : cmds) {
			if (e.startsWith(str))
				return true;
		}
		return false;
	}
	
	/**
	 * <p>
	 * Returns the first String which starts with given prefix.
	 * </p>
	 * 
	 * @param prefix
	 * @return String
	 */
	public String getStartWithPrefix(String prefix) {
		for (final String e : cmds) {
			if (e.startsWith(prefix))
				return e;
		}
		return null;
	}

	/**
	 * <p>
	 * Get Java JVM cmds To the JEUS Sever process.
	 * </p>
	 * 
	 * @return Java JVM cmds the which is build to the JEUS Sever process
	 */
	public String[] getCommandArray() {
		return cmds.toArray(new String[0]);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(255);
		for (final String e : cmds) {
			builder.append(e).append(" ");
		}
		return builder.toString();
	}

	//extracting arguments from a string
	private List<String> tokenize(String str) {
		final List<String> args = new ArrayList<String>(50);
		// Splits on space, tab, newline, carriage return and form feed.
		final StringTokenizer tokens = new QuotedStringTokenizer(str, " \t\n\r\f", false, false);
		while (tokens.hasMoreTokens()) {
			args.add(tokens.nextToken());
		}
		return args;
	}
}
