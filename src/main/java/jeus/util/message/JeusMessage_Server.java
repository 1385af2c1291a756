/*
 * Holds the log texts and levels for the server's boot, life cycle and shutdown. They cover
 * version and environment lines, lock files, engines and services, configuration and application
 * download from the domain administration server, resource-leak checks, memory and processor
 * monitoring, and automated transaction recovery with fencing. Each entry is three fields with one
 * prefix: a mutable int id, a final Level and a final pattern String. Two prefix styles are used,
 * plain numbers and MGR_. Levels range from FINE to SEVERE. The static block passes the class to
 * ErrorMsgManager.init.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "SERVER" module: server boot, life cycle and shutdown, services, engines,
 * configuration download and automated transaction recovery. Some ids carry the MGR prefix.
 */
public class JeusMessage_Server extends JeusMessage {
	/**
	 * This is a compile-time constant, so readers get the string inlined at compile time and must
	 * be rebuilt if it changes.
	 */
	public final static String moduleName = "SERVER";

	/**
	 * Id slots such as this one are non-final and have no initializer, so each holds 0 until
	 * assigned from outside this class.
	 */
	public static int _0;
	public final static Level _0_LEVEL = Level.INFO;
	/**
	 * {0} and {1} are filled by argument index. In MessageFormat, a placeholder with no matching
	 * argument is printed literally, so a call with one argument shows "{1}" in the text.
	 */
	public final static String _0_MSG = "Server version {0} ({1}).";

	public static int _1;
	public final static Level _1_LEVEL = Level.CONFIG;
	public final static String _1_MSG = "Java specification version {0}, runtime version {1}, VM vendor {2}.";

	public static int _2;
	public final static Level _2_LEVEL = Level.INFO;
	/**
	 * {2,number,#} and {3,number,#} print plain integers. A port of 9736 and a process id of 12345
	 * appear as 9736 and 12345, not 9,736 and 12,345.
	 */
	public final static String _2_MSG = "Domain {0}, server {1}, listen port {2,number,#}, process id {3,number,#}.";

	public static int _4;
	public final static Level _4_LEVEL = Level.CONFIG;
	public final static String _4_MSG = "Default time zone: {0}.";

	public static int _75;
	public final static Level _75_LEVEL = Level.WARNING;
	/**
	 * _75 and _76 report cleanup failures after a failed boot, while _96 reports the same
	 * transaction manager stop failing during a normal shutdown.
	 */
	public final static String _75_MSG = "Stopping the transaction manager service failed while cleaning up after a failed boot.";

	public static int _76;
	public final static Level _76_LEVEL = Level.WARNING;
	public final static String _76_MSG = "Stopping the JMX manager failed while cleaning up after a failed boot.";

	public static int _79;
	public final static Level _79_LEVEL = Level.SEVERE;
	public final static String _79_MSG = "Booting the server {0} failed.";

	public static int _80;
	public final static Level _80_LEVEL = Level.SEVERE;
	public final static String _80_MSG = "Interrupted while waiting for the server lock file {0}.";

	public static int _81;
	public final static Level _81_LEVEL = Level.SEVERE;
	/**
	 * The three lock-file entries _80, _81 and _82 each take the lock file path as {0}. Only _82
	 * is at FINE level.
	 */
	public final static String _81_MSG = "The server lock file {0} is held by another process. The server may already be running.";

	public static int _82;
	public final static Level _82_LEVEL = Level.FINE;
	public final static String _82_MSG = "Acquired the server lock file {0}.";

	public static int _96;
	public final static Level _96_LEVEL = Level.WARNING;
	public final static String _96_MSG = "Stopping the transaction manager service failed during shutdown.";

	public static int _99;
	public final static Level _99_LEVEL = Level.INFO;
	public final static String _99_MSG = "The server {0} has ended.";

	public static int _102;
	public final static Level _102_LEVEL = Level.SEVERE;
	public final static String _102_MSG = "The server {0} stopped because of an error.";

