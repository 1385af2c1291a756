/*
 * Holds the DEPLOY module's message catalogue as triples of static fields that share one number:
 * an int slot `_N`, a java.util.logging Level `_N_LEVEL`, and a text pattern `_N_MSG` with
 * numbered placeholders. The closing static block hands the whole class to ErrorMsgManager.init.
 * JeusMessageBundles.getMessage passes an int id and arguments on to
 * ErrorMsgManager.getLocalizedString, so the text is reached through that manager and not through
 * these fields directly. The numbers skip many values (2, 3, 11, 47 and others), so the catalogue
 * is sparse and cannot be walked as 1..N. A new message needs a number not already declared, and
 * all three of its fields.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

/**
 * Catalogue for the "DEPLOY" module: application life cycle on the domain administration server
 * and deployment on each server.
 */
public class JeusMessage_Deploy extends JeusMessage {
	/**
	 * This is a compile-time constant. Another class that reads it gets the value copied in when
	 * it is compiled, and that read does not start initialization of this class. If the value
	 * changes, those classes must be rebuilt before they see it.
	 */
	public final static String moduleName = "DEPLOY";

	/**
	 * `_1` and every other `_N` slot is public, static and not final. It starts at 0 and keeps
	 * whatever is assigned to it later. Unlike the `_MSG` strings, reading it from another class
	 * is a real field access. If the class is not yet initialized, that access first runs every
	 * initializer and the closing static block. A caller reading `_1` as the first touch of this
	 * class therefore sees the value left after ErrorMsgManager.init has run, not the bare
	 * default.
	 */
	public static int _1;
	/**
	 * Level values are objects, not compile-time constants, so each `_LEVEL` field is assigned in
	 * textual order during class initialization. Every one of them is declared above the static
	 * block, so none is still null when ErrorMsgManager.init receives the class. A Level field
	 * added below the block would be null at that point.
	 */
	public final static Level _1_LEVEL = Level.INFO;
	/**
	 * `_MSG` fields are constant variables. The JVM fills them from the class file's constant pool
	 * before any initializer code runs, and readers in other classes get the text inlined at
	 * compile time. A placeholder such as {0} names the first argument passed along with the id,
	 * and {1} the second.
	 */
	public final static String _1_MSG = "The application path in the domain configuration is now {0}.";

	public static int _4;
	public final static Level _4_LEVEL = Level.WARNING;
	/**
	 * The three placeholders run server, cluster, application. For example, the arguments ("s1",
	 * "c1", "shop") give "The server [s1] belongs to the cluster [c1], so it is not kept as a
	 * target of the application [shop], and the application is marked to be undeployed."
	 */
	public final static String _4_MSG = "The server [{0}] belongs to the cluster [{1}], so it is not kept as a target of the application [{2}], and the application is marked to be undeployed.";

	public static int _5;
	public final static Level _5_LEVEL = Level.WARNING;
	/**
	 * {1} and {2} are both locations: {1} is the one that keeps the ID and {2} is the one ignored.
	 * Passing them in the other order reverses the meaning of the line, and nothing in the pattern
	 * guards against that.
	 */
	public final static String _5_MSG = "The application ID [{0}] is already used by the application at {1}, so the application at {2} is ignored.";

	public static int _6;
	public final static Level _6_LEVEL = Level.WARNING;
	public final static String _6_MSG = "The application [{0}] has invalid targets and is marked to be undeployed.";

	public static int _7;
	public final static Level _7_LEVEL = Level.WARNING;
	/**
	 * The same sentence appears again as `_302` at SEVERE. Which id is chosen decides the
	 * severity, so the two ids are not interchangeable even though the text matches.
	 */
	public final static String _7_MSG = "The server [{0}] does not exist in this domain.";

	public static int _8;
	/**
	 * FINE has the java.util.logging value 500, below INFO at 800. When this is logged through a
	 * logger left at INFO, it and the other FINE and FINEST entries are dropped until that
	 * logger's level is lowered.
	 */
	public final static Level _8_LEVEL = Level.FINE;
	public final static String _8_MSG = "The server [{0}] is not running, so its applications cannot be queried.";

	public static int _9;
	public final static Level _9_LEVEL = Level.WARNING;
	public final static String _9_MSG = "The file of the application [{0}] does not exist.";

	public static int _10;
	public final static Level _10_LEVEL = Level.INFO;
	public final static String _10_MSG = "The domain configuration has been updated for the application.";

	public static int _12;
	public final static Level _12_LEVEL = Level.INFO;
	/**
	 * {1} is the previous status, carried into the text verbatim. Whatever string form the status
	 * argument has is what appears here, so the argument's formatting decides how readable the
	 * line is.
	 */
	public final static String _12_MSG = "The application [{0}] is installed again by force. Its previous status {1} is kept for the redeployment.";

	public static int _13;
	public final static Level _13_LEVEL = Level.WARNING;
	public final static String _13_MSG = "The application [{0}] is already installed with the status {1}.";

	public static int _14;
	public final static Level _14_LEVEL = Level.WARNING;
	/**
	 * Paired with `_300` (SEVERE), which reports the same condition in different words. The
	 * WARNING form here and the SEVERE form there let the same check be logged quietly or reported
	 * as a failure.
	 */
	public final static String _14_MSG = "The application path {0} does not exist or is not absolute.";

	public static int _15;
	public final static Level _15_LEVEL = Level.WARNING;
	/**
	 * The text matches `_301`, which is SEVERE. The level is the only difference between them.
	 */
	public final static String _15_MSG = "The application [{0}] is not installed and is not in any application repository.";

	public static int _16;
	public final static Level _16_LEVEL = Level.WARNING;
	/**
	 * This text is identical to `_31` and `_314`, but this one is WARNING and those two are
	 * SEVERE. Merging them into one id would change the severity of one side's log records.
	 */
	public final static String _16_MSG = "The application [{0}] does not exist.";

	public static int _17;
	public final static Level _17_LEVEL = Level.WARNING;
	public final static String _17_MSG = "The server [{0}] is not running.";

	public static int _18;
	public final static Level _18_LEVEL = Level.WARNING;
	public final static String _18_MSG = "The application [{0}] is not started on the server [{1}] because the server is not running.";

