/*
 * Starts a JEUS server as a child process and reports how its start-up ended. start parses the
 * arguments, checks the license, builds the domain context, loads the domain descriptor, resolves
 * the login from the arguments or a login cache file, and adds domain, server, user and password
 * to the server arguments. startServer turns the descriptor and those arguments into a command and
 * launches it. It sends the secret-key password over the child's standard input when one exists,
 * then waits on a one-count latch until a server state is reported. Instance fields are filled in
 * that order, so readDescriptor must run before des.setServerInfo and startServer.
 */
package jeus.launcher;

import com.tmax.jce.provider.TmaxProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Handler;

import javax.xml.bind.JAXBException;

import jeus.management.j2ee.JeusServerState;
import jeus.security.util.EncryptionUtil;
import jeus.security.util.LoginCacheFile;
import jeus.security.util.UsernameAndPassword;
import jeus.server.DomainContext;
import jeus.server.JeusEnvironment;
import jeus.server.ServerModeType;
import jeus.server.exceptions.DomainNotExistException;
import jeus.server.exceptions.ServerNotExistException;
import jeus.server.exceptions.UserNotDefinedException;
import jeus.service.descriptor.JEUSDomainDescriptorFile;
import jeus.util.JeusCountDownLatch;
import jeus.util.JeusPrintStream;
import jeus.util.JeusRuntimeException;
import jeus.util.JeusVersion;
import jeus.util.Runner;
import jeus.util.cnet.NetUtil;
import jeus.util.file.ConfigFile;
import jeus.util.logging.FileHandler;
import jeus.util.logging.JeusLogManager;
import jeus.util.logging.JeusLogRecord;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.JeusLoggerConfiguration;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Security;
import jeus.util.message.JeusMessage_Server1;
import jeus.util.properties.JeusSecurityProperties;
import jeus.xml.binding.jeusDD.DomainType;

/**
 * This class is a launcher of JEUS server.
 */
public class Launcher {
	/**
	 * Starts as the shared "jeus" logger and is replaced by a per-server file logger once a server
	 * name is known. Because the field is static, the replacement is visible to every Launcher
	 * instance.
	 */
	static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus");
	private static final String LAUNCHER_JVMID = "launcher";
	
	String serverName = null;
	String domainName = null;
	JeusServerState serverState = JeusServerState.SHUTDOWN;
	protected JEUSDomainDescriptorFile domainTypeMaker = null;
	protected LauncherContext launcherContext;
	
	/**
	 * Set once by initDomainType and reused afterwards; it is null until readDescriptor has run.
	 */
	LauncherDescriptor des = null;

	/**
	 * Application Server's start(Normal 또는 독립노드)를 사용자가 선택할 수 있도록
	 * 명시된 옵션 값을 기반으로 Launcher를 수행시키는 main 함수이다.
	 * 
	 * @param str
	 *            launching option
	 */
	public static void main(String[] str) {
		Launcher launcher = new Launcher();
		launcher.start(str);
	}

	/**
	 * Path of the domain's master password file. processMasterPassword writes the secret-key
	 * password there, and start deletes it after launching the server and again in its finally
	 * block.
	 */
	private File tempFileToSavePassword;

	/**
	 * Kept so that start(String[], ...) can mask the password when it logs the command.
	 */
	private String serverPassword;
	