	public static int _103;
	public final static Level _103_LEVEL = Level.WARNING;
	public final static String _103_MSG = "Sending the server state to the domain administration server failed.";

	public static int _104;
	public final static Level _104_LEVEL = Level.FINE;
	/**
	 * This entry is FINE, while the neighbouring send failure _103 is WARNING. A dead
	 * administration server is therefore logged more quietly than a failed send.
	 */
	public final static String _104_MSG = "The domain administration server is not alive, so the server state was not sent.";

	public static int _105;
	public final static Level _105_LEVEL = Level.WARNING;
	public final static String _105_MSG = "Tracking resources for leak detection failed.";

	public static int _106;
	public final static Level _106_LEVEL = Level.WARNING;
	/**
	 * {0} names the resource that was still open. _107 reuses the same slot for the resource whose
	 * close then failed.
	 */
	public final static String _106_MSG = "The resource {0} was left open when its invocation ended.";

	public static int _107;
	public final static Level _107_LEVEL = Level.WARNING;
	public final static String _107_MSG = "Closing the leaked resource {0} failed.";

	public static int _111;
	public final static Level _111_LEVEL = Level.SEVERE;
	/**
	 * _111, _112 and _155 all take the engine type as {0}. In _112 and _155 it is set inside the
	 * sentence after "The" or "the".
	 */
	public final static String _111_MSG = "The engine type {0} is not supported.";

	public static int _112;
	public final static Level _112_LEVEL = Level.INFO;
	public final static String _112_MSG = "The {0} engine has started.";

	public static int _114;
	public final static Level _114_LEVEL = Level.INFO;
	public final static String _114_MSG = "The class FTP service has started.";

	public static int _115;
	public final static Level _115_LEVEL = Level.WARNING;
	public final static String _115_MSG = "Stopping the class FTP web server failed.";

	public static int _116;
	public final static Level _116_LEVEL = Level.SEVERE;
	public final static String _116_MSG = "Starting the class FTP service failed.";

	public static int _155;
	public final static Level _155_LEVEL = Level.SEVERE;
	public final static String _155_MSG = "Starting the {0} engine failed.";

	public static int _185;
	public final static Level _185_LEVEL = Level.SEVERE;
	public final static String _185_MSG = "Installing the security service failed.";

	public static int _186;
	public final static Level _186_LEVEL = Level.INFO;
	public final static String _186_MSG = "The security service has been shut down.";

	public static int _187;
	public final static Level _187_LEVEL = Level.WARNING;
	public final static String _187_MSG = "Shutting down the security service failed.";

	public static int _200;
	public final static Level _200_LEVEL = Level.FINE;
	/**
	 * _200 and _204 both report the administration server on this machine, but only _200 takes its
	 * name as {0}.
	 */
	public final static String _200_MSG = "The domain administration server {0} runs on this machine.";

	public static int _201;
	public final static Level _201_LEVEL = Level.FINE;
	public final static String _201_MSG = "Connected to the file transfer service of {0}.";

	public static int _202;
	public final static Level _202_LEVEL = Level.FINE;
	public final static String _202_MSG = "The file transfer connection was lost and has been closed.";

	public static int _203;
	public final static Level _203_LEVEL = Level.INFO;
	public final static String _203_MSG = "Downloading the configuration files from the domain administration server.";

	public static int _204;
	public final static Level _204_LEVEL = Level.FINE;
	public final static String _204_MSG = "The domain administration server runs on the same machine as this server.";

	public static int _205;
	public final static Level _205_LEVEL = Level.FINE;
	public final static String _205_MSG = "No configuration file needs to be downloaded.";

	public static int _206;
	public final static Level _206_LEVEL = Level.WARNING;
	/**
	 * This is WARNING rather than INFO because it says a local file that is newer will be
	 * overwritten by the downloaded copy.
	 */
	public final static String _206_MSG = "The local configuration file {0} is newer than the copy on the domain administration server and will be replaced.";