	public static int _19;
	public final static Level _19_LEVEL = Level.WARNING;
	public final static String _19_MSG = "The targets of the application [{0}] at {1} cannot be changed in the status {2}.";

	public static int _20;
	public final static Level _20_LEVEL = Level.INFO;
	/**
	 * {0} and {1} are printed side by side with only a space between them. Any brackets or
	 * separators must come inside the arguments. {2} is the application and is bracketed by the
	 * pattern itself.
	 */
	public final static String _20_MSG = "The target {0} {1} of the application [{2}] have been saved in the domain configuration.";

	public static int _21;
	public final static Level _21_LEVEL = Level.WARNING;
	public final static String _21_MSG = "Saving the change in the domain configuration failed.";

	public static int _22;
	public final static Level _22_LEVEL = Level.WARNING;
	/**
	 * `_22` and `_26` both concern manifest Class-Path entries: this one covers an entry that is
	 * missing, and `_26` covers one that points outside the application. Both end in skipping the
	 * entry and both are WARNING.
	 */
	public final static String _22_MSG = "The Class-Path entry {0} in the manifest does not exist, so it is skipped.";

	public static int _23;
	public final static Level _23_LEVEL = Level.WARNING;
	public final static String _23_MSG = "The class path entry {0} does not exist or is not a valid jar file, so it is skipped.";

	public static int _24;
	public final static Level _24_LEVEL = Level.WARNING;
	public final static String _24_MSG = "Adding the class path entry {0} failed, so it is skipped.";

	public static int _25;
	public final static Level _25_LEVEL = Level.FINE;
	/**
	 * This is the only entry of the skipped-class-path group at FINE. A path that is simply not a
	 * jar is logged below INFO, while a missing, invalid or failing jar (`_23`, `_24`) is logged
	 * as WARNING.
	 */
	public final static String _25_MSG = "The class path entry {0} is not a jar file, so it is skipped.";

	public static int _26;
	public final static Level _26_LEVEL = Level.WARNING;
	public final static String _26_MSG = "The Class-Path entry {0} in the manifest is not in the application, so it is skipped.";

	public static int _27;
	public final static Level _27_LEVEL = Level.SEVERE;
	/**
	 * `_27` has no detail slot, while `_28` appends {1} after a colon. `_28` is for callers that
	 * have a cause to show, and `_27` is for those that do not.
	 */
	public final static String _27_MSG = "Deploying the application [{0}] failed.";

	public static int _28;
	public final static Level _28_LEVEL = Level.SEVERE;
	public final static String _28_MSG = "Deploying the application [{0}] failed: {1}";

	public static int _29;
	public final static Level _29_LEVEL = Level.WARNING;
	/**
	 * The placeholders are used out of order: the module name {3} comes first and the URI {0}
	 * last. For example, ("lib/a.war", "web", "web_1", "a.war") yields "The module a.war has the
	 * name web, which another module also uses, so it is renamed to web_1 with the URI lib/a.war."
	 */
	public final static String _29_MSG = "The module {3} has the name {1}, which another module also uses, so it is renamed to {2} with the URI {0}.";

	public static int _30;
	public final static Level _30_LEVEL = Level.WARNING;
	public final static String _30_MSG = "Stopping or removing the application [{0}] failed.";

	public static int _31;
	public final static Level _31_LEVEL = Level.SEVERE;
	/**
	 * This shares its text with `_16` and `_314`. With `_314` it forms the SEVERE pair of that
	 * wording.
	 */
	public final static String _31_MSG = "The application [{0}] does not exist.";

	public static int _32;
	public final static Level _32_LEVEL = Level.SEVERE;
	public final static String _32_MSG = "The application [{0}] cannot be redeployed because it does not exist.";

	public static int _33;
	public final static Level _33_LEVEL = Level.SEVERE;
	public final static String _33_MSG = "The application [{0}] cannot be redeployed with another application type.";

	public static int _34;
	public final static Level _34_LEVEL = Level.SEVERE;
	/**
	 * The text itself tells the operator to force a normal redeployment, and `_35` is the INFO
	 * record for that forced path. Rewording one of them without the other breaks the link an
	 * operator follows from the failure to the remedy.
	 */
	public final static String _34_MSG = "The application [{0}] cannot be redeployed because the new version does not support graceful redeployment while the current one does. Force a normal redeployment to replace it.";

	public static int _35;
	public final static Level _35_LEVEL = Level.INFO;
	public final static String _35_MSG = "The application [{0}] is redeployed in the normal way because a normal redeployment was forced.";

	public static int _36;
	public final static Level _36_LEVEL = Level.SEVERE;
	public final static String _36_MSG = "Redeploying the application failed.";

	public static int _37;
	public final static Level _37_LEVEL = Level.SEVERE;
	/**
	 * Graceful redeployment is refused here only on equal packaged times. This entry, `_34`,
	 * `_41`, `_196` and `_197` each name a separate refusal reason for the same operation.
	 */
	public final static String _37_MSG = "The application [{0}] cannot be redeployed gracefully because the new version has the same packaged time as the current one.";

	public static int _38;
	public final static Level _38_LEVEL = Level.SEVERE;
	/**
	 * `_38` and `_39` mirror each other: undeploying the old version and rolling back the new one
	 * both need two deployed versions. `_40` covers the case where both exist and the request does
	 * not pick one.
	 */
	public final static String _38_MSG = "The application [{0}] has no old version to undeploy because only one version is deployed.";

	public static int _39;
	public final static Level _39_LEVEL = Level.SEVERE;
	public final static String _39_MSG = "The application [{0}] has no new version to roll back because only one version is deployed.";

	public static int _40;
	public final static Level _40_LEVEL = Level.SEVERE;
	public final static String _40_MSG = "More than one version of the application [{0}] is deployed. Undeploy both versions or one version at a time.";

	public static int _41;
	public final static Level _41_LEVEL = Level.SEVERE;
	public final static String _41_MSG = "The application [{0}] cannot be redeployed while its graceful redeployment is still in progress.";

	public static int _42;
	public final static Level _42_LEVEL = Level.INFO;
	public final static String _42_MSG = "The new version of the application has been started, and the old version is being retired.";

