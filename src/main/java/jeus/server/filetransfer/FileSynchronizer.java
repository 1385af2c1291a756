package jeus.server.filetransfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;

import jeus.net.SocketProxy;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.SecurityException;
import jeus.security.base.Subject;
import jeus.server.filetransfer.operation.FileTransferOPcode;
import jeus.util.EnvironmentCall;
import jeus.util.HostInfo;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusSslProperties;

/**
 * Moves files between servers over the "FileTransfer" virtual listener (see FileTransferOPcode):
 * a managed server receives application files and deployment plans from the DAS, and the DAS
 * sends activated configuration files to the managed servers. A synchronizer connects as the
 * subject it was made for. Outside boot time each call of getInstance gives a synchronizer of its
 * own that connects for each operation. During the boot-time download of applications
 * (bootTimeInit to bootTimeClear) the synchronizers for the DAS keep their connections, at most one
 * per download, and are shared out in turn.
 */
public class FileSynchronizer {
	public static final int MAGIC_NUMBER = 973630;
	private static final int SUCCESS = 0;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int TRANSFER_TIMEOUT = 60000;
	private static final int BUFFER_SIZE = 32 * 1024;

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.filetransfer");

	private static final List<FileSynchronizer> bootTimeInstances = new ArrayList<FileSynchronizer>();
	private static HostInfo bootTimeHostInfo;
	private static int bootTimeInstanceLimit;
	private static int nextBootTimeInstance;

	private final HostInfo hostInfo;
	private final Subject subject;
	private final boolean keepConnection;
	private final ReentrantLock operationLock = new ReentrantLock();

	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;

	private FileSynchronizer(HostInfo hostInfo, Subject subject, boolean keepConnection) {
		this.hostInfo = hostInfo;
		this.subject = subject != null ? subject : SecurityCommonService.getCurrentSubject();
		this.keepConnection = keepConnection;
	}

	public static FileSynchronizer getInstance(HostInfo hostInfo) {
		return getInstance(hostInfo, null, false);
	}

	public static FileSynchronizer getInstance(HostInfo hostInfo, Subject subject) {
		return getInstance(hostInfo, subject, false);
	}

	public static synchronized FileSynchronizer getInstance(HostInfo hostInfo, Subject subject, boolean isBootTime) {
		if (!isBootTime || !hostInfo.equals(bootTimeHostInfo)) {
			return new FileSynchronizer(hostInfo, subject, false);
		}
		if (bootTimeInstances.size() < bootTimeInstanceLimit) {
			FileSynchronizer fileSynchronizer = new FileSynchronizer(hostInfo, subject, true);
			bootTimeInstances.add(fileSynchronizer);
			return fileSynchronizer;
		}
		return bootTimeInstances.get(nextBootTimeInstance++ % bootTimeInstances.size());
	}

	/**
	 * Starts the boot-time download of downloadCount applications from the DAS.
	 */
	public static synchronized void bootTimeInit(int downloadCount, HostInfo dasHostInfo) {
		bootTimeClear();
		bootTimeHostInfo = dasHostInfo;
		bootTimeInstanceLimit = Math.max(1, downloadCount);
	}

	/**
	 * Ends the boot-time download and closes its connections.
	 */
	public static synchronized void bootTimeClear() {
		for (FileSynchronizer fileSynchronizer : bootTimeInstances) {
			fileSynchronizer.disconnect();
		}
		bootTimeInstances.clear();
		bootTimeHostInfo = null;
		nextBootTimeInstance = 0;
	}

	public boolean receiveFile(String sourcePath, String destinationPath) throws IOException {
		return receiveFile(sourcePath, destinationPath, null);
	}