	public static int _207;
	public final static Level _207_LEVEL = Level.INFO;
	public final static String _207_MSG = "The configuration files have been downloaded.";

	public static int _241;
	public final static Level _241_LEVEL = Level.SEVERE;
	public final static String _241_MSG = "Starting the server services failed.";

	public static int _242;
	public final static Level _242_LEVEL = Level.INFO;
	public final static String _242_MSG = "The server is RUNNING.";

	public static int _243;
	public final static Level _243_LEVEL = Level.SEVERE;
	public final static String _243_MSG = "Booting the server failed. The server is shutting down.";

	public static int _244;
	public final static Level _244_LEVEL = Level.FINE;
	/**
	 * _244 to _247 share one shape: {0} is the service name, starts and stops are FINE, and their
	 * failures are SEVERE.
	 */
	public final static String _244_MSG = "The service {0} has started.";

	public static int _245;
	public final static Level _245_LEVEL = Level.SEVERE;
	public final static String _245_MSG = "Starting the service {0} failed.";

	public static int _246;
	public final static Level _246_LEVEL = Level.FINE;
	public final static String _246_MSG = "The service {0} has stopped.";

	public static int _247;
	public final static Level _247_LEVEL = Level.SEVERE;
	public final static String _247_MSG = "Stopping the service {0} failed.";

	public static int _248;
	public final static Level _248_LEVEL = Level.INFO;
	/**
	 * {0} is the new state, printed via the argument's string form.
	 */
	public final static String _248_MSG = "The server state has changed to {0}.";

	public static int _249;
	public final static Level _249_LEVEL = Level.INFO;
	public final static String _249_MSG = "The server is RUNNING in independent mode.";

	public static int _250;
	public final static Level _250_LEVEL = Level.WARNING;
	/**
	 * _250 and _251 both leave the server in STANDBY. _250 is a WARNING for a failed start, and
	 * _251 is an INFO for a requested one.
	 */
	public final static String _250_MSG = "The server {0} stays in STANDBY because it could not be started.";

	public static int _251;
	public final static Level _251_LEVEL = Level.INFO;
	public final static String _251_MSG = "The server {0} stays in STANDBY as requested.";

	public static int _261;
	public final static Level _261_LEVEL = Level.INFO;
	/**
	 * The plain {0} has no number format. In MessageFormat a numeric argument such as 30000 then
	 * gets the locale's grouping, printing 30,000 ms in English locales, unlike the {n,number,#}
	 * used by _2.
	 */
	public final static String _261_MSG = "Shutting down the server with a timeout of {0} ms.";

	public static int _265;
	public final static Level _265_LEVEL = Level.INFO;
	public final static String _265_MSG = "The server has been shut down.";

	public static int _300;
	public final static Level _300_LEVEL = Level.WARNING;
	/**
	 * {0} is one argument holding the whole list of application names, so the caller builds that
	 * list text itself.
	 */
	public final static String _300_MSG = "The server stays in STANDBY because these applications failed to be distributed: {0}.";

	public static int _301;
	public final static Level _301_LEVEL = Level.INFO;
	public final static String _301_MSG = "The application {0}, which had failed to be distributed, is now distributed.";

	public static int _302;
	public final static Level _302_LEVEL = Level.FINE;
	public final static String _302_MSG = "Undeploying the application {0} failed.";

	public static int _303;
	public final static Level _303_LEVEL = Level.FINE;
	public final static String _303_MSG = "The application {0} is only distributed, so it is not started.";

	public static int _304;
	public final static Level _304_LEVEL = Level.FINE;
	public final static String _304_MSG = "Stopping the application {0} failed.";

	public static int _305;
	public final static Level _305_LEVEL = Level.WARNING;
	public final static String _305_MSG = "These applications still failed to be distributed: {0}.";

	public static int _306;
	public final static Level _306_LEVEL = Level.FINE;
	public final static String _306_MSG = "Distributing the application {0} failed.";