	public static int _43;
	public final static Level _43_LEVEL = Level.INFO;
	public final static String _43_MSG = "The application has been redeployed.";

	public static int _44;
	public final static Level _44_LEVEL = Level.INFO;
	/**
	 * The INFO entries `_42`, `_43` and `_44` report the stages of a redeployment: distributed
	 * with the old version still serving, then started with the old version retiring, then done.
	 */
	public final static String _44_MSG = "The new version of the application has been distributed. The old version keeps serving until the new version is started.";

	public static int _45;
	public final static Level _45_LEVEL = Level.FINE;
	public final static String _45_MSG = "The application descriptor in use: {0}";

	public static int _46;
	public final static Level _46_LEVEL = Level.SEVERE;
	public final static String _46_MSG = "No new version of the application [{0}] exists.";

	public static int _48;
	public final static Level _48_LEVEL = Level.WARNING;
	/**
	 * The "\n" escape puts the argument on its own line. The whole list of files is the single
	 * argument {0}, so a caller must join the names into one string before passing it. `_229` and
	 * `_230` follow the same shape.
	 */
	public final static String _48_MSG = "These files could not be deleted:\n{0}";

	public static int _49;
	public final static Level _49_LEVEL = Level.WARNING;
	public final static String _49_MSG = "Deleting the directory {0} failed.";

	public static int _51;
	public final static Level _51_LEVEL = Level.SEVERE;
	/**
	 * The same manifest read may also fail in other places, for example `_177` when opening an
	 * archive. This entry is tied only to the graceful redeployment check, so reusing it elsewhere
	 * would mislabel the failure.
	 */
	public final static String _51_MSG = "Reading the manifest of the application to check graceful redeployment failed.";

	public static int _52;
	public final static Level _52_LEVEL = Level.SEVERE;
	public final static String _52_MSG = "The application name [{0}] is already in use.";

	public static int _53;
	public final static Level _53_LEVEL = Level.WARNING;
	public final static String _53_MSG = "Checking the application [{0}] for auto redeployment failed.";

	public static int _55;
	public final static Level _55_LEVEL = Level.WARNING;
	public final static String _55_MSG = "Saving the domain configuration failed.";

	public static int _56;
	public final static Level _56_LEVEL = Level.INFO;
	public final static String _56_MSG = "The targets of the application [{0}] have been removed from the domain configuration.";

	public static int _57;
	public final static Level _57_LEVEL = Level.WARNING;
	public final static String _57_MSG = "Updating the application information in the domain configuration failed.";

	public static int _59;
	public final static Level _59_LEVEL = Level.WARNING;
	public final static String _59_MSG = "Setting auto redeployment for the application failed.";

	public static int _60;
	public final static Level _60_LEVEL = Level.INFO;
	public final static String _60_MSG = "The application [{0}] has been added to the domain configuration.";

	public static int _61;
	public final static Level _61_LEVEL = Level.INFO;
	public final static String _61_MSG = "The application [{0}] has been removed from the domain configuration.";

	public static int _62;
	public final static Level _62_LEVEL = Level.FINE;
	/**
	 * {0} names the repository searched, not an application. At FINE, an empty scan stays out of a
	 * log set at INFO.
	 */
	public final static String _62_MSG = "No new application was found in the application repository {0}.";

	public static int _63;
	public final static Level _63_LEVEL = Level.FINE;
	public final static String _63_MSG = "Checking the deployment of the application [{0}] on its cluster targets.";

	public static int _64;
	public final static Level _64_LEVEL = Level.INFO;
	public final static String _64_MSG = "Deploying the application [{0}] again to the server [{1}] of the cluster [{2}].";

	public static int _65;
	public final static Level _65_LEVEL = Level.INFO;
	public final static String _65_MSG = "The application [{0}] has been deployed to its cluster targets.";

	public static int _66;
	public final static Level _66_LEVEL = Level.WARNING;
	/**
	 * Unlike `_73` to `_82`, the retry count here is an argument {1}. For example, ("shop", 3)
	 * gives "...is given up after 3 retries." The text therefore stays correct whatever count the
	 * caller uses.
	 */
	public final static String _66_MSG = "Deploying the application [{0}] to its cluster targets is given up after {1} retries.";

	public static int _67;
	public final static Level _67_LEVEL = Level.FINE;
	public final static String _67_MSG = "Distributing the application [{0}] to the server [{1}].";

	public static int _68;
	public final static Level _68_LEVEL = Level.INFO;
	public final static String _68_MSG = "The application [{0}] has been distributed to the server [{1}].";

	public static int _69;
	public final static Level _69_LEVEL = Level.INFO;
	public final static String _69_MSG = "The application [{0}] is already in the state {1} on the server [{2}].";

	public static int _70;
	public final static Level _70_LEVEL = Level.SEVERE;
	public final static String _70_MSG = "Distributing the application [{0}] to the server [{1}] failed.";

	public static int _71;
	public final static Level _71_LEVEL = Level.FINE;
	public final static String _71_MSG = "Starting the application [{0}] on the server [{1}].";

	public static int _72;
	public final static Level _72_LEVEL = Level.INFO;
	public final static String _72_MSG = "The application [{0}] has been started on the server [{1}].";

	public static int _73;
	public final static Level _73_LEVEL = Level.WARNING;
	/**
	 * The interval of 5 seconds and the count of 10 are literal text, not placeholders. They are
	 * repeated in `_75`, `_80` and `_82`. If the retry figures change, all four patterns must be
	 * edited by hand to match.
	 */
	public final static String _73_MSG = "Starting the application [{0}] on the server [{1}] failed. It is retried every 5 seconds up to 10 times.";

	public static int _74;
	public final static Level _74_LEVEL = Level.INFO;
	public final static String _74_MSG = "The application [{0}] has been started on the server [{1}] by a retry.";

	public static int _75;
	public final static Level _75_LEVEL = Level.SEVERE;
	public final static String _75_MSG = "Starting the application [{0}] on the server [{1}] failed after 10 retries.";

	public static int _76;
	public final static Level _76_LEVEL = Level.FINE;
	public final static String _76_MSG = "Stopping the application [{0}] on the server [{1}].";