	/**
	 * Check for arguments (domain name, server name, username, and password)
	 * and start the server process with them.
	 * 
	 * @param str arguments
	 */
	void start(String[] str) {
		try {
			LauncherOptionParser launcherOptionParser = new LauncherOptionParser();
			// The parser is told before validation whether this is the ManagedServerLauncher
			// subclass.
			if (this instanceof ManagedServerLauncher) {
				launcherOptionParser.setManagedServer(true);
			}

			// Invalid arguments make start return here without logging anything itself.
			if (!launcherOptionParser.checkArgumentsAndSetValues(str)) {
				// arguments are not valid
				return;
			}

			// The license check can exit the JVM with status 1 before any domain setup happens.
			checkLicense();
			domainName = launcherOptionParser.getDomainName();
			serverName = launcherOptionParser.getServerName();

			launcherContext = new LauncherContextImpl();
			DomainContext domainContext = 
					launcherContext.createDomainContext(domainName, null);
			JeusEnvironment.init(launcherContext, JeusEnvironment.ContextType.LauncherContext);
			
			// Must be set before processMasterPassword, which writes to this file.
			tempFileToSavePassword = new File(domainContext.getMasterPasswordFilePath());

			// With no domain option, the context's current domain is used and is also added to the
			// server arguments under "domain".
			if (domainName == null) {
				domainName = launcherContext.currentDomain().getName();
				launcherOptionParser.setDomainName(domainName);
				launcherOptionParser.addServerArg("domain", domainName);
			}

			domainTypeMaker = new JEUSDomainDescriptorFile(new ConfigFile(domainContext.getConfigDirPath(), true));

			// Launcher log records carry the JVM id "launcher". The file logger is created only
			// when a non-empty server name was given.
			initializeLogger(LAUNCHER_JVMID);
			if (serverName != null && !serverName.isEmpty()) {
				logger = JeusLogger.createDefaultFileLauncherLogger(domainName, serverName);
			}

			// May prompt on the console for the master password when the domain's keys are
			// protected.
			processMasterPassword(domainContext);
			
			String username = launcherOptionParser.getUsername();
			String password = launcherOptionParser.getPassword();
			String passwordFile = launcherOptionParser.getFilename();
			if (passwordFile == null){				
				passwordFile = LoginCacheFile.DEFAULT_CACHE_FILE_PATH;					
			}
			
			// Example: if a user name is given but no password, the cache file is read and, when
			// it holds an entry, both values are replaced, including the given user name. The pair
			// is cached only when both values were typed and the parser's cache-login flag is on.
			// A failed cache read is ignored, so the null checks below report the problem.
			boolean needCacheLoginInfo = false;
			if (username == null || password == null) {
				try {
					UsernameAndPassword userpass = LoginCacheFile.get(passwordFile, domainName, serverName);	
					if (userpass != null) {
						username = userpass.getUsername();
						password = userpass.getPassword();
					}
				} catch (Exception e) {
					//if get fail, just pass and let exception on below code
				}
								
			} else{ //if both username and password are entered, cache them when requested
				needCacheLoginInfo = launcherOptionParser.isCacheLogin();
			}
			
			// Values still missing after the cache lookup abort the launch; the outer catch logs
			// the exception with message _30.
			if (username == null) {				
				throw new UserNotDefinedException(JeusMessageBundles.getMessage(JeusMessage_Launcher._70));				
			}
			if (password == null) {
				throw new UserNotDefinedException(JeusMessageBundles.getMessage(JeusMessage_Launcher._71));
			}
			
			// A failure to write the cache is logged, and otherwise the launch continues.
			if (needCacheLoginInfo) {
				try {
					LoginCacheFile.add(passwordFile, domainName, serverName, username, password);

					logger.log(JeusMessage_Security._79_LEVEL, JeusMessage_Security._79, passwordFile);
				} catch (Throwable e) {
					if (logger.isLoggable(JeusMessage_Security._77_LEVEL)) {
						logger.log(JeusMessage_Security._77_LEVEL, JeusMessage_Security._77, passwordFile, e);
					}
				}
			}

			//to pass username and password to server
			launcherOptionParser.setUsername(username);
			launcherOptionParser.setPassword(password);

			// Sets the username and password option to pass server arguments properly.
			launcherOptionParser.addServerArg("u", username);
			// These entries end up on the child's command line, which is why start(String[], ...)
			// masks serverPassword when it logs the command.
			launcherOptionParser.addServerArg("p", password);

			// read DomainType
			String dasName = readDescriptor(launcherOptionParser);
			
			// Without a server option, the Domain Administration Server is started. A name that
			// was given has already been checked by getVerifiedServerName against that server's
			// name.
			if (serverName == null) {
				serverName = dasName;
				launcherOptionParser.addServerArg("server", serverName);
			}

			// set LauncherContext if independent mode
			des.setServerInfo(serverName);
			launcherContext.setServerName(serverName);
			if (launcherContext.isIndependentMode()) {
				launcherOptionParser.addServerOption("independent");
			}

			// real starting process.
			startServer(launcherOptionParser);

			if (tempFileToSavePassword != null && tempFileToSavePassword.exists()) {
				tempFileToSavePassword.delete();
			}
			
			// Without verbose output, the launcher exits with 10 for RUNNING and 11 for STANDBY;
			// any other state returns normally. System.exit does not run the finally block, so the
			// password file is deleted just above.
			if(launcherOptionParser.isSetVerbose() == false) {
				if (serverState.isRunning())
					System.exit(10);
				else if (serverState.isStandby())
					System.exit(11);
			}
			
		} catch (Throwable t) {
			// Any failure ends here, including missing credentials, descriptor errors and an
			// unknown state name, and is logged as _30 or printed when no logger exists.
			if (logger != null)
				logger.log(JeusMessage_Launcher._30_LEVEL, JeusMessage_Launcher._30_MSG, t);
			else {
				System.out.println(JeusMessage_Launcher._30_MSG);
				t.printStackTrace();
			}
		} finally {
			if (tempFileToSavePassword != null && tempFileToSavePassword.exists()) {
				tempFileToSavePassword.delete();
			}
			
			if (logger != null)
				logger.flush();				
		}
	}

