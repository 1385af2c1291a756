/*
 * Keeps the registry of remote nodes that hold server installs, loaded from domains/nodes.xml
 * under jeus.home, and forwards per-node work to each node's handler and installer. The
 * constructor reads the file into the shared static node list while holding a lock file. addNode
 * and deleteNode change that list and then rewrite the whole file under the same lock, so list and
 * file stay in step. getInstance picks the SSH or Java-agent subclass once, from
 * jeusnm.properties, and caches it. The remaining methods look a node up by name, then zip
 * directories below jeus.home for shipping, start managed servers through the subclass, or cache
 * the version each node reports.
 */
package jeus.node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeAlreadyExistsException;
import jeus.node.exception.NodeManagerCommandException;
import jeus.node.exception.SSHCommandException;
import jeus.node.java.JavaNode;
import jeus.node.ssh.SSHNode;
import jeus.server.JeusEnvironment;
import jeus.server.admin.ManagedServerState;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusRuntimeException;
import jeus.util.OS;
import jeus.util.file.FileLockManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_NodeManager;
import jeus.util.message.JeusMessage_NodeManager_Exception;
import jeus.xml.binding.jeusDD.JavaType;
import jeus.xml.binding.jeusDD.NodeType;
import jeus.xml.binding.jeusDD.NodesType;
import jeus.xml.binding.jeusDD.SshType;

/**
 * Abstract base whose subclasses supply how a managed server is started on a node and how its
 * state is read from command output. All node data lives in static fields shared by every
 * instance.
 */
public abstract class NodeManager {
	/**
	 * Cached instance set by getInstance; null until the first call.
	 */
	protected static NodeManager nodeManager;
	/**
	 * Shared node list in nodes.xml order; save writes it back in this same order.
	 */
	protected static ArrayList<Node> nodes = new ArrayList<Node>();
	/**
	 * Created by the constructor; save reuses the marshaller, so save depends on a constructor
	 * having run.
	 */
	protected static JAXBContext jc;
	protected static Unmarshaller unmarshaller;
	protected static Marshaller marshaller;
	protected static JeusLogger logger;
	/**
	 * The file paths below are built from this property when the class loads.
	 */
	protected static String jeus_home = System.getProperty("jeus.home");
	protected static final String nodesxml = "nodes.xml";
	/**
	 * Resolves to <jeus.home>/domains/nodes.xml.
	 */
	protected static File nodesXml = new File(new File(jeus_home, "domains"), nodesxml);
	/**
	 * Names that zipAllFiles leaves out; configFile is also appended to a domain name to name its
	 * archive, e.g. domain1 gives domain1_config.zip.
	 */
	protected static String jeusZipFileName = "jeus.zip";
	protected static String configFile = "_config.zip";

	/**
	 * Set per OS by the constructor; zipAllFiles skips files whose path ends with this name.
	 */
	protected String jeusProperties;

	/**
	 * Sibling of nodes.xml, e.g. nodes.xml.lck, taken around every read and rewrite of the file.
	 */
	protected static File lockFile = new File(nodesXml.getAbsolutePath() + ".lck");
	protected static final FileLockManager lockManager = FileLockManager.getNIOFileLockManager();
	/**
	 * Guards and records the single jeus.zip build in makeZipFile.
	 */
	protected static final AtomicBoolean isJeusZipFileMade = new AtomicBoolean(false);
	/**
	 * Per-node cache of the last version string and the start time it was fetched for.
	 */
	protected static final ConcurrentHashMap<Node, StartedTimeAndJeusVersion> jeusVersionMap = new ConcurrentHashMap<Node, StartedTimeAndJeusVersion>();

	/**
	 * Reads nodes.xml while holding the lock file, so the read cannot overlap a rewrite done under
	 * the same lock.
	 */
	NodeManager() throws JAXBException {
		logger = (JeusLogger) JeusLogger.getLogger("jeus.node");

		if (OS.isWindows()) {
			jeusProperties = "jeus.properties.cmd";
		} else {
			jeusProperties = "jeus.properties";
		}

		if (logger.isLoggable(JeusMessage_NodeManager._1_LEVEL)) {
			logger.log(JeusMessage_NodeManager._1_LEVEL, JeusMessage_NodeManager._1, nodesxml);
		}

		boolean locked = false;
		try {
			// A false result means no lock, and construction fails with a runtime error naming the
			// lock file; an interruption while waiting is reported the same way.
			locked = lockManager.acquireLock(lockFile);
			if (!locked) {
				throw new JeusRuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._19, lockFile.getAbsolutePath()));
			}