	public static int _77;
	public final static Level _77_LEVEL = Level.INFO;
	public final static String _77_MSG = "The application [{0}] has been stopped on the server [{1}].";

	public static int _78;
	public final static Level _78_LEVEL = Level.INFO;
	/**
	 * The argument order differs from `_77`: the state is {1} and the server is {2}. For example,
	 * ("shop", "STOPPED", "s1") gives "The application [shop] is already stopped on the server
	 * [s1], in the state STOPPED."
	 */
	public final static String _78_MSG = "The application [{0}] is already stopped on the server [{2}], in the state {1}.";

	public static int _79;
	public final static Level _79_LEVEL = Level.INFO;
	/**
	 * The text and level are identical to `_335`, both INFO. Either id produces the same record.
	 */
	public final static String _79_MSG = "The application [{0}] does not exist on the server [{1}].";

	public static int _80;
	public final static Level _80_LEVEL = Level.WARNING;
	public final static String _80_MSG = "Stopping the application [{0}] on the server [{1}] failed. It is retried every 5 seconds up to 10 times.";

	public static int _81;
	public final static Level _81_LEVEL = Level.INFO;
	public final static String _81_MSG = "The application [{0}] has been stopped on the server [{1}] by a retry.";

	public static int _82;
	public final static Level _82_LEVEL = Level.SEVERE;
	public final static String _82_MSG = "Stopping the application [{0}] on the server [{1}] failed after 10 retries.";

	public static int _83;
	public final static Level _83_LEVEL = Level.FINE;
	public final static String _83_MSG = "Undistributing the application [{0}] from the server [{1}].";

	public static int _84;
	public final static Level _84_LEVEL = Level.INFO;
	public final static String _84_MSG = "The application [{0}] has been undistributed from the server [{1}].";

	public static int _85;
	public final static Level _85_LEVEL = Level.SEVERE;
	public final static String _85_MSG = "Undistributing the application [{0}] from the server [{1}] failed.";

	public static int _86;
	public final static Level _86_LEVEL = Level.FINE;
	public final static String _86_MSG = "Undeploying the application [{0}] from the server [{1}].";

	public static int _87;
	public final static Level _87_LEVEL = Level.INFO;
	public final static String _87_MSG = "The application [{0}] has been undeployed from the server [{1}].";

	public static int _88;
	public final static Level _88_LEVEL = Level.SEVERE;
	public final static String _88_MSG = "Undeploying the application [{0}] from the server [{1}] failed.";

	public static int _89;
	public final static Level _89_LEVEL = Level.FINE;
	public final static String _89_MSG = "Redeploying the application [{0}] on the server [{1}].";

	public static int _90;
	public final static Level _90_LEVEL = Level.INFO;
	public final static String _90_MSG = "The application [{0}] has been redeployed on the server [{1}].";

	public static int _91;
	public final static Level _91_LEVEL = Level.SEVERE;
	public final static String _91_MSG = "Redeploying the application [{0}] on the server [{1}] failed.";

	public static int _92;
	public final static Level _92_LEVEL = Level.SEVERE;
	public final static String _92_MSG = "Getting the available modules from the server [{0}] failed.";

	public static int _93;
	public final static Level _93_LEVEL = Level.SEVERE;
	public final static String _93_MSG = "Getting the modules that are not running from the server [{0}] failed.";

	public static int _94;
	public final static Level _94_LEVEL = Level.SEVERE;
	public final static String _94_MSG = "Getting the running modules from the server [{0}] failed.";

	public static int _95;
	public final static Level _95_LEVEL = Level.FINE;
	public final static String _95_MSG = "Distributing the application [{0}].";

	public static int _96;
	public final static Level _96_LEVEL = Level.INFO;
	public final static String _96_MSG = "The application [{0}] has been distributed.";

	public static int _97;
	public final static Level _97_LEVEL = Level.SEVERE;
	/**
	 * This is the SEVERE counterpart of the WARNING `_13`: the same "already there in a status"
	 * condition, once as a warning and once as a failure.
	 */
	public final static String _97_MSG = "The application [{0}] already exists in the state {1}.";

	public static int _98;
	public final static Level _98_LEVEL = Level.FINE;
	public final static String _98_MSG = "Starting the application [{0}].";

	public static int _99;
	public final static Level _99_LEVEL = Level.INFO;
	public final static String _99_MSG = "The application [{0}] has been started.";

	public static int _100;
	public final static Level _100_LEVEL = Level.WARNING;
	/**
	 * Here the server {1} is not bracketed, unlike most server references in this catalogue. For
	 * example, ("shop", "s1", "SHUTDOWN") gives "...because the server s1 is not running. The
	 * server state is SHUTDOWN."
	 */
	public final static String _100_MSG = "The application [{0}] cannot be started because the server {1} is not running. The server state is {2}.";

	public static int _101;
	public final static Level _101_LEVEL = Level.FINE;
	public final static String _101_MSG = "Stopping the application [{0}].";

	public static int _102;
	public final static Level _102_LEVEL = Level.INFO;
	public final static String _102_MSG = "The application [{0}] has been stopped.";

	public static int _103;
	public final static Level _103_LEVEL = Level.FINE;
	public final static String _103_MSG = "Undeploying the application [{0}].";

	public static int _104;
	public final static Level _104_LEVEL = Level.INFO;
	public final static String _104_MSG = "The application [{0}] has been undeployed.";

	public static int _105;
	public final static Level _105_LEVEL = Level.FINE;
	public final static String _105_MSG = "Redeploying the application [{0}].";

	public static int _106;
	public final static Level _106_LEVEL = Level.INFO;
	public final static String _106_MSG = "The application [{0}] has been redeployed.";

	public static int _107;
	public final static Level _107_LEVEL = Level.FINE;
	public final static String _107_MSG = "Closing the persistence units of the application.";

	public static int _108;
	public final static Level _108_LEVEL = Level.FINE;
	public final static String _108_MSG = "Deleting the generation directory {0}.";

	public static int _109;
	public final static Level _109_LEVEL = Level.FINE;
	public final static String _109_MSG = "The generation directory {0} does not exist.";

