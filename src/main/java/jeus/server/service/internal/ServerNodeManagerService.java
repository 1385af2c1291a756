/*
 * Writes, at start, the server's process id and its composed server address into two files named
 * after the server in its node-manager directory, and deletes both at stop. startService creates
 * the directory before writing because FileWriter cannot create a missing parent. Both paths come
 * from getFile, which reads the current server context on every call, so start and stop must run
 * in the same server context to hit the same files.
 */
package jeus.server.service.internal;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jeus.server.JeusEnvironment;
import jeus.server.ServerContext;
import jeus.server.service.JeusLifeCycleService;
import jeus.util.CUtility;
import jeus.util.JeusException;

/**
 * The service of every server for the node manager of its node: while the server runs, its
 * process id and address stand in servers/&lt;server&gt;/nodemanager/&lt;server&gt;.pid and
 * .address, where the node manager looks for them.
 */
public class ServerNodeManagerService implements JeusLifeCycleService {
	private static final ServerNodeManagerService instance = new ServerNodeManagerService();

	private boolean startOnBoot = true;

	private ServerNodeManagerService() {
	}

	public static ServerNodeManagerService getInstance() {
		return instance;
	}

	@Override
	public String getServiceName() {
		return "ServerNodeManagerService";
	}

	@Override
	public void startService() throws JeusException {
		ServerContext context = JeusEnvironment.currentServerContext();
		// The mkdirs result is not checked; if the directory cannot be made, the FileWriter below
		// throws IOException, which becomes a JeusException.
		new File(context.getServerNMDirPath()).mkdirs();
		try {
			// The pid file is written first; if writing the address then fails, the pid file stays
			// in place.
			write(getFile(".pid"), String.valueOf(CUtility.thisProcessPID));
			write(getFile(".address"), context.getLocalServerHostInfo().composeServerAddress());
		} catch (IOException e) {
			throw new JeusException(e.getMessage(), e);
		}
	}

	@Override
	public void stopService() throws JeusException {
		// The results of delete are ignored, so a file that is already gone raises no error.
		getFile(".pid").delete();
		getFile(".address").delete();
	}

	@Override
	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	@Override
	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}

	private File getFile(String extension) {
		ServerContext context = JeusEnvironment.currentServerContext();
		return new File(context.getServerNMDirPath(), context.getServerName() + extension);
	}

	private static void write(File file, String text) throws IOException {
		// FileWriter truncates an existing file and writes in the platform's default charset.
		FileWriter writer = new FileWriter(file);
		try {
			writer.write(text);
		} finally {
			// Closed in finally so a failed write does not leave the file handle open.
			writer.close();
		}
	}
}