	public static int _307;
	public final static Level _307_LEVEL = Level.FINE;
	public final static String _307_MSG = "Starting the application {0} failed.";

	public static int _308;
	public final static Level _308_LEVEL = Level.INFO;
	public final static String _308_MSG = "The configuration has been resynchronized with the domain administration server.";

	public static int _309;
	public final static Level _309_LEVEL = Level.INFO;
	public final static String _309_MSG = "The application {0} has been distributed after an earlier failure.";

	public static int _310;
	public final static Level _310_LEVEL = Level.WARNING;
	public final static String _310_MSG = "Registering the application {0} for a later distribution retry failed.";

	public static int _311;
	public final static Level _311_LEVEL = Level.FINE;
	public final static String _311_MSG = "Getting the application list from the domain administration server failed.";

	public static int _312;
	public final static Level _312_LEVEL = Level.INFO;
	/**
	 * The three arguments are the server, its cluster and the application, in that order.
	 */
	public final static String _312_MSG = "The server {0} belongs to the cluster {1}, so its own target for the application {2} is ignored.";

	public static int _313;
	public final static Level _313_LEVEL = Level.FINE;
	public final static String _313_MSG = "The application {0} registered on the domain administration server is not distributed to the server {1}.";

	public static int _314;
	public final static Level _314_LEVEL = Level.INFO;
	/**
	 * {1} appears before {0}. The argument index, not the position in the sentence, picks the
	 * value, so the first argument is the cluster and the second is the application.
	 */
	public final static String _314_MSG = "The application {1} of the cluster {0} will be distributed to this server.";

	public static int _324;
	public final static Level _324_LEVEL = Level.SEVERE;
	public final static String _324_MSG = "The managed server {0} must have an EJB engine or a JMS engine configured.";

	public static int _338;
	public final static Level _338_LEVEL = Level.INFO;
	/**
	 * {1} is a plain placeholder, so a numeric process id would be grouped here (12345 as 12,345),
	 * unlike {3,number,#} in _2.
	 */
	public final static String _338_MSG = "The output of the server {0} (process {1}) has ended.";

	public static int _364;
	public final static Level _364_LEVEL = Level.WARNING;
	public final static String _364_MSG = "Updating the deployment plan failed.";

	public static int _401;
	public final static Level _401_LEVEL = Level.INFO;
	/**
	 * Like _261, a plain {0}, so a startup time of 4500 prints as 4,500 ms in English locales.
	 */
	public final static String _401_MSG = "The server has started in {0} ms.";

	public static int _559;
	public final static Level _559_LEVEL = Level.SEVERE;
	public final static String _559_MSG = "Shutting down the server failed.";

	public static int _560;
	public final static Level _560_LEVEL = Level.WARNING;
	public final static String _560_MSG = "The shutdown timeout thread was interrupted.";

	public static int _561;
	public final static Level _561_LEVEL = Level.WARNING;
	/**
	 * {0} is the server and {1} the timeout. {1} is a plain placeholder with the same grouping as
	 * _261.
	 */
	public final static String _561_MSG = "The shutdown of the server {0} reached its timeout of {1} ms.";

	public static int _576;
	public final static Level _576_LEVEL = Level.SEVERE;
	public final static String _576_MSG = "Binding the data source {0} failed.";

	public static int _621;
	public final static Level _621_LEVEL = Level.WARNING;
	public final static String _621_MSG = "Loading the system information provider failed. The basic provider is used.";

	public static int _622;
	public final static Level _622_LEVEL = Level.WARNING;
	/**
	 * {0,number,percent} multiplies by 100, so a fraction of 0.9 prints as 90%, while passing 90
	 * would print 9,000%. {1,number,#} is the duration in ms without grouping.
	 */
	public final static String _622_MSG = "The system memory in use has stayed at {0,number,percent} or more for {1,number,#} ms (now {2,number,percent}).";