	/**
	 * There is no `_110`, so `_109` and `_111` are neighbours in number only. The generation
	 * directory messages (`_108`, `_109`, `_113`) and the deployment root messages (`_111`,
	 * `_112`) are separate pairs.
	 */
	public static int _111;
	public final static Level _111_LEVEL = Level.FINE;
	public final static String _111_MSG = "Deleting the deployment root directory {0}.";

	public static int _112;
	public final static Level _112_LEVEL = Level.FINE;
	public final static String _112_MSG = "The deployment root directory {0} does not exist.";

	public static int _113;
	public final static Level _113_LEVEL = Level.FINE;
	public final static String _113_MSG = "The generation directory of the application [{0}] is {1}.";

	public static int _114;
	public final static Level _114_LEVEL = Level.SEVERE;
	public final static String _114_MSG = "Extracting the application archive {0} to {1} failed.";

	public static int _115;
	public final static Level _115_LEVEL = Level.FINE;
	public final static String _115_MSG = "Reading the persistence descriptor.";

	public static int _116;
	public final static Level _116_LEVEL = Level.FINE;
	public final static String _116_MSG = "The persistence descriptor has been read.";

	public static int _117;
	public final static Level _117_LEVEL = Level.FINE;
	public final static String _117_MSG = "Loading the persistence unit at {0}.";

	public static int _118;
	public final static Level _118_LEVEL = Level.SEVERE;
	public final static String _118_MSG = "Loading the persistence units failed.";

	public static int _119;
	public final static Level _119_LEVEL = Level.SEVERE;
	public final static String _119_MSG = "Reading the persistence descriptor failed.";

	public static int _120;
	public final static Level _120_LEVEL = Level.WARNING;
	public final static String _120_MSG = "Storing the deployment information in the generation directory {0} failed.";

	public static int _122;
	public final static Level _122_LEVEL = Level.SEVERE;
	/**
	 * The two causes, a system application or one already undeployed, share one text. The record
	 * alone does not say which of them applied.
	 */
	public final static String _122_MSG = "The application [{0}] cannot be undeployed because it is a system application or has already been undeployed.";

	public static int _124;
	public final static Level _124_LEVEL = Level.WARNING;
	public final static String _124_MSG = "The application [{0}] in the status {1} is still in use, so it is kept after the application repository {2} is removed.";

	public static int _125;
	public final static Level _125_LEVEL = Level.INFO;
	public final static String _125_MSG = "The application [{0}] will be distributed to the server [{1}].";

	public static int _126;
	public final static Level _126_LEVEL = Level.FINE;
	public final static String _126_MSG = "Deleting the workspace directory {0}.";

	public static int _127;
	public final static Level _127_LEVEL = Level.WARNING;
	public final static String _127_MSG = "The application path is empty.";

	public static int _128;
	/**
	 * FINEST (300) is the lowest level used in this catalogue, shared only with `_228`. It sits
	 * even below FINE, so it is the last of these to appear when a logger's level is lowered step
	 * by step.
	 */
	public final static Level _128_LEVEL = Level.FINEST;
	public final static String _128_MSG = "Reading the deployment information in the generation directory failed.";

	public static int _129;
	public final static Level _129_LEVEL = Level.FINE;
	public final static String _129_MSG = "Using the file in the directory of the domain administration server directly for [{0}].";

	public static int _130;
	public final static Level _130_LEVEL = Level.INFO;
	public final static String _130_MSG = "Using the copy of the application [{0}] that was downloaded or deployed earlier.";

	public static int _131;
	public final static Level _131_LEVEL = Level.SEVERE;
	public final static String _131_MSG = "The application [{0}] is in staging mode, but no staging file is set.";

	public static int _132;
	public final static Level _132_LEVEL = Level.FINE;
	public final static String _132_MSG = "The server [{0}] is the domain administration server, so the application path is used as given.";

	public static int _133;
	public final static Level _133_LEVEL = Level.FINE;
	public final static String _133_MSG = "The application is shared, so its path on the domain administration server is used.";

	public static int _134;
	public final static Level _134_LEVEL = Level.FINE;
	public final static String _134_MSG = "The server [{2}] at {3} is on the same machine as the domain administration server [{0}] at {1}, so the application path is used without downloading.";

	public static int _135;
	public final static Level _135_LEVEL = Level.FINE;
	public final static String _135_MSG = "Writing the application descriptor back into the archive failed.";

	public static int _136;
	public final static Level _136_LEVEL = Level.INFO;
	public final static String _136_MSG = "The application has been redeployed automatically.";

	public static int _137;
	public final static Level _137_LEVEL = Level.SEVERE;
	public final static String _137_MSG = "Redeploying the application automatically failed.";

	public static int _159;
	public final static Level _159_LEVEL = Level.SEVERE;
	public final static String _159_MSG = "The module type of the archive cannot be determined.";

	public static int _160;
	public final static Level _160_LEVEL = Level.SEVERE;
	public final static String _160_MSG = "The module type is not supported for auto redeployment.";

	public static int _161;
	public final static Level _161_LEVEL = Level.SEVERE;
	/**
	 * `_161`, `_316` and `_363` all refuse an operation because of the application's state. They
	 * differ in which details they carry: the state only, the operation name, or the from-status,
	 * to-status and operation.
	 */
	public final static String _161_MSG = "The operation is not allowed in the application state {0}.";

	public static int _162;
	public final static Level _162_LEVEL = Level.SEVERE;
	public final static String _162_MSG = "The application [{0}] is already being started by another request.";

	public static int _163;
	public final static Level _163_LEVEL = Level.WARNING;
	public final static String _163_MSG = "The application is already stopped.";

	public static int _164;
	public final static Level _164_LEVEL = Level.SEVERE;
	public final static String _164_MSG = "The application [{0}] is already being stopped by another request.";

	public static int _165;
	public final static Level _165_LEVEL = Level.SEVERE;
	public final static String _165_MSG = "This module cannot be undeployed by itself while its application [{0}] is deployed.";

	public static int _170;
	public final static Level _170_LEVEL = Level.SEVERE;
	public final static String _170_MSG = "The application [{0}] is already being distributed by another request.";

