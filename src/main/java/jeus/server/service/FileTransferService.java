/*
 * Serves the file transfer protocol on this server's side. startService registers the service as a
 * virtual listener on the unified transport server for the local host and port, and onTransport
 * turns each socket handed over into a Connection that runs on the system thread pool. A
 * Connection reads the magic number and the client's serialized subject, authenticates it, and
 * then reads request codes and dispatches each to its handler until the client disconnects, a code
 * is unknown, a check is refused or an exception occurs. Each handler reads all of its arguments
 * before it answers. It then writes the authorization code, and after that a success flag followed
 * by either the results or a serialized exception.
 */
package jeus.server.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jeus.net.impl.NodeInfo;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.JeusEnvironment;
import jeus.server.JeusServerPermissions;
import jeus.server.admin.config.ConfigurationUtility;
import jeus.server.filetransfer.ConfigurationSynchronizer;
import jeus.server.filetransfer.FileSynchronizer;
import jeus.server.filetransfer.operation.FileTransferOPcode;
import jeus.server.service.internal.ConfigurationType;
import jeus.server.util.ServerUtil;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.server.work.Work;
import jeus.transport.TransportException;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.virtual.VirtualServerTransport;
import jeus.transport.unification.virtual.VirtualTransportListener;
import jeus.util.HostInfo;
import jeus.util.JeusException;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;

/**
 * The server side of file transfer: the "FileTransfer" virtual listener on the server's base
 * listener, which serves ConfigurationSynchronizer and FileSynchronizer (the protocol is described
 * in FileTransferOPcode). Each connection is served on the system thread pool until the client
 * disconnects. Downloading the configuration needs the "boot" permission on the requesting server;
 * every other transfer needs the domain's "file-transfer" permission.
 */
public class FileTransferService implements JeusLifeCycleService, VirtualTransportListener {
	/**
	 * The one instance, handed out by getInstance.
	 */
	private static final FileTransferService instance = new FileTransferService();
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.filetransfer");
	/**
	 * The authorization codes that reply writes; FileSynchronizer treats any value other than 0 as
	 * a refusal.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;

	private boolean startOnBoot = true;
	/**
	 * Non-null exactly while the listener is registered; it is volatile so that isActive can read
	 * it without the lock that startService and stopService hold.
	 */
	private volatile UnifiedTransportServer transportServer;

	public static FileTransferService getInstance() {
		return instance;
	}

	@Override
	public String getServiceName() {
		return FileTransferService.class.getName();
	}

	@Override
	public synchronized void startService() throws JeusException {
		// Starting again while registered does nothing.
		if (transportServer != null) {
			return;
		}
		HostInfo hostInfo = JeusEnvironment.currentServerContext().getLocalServerHostInfo();
		// Finds the transport server that listens on the local server's host and port, using this
		// service's id.
		UnifiedTransportServer server = UnifiedTransportServer.getUnifiedTransportServer(
				new NodeInfo(hostInfo.getHostname(), hostInfo.getPort(), getId(), 0));
		if (server == null) {
			throw new JeusException("No listener serves " + hostInfo + ", so file transfer cannot start.");
		}
		// The field is set only after register returns, so a register that throws leaves the
		// service inactive and a later start can retry.
		server.register(this);
		transportServer = server;
	}

	@Override
	public synchronized void stopService() {
		if (transportServer != null) {
			// Only unregisters the listener; connections that are already being served are not
			// closed here.
			transportServer.unregister(this);
			transportServer = null;
		}
	}