	public static int _623;
	public final static Level _623_LEVEL = Level.INFO;
	/**
	 * Both percentages expect fractions. For example, 0.9 as the threshold and 0.72 as the current
	 * use print 90% and 72%.
	 */
	public final static String _623_MSG = "The system memory in use is below {0,number,percent} again (now {1,number,percent}).";

	public static int _624;
	public final static Level _624_LEVEL = Level.WARNING;
	/**
	 * Both the process share and the limit are percent-formatted fractions. A use of 0.95 against
	 * a limit of 0.8 prints 95% and 80%.
	 */
	public final static String _624_MSG = "The server process uses {0,number,percent} of the processors, at or above the limit {1,number,percent}.";

	public static int _625;
	public final static Level _625_LEVEL = Level.INFO;
	public final static String _625_MSG = "The server process uses {0,number,percent} of the processors, below the limit {1,number,percent} again.";

	public static int _626;
	public final static Level _626_LEVEL = Level.FINE;
	public final static String _626_MSG = "Processor reading: {0}.";

	public static int _627;
	public final static Level _627_LEVEL = Level.WARNING;
	/**
	 * {0} is put after "The" as a noun phrase naming what failed to take its reading.
	 */
	public final static String _627_MSG = "The {0} could not take its reading.";

	public static int _628;
	public final static Level _628_LEVEL = Level.WARNING;
	public final static String _628_MSG = "The scheduler job {0} failed.";

	public static int _631;
	public final static Level _631_LEVEL = Level.SEVERE;
	public final static String _631_MSG = "The listen address of the server is already in use.";

	public static int _710;
	public final static Level _710_LEVEL = Level.WARNING;
	public final static String _710_MSG = "Starting automated transaction recovery on the server {0} failed.";

	public static int _711;
	public final static Level _711_LEVEL = Level.SEVERE;
	public final static String _711_MSG = "No cluster group membership service is available for automated transaction recovery.";

	public static int _712;
	public final static Level _712_LEVEL = Level.WARNING;
	public final static String _712_MSG = "Publishing the transaction manager entry {0} to the distributed cache failed.";

	public static int _713;
	public final static Level _713_LEVEL = Level.FINE;
	public final static String _713_MSG = "Published the transaction manager entry {0} = {1} to the distributed cache.";

	public static int _714;
	public final static Level _714_LEVEL = Level.INFO;
	/**
	 * _714, _715 and _716 take the same three arguments in the same order: failed member,
	 * container and transaction manager.
	 */
	public final static String _714_MSG = "Starting automated transaction recovery for the failed member {0} (container {1}, transaction manager {2}).";

	public static int _715;
	public final static Level _715_LEVEL = Level.WARNING;
	public final static String _715_MSG = "Automated transaction recovery for the failed member {0} (container {1}, transaction manager {2}) is not running, so its fence has been lowered.";

	public static int _716;
	public final static Level _716_LEVEL = Level.INFO;
	public final static String _716_MSG = "Automated transaction recovery for the failed member {0} (container {1}, transaction manager {2}) is running.";

	public static int _717;
	public final static Level _717_LEVEL = Level.WARNING;
	/**
	 * {1} comes before {0} in the text. The first argument is the failed member, the second is the
	 * cache entry and the third is the reason.
	 */
	public final static String _717_MSG = "The distributed cache entry {1} of the failed member {0} is missing or invalid ({2}), so its transactions are not recovered.";

	public static int _718;
	public final static Level _718_LEVEL = Level.FINE;
	/**
	 * {1} is the interval in ms and {2} is the checks left. Both are plain placeholders, so large
	 * values get locale grouping.
	 */
	public final static String _718_MSG = "Waiting for the member {0} to lower its fence: next check in {1} ms, {2} checks left.";

	public static int _719;
	public final static Level _719_LEVEL = Level.WARNING;
	/**
	 * This takes the same three arguments as _718, so the interrupted wait can be logged with the
	 * same values.
	 */
	public final static String _719_MSG = "Interrupted while waiting for the member {0} to lower its fence (interval {1} ms, {2} checks left).";