	public static int _171;
	public final static Level _171_LEVEL = Level.SEVERE;
	public final static String _171_MSG = "The application [{0}] has already been distributed. Use redeploy instead.";

	public static int _172;
	public final static Level _172_LEVEL = Level.SEVERE;
	public final static String _172_MSG = "The application ID is not set.";

	public static int _173;
	public final static Level _173_LEVEL = Level.SEVERE;
	public final static String _173_MSG = "The application [{0}] is already being redeployed by another request.";

	public static int _174;
	public final static Level _174_LEVEL = Level.SEVERE;
	public final static String _174_MSG = "The application file is not available to this server in independent mode, and no copy downloaded or deployed earlier exists.";

	public static int _175;
	public final static Level _175_LEVEL = Level.SEVERE;
	public final static String _175_MSG = "The file of the application [{0}] does not exist at {1}.";

	public static int _176;
	public final static Level _176_LEVEL = Level.SEVERE;
	public final static String _176_MSG = "The path of the application [{0}] is not set.";

	public static int _177;
	public final static Level _177_LEVEL = Level.SEVERE;
	public final static String _177_MSG = "Opening the application archive {0} failed.";

	public static int _178;
	public final static Level _178_LEVEL = Level.SEVERE;
	public final static String _178_MSG = "Reading the module type of the application failed.";

	public static int _179;
	public final static Level _179_LEVEL = Level.SEVERE;
	public final static String _179_MSG = "The module type of the application cannot be determined.";

	public static int _180;
	public final static Level _180_LEVEL = Level.SEVERE;
	/**
	 * The allowed types are part of the literal text, as are the three in `_197`. A change to the
	 * accepted types is not reflected here unless the pattern is edited.
	 */
	public final static String _180_MSG = "An exploded application can be staged only when its type is EAR, EJB, WAR, RAR or CAR.";

	public static int _181;
	public final static Level _181_LEVEL = Level.SEVERE;
	public final static String _181_MSG = "Getting the application name from the archive failed.";

	public static int _182;
	public final static Level _182_LEVEL = Level.SEVERE;
	public final static String _182_MSG = "The deployer factory for this module type has not been set.";

	public static int _183;
	public final static Level _183_LEVEL = Level.SEVERE;
	public final static String _183_MSG = "Preparing the module [{0}] of the application failed, or the startup order of its singleton beans conflicts with the module order.";

	public static int _185;
	public final static Level _185_LEVEL = Level.SEVERE;
	public final static String _185_MSG = "Creating the deployment root {0} of the application failed.";

	public static int _186;
	public final static Level _186_LEVEL = Level.SEVERE;
	/**
	 * Two candidate names are reported, {0} and {1}, so the message only fits a lookup that tried
	 * two paths. `_188` is the form for one path.
	 */
	public final static String _186_MSG = "The module {0} does not exist in the application, nor does {1}.";

	public static int _187;
	public final static Level _187_LEVEL = Level.SEVERE;
	public final static String _187_MSG = "The library {0} is not a valid jar file.";

	public static int _188;
	public final static Level _188_LEVEL = Level.SEVERE;
	public final static String _188_MSG = "The module {0} does not exist in the application.";

	public static int _189;
	public final static Level _189_LEVEL = Level.SEVERE;
	public final static String _189_MSG = "The jar {0} in the application is not a valid jar file.";

	public static int _190;
	public final static Level _190_LEVEL = Level.SEVERE;
	public final static String _190_MSG = "The jar {0} in the library directory is not a valid jar file.";

	public static int _191;
	public final static Level _191_LEVEL = Level.SEVERE;
	public final static String _191_MSG = "Preparing the deployment of {0} failed.";

	public static int _192;
	public final static Level _192_LEVEL = Level.SEVERE;
	public final static String _192_MSG = "Creating the deployment root {0} of the module failed.";

	public static int _193;
	public final static Level _193_LEVEL = Level.SEVERE;
	public final static String _193_MSG = "The type of a module in the application cannot be determined.";

	public static int _194;
	public final static Level _194_LEVEL = Level.SEVERE;
	public final static String _194_MSG = "The application contains no module.";

	public static int _195;
	public final static Level _195_LEVEL = Level.SEVERE;
	public final static String _195_MSG = "The old version of the application [{0}] cannot be undeployed because the new version is not running.";

	public static int _196;
	public final static Level _196_LEVEL = Level.SEVERE;
	public final static String _196_MSG = "The application [{0}] cannot be redeployed gracefully because the current version is not running.";

	public static int _197;
	public final static Level _197_LEVEL = Level.SEVERE;
	public final static String _197_MSG = "Only EAR, EJB and WAR applications can be redeployed gracefully.";

	public static int _198;
	public final static Level _198_LEVEL = Level.SEVERE;
	public final static String _198_MSG = "The application [{0}] is already distributed with the status {1}, so its targets and options cannot be changed by distributing it again.";

	public static int _199;
	public final static Level _199_LEVEL = Level.FINE;
	public final static String _199_MSG = "Undistributing what was distributed of the application [{0}] after the failure.";

	public static int _201;
	public final static Level _201_LEVEL = Level.FINE;
	public final static String _201_MSG = "The application is a directory, so its path on the domain administration server is used.";

	public static int _202;
	public final static Level _202_LEVEL = Level.SEVERE;
	public final static String _202_MSG = "The deployment plan [{0}] does not exist.";

	public static int _203;
	public final static Level _203_LEVEL = Level.FINE;
	public final static String _203_MSG = "The deployment plan [{0}] is up to date.";

	public static int _204;
	public final static Level _204_LEVEL = Level.FINE;
	public final static String _204_MSG = "Copying the deployment plan [{0}] from the directory of the domain administration server.";

	public static int _205;
	public final static Level _205_LEVEL = Level.WARNING;
	/**
	 * Among the deployment plan entries, the level follows whether a local copy exists. `_205`,
	 * `_207` and `_209` fall back to the copy already on the server at WARNING or INFO. `_206` and
	 * `_208`, with no copy, are SEVERE.
	 */
	public final static String _205_MSG = "Copying the deployment plan [{0}] failed, so the copy already on this server is used.";