	/**
	 * Receives the file at sourcePath on the other server into destinationPath, unless the copy
	 * there has the same last-modified time and size already. The copy gets the source's
	 * last-modified time.
	 *
	 * @param applicationId the application whose file it is, or null
	 * @return true when the file was received
	 * @throws AlreadyHoldingLockException when another thread or process is receiving the file
	 */
	public boolean receiveFile(String sourcePath, String destinationPath, String applicationId) throws IOException {
		File destination = new File(destinationPath);
		FileUtils.makeDirectories(destination);
		long localLastModified = destination.isFile() ? destination.lastModified() : -1;
		long localSize = destination.isFile() ? destination.length() : -1;

		RandomAccessFile file = new RandomAccessFile(destination, "rw");
		FileLock lock = null;
		long lastModified = -1;
		operationLock.lock();
		try {
			try {
				lock = file.getChannel().tryLock();
			} catch (OverlappingFileLockException e) {
				// held by another thread of this process
			}
			if (lock == null) {
				throw new AlreadyHoldingLockException(destinationPath);
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "receiving " + sourcePath + " of the application " + applicationId + " from "
						+ hostInfo);
			}

			request(FileTransferOPcode.DOWNLOAD_FILE);
			output.writeUTF(sourcePath);
			output.writeLong(localLastModified);
			output.writeLong(localSize);
			checkResult();
			if (input.readBoolean()) {
				lastModified = input.readLong();
				long size = input.readLong();
				file.setLength(0);
				copy(input, Channels.newOutputStream(file.getChannel()), size);
			}
		} catch (IOException e) {
			disconnect();
			throw e;
		} finally {
			endOperation();
			if (lock != null) {
				lock.release();
			}
			file.close();
		}
		if (lastModified < 0) {
			return false;
		}
		destination.setLastModified(lastModified);
		return true;
	}

	/**
	 * Sends each source file to the destination path of the same index on the other server.
	 */
	public void sendFile(List<String> sourcePaths, List<String> destinationPaths) throws IOException {
		operationLock.lock();
		try {
			for (int i = 0; i < sourcePaths.size(); i++) {
				File source = new File(sourcePaths.get(i));
				request(FileTransferOPcode.UPLOAD_FILE);
				output.writeUTF(destinationPaths.get(i));
				output.writeLong(source.lastModified());
				output.writeLong(source.length());
				InputStream in = new FileInputStream(source);
				try {
					copy(in, output, source.length());
				} finally {
					in.close();
				}
				checkResult();
			}
		} catch (IOException e) {
			disconnect();
			throw e;
		} finally {
			endOperation();
		}
	}

	/**
	 * Connects when needed, sends the request code and leaves the arguments to the caller.
	 */
	private void request(FileTransferOPcode opCode) throws IOException {
		if (socket == null) {
			connect();
		}
		output.writeInt(opCode.getOpCode());
	}

	private void connect() throws IOException {
		SSLContext sslContext = EnvironmentCall.getCall().getSSLContext(JeusSslProperties.SSL_FOR_CLIENT);
		socket = SocketProxy.getConnection(hostInfo.getHostname(), hostInfo.getPort(),
				ConfigurationSynchronizer.FILE_TRANSFER_ID, CONNECT_TIMEOUT, false, sslContext);
		socket.setSoTimeout(TRANSFER_TIMEOUT);
		input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 8192));
		output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 8192));

		byte[] serializedSubject = subject.serialize();
		if (serializedSubject == null) {
			try {
				serializedSubject = SecurityCommonService.getCurrentSubjectSerialized();
			} catch (SecurityException e) {
				throw new IOException("cannot serialize the subject", e);
			}
		}
		output.writeInt(MAGIC_NUMBER);
		output.writeInt(serializedSubject.length);
		output.write(serializedSubject);
		output.flush();
		if (input.readInt() != SUCCESS) {
			throw new IOException("failed to authenticate to " + hostInfo);
		}
	}

	/**
	 * Reads the authorization and the success flag of a request; a failure on the other side
	 * comes back as its exception.
	 */
	private void checkResult() throws IOException {
		output.flush();
		if (input.readInt() != SUCCESS) {
			throw new IOException("failed to authorize at " + hostInfo);
		}
		if (!input.readBoolean()) {
			byte[] serializedException = new byte[input.readInt()];
			input.readFully(serializedException);
			try {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serializedException));
				throw new IOException("file transfer failed at " + hostInfo, (Exception) in.readObject());
			} catch (ClassNotFoundException e) {
				throw new IOException("file transfer failed at " + hostInfo, e);
			}
		}
	}

	private void endOperation() {
		if (!keepConnection) {
			disconnect();
		}
		operationLock.unlock();
	}

	private synchronized void disconnect() {
		if (socket == null) {
			return;
		}
		try {
			output.writeInt(FileTransferOPcode.DISCONNECT.getOpCode());
			output.flush();
		} catch (IOException ignored) {
			// the connection is closed anyway
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		socket = null;
	}

	/**
	 * Copies exactly size bytes; a stream that ends before gives EOFException.
	 */
	public static void copy(InputStream in, OutputStream out, long size) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		DataInputStream data = new DataInputStream(in);
		for (long left = size; left > 0; ) {
			int n = (int) Math.min(buffer.length, left);
			data.readFully(buffer, 0, n);
			out.write(buffer, 0, n);
			left -= n;
		}
	}
}