	/**
	 * read DomainType and return the name of Domain Administration Server.
	 */
	String readDescriptor(LauncherOptionParser launcherOptionParser) throws JAXBException, IOException,
			DomainNotExistException, ServerNotExistException, UserNotDefinedException {
		// The mode is set before loading. getVerifiedServerName reads des, so initDomainType has
		// to run first.
		launcherContext.setServerMode(ServerModeType.DEPENDENT);
		initDomainType();
		return getVerifiedServerName();
	}

	/**
	 * make domain type maker and bring necessary info.
	 */
	protected void initDomainType() throws JAXBException, IOException {
		// Loads at most once; later calls reuse des. A missing config file becomes a
		// JeusRuntimeException naming the domain, and any other root object type becomes a
		// JAXBException carrying its class name, or null if there is no object.
		if (des == null) {
			Object descriptor;
			try {
				descriptor = domainTypeMaker.getConfigDescriptor(null);
			} catch (FileNotFoundException fnfe) {
				throw new JeusRuntimeException(JeusMessageBundles.getMessage(JeusMessage_Launcher._15, domainName));
			}

			if (descriptor instanceof DomainType) {
				des = new LauncherDescriptor((DomainType) descriptor);
				// print a license warning if production-mode is true
				if (des.isProductionMode()) {
					System.out.println(JeusMessageBundles.getMessage(JeusMessage_Launcher._81));
				}
			} else {
				throw new JAXBException(JeusMessageBundles.getMessage(JeusMessage_Server1._807, 
						descriptor == null ? null : descriptor.getClass().getName()));
			}
		}
	}

	/**
	 * validate the server name as Domain Administration Server
	 */
	String getVerifiedServerName() {
		String dasName = des.getAdminServerName();

		// A null serverName passes, which lets start default to the returned name. Any other name
		// must match the admin server name exactly, case included.
		if (serverName != null && !serverName.equals(dasName)) {
			throw new JeusRuntimeException(JeusMessageBundles.getMessage(JeusMessage_Launcher._2));
		}

		return dasName;
	}

	boolean isAdminServer() {
		// Passed to ServerProcessCommandBuilder. The method is package-private and non-final, so a
		// subclass in this package can override it.
		return true; // Domain Administration Server
	}