	public static int _720;
	public final static Level _720_LEVEL = Level.WARNING;
	/**
	 * _718, _719 and _720 cover one fence wait: each check, an interruption, and running out of
	 * checks.
	 */
	public final static String _720_MSG = "The member {0} did not lower its fence in time. Waiting has stopped.";

	public static int _721;
	public final static Level _721_LEVEL = Level.WARNING;
	public final static String _721_MSG = "Lowering the fence of the member {0} failed.";

	public static int _722;
	public final static Level _722_LEVEL = Level.INFO;
	public final static String _722_MSG = "The member {0} is still alive, so its transactions are not recovered.";

	public static int _723;
	public final static Level _723_LEVEL = Level.WARNING;
	public final static String _723_MSG = "Raising the fence of the failed member {0} failed, so recovery is not started.";

	public static int _724;
	public final static Level _724_LEVEL = Level.WARNING;
	public final static String _724_MSG = "Reading the distributed cache entries of the member {0} failed.";

	public static int _726;
	public final static Level _726_LEVEL = Level.WARNING;
	/**
	 * {0} is a verb set into the sentence, so passing "start" gives "Cannot start the server"; {1}
	 * is the server and {2} its state.
	 */
	public final static String _726_MSG = "Cannot {0} the server {1} in the state {2}.";

	public static int _814;
	public final static Level _814_LEVEL = Level.INFO;
	public final static String _814_MSG = "Server scripts are not created on this operating system.";

	public static int _815;
	public final static Level _815_LEVEL = Level.INFO;
	public final static String _815_MSG = "The application {0} has changed on the domain administration server and will be redeployed.";

	public static int _816;
	public final static Level _816_LEVEL = Level.FINE;
	public final static String _816_MSG = "Redeploying the application {0} after resynchronization failed.";

	public static int _820;
	public final static Level _820_LEVEL = Level.SEVERE;
	public final static String _820_MSG = "Redeploying the system application {0} failed.";

	public static int _821;
	public final static Level _821_LEVEL = Level.WARNING;
	public final static String _821_MSG = "Downloading the deployment plan {0} failed.";

	public static int _822;
	public final static Level _822_LEVEL = Level.INFO;
	public final static String _822_MSG = "The system application {0} has been redeployed.";

	/**
	 * MGR_ ids form a second prefix in the same module. MGR_10 and a plain _10 would be separate
	 * fields with separate ids.
	 */
	public static int MGR_10;
	public final static Level MGR_10_LEVEL = Level.SEVERE;
	public final static String MGR_10_MSG = "The installation home directory system property is not set.";

	public static int MGR_53;
	public final static Level MGR_53_LEVEL = Level.SEVERE;
	public final static String MGR_53_MSG = "Installing the RMI socket factory failed.";

	public static int MGR_60;
	public final static Level MGR_60_LEVEL = Level.SEVERE;
	public final static String MGR_60_MSG = "Preparing the server directories and scripts failed.";

	public static int MGR_61;
	public final static Level MGR_61_LEVEL = Level.FINE;
	public final static String MGR_61_MSG = "The user loggers have been initialized.";

	public static int MGR_62;
	public final static Level MGR_62_LEVEL = Level.SEVERE;
	public final static String MGR_62_MSG = "Initializing the user loggers failed.";

	public static int MGR_69;
	public final static Level MGR_69_LEVEL = Level.SEVERE;
	public final static String MGR_69_MSG = "Initializing the transaction manager failed.";

	/**
	 * This is the last MGR_ entry. All MGR_ entries here are SEVERE except MGR_61, which is FINE.
	 */
	public static int MGR_395;
	public final static Level MGR_395_LEVEL = Level.SEVERE;
	public final static String MGR_395_MSG = "Creating the server listeners failed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_Server.class);
	}
}