			try {
				jc = JAXBContext.newInstance("jeus.xml.binding.jeusDD");
				marshaller = jc.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				unmarshaller = jc.createUnmarshaller();

				// The root is a JAXBElement wrapping NodesType, the same shape save writes.
				JAXBElement jaxb = (JAXBElement) unmarshaller.unmarshal(nodesXml);
				NodesType nodesType = (NodesType) jaxb.getValue();
				for (NodeType nodeType : nodesType.getNode()) {
					// An entry with neither an ssh nor a java element adds no node.
					if (nodeType.isSetSsh()) {
						SshType sshNodeType = nodeType.getSsh();

						// A missing SSH port becomes 0 and is passed to SSHNode as is.
						int port = (sshNodeType.isSetPort()) ? sshNodeType.getPort().intValue() : 0;
						nodes.add(new SSHNode(nodeType.getName(), nodeType.getHost(), sshNodeType.getInstallDir(), port, sshNodeType.getUser(),
								sshNodeType.getPrivateKeyFile()));
					} else if (nodeType.isSetJava()) {
						JavaType javaNodeType = nodeType.getJava();

						// A missing agent port defaults to 7730; useSSL is true only when the
						// element is present and set to true.
						int port = (javaNodeType.isSetPort()) ? javaNodeType.getPort().intValue() : 7730;
						boolean useSSL = javaNodeType.isSetUseSsl() && javaNodeType.getUseSsl();
						String truststorePath = javaNodeType.getTruststorePath();
						// Kept as stored (encoded), so that save() writes it back the same;
						// JavaNodeHandler decodes it when it opens the SSL connection.
						String truststorePassword = javaNodeType.getTruststorePassword();
						JavaNode javaNode = new JavaNode(nodeType.getName(), nodeType.getHost(), port, useSSL, truststorePath, truststorePassword);
						nodes.add(javaNode);
					}
				}
			} catch (JAXBException e) {
				// The parse error is logged with the file name and rethrown unchanged; the finally
				// block still releases the lock.
				if (logger.isLoggable(JeusMessage_NodeManager._2_LEVEL)) {
					logger.log(JeusMessage_NodeManager._2_LEVEL, JeusMessage_NodeManager._2, nodesxml);
				}
				throw e;
			}
		} catch (InterruptedException e) {
			throw new JeusRuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._19, lockFile.getAbsolutePath()), e);
		} finally {
			// Released only if taken, so a failed acquire never releases the lock.
			if (locked) {
				lockManager.releaseLock(lockFile);
			}
		}
	}

	/**
	 * useNodeManager=true in <jeus home>/nodemanager/jeusnm.properties gives JavaNodeManager. A
	 * missing file, a read error, or any other value gives SSHNodeManager, since
	 * Boolean.parseBoolean is false for null and for anything but "true" in any case. Later calls
	 * return the cached instance.
	 */
	public static NodeManager getInstance() throws JAXBException, IOException {
		if (nodeManager == null) {
			// This home comes from the current server context, not from the jeus.home property
			// used by the static fields.
			String jeusHome = JeusEnvironment.currentServerContext().getJeusHome();
			String nmPropsPath = jeusHome + File.separator + "nodemanager" + File.separator + "jeusnm.properties";
			File nmPropsFile = new File(nmPropsPath);
			if (nmPropsFile.exists()) {
				Properties nmProps = new Properties();
				try {
					FileInputStream nmPropsIn = new FileInputStream(nmPropsFile);
					try {
						nmProps.load(nmPropsIn);
					} finally {
						nmPropsIn.close();
					}
					String useNodeManager = nmProps.getProperty("useNodeManager");
					if (Boolean.parseBoolean(useNodeManager)) {
						nodeManager = JavaNodeManager.getNodeManager();
					} else {
						nodeManager = SSHNodeManager.getNodeManager();
					}
				} catch (IOException e) {
					// A read failure is printed and falls back to the SSH variant instead of
					// propagating.
					e.printStackTrace();
					nodeManager = SSHNodeManager.getNodeManager();
				}
			} else {
				nodeManager = SSHNodeManager.getNodeManager();
			}

		}
		return nodeManager;
	}

	/**
	 * Answers by catching NoSuchNodeException from getNode, so a null or empty name gives false.
	 */
	public boolean nodeExist(String nodeName) {
		try {
			getNode(nodeName);
			return true;
		} catch (NoSuchNodeException e) {
			return false;
		}
	}

	/**
	 * Linear, case-sensitive search where the first match wins; null or empty names and unknown
	 * names both throw, with different messages.
	 */
	protected synchronized Node getNode(String nodeName) throws NoSuchNodeException {
		if (nodeName == null || nodeName.length() == 0) {
			throw new NoSuchNodeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._1));
		}
		for (Node node : nodes) {
			if (node.getNodeName().equals(nodeName)) {
				return node;
			}
		}
		throw new NoSuchNodeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._2, nodeName));
	}

	/**
	 * Rewrites the whole of nodes.xml from the in-memory list. The stream truncates the file
	 * before marshalling. Callers hold the lock file around this.
	 */
	private synchronized void save() throws JAXBException, IOException {
		// Builds a fresh root from each node's getNodeType in list order, so after deleteNode the
		// removed entry is simply absent from the file.
		NodesType nodesType = new NodesType();
		for (Node node : nodes) {
			nodesType.getNode().add(node.getNodeType());
		}
		FileOutputStream writer = new FileOutputStream(nodesXml);
		try {
			// Written under the namespace-qualified nodes element, the root the constructor reads
			// back.
			marshaller.marshal(new JAXBElement(new QName("http://www.vendor.example/xml/ns/jeus", "nodes"), NodesType.class, nodesType), writer);
		} finally {
			writer.close();
		}
	}

	/**
	 * A duplicate name is rejected before the lock is taken. The node is appended first and the
	 * file rewritten after, so if save throws, the node is still in the in-memory list.
	 */
	public synchronized void addNode(Node node) throws NodeAlreadyExistsException, JAXBException, IOException {
		// getNode synchronizes on the same object, so this re-entrant call does not block.
		if (nodeExist(node.getNodeName())) {
			throw new NodeAlreadyExistsException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._3, node.getNodeName()));
		}

		boolean locked = false;
		try {
			locked = lockManager.acquireLock(lockFile);
			if (!locked) {
				throw new JeusRuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._19, lockFile.getAbsolutePath()));
			}

			nodes.add(node);
			save();
			if (logger.isLoggable(JeusMessage_NodeManager._3_LEVEL)) {
				logger.log(JeusMessage_NodeManager._3_LEVEL, JeusMessage_NodeManager._3, node.getNodeName(), nodesxml);
			}
		} catch (InterruptedException e) {
			throw new JeusRuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._19, lockFile.getAbsolutePath()), e);
		} finally {
			if (locked) {
				lockManager.releaseLock(lockFile);
			}
		}
	}

	/**
	 * The lookup comes first, so an unknown name throws NoSuchNodeException before the lock is
	 * taken.
	 */
	public synchronized void deleteNode(String nodeName) throws JAXBException, IOException, NoSuchNodeException {
		Node currentNode = getNode(nodeName);
		boolean locked = false;
		try {
			locked = lockManager.acquireLock(lockFile);
			if (!locked) {
				throw new JeusRuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._19, lockFile.getAbsolutePath()));
			}

			nodes.remove(currentNode);
			save();
			if (logger.isLoggable(JeusMessage_NodeManager._4_LEVEL)) {
				logger.log(JeusMessage_NodeManager._4_LEVEL, JeusMessage_NodeManager._4, nodeName, nodesxml);
			}
		} catch (InterruptedException e) {
			throw new JeusRuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._19, lockFile.getAbsolutePath()), e);
		} finally {
			if (locked) {
				lockManager.releaseLock(lockFile);
			}
		}
	}

	/**
	 * Zips the domain's bin, config and lib directories into <jeus.home>/<domain>_config.zip. The
	 * node's installer then sends, unpacks and removes it, in that order. The local archive stays
	 * in place and is truncated on the next call.
	 */
	public void sendDomainConfigToServer(String nodeName, String domainName) throws IOException, NodeManagerCommandException, NoSuchNodeException {
		String domainConfigFileName = domainName + configFile;
		File zipFile = new File(jeus_home + File.separator + domainConfigFileName);
		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(fos);
		if (logger.isLoggable(JeusMessage_NodeManager._14_LEVEL)) {
			logger.log(JeusMessage_NodeManager._14_LEVEL, JeusMessage_NodeManager._14, zipFile.getAbsolutePath());
		}

		long startTime = System.currentTimeMillis();
		try {
			// Each zipAllFiles call appends to the same stream; a directory that does not exist
			// adds nothing.
			for (String dir : getDomainDirectoryList(domainName)) {
				File rootDir = new File(dir);
				zos = zipAllFiles(rootDir, zos);
			}
		} finally {
			zos.close();
		}
		long currentTime = System.currentTimeMillis();

		if (logger.isLoggable(JeusMessage_NodeManager._15_LEVEL)) {
			logger.log(JeusMessage_NodeManager._15_LEVEL, JeusMessage_NodeManager._15, (currentTime - startTime));
		}

		// The node is resolved again for each step; an unknown name throws only here, after the
		// archive has been written.
		getNode(nodeName).getNodeHandler().getInstaller().sendFile(domainConfigFileName);
		getNode(nodeName).getNodeHandler().getInstaller().unPackZipFile(domainConfigFileName);
		getNode(nodeName).getNodeHandler().getInstaller().removeZipFile(domainConfigFileName);
	}

	/**
	 * This and the four methods below pass straight to the node's installer; an unknown name
	 * throws NoSuchNodeException before any remote work.
	 */
	public void sendJeus(String nodeName) throws IOException, SSHCommandException, NoSuchNodeException {
		getNode(nodeName).getNodeHandler().getInstaller().sendJeus();
	}

	public void unPackZipFile(String nodeName) throws IOException, NodeManagerCommandException, NoSuchNodeException {
		getNode(nodeName).getNodeHandler().getInstaller().unPackZipFile();
	}

	public void removeZipFile(String nodeName) throws IOException, NodeManagerCommandException, NoSuchNodeException {
		getNode(nodeName).getNodeHandler().getInstaller().removeZipFile();
	}

	public void innerInstall(String nodeName) throws IOException, NodeManagerCommandException, NoSuchNodeException {
		getNode(nodeName).getNodeHandler().getInstaller().innerInstall();
	}

	public void uninstall(String nodeName) throws IOException, NoSuchNodeException {
		getNode(nodeName).getNodeHandler().getInstaller().uninstall();
	}

	/**
	 * Checks node, server, user, password and DAS URL in that order, throwing
	 * IllegalArgumentException on the first null or empty one; domainName is not checked. The node
	 * is resolved afterwards, and the subclass runs the start.
	 */
	public ManagedServerState startServer(String nodeName, String dasUrl, String domainName, String serverName, String jeusUser, String jeusPass, boolean force,
			boolean standby) throws NodeManagerCommandException, IOException, NoSuchNodeException {

		if (nodeName == null || nodeName.length() == 0) {
			throw new IllegalArgumentException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._4));
		}

		if (serverName == null || serverName.length() == 0) {
			throw new IllegalArgumentException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._6));
		}

		if (jeusUser == null || jeusUser.length() == 0) {
			throw new IllegalArgumentException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._7));
		}

		if (jeusPass == null || jeusPass.length() == 0) {
			throw new IllegalArgumentException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._8));
		}

		if (dasUrl == null || dasUrl.length() == 0) {
			throw new IllegalArgumentException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._9));
		}

		if (logger.isLoggable(JeusMessage_NodeManager._29_LEVEL)) {
			logger.log(JeusMessage_NodeManager._29_LEVEL, JeusMessage_NodeManager._29, serverName, dasUrl);
		}

		return runStartManagedServerCommand(getNode(nodeName), dasUrl, domainName, serverName, jeusUser, jeusPass, force, standby);
	}

	/**
	 * Subclass hook that runs the start command on the resolved node and turns the result into a
	 * server state.
	 */
	protected abstract ManagedServerState runStartManagedServerCommand(Node node, String dasUrl, String domainName, String serverName, String jeusUser, String jeusPass,
			boolean force, boolean standby) throws NoSuchNodeException, IOException, NodeManagerCommandException;

	protected abstract ManagedServerState getServerStateFromOutput(String output);

	// empty implements
	public String applyPatch(String filename, Set<String> nodeSet, boolean rollingPatch, boolean noDAS, String actionOnError,
			Map<String, String> resultMap) throws NodeManagerCommandException, NoSuchNodeException {
		return null;
	}

	// empty implements
	public String removePatch(String filename, Set<String> nodeSet, boolean rollingPatch, boolean noDAS, String actionOnError,
			boolean rollback, Map<String, String> resultMap) throws NodeManagerCommandException, NoSuchNodeException {
		return null;
	}

	// empty implements
	public Map<String, String> getPatchFileList(List<String> nodeList) throws NodeManagerCommandException, NoSuchNodeException {
		return null;
	}

	// empty implements
	public Map<String, String> getPathInfo(String nodeName) throws NodeManagerCommandException, NoSuchNodeException {
		return null;
	}

	// empty implements
	public void rollingPatchToManagedServers(Map<String, String> resultMap) throws NodeManagerCommandException, NoSuchNodeException, IOException {
	}

	/**
	 * On Windows builds a cd chain joined by &&, e.g. home C:\jeus gives "cd C:\jeus&&cd bin&&";
	 * elsewhere builds a path prefix, e.g. /opt/jeus gives /opt/jeus/bin/. The OS tested is the
	 * local one, not the node's.
	 */
	private String getCDPrefix(String nodeName) throws NoSuchNodeException {
		// cd jeus_home && cd bin &&
		// jeus_home/bin/
		if (OS.isWindows()) {
			return "cd " + getNode(nodeName).getJeusHome() + "&&" + "cd " + "bin" + "&&";
		} else {
			return getNode(nodeName).getJeusHome() + "/" + "bin" + "/";
		}
	}

	/**
	 * Both values must be non-empty; the trailing space lets a further argument follow directly.
	 */
	private String getJeusUserSuffix(String jeusUser, String jeusPass) {
		if (jeusUser == null || jeusPass == null || jeusUser.length() == 0 || jeusPass.length() == 0) {
			throw new IllegalArgumentException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._11));
		}
		// -u admin -p admin
		return "-u " + jeusUser + " -p " + jeusPass + " ";
	}

	/**
	 * Builds a new set on each call, so callers may change it without touching the list.
	 */
	public synchronized Set<String> getNodeNames() {
		Set<String> result = new HashSet<String>();
		for (Node node : nodes) {
			result.add(node.getNodeName());
		}

		return result;
	}

	/**
	 * Callers get the result of clone() instead of the registry's own object; how deep the copy
	 * goes is up to Node.clone.
	 */
	public Node getNodeClone(String nodeName) throws NoSuchNodeException {
		Node find = getNode(nodeName);
		return find.clone();
	}

	/**
	 * Runs the command "java" through the node's handler and returns its output.
	 */
	public String executeJava(String nodeName) throws NoSuchNodeException, IOException, NodeManagerCommandException {
		return getNode(nodeName).getNodeHandler().executeCommand("java");
	}

	public boolean isInstalled(String nodeName) throws NoSuchNodeException, IOException, SSHCommandException {
		return getNode(nodeName).getNodeHandler().isInstalled();
	}

	/**
	 * When the text ends with a newline, everything from the last newline on is cut, so exactly
	 * one trailing break goes: "8.0\n" gives "8.0" and "8.0\n\n" gives "8.0\n".
	 */
	private String getJeusVersion(Node node) throws IOException, SSHCommandException {
		String jeusVersion = node.getNodeHandler().getJeusVersion();
		if (jeusVersion.endsWith("\n")) {
			jeusVersion = jeusVersion.substring(0, jeusVersion.lastIndexOf("\n"));
		}
		return jeusVersion;
	}

	/**
	 * Long.MAX_VALUE always queries the node and leaves the cache alone. Otherwise a cached entry
	 * is reused only if its time equals the argument; else the node is queried and its entry
	 * replaced. E.g. calls with 100, 100, 200 query the node twice.
	 */
	public String getJeusVersionWithStartedTime(String nodeName, long firstStartedTime) throws NoSuchNodeException, IOException, SSHCommandException {
		Node node = getNode(nodeName);

		if (firstStartedTime == Long.MAX_VALUE) {
			return getJeusVersion(node);
		}

		StartedTimeAndJeusVersion startedTimeAndJeusVersion = jeusVersionMap.get(node);
		if (startedTimeAndJeusVersion != null && startedTimeAndJeusVersion.getFirstStartedTime() == firstStartedTime) {
			return startedTimeAndJeusVersion.getJeusVersion();
		}

		String jeusVersion = getJeusVersion(node);
		jeusVersionMap.put(node, new StartedTimeAndJeusVersion(firstStartedTime, jeusVersion));
		return jeusVersion;
	}

	/**
	 * Standard directories come first, then the domain ones, 6 + 3 = 9 paths.
	 */
	private String[] getStandardAndDomainDirectoryList(String domainName) {
		String[] standardDirList = getStandardDirectoryList();
		String[] domainDirList = getDomainDirectoryList(domainName);

		String[] result = new String[standardDirList.length + domainDirList.length];
		System.arraycopy(standardDirList, 0, result, 0, standardDirList.length);
		System.arraycopy(domainDirList, 0, result, standardDirList.length, domainDirList.length);

		return result;
	}

	/**
	 * The separator is added only when jeus.home lacks a trailing one, so /opt/jeus and /opt/jeus/
	 * both give /opt/jeus/bin.
	 */
	private String[] getStandardDirectoryList() {
		String jeusHomeWithSeparator;
		if (jeus_home.endsWith(File.separator)) {
			jeusHomeWithSeparator = jeus_home;
		} else {
			jeusHomeWithSeparator = jeus_home + File.separator;
		}

		return new String[] { jeusHomeWithSeparator + "bin", jeusHomeWithSeparator + "templates", jeusHomeWithSeparator + "docs", jeusHomeWithSeparator + "lib",
				jeusHomeWithSeparator + "license", jeusHomeWithSeparator + "setup" };
	}

	/**
	 * The domain name is inserted as given, e.g. domain1 gives <jeus.home>/domains/domain1/bin,
	 * config and lib.
	 */
	private String[] getDomainDirectoryList(String domainName) {
		String jeusHomeWithSeparator;
		if (jeus_home.endsWith(File.separator)) {
			jeusHomeWithSeparator = jeus_home;
		} else {
			jeusHomeWithSeparator = jeus_home + File.separator;
		}

		return new String[] {
				jeusHomeWithSeparator + "domains" + File.separator + domainName + File.separator + "bin",
				jeusHomeWithSeparator + "domains" + File.separator + domainName + File.separator + "config",
				jeusHomeWithSeparator + "domains" + File.separator + domainName + File.separator + "lib" };
	}

	/**
	 * Length of jeus.home plus one separator. Taking the substring from here turns an absolute
	 * path below jeus.home into an entry name, e.g. /opt/jeus/lib/a.jar becomes lib/a.jar. This
	 * holds only when the file's absolute path starts with jeus.home as written.
	 */
	private static int getJeusHomePrefixLength() {
		return jeus_home.endsWith(File.separator) ? jeus_home.length() : jeus_home.length() + 1;
	}

	/**
	 * Recursively appends the files under rootDir to zos with names relative to jeus.home, and
	 * returns the same stream. A missing rootDir adds nothing.
	 */
	private ZipOutputStream zipAllFiles(File rootDir, ZipOutputStream zos) throws IOException {
		if (!rootDir.exists()) {
			return zos;
		}

		byte[] buffer = new byte[8192];

		for (File file : rootDir.listFiles()) {
			if (file.isDirectory()) {
				// An empty subdirectory gets its own entry, named with a trailing separator, so
				// unpacking recreates it.
				if (file.list() == null || file.list().length == 0) {
					String name = file.getAbsolutePath().substring(getJeusHomePrefixLength());
					if (!name.endsWith(File.separator)) {
						name += File.separator;
					}
					ZipEntry ze = new ZipEntry(name);
					zos.putNextEntry(ze);
				} else {
					zos = zipAllFiles(file, zos);
				}
			} else if (file.getAbsolutePath().endsWith(jeusZipFileName) || file.getAbsolutePath().endsWith(jeusProperties) || file.getAbsolutePath().endsWith(configFile)) {
				// skipped file: keep its directory if it would otherwise be empty
				File parent = file.getParentFile();
				// The count covers every entry of the parent, including other skipped files. So a
				// directory holding only jeus.zip and jeus.properties counts 2 and gets no entry.
				if (parent.list().length == 1) {
					String name = parent.getAbsolutePath().substring(getJeusHomePrefixLength());
					if (!name.endsWith(File.separator)) {
						name += File.separator;
					}
					ZipEntry ze = new ZipEntry(name);
					zos.putNextEntry(ze);
				}
			} else {
				// Entry names keep the local separator; the contents are copied in 8192-byte
				// chunks.
				ZipEntry ze = new ZipEntry(file.getAbsolutePath().substring(getJeusHomePrefixLength()));
				zos.putNextEntry(ze);
				FileInputStream in = new FileInputStream(file);
				try {
					int numBytes = in.read(buffer);

					// read gives -1 at end of file, and the loop stops on any count not above
					// zero.
					while (numBytes > 0) {
						zos.write(buffer, 0, numBytes);
						numBytes = in.read(buffer);
					}
				} finally {
					in.close();
				}
			}
		}

		return zos;
	}

	/**
	 * Builds the archive from the six install directories only.
	 */
	public void makeStandardZipFile() throws IOException {
		makeZipFile(getStandardDirectoryList());
	}

	/**
	 * Builds from the install plus the domain directories; whichever of these two methods first
	 * completes a build fixes the archive's content.
	 */
	public void makeStandardDomainZipFile(String domainName) throws IOException {
		makeZipFile(getStandardAndDomainDirectoryList(domainName));
	}

	/**
	 * Writes <jeus.home>/jeus.zip while holding the flag's monitor, so concurrent callers wait and
	 * then find the flag set.
	 */
	private void makeZipFile(String[] dirList) throws IOException {
		synchronized (isJeusZipFileMade) {
			// The archive is built at most once. The flag is set only when a build completes.
			// Every later call returns at once, even one passing a different dirList,
			// because nothing in this class clears the flag.
			if (!isJeusZipFileMade.get()) {
				// A leftover archive is deleted before each build, while the flag is still false.
				removeJeusZipFile();
			} else {
				return;
			}

			File zipFile = new File(getJeusZipFileFullPath());
			FileOutputStream fos = new FileOutputStream(zipFile);
			ZipOutputStream zos = new ZipOutputStream(fos);
			if (logger.isLoggable(JeusMessage_NodeManager._14_LEVEL)) {
				logger.log(JeusMessage_NodeManager._14_LEVEL, JeusMessage_NodeManager._14, zipFile.getAbsolutePath());
			}

			long startTime = System.currentTimeMillis();
			try {
				for (String dir : dirList) {
					File rootDir = new File(dir);
					zos = zipAllFiles(rootDir, zos);
				}
			} finally {
				zos.close();
			}
			// If zipping throws, this line is skipped and the flag stays false, so the next call
			// deletes and rebuilds.
			isJeusZipFileMade.set(true);
			long currentTime = System.currentTimeMillis();

			if (logger.isLoggable(JeusMessage_NodeManager._15_LEVEL)) {
				logger.log(JeusMessage_NodeManager._15_LEVEL, JeusMessage_NodeManager._15, (currentTime - startTime));
			}
		}
	}

	public static String getJeusZipFileName() {
		return jeusZipFileName;
	}

	/**
	 * Does nothing when no archive exists; otherwise deletes it and logs the path.
	 */
	private static void removeJeusZipFile() {
		File zipFile = new File(getJeusZipFileFullPath());
		if (zipFile.exists()) {
			zipFile.delete();
			if (logger.isLoggable(JeusMessage_NodeManager._30_LEVEL)) {
				logger.log(JeusMessage_NodeManager._30_LEVEL, JeusMessage_NodeManager._30, getJeusZipFileFullPath());
			}
		}
	}

	private static String getJeusZipFileFullPath() {
		return jeus_home + File.separator + jeusZipFileName;
	}

	/**
	 * Pairs a version string with the start time it was fetched for, as stored in jeusVersionMap;
	 * nothing in the shown code changes either value after construction.
	 */
	private class StartedTimeAndJeusVersion {

		private long firstStartedTime;
		private String jeusVersion;

		private StartedTimeAndJeusVersion(long firstStartedTime, String jeusVersion) {
			this.firstStartedTime = firstStartedTime;
			this.jeusVersion = jeusVersion;
		}

		private long getFirstStartedTime() {
			return firstStartedTime;
		}

		private String getJeusVersion() {
			return jeusVersion;
		}
	}
}