	private boolean startServer(LauncherOptionParser launcherOptionParser) throws Throwable {
		ServerProcessCommandBuilder commandBuilder = new ServerProcessCommandBuilder(domainName,
				isAdminServer());
		// The command starts with the parts built from the descriptor, and the parsed server
		// arguments are appended after them.
		commandBuilder.build(des).addAll(launcherOptionParser.getServerArgs());

		String[] commandArray = commandBuilder.getCommandArray();
		serverPassword = launcherOptionParser.getPassword();

		JeusCountDownLatch<String> startDoneSignal = null;

		// The count is one: the first countDown releases the await below. That call comes either
		// from the VirtualTerminal, which receives this latch, or from the failure path in start.
		startDoneSignal = new JeusCountDownLatch<String>(1);

		start(commandArray, launcherOptionParser.isVerbose(), startDoneSignal);
		startDoneSignal.await();

		String serverStateString = startDoneSignal.getServerState();
		// A null state means nothing was reported, as after the failure path in start, and only
		// _30 is logged. valueOf throws for a name outside JeusServerState, and the outer handler
		// in start logs that exception.
		if (serverStateString == null) {
			logger.log(JeusMessage_Launcher._30_LEVEL, JeusMessage_Launcher._30);
		} else {
			serverState = JeusServerState.valueOf(serverStateString);
			if (serverState == JeusServerState.RUNNING) {
				logger.log(JeusMessage_Launcher._40_LEVEL, JeusMessage_Launcher._40);
			} else if (serverState == JeusServerState.STANDBY) {
				logger.log(JeusMessage_Launcher._42_LEVEL, JeusMessage_Launcher._42);
			} else {
				logger.log(JeusMessage_Launcher._44_LEVEL, JeusMessage_Launcher._44, serverState);
			}

			// File handlers are removed only once a state has been received. The launcher's file
			// log therefore covers start-up, while later output from this logger goes only to the
			// remaining handlers.
			Handler[] handlers = logger.getHandlers();
			for (Handler handler : handlers) {
				if (handler instanceof FileHandler) {
					// need to keep console logging and early connection
					// logging.
					// remove the handler writing messages to a file itself.
					logger.removeHandler(handler);
				}
			}
		}

		return false;
	}

	private void checkLicense() {
		if (!Runner.checkBoot()) {
			logger.log(JeusMessage_Launcher._80_LEVEL, JeusMessage_Launcher._80);
			System.exit(1);
		}

		int licenseType = Runner.getLicenseType();

		if (licenseType == Runner.LIC_TYPE_ACADEMIC || licenseType == Runner.LIC_TYPE_DEVELOPER) {
			printLicenseInfo();
		}

		long due = Runner.getLicenseDue();

		// A due time of zero or less skips the expiry warning.
		if (due > 0) {
			long timeleft = due - System.currentTimeMillis();
			// Integer division truncates toward zero: 3 days and 5 hours left is 277,200,000 ms,
			// which gives 3. An expired license gives zero or a negative count, which is still at
			// most 14 and so is logged.
			timeleft /= 86400000L;

			if (timeleft <= 14) {
				logger.log(JeusMessage_Launcher._83_LEVEL, JeusMessage_Launcher._83, timeleft);
			}
		}
	}

	private static void printLicenseInfo() {
		int licenceType = Runner.getLicenseType();
		if (licenceType == Runner.LIC_TYPE_ACADEMIC) {
			System.out.println(JeusMessageBundles.getMessage(JeusMessage_Launcher._82, JeusVersion.getVersion(),
					JeusVersion.getFullVersion(), "Academic License", Runner.getNumOfLicensedClient()));
		} else if (licenceType == Runner.LIC_TYPE_DEVELOPER) {
			System.out.println(JeusMessageBundles.getMessage(JeusMessage_Launcher._82, JeusVersion.getVersion(),
					JeusVersion.getFullVersion(), "Trial License", Runner.getNumOfLicensedClient()));
		}
	}