	public static int _206;
	public final static Level _206_LEVEL = Level.SEVERE;
	public final static String _206_MSG = "Copying the deployment plan [{0}] failed, and no copy exists on this server.";

	public static int _207;
	public final static Level _207_LEVEL = Level.WARNING;
	public final static String _207_MSG = "The deployment plan [{0}] does not exist in the directory of the domain administration server, so the copy already on this server is used.";

	public static int _208;
	public final static Level _208_LEVEL = Level.SEVERE;
	public final static String _208_MSG = "The deployment plan [{0}] cannot be obtained, and no copy exists on this server.";

	public static int _209;
	public final static Level _209_LEVEL = Level.INFO;
	public final static String _209_MSG = "The server is in independent mode, so the copy of the deployment plan [{0}] already on this server is used.";

	public static int _216;
	public final static Level _216_LEVEL = Level.SEVERE;
	public final static String _216_MSG = "Copying the deployment plan [{0}] from the directory of the domain administration server failed.";

	public static int _217;
	public final static Level _217_LEVEL = Level.FINE;
	public final static String _217_MSG = "Downloading the deployment plan [{0}] from the domain administration server.";

	public static int _218;
	public final static Level _218_LEVEL = Level.WARNING;
	public final static String _218_MSG = "Downloading the deployment plan [{0}] from the domain administration server failed.";

	public static int _225;
	public final static Level _225_LEVEL = Level.SEVERE;
	public final static String _225_MSG = "The deployment descriptor of the application [{0}] cannot be found, so the application cannot be watched for auto redeployment.";

	public static int _226;
	public final static Level _226_LEVEL = Level.INFO;
	public final static String _226_MSG = "Auto redeployment has been set for the application [{0}].";

	public static int _227;
	public final static Level _227_LEVEL = Level.INFO;
	public final static String _227_MSG = "Auto redeployment has been removed for the application [{0}].";

	public static int _228;
	public final static Level _228_LEVEL = Level.FINEST;
	public final static String _228_MSG = "Checking the application [{0}] for changes to redeploy.";

	public static int _229;
	public final static Level _229_LEVEL = Level.WARNING;
	public final static String _229_MSG = "These files in the downloaded application directory could not be deleted:\n{0}";

	public static int _230;
	public final static Level _230_LEVEL = Level.WARNING;
	public final static String _230_MSG = "These files in the downloaded staging directory could not be deleted:\n{0}";

	public static int _254;
	public final static Level _254_LEVEL = Level.FINE;
	public final static String _254_MSG = "The file of the application [{0}] is already being downloaded by another thread or process.";

	public static int _300;
	public final static Level _300_LEVEL = Level.SEVERE;
	/**
	 * This merges two conditions, a missing file and a relative path, into one text. The record
	 * alone does not show which one failed.
	 */
	public final static String _300_MSG = "The application {0} does not exist, or its path is not absolute.";

	public static int _301;
	public final static Level _301_LEVEL = Level.SEVERE;
	public final static String _301_MSG = "The application [{0}] is not installed and is not in any application repository.";

	public static int _302;
	public final static Level _302_LEVEL = Level.SEVERE;
	public final static String _302_MSG = "The server [{0}] does not exist in this domain.";

	public static int _304;
	public final static Level _304_LEVEL = Level.SEVERE;
	public final static String _304_MSG = "Not all of the target servers {0} are running.";

	public static int _305;
	public final static Level _305_LEVEL = Level.SEVERE;
	public final static String _305_MSG = "The server is not running. Its state is {0}.";

	public static int _306;
	public final static Level _306_LEVEL = Level.SEVERE;
	public final static String _306_MSG = "The server [{0}] belongs to the cluster [{1}]. Target the cluster instead.";

	public static int _308;
	public final static Level _308_LEVEL = Level.SEVERE;
	public final static String _308_MSG = "The cluster [{0}] does not exist in this domain.";

	public static int _310;
	public final static Level _310_LEVEL = Level.SEVERE;
	public final static String _310_MSG = "No member of the cluster [{0}] is running.";

	public static int _312;
	public final static Level _312_LEVEL = Level.SEVERE;
	public final static String _312_MSG = "No target is given for the application [{0}].";

	public static int _313;
	public final static Level _313_LEVEL = Level.SEVERE;
	public final static String _313_MSG = "The application [{0}] cannot be distributed in the status {1}.";

	public static int _314;
	public final static Level _314_LEVEL = Level.SEVERE;
	public final static String _314_MSG = "The application [{0}] does not exist.";

	public static int _315;
	public final static Level _315_LEVEL = Level.SEVERE;
	public final static String _315_MSG = "No target server is running, so the application cannot be made {0}.";

	public static int _316;
	public final static Level _316_LEVEL = Level.SEVERE;
	public final static String _316_MSG = "The operation {1} is not allowed on the application [{0}] in its current status.";

	public static int _318;
	public final static Level _318_LEVEL = Level.WARNING;
	public final static String _318_MSG = "The application [{0}] is already deployed on the server [{1}].";

	public static int _319;
	public final static Level _319_LEVEL = Level.WARNING;
	public final static String _319_MSG = "The application [{0}] is already deployed on the cluster [{1}].";

	public static int _321;
	public final static Level _321_LEVEL = Level.SEVERE;
	public final static String _321_MSG = "The server [{0}] belongs to the cluster [{1}]. Remove the cluster target instead.";

	public static int _322;
	public final static Level _322_LEVEL = Level.SEVERE;
	public final static String _322_MSG = "The server belongs to the cluster [{0}].";

	public static int _323;
	public final static Level _323_LEVEL = Level.SEVERE;
	public final static String _323_MSG = "The application is not deployed on all of the targets {0}.";

	public static int _327;
	public final static Level _327_LEVEL = Level.SEVERE;
	public final static String _327_MSG = "The application cannot be uninstalled in the status {0}.";

	public static int _328;
	public final static Level _328_LEVEL = Level.INFO;
	public final static String _328_MSG = "The application [{0}] has been uninstalled.";

	public static int _329;
	public final static Level _329_LEVEL = Level.SEVERE;
	public final static String _329_MSG = "Deleting the application files failed: {0}";