	@Override
	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	@Override
	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}

	@Override
	public String getId() {
		return ConfigurationSynchronizer.FILE_TRANSFER_ID;
	}

	@Override
	public String[] getAliases() {
		// No aliases, so clients reach the listener only through FILE_TRANSFER_ID.
		return new String[0];
	}

	@Override
	public String getExposeName() {
		return ConfigurationSynchronizer.FILE_TRANSFER_ID;
	}

	@Override
	public boolean isActive() {
		return transportServer != null;
	}

	@Override
	public void onTransport(VirtualServerTransport transport) throws TransportException {
		try {
			// Any failure to start the transport is passed to the caller as a TransportException,
			// and no Connection is scheduled.
			transport.start();
		} catch (Throwable t) {
			throw new TransportException(t);
		}
		// The socket is served on the pool, so onTransport returns without waiting for the client.
		ManagedThreadPoolFactory.getSystemThreadPool().schedule(new Connection(transport.getSocket()));
	}

	@Override
	public void processException() {
		logger.log(Level.FINE, "a connection to the file transfer listener could not be handed over");
	}

	/**
	 * One client connection.
	 */
	private static class Connection implements Work {
		private final Socket socket;
		private DataInputStream input;
		private DataOutputStream output;
		/**
		 * Set once from the client's handshake and used by every authorize call on this
		 * connection.
		 */
		private Subject subject;

		Connection(Socket socket) {
			this.socket = socket;
		}

		@Override
		public String getName() {
			return "FileTransfer-" + socket.getRemoteSocketAddress();
		}

		@Override
		public void release() {
			// Closing the socket makes a read blocked in run fail, which ends the loop through the
			// catch below.
			close();
		}

		@Override
		public void run() {
			try {
				input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 8192));
				output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 8192));
				// A wrong magic number closes the connection without any reply.
				if (input.readInt() != FileSynchronizer.MAGIC_NUMBER) {
					return;
				}
				// The length is read from the client; a negative value throws here and ends the
				// connection.
				byte[] serializedSubject = new byte[input.readInt()];
				input.readFully(serializedSubject);
				subject = Subject.deserialize(serializedSubject);
				// Authentication only: authorize(null) logs in without checking a permission, and
				// a refused subject gets FAILURE before the connection closes.
				if (!reply(authorize(null))) {
					return;
				}
				// valueOf gives null for an unknown code, and serve treats that like DISCONNECT.
				// Each reply is flushed before the next code is read.
				while (serve(FileTransferOPcode.valueOf(input.readInt()))) {
					output.flush();
				}
			} catch (Exception e) {
				// Any exception ends the connection, including end of stream when the client
				// closes without DISCONNECT; it is logged only at FINE.
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "file transfer connection " + socket.getRemoteSocketAddress() + " ended", e);
				}
			} finally {
				close();
			}
		}

		/**
		 * Serves one request; false ends the connection.
		 */
		private boolean serve(FileTransferOPcode opCode) throws Exception {
			// An unknown code and DISCONNECT both end the connection without any reply.
			if (opCode == null || opCode == FileTransferOPcode.DISCONNECT) {
				return false;
			}
			switch (opCode) {
			case PING:
				// PING gets only SUCCESS and no permission check.
				return reply(true);
			case DOWNLOAD_CONFIG:
				return downloadConfig();
			case DOWNLOAD_FILE:
				return downloadFile();
			// Only UPLOAD_FILE can reach this branch, because the other requests are matched above
			// or returned from earlier.
			default:
				return uploadFile();
			}
		}

		private boolean downloadConfig() throws Exception {
			// All arguments are read before the authorization reply, so the stream stays aligned
			// even when the request is refused.
			String domainName = input.readUTF();
			String serverName = input.readUTF();
			boolean sameMachine = input.readBoolean();
			String home = input.readUTF();
			// The client's last-modified times by configuration type; a type that is missing from
			// the map counts as changed.
			Map<ConfigurationType, Long> clientTimes = (Map<ConfigurationType, Long>) readObject();
			// Needs the "boot" permission on the server named in the request.
			if (!reply(authorize(JeusServerPermissions.getServerResourcePermission(serverName, "boot")))) {
				return false;
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "sending the configuration to " + serverName + " (home " + home
						+ (sameMachine ? ", same machine)" : ")"));
			}

			Map<ConfigurationType, Long> changed = new HashMap<ConfigurationType, Long>();
			Map<ConfigurationType, File> files = new HashMap<ConfigurationType, File>();
			try {
				// An empty domain name skips this check. Any other name must match this server's
				// domain, and a mismatch goes back to the client as a failure.
				if (!domainName.isEmpty() && !domainName.equals(JeusEnvironment.currentDomain().getName())) {
					throw new IOException("This server belongs to the domain " + JeusEnvironment.currentDomain().getName()
							+ ", not to " + domainName + ".");
				}
				for (ConfigurationType type : ConfigurationUtility.getConfigurationTypeList()) {
					File file = new File(ConfigurationUtility.getRuntimeXmlPath(type));
					Long clientTime = clientTimes.get(type);
					// Only exact equality skips a file. For example, a client time of 1000 against
					// a file time of 2000 sends the file, and so does a client time of 3000, so
					// the client's copy is replaced even when it is newer.
					if (file.isFile() && (clientTime == null || clientTime.longValue() != file.lastModified())) {
						changed.put(type, file.lastModified());
						files.put(type, file);
					}
				}
			} catch (Exception e) {
				// fail returns true, so a failed download leaves the connection open for further
				// requests.
				return fail(e);
			}
			output.writeBoolean(true);
			// Whether files follow; when nothing changed, the reply ends here.
			output.writeBoolean(!changed.isEmpty());
			if (changed.isEmpty()) {
				return true;
			}
			// The server's times of the changed files, which the client can apply to what it
			// stores.
			writeObject(changed);

			// One file goes as it is; several go as a zip of paths relative to the config directory.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (files.size() == 1) {
				Files.copy(files.values().iterator().next().toPath(), bytes);
			} else {
				ZipOutputStream zip = new ZipOutputStream(bytes);
				for (Map.Entry<ConfigurationType, File> entry : files.entrySet()) {
					// Entry names use '/' whatever this platform's separator is.
					zip.putNextEntry(new ZipEntry(entry.getKey().getXMLPath().replace(File.separatorChar, '/')));
					Files.copy(entry.getValue().toPath(), zip);
					zip.closeEntry();
				}
				zip.close();
			}
			// The payload is buffered in memory so that its length can be written before it.
			output.writeInt(bytes.size());
			bytes.writeTo(output);
			return true;
		}

		private boolean downloadFile() throws Exception {
			String path = input.readUTF();
			long clientLastModified = input.readLong();
			long clientSize = input.readLong();
			// Needs the domain's "file-transfer" permission, checked only after the arguments are
			// read.
			if (!reply(authorize(JeusServerPermissions.getDomainResourcePermission("file-transfer")))) {
				return false;
			}
			// Resolves the path prefixes of getDasDependentPath to a path on this server.
			File file = new File(ServerUtil.getDasDependentPath(path));
			if (!file.isFile()) {
				// A missing path, or one that is not a regular file, is reported with the path as
				// the client sent it, and the connection stays open.
				return fail(new FileNotFoundException(path));
			}
			long lastModified = file.lastModified();
			long size = file.length();
			output.writeBoolean(true);
			// Differs when either the time or the size differs. A client without the file sends -1
			// for both, and no real file has a length of -1, so such a file is always sent.
			boolean modified = lastModified != clientLastModified || size != clientSize;
			output.writeBoolean(modified);
			if (modified) {
				output.writeLong(lastModified);
				output.writeLong(size);
				InputStream in = new FileInputStream(file);
				try {
					// Sends exactly the size measured above; copy throws EOFException if the file
					// shrinks in the meantime.
					FileSynchronizer.copy(in, output, size);
				} finally {
					in.close();
				}
			}
			return true;
		}

		/**
		 * The file is received into a temporary file beside the destination, which then replaces
		 * the destination, so that no reader sees half of it.
		 */
		private boolean uploadFile() throws Exception {
			File destination = new File(ServerUtil.getDasDependentPath(input.readUTF()));
			long lastModified = input.readLong();
			long size = input.readLong();
			// Authorization is decided now but answered only after the bytes have been read,
			// because the client sends them without waiting for a reply.
			boolean authorized = authorize(JeusServerPermissions.getDomainResourcePermission("file-transfer"));
			// The temporary file sits beside the destination, under the same name with
			// ".uploading" added.
			File temporary = new File(destination.getPath() + ".uploading");
			OutputStream out;
			if (authorized) {
				FileUtils.makeDirectories(destination);
				out = new FileOutputStream(temporary);
			} else {
				// A refused upload still reads its size bytes into this discarding stream, so the
				// stream stays aligned up to the FAILURE reply.
				out = new OutputStream() {
					@Override
					public void write(int b) {
					}

					@Override
					public void write(byte[] b, int off, int len) {
					}
				};
			}
			try {
				FileSynchronizer.copy(input, out, size);
			} finally {
				out.close();
			}
			// A refusal closes the connection, and the temporary file is never created.
			if (!reply(authorized)) {
				return false;
			}
			try {
				// Replaces any existing destination. The copy then gets the sender's last-modified
				// time, which FileSynchronizer.receiveFile compares against on later downloads.
				Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
				destination.setLastModified(lastModified);
			} catch (IOException e) {
				// On failure the temporary file is removed and the exception is sent back; the
				// connection stays open.
				temporary.delete();
				return fail(e);
			}
			output.writeBoolean(true);
			return true;
		}

		/**
		 * Logs the client's subject in, checks the permission (none only authenticates) and logs
		 * out.
		 */
		private boolean authorize(Permission permission) {
			try {
				SecurityCommonService.loginDefault(subject);
				try {
					if (permission != null) {
						SecurityCommonService.checkPermission(permission);
					}
				} finally {
					// Logout runs even when the permission check throws. Any exception from login
					// or from the check turns into false.
					SecurityCommonService.logout();
				}
				return true;
			} catch (Exception e) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "file transfer refused to " + subject, e);
				}
				return false;
			}
		}

		private boolean reply(boolean authorized) throws IOException {
			// Flushed at once so that the client can read the code before the rest of the reply is
			// written.
			output.writeInt(authorized ? SUCCESS : FAILURE);
			output.flush();
			return authorized;
		}

		private boolean fail(Exception e) throws IOException {
			output.writeBoolean(false);
			writeObject(e);
			// Returns true: a failed operation still leaves the connection usable.
			return true;
		}

		private Object readObject() throws IOException, ClassNotFoundException {
			// Framing is an int length followed by a Java-serialized object, the same framing that
			// writeObject writes and that FileSynchronizer.checkResult reads.
			byte[] bytes = new byte[input.readInt()];
			input.readFully(bytes);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		}

		private void writeObject(Object object) throws IOException {
			// The object is serialized into a buffer first so that its byte count can be written
			// ahead of it.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			output.writeInt(bytes.size());
			bytes.writeTo(output);
		}

		private void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