	private void start(String[] commandArray, boolean verbose, JeusCountDownLatch<String> startDoneSignal)
			throws Throwable {
		Process serverProcess = null;
		OutputStream containerOS = null;
		try {
			// The command text is built only when the level is enabled. Arguments starting with
			// -Djeus.classloader are left out, and any argument equal to the server password is
			// shown as ****.
			if (logger.isLoggable(JeusMessage_Launcher._12_LEVEL)) {
				String command = "";
				for (String cmd : commandArray) {
					if (!cmd.startsWith("-Djeus.classloader")) {
						command += (cmd.equals(serverPassword) ? "****" : cmd) + " ";
					}
				}

				if (logger.isLoggable(JeusMessage_Launcher._12_LEVEL)) {
					logger.log(JeusMessage_Launcher._12_LEVEL, JeusMessage_Launcher._12, serverName, command);
				}
			}

			Runtime runtime = Runtime.getRuntime();

			serverProcess = runtime.exec(commandArray);
			
			// pass the secret key password to the server process
			
			String passwordForSecretKey = EncryptionUtil.getPasswordForSecretKey();
			// Written to the child's standard input in this order: a fixed 4-byte marker, a 4-byte
			// length taken from passwordForSecretKey.length(), and then the password bytes. The
			// flush sends them before the terminal thread starts.
			if(passwordForSecretKey != null) {
				containerOS = serverProcess.getOutputStream();
				byte[] magicNumber = new byte[4];
				NetUtil.writeInt(magicNumber, 0, 0x20080310);
				containerOS.write(magicNumber);
				
				byte[] keystorepasswdLength = new byte[4];
				NetUtil.writeInt(keystorepasswdLength, 0, passwordForSecretKey.length());
				containerOS.write(keystorepasswdLength);
				containerOS.write(passwordForSecretKey.getBytes());
				containerOS.flush();
			}

			// Started only after the password has been written. It receives the latch and the
			// verbose flag.
			VirtualTerminal virtualTerminal = new VirtualTerminal(serverName, serverProcess, startDoneSignal, verbose);
			virtualTerminal.start();
			
			logger.log(JeusMessage_Launcher._14_LEVEL, JeusMessage_Launcher._14, serverName);
		} catch (Throwable t) {
			// Clears this thread's interrupt status. The stream is closed and the process
			// destroyed only if exec succeeded.
			Thread.interrupted();
			if (null != serverProcess) {
				if (containerOS != null) {
					try {
						containerOS.close();
					} catch (IOException e) {
					}
				}
				serverProcess.destroy();
			}
			logger.log(JeusMessage_Launcher._32_LEVEL, JeusMessage_Launcher._32, t);
			// Releases the latch with a null state, so that startServer's await returns instead of
			// blocking.
			startDoneSignal.countDown(null, -1);			
		}
	}

	/**
	 * Static, and takes the JVM id stamped on log records. start calls it with "launcher" before
	 * it creates the per-server logger.
	 */
	public static void initializeLogger(String jvmid) {
		JeusPrintStream.setJeusStream();
	
		// Disable reset Logger to clear out existing handlers
		// Default Logger has console handler, so we don't need to set it explicitly
		JeusLogManager.disableReset();
		JeusLoggerConfiguration.initDefaultLoggerSettings();

		JeusLogRecord.JVM_ID = jvmid;
	}
	
	private void processMasterPassword(DomainContext domainContext) throws JeusRuntimeException, IOException {
		
		EncryptionUtil.init(domainContext.getSecurityDirPath(), new TmaxProvider());
		// Runs only when the security files are protected. The master password comes from
		// JeusSecurityProperties.MASTER_PASSWORD if that is set, and is otherwise read
		// interactively; a configured value that fails validation aborts the launch.
		if (EncryptionUtil.isProtected()) {			
			String master = JeusSecurityProperties.MASTER_PASSWORD;
			if (master == null) {
				EncryptionUtil.inputMasterPassword(JeusPrintStream.out, JeusPrintStream.err);
			} else {
				if (EncryptionUtil.masterPasswordValidation(master)) {
					EncryptionUtil.setMasterPassword(master);
				} else {
					throw new JeusRuntimeException("The configured master password is not valid.");
				}
			}	
			
			//create tmp file with secret key password
			FileWriter fw = new FileWriter(tempFileToSavePassword);
			BufferedWriter bw = new BufferedWriter(fw);
			try {
				bw.write(EncryptionUtil.getPasswordForSecretKey());
			} finally {
				bw.close();
				fw.close();
			}
		}
	}
}