	public static int _330;
	public final static Level _330_LEVEL = Level.INFO;
	/**
	 * The application's name is the first word of the text and is not bracketed, unlike `_328`.
	 * This suits an argument that is a path or full name rather than an id.
	 */
	public final static String _330_MSG = "{0} has been uninstalled. Files outside the application repository are kept.";

	public static int _331;
	public final static Level _331_LEVEL = Level.SEVERE;
	public final static String _331_MSG = "The application [{0}] cannot be uninstalled because it was not installed.";

	public static int _334;
	public final static Level _334_LEVEL = Level.INFO;
	public final static String _334_MSG = "The application is already in the state {0}.";

	public static int _335;
	public final static Level _335_LEVEL = Level.INFO;
	public final static String _335_MSG = "The application [{0}] does not exist on the server [{1}].";

	public static int _336;
	public final static Level _336_LEVEL = Level.INFO;
	public final static String _336_MSG = "The application does not exist on this server.";

	public static int _337;
	public final static Level _337_LEVEL = Level.SEVERE;
	public final static String _337_MSG = "The application path is empty.";

	public static int _338;
	public final static Level _338_LEVEL = Level.SEVERE;
	public final static String _338_MSG = "An application with the ID [{0}] already exists.";

	public static int _339;
	public final static Level _339_LEVEL = Level.FINE;
	public final static String _339_MSG = "Uninstalling the application [{0}].";

	public static int _340;
	public final static Level _340_LEVEL = Level.WARNING;
	public final static String _340_MSG = "These cluster members are not running and are skipped: {0}";

	public static int _341;
	public final static Level _341_LEVEL = Level.SEVERE;
	public final static String _341_MSG = "Starting the application [{0}] failed.";

	public static int _342;
	public final static Level _342_LEVEL = Level.SEVERE;
	public final static String _342_MSG = "Upgrading the descriptor {0} of the application [{1}] failed.";

	public static int _343;
	public final static Level _343_LEVEL = Level.INFO;
	public final static String _343_MSG = "None of the target servers is running, so no server has been redeployed.";

	public static int _345;
	public final static Level _345_LEVEL = Level.SEVERE;
	public final static String _345_MSG = "The deployment plan [{0}] is not installed.";

	public static int _350;
	public final static Level _350_LEVEL = Level.WARNING;
	public final static String _350_MSG = "Validating the managed beans of the module failed.";

	public static int _357;
	public final static Level _357_LEVEL = Level.SEVERE;
	public final static String _357_MSG = "Reading the application archive failed.";

	public static int _358;
	public final static Level _358_LEVEL = Level.SEVERE;
	public final static String _358_MSG = "The type {0} given for the application [{1}] does not match its archive type {2}.";

	public static int _359;
	public final static Level _359_LEVEL = Level.SEVERE;
	public final static String _359_MSG = "The application type cannot be determined from the archive.";

	public static int _360;
	public final static Level _360_LEVEL = Level.FINE;
	public final static String _360_MSG = "The type of the application [{0}] is {1}.";

	public static int _361;
	public final static Level _361_LEVEL = Level.SEVERE;
	public final static String _361_MSG = "A context path can be given only for a WAR application, not for {0}.";

	public static int _362;
	public final static Level _362_LEVEL = Level.SEVERE;
	public final static String _362_MSG = "The application [{0}] is already installed.";

	public static int _363;
	public final static Level _363_LEVEL = Level.SEVERE;
	/**
	 * {3} is the verb that completes "Cannot". For example, ("shop", "RUNNING", "INSTALLED",
	 * "uninstall") gives "Cannot uninstall the application [shop] because its status cannot change
	 * from RUNNING to INSTALLED." The verb must be passed in bare infinitive form for the sentence
	 * to read correctly.
	 */
	public final static String _363_MSG = "Cannot {3} the application [{0}] because its status cannot change from {1} to {2}.";

	public static int _364;
	public final static Level _364_LEVEL = Level.WARNING;
	public final static String _364_MSG = "Updating the applications linked to the deployment plan failed.";

	public static int _365;
	public final static Level _365_LEVEL = Level.WARNING;
	public final static String _365_MSG = "The uploaded application [{0}] is the same as the installed one.";

	public static int _366;
	public final static Level _366_LEVEL = Level.SEVERE;
	public final static String _366_MSG = "Comparing the uploaded application [{0}] with the installed one failed.";

	public static int _401;
	public final static Level _401_LEVEL = Level.FINE;
	/**
	 * The module messages `_401` to `_408` all take the module as {0} and the application as {1}.
	 * This is the reverse of the server messages, where the application comes first.
	 */
	public final static String _401_MSG = "Distributing the module [{0}] of the application [{1}].";

	public static int _402;
	public final static Level _402_LEVEL = Level.FINE;
	public final static String _402_MSG = "The module [{0}] of the application [{1}] has been distributed.";

	public static int _403;
	public final static Level _403_LEVEL = Level.FINE;
	public final static String _403_MSG = "Starting the module [{0}] of the application [{1}].";

	public static int _404;
	public final static Level _404_LEVEL = Level.FINE;
	public final static String _404_MSG = "The module [{0}] of the application [{1}] has been started.";

	public static int _405;
	public final static Level _405_LEVEL = Level.FINE;
	public final static String _405_MSG = "Stopping the module [{0}] of the application [{1}].";

	public static int _406;
	public final static Level _406_LEVEL = Level.FINE;
	public final static String _406_MSG = "The module [{0}] of the application [{1}] has been stopped.";

	public static int _407;
	public final static Level _407_LEVEL = Level.FINE;
	public final static String _407_MSG = "Undistributing the module [{0}] of the application [{1}].";

	public static int _408;
	public final static Level _408_LEVEL = Level.FINE;
	public final static String _408_MSG = "The module [{0}] of the application [{1}] has been undistributed.";

	public static int _409;
	public final static Level _409_LEVEL = Level.SEVERE;
	/**
	 * This is the only plural deployment plan entry. {0} carries all the plans at once, so the
	 * caller formats the list into a single argument.
	 */
	public final static String _409_MSG = "Downloading the deployment plans {0} failed.";

	static{
		// Placed after the field initializers so init sees them assigned.
		ErrorMsgManager.init(JeusMessage_Deploy.class);
	}
}
