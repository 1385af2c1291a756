/*
 * Downloads configuration XML files from a remote server over a socket opened through SocketProxy.
 * Each new connection first sends a magic number and the serialized subject, then reads an
 * authentication result. One shared instance comes from getInstance. downloadConfigFileFromDAS
 * serializes callers with a ReentrantLock, pings or reconnects through checkConnection, sends a
 * DOWNLOAD_CONFIG request carrying local last-modified times, reads authorization, success and
 * need-to-receive replies, then streams either one XML file or a zip that is unpacked into the
 * config home. The connection state (isConnected, socket, input, output) is shared by connect,
 * close and disconnect, and a failure after the request starts disconnects, so the next call
 * connects afresh.
 */
package jeus.server.filetransfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;

import jeus.net.SocketProxy;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.JeusEnvironment;
import jeus.server.filetransfer.operation.FileTransferOPcode;
import jeus.server.service.internal.ConfigurationType;
import jeus.util.EnvironmentCall;
import jeus.util.HostInfo;
import jeus.util.cnet.NetUtil;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server;
import jeus.util.net.NetworkConstants;
import jeus.util.properties.JeusSslProperties;

public class ConfigurationSynchronizer {
    private static ConfigurationSynchronizer configurationSynchronizer;

    /**
     * Held for the whole of downloadConfigFileFromDAS: it is released in the first catch when
     * setup fails, otherwise in the finally block.
     */
    private ReentrantLock operationLock = new ReentrantLock();
    /**
     * Name of the temporary archive written under the config home's .temp directory when more than
     * one file is downloaded.
     */
    private final static String COMPRESSED_NAME = "config___.zip";

    // FileTransfer (DC -TM) uses FileTransferProtocol.
    public final static String FILE_TRANSFER_ID = "FileTransfer";
    public static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.filetransfer.config");


    // specified by da
    protected List<ConfigurationType> configurationTypeList;

    // destination.
    protected HostInfo hostInfo;

    /**
     * domainName is rewritten to an empty string by downloadConfigFileFromDAS when null, so the
     * change persists across later calls.
     */
    protected String domainName;
    protected String serverName;
    protected Subject subject;

    /*
     * If TCPFileTransferClient try to connect twice, the second try is
     * not needed.
     */
    private final AtomicBoolean isConnected = new AtomicBoolean();

    /*
     * true when the target host resolves to the local address.
     */
    private boolean isSameMachine;

    /*
     * core communication channel for interaction.
     */
    private Socket socket;
    /**
     * Both streams wrap the socket with 8192-byte buffers, so every request must be flushed before
     * its reply is read, or the read would block.
     */
    private DataInputStream input;
    private DataOutputStream output;

    /**
     * Read timeout in milliseconds, set after the download request is sent and reset to 0 (no
     * timeout) once the file body has been read.
     */
    private final static int ftpTO = 60000;  //60 second

    /**
     * First int written on every new connection, ahead of the length-prefixed subject.
     */
    private static final int MAGIC_NUMBER = 973630;
    /**
     * Both replies are single ints, and any value other than 0 is turned into an IOException by
     * readHeaderConnected or checkAuthorization.
     */
    private static final int AUTHENTICATION_SUCCESS = 0;
    private static final int AUTHORIZATION_SUCCESS = 0;


    /**
     * A null subject is replaced by the subject current on the constructing thread, not the one
     * current when the download later runs.
     */
    protected ConfigurationSynchronizer(HostInfo hostInfo, final String domainName, final String serverName,
                                        Subject subject, final List<ConfigurationType> configList) {
        this.hostInfo = hostInfo;
        this.domainName = domainName;
        this.serverName = serverName;
        this.subject = subject;
        this.configurationTypeList = configList;

        if (subject == null) {
            this.subject = SecurityCommonService.getCurrentSubject();
        }
    }

    /**
     * Only the first call's arguments are used; later calls return the same instance and ignore
     * their arguments. The null check is not synchronized.
     */
    public static ConfigurationSynchronizer getInstance(
            final HostInfo hostInfo, final String domainName, final String serverName,
            final Subject subject, final List<ConfigurationType> configList) {
        if (configurationSynchronizer == null) {
            configurationSynchronizer =
                    new ConfigurationSynchronizer(hostInfo, domainName, serverName, subject, configList);
        }
        return configurationSynchronizer;
    }

    /**
     * Does nothing while isConnected is true. Otherwise it opens the socket, sends the header and
     * reads the authentication reply, in that order, and marks the connection live only after all
     * of them succeed.
     */
    private void connect() throws Exception {
        if (!isConnected.get()) {
            InetAddress localServerInetAddress = NetworkConstants.LOCAL_INETADDRESS;
            InetAddress requestedServer = NetworkConstants.getByName(hostInfo.getHostname());

            // isSameMachine is only ever set to true here, never back to false, and is sent later
            // with the download request.
            if (localServerInetAddress.equals(requestedServer)) {
                isSameMachine = true;
                if (logger.isLoggable(JeusMessage_Server._200_LEVEL)) {
                    logger.log(JeusMessage_Server._200_LEVEL, JeusMessage_Server._200, hostInfo);
                }
            }

            SSLContext sslContext =
                    EnvironmentCall.getCall().getSSLContext(JeusSslProperties.SSL_FOR_CLIENT);

            socket =
                    SocketProxy.getConnection(hostInfo.getHostname(), hostInfo.getPort(),
                            FILE_TRANSFER_ID, 10000, false, sslContext);

            try {
                input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 8192));
                output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 8192));

                writeHeaderConnected(subject);

                // receive authentication/authorization result (password comparsion)
                // for FileTransferServer
                readHeaderConnected();
            } catch (Exception e) {
                // A failed handshake closes the half-open socket, so isConnected stays false and
                // the next call connects again.
                close();
                throw e;
            }
            // Set only after authentication succeeds, so checkConnection never pings a connection
            // that has not finished its handshake.
            isConnected.set(true);
            if (logger.isLoggable(JeusMessage_Server._201_LEVEL)) {
                logger.log(JeusMessage_Server._201_LEVEL, JeusMessage_Server._201, hostInfo);
            }
        }
    }

    /**
     * On a live connection it sends PING and expects AUTHORIZATION_SUCCESS back. An IOException,
     * including a non-zero reply turned into "failed to authorize", closes the socket and falls
     * through to connect; other exceptions propagate without reconnecting.
     */
    private void checkConnection() throws Exception {
        if (isConnected.get()) {
            try {
                // ping the server; a valid authorization reply means the connection is alive.
                output.writeInt(FileTransferOPcode.PING.getOpCode());
                output.flush();
                checkAuthorization();
                return;
            } catch (IOException e) {
                close();
                if (logger.isLoggable(JeusMessage_Server._202_LEVEL)) {
                    logger.log(JeusMessage_Server._202_LEVEL, JeusMessage_Server._202);
                }
            }
        }

        // not connected or the connection is broken: connect again.
        connect();
    }

    /**
     * require for authentication (password) and authorization (permission check)
     */
    private void writeHeaderConnected(final Subject subject) throws Exception {
        // write magic number for FileTransferServer
        output.writeInt(MAGIC_NUMBER);

        // write subject and security client for FileTransferServer
        String serverAddress = hostInfo.composeServerAddress();
        // The default security client is pointed at the target server before the subject is
        // serialized.
        SecurityCommonService.setDefaultSecurityClient(serverAddress);

        // When the subject serializes to null, the current thread's serialized subject is sent
        // instead, and any Throwable from that is wrapped in a SecurityException.
        byte[] serializedSubject = subject.serialize();
        if (serializedSubject == null) {
            try {
                serializedSubject = SecurityCommonService.getCurrentSubjectSerialized();
            } catch (Throwable e) {
                throw new jeus.security.base.SecurityException("Internal exception", e);
            }
        }
        // writes serialized subject
        output.writeInt(serializedSubject.length);
        // Length-prefixed framing, an int count followed by the bytes, which the server must read
        // in the same form.
        output.write(serializedSubject);
        output.flush();
    }

    /**
     * receives login result data
     */
    private void readHeaderConnected() throws IOException {
        // Blocks for one int. A non-zero value aborts connect, which then closes the socket.
        int result = input.readInt();

        // FileTransferServer's comment showing connection refusion
        if (result != AUTHENTICATION_SUCCESS) {
            throw new IOException("failed to authenticate.");
        }
    }

    /**
     * Returns the configuration types whose files were written locally, stamped with the server's
     * times. It returns an empty list when the server reports nothing to send or an empty map, and
     * throws after disconnecting on any failure once the request has begun.
     */
    public List<ConfigurationType> downloadConfigFileFromDAS() throws Exception {

        operationLock.lock();
        final List<ConfigurationType> downloadedFiles = new ArrayList<ConfigurationType>();

        String configHome = null;
        String downloadedPath = null;

        // This first stage only connects and resolves paths. On failure it releases the lock and
        // rethrows without disconnecting.
        try {
            checkConnection();

            if (logger.isLoggable(JeusMessage_Server._203_LEVEL)) {
                logger.log(JeusMessage_Server._203_LEVEL, JeusMessage_Server._203);
            }

            if (isSameMachine && logger.isLoggable(JeusMessage_Server._204_LEVEL)) {
                logger.log(JeusMessage_Server._204_LEVEL, JeusMessage_Server._204);
            }

            // client can exist separately from jeus runtime environment.
            if (JeusEnvironment.isLauncherContext()) {
                // For example, a config dir of /d/config gives /d/config/.temp/config___.zip.
                configHome = JeusEnvironment.currentLauncherContext().currentDomain().getConfigDirPath();
                downloadedPath = configHome + File.separator + ".temp" + File.separator + COMPRESSED_NAME;
            } else if (JeusEnvironment.isServerContext()) {
                configHome = JeusEnvironment.currentDomain().getConfigDirPath();
                downloadedPath = configHome + File.separator + ".temp" + File.separator + COMPRESSED_NAME;
            } else if (JeusEnvironment.isNodeManager()) {
                configHome = JeusEnvironment.currentNodeManagerContext().getConfigDirPath(domainName);
                downloadedPath = configHome + File.separator + ".temp" + File.separator + COMPRESSED_NAME;
            } else {
                throw new IllegalStateException("client cannot download config file.");
            }
        } catch (Exception e) {
            operationLock.unlock();
            throw e;
        }

        File destinationFile = new File(downloadedPath);

        FileChannel destinationChannel = null;
        FileLock fileLock = null;

        // Creates the .temp directory, which the zip path needs even though a single-file download
        // never uses it.
        if (!destinationFile.getParentFile().exists()) {
            destinationFile.getParentFile().mkdirs();
        }
        try {
            /*
             * {DomainRoot, configuration file} map object sends by client
             * to server for each root domain and each configuration file
             * using lastmodied. keep the opcode and makes server can do
             * the exactly synchronizing configuration data to client by
             * client's configuration request.
             */
            HashMap<ConfigurationType, Long> lastModifiedTimeMap = new HashMap<ConfigurationType, Long>();

            // Only types whose XML file exists locally get an entry, so missing files are simply
            // absent from the map sent to the server.
            File configHomeFile = new File(configHome);
            if (configHomeFile.exists()) {
                for (ConfigurationType rootType : this.configurationTypeList) {
                    File file = new File(configHome + File.separator + rootType.getXMLPath());

                    if (file.exists()) {
                        lastModifiedTimeMap.put(rootType, Long.valueOf(file.lastModified()));
                    }
                }
            }

            // send configuration request.
            output.writeInt(FileTransferOPcode.DOWNLOAD_CONFIG.getOpCode());

            // writeUTF throws NullPointerException on null, so a null domain is sent as an empty
            // string.
            if (domainName == null) {
                domainName = ""; // default-domain
            }
            // Wire order is domain, server name, same-machine flag, JEUS home, then the
            // length-prefixed serialized map; the server must read in this order.
            output.writeUTF(domainName);
            output.writeUTF(serverName);
            output.writeBoolean(isSameMachine);

            String jeusHome = null;

            // Unlike configHome resolution, this falls back to the server context without a check,
            // because the first stage already rejected other environments.
            if (JeusEnvironment.isLauncherContext()) {
                jeusHome = JeusEnvironment.currentLauncherContext().getJeusHome();
            } else if (JeusEnvironment.isNodeManager()) {
                jeusHome = JeusEnvironment.currentNodeManagerContext().getJeusHome();
            } else {
                jeusHome = JeusEnvironment.currentServerContext().getJeusHome();
            }
            output.writeUTF(jeusHome);

            // marshalling java.util.Map, {ConfigurationType,
            // configuration xml's lastmodied}.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);

            oos.writeObject(lastModifiedTimeMap);
            byte[] byteArray = bos.toByteArray();
            oos.close();

            // write marshalled byte array.
            output.writeInt(byteArray.length);
            output.write(byteArray);
            output.flush();

            // From here each blocking read waits at most 60000 ms (60 s) before a
            // SocketTimeoutException, which triggers disconnect.
            socket.setSoTimeout(ftpTO);

            // check subject (source may be remote or unknown) authorization result.
            checkAuthorization();

            // server reports whether it handled the request; on failure it sends the serialized exception.
            boolean success = input.readBoolean();

            // On failure the server sends a length-prefixed serialized exception, which is
            // rethrown as is. If it deserializes to null, a generic IOException is thrown instead.
            if (!success) {
                int length = input.readInt();
                byte[] buffer = new byte[length];
                int size = NetUtil.readn(input, buffer, 0, length);

                // readn returning fewer bytes than announced means the stream ended early, so the
                // payload cannot be deserialized.
                if (length != size) {
                    throw new IOException("unknown exception. may be broken stream.");
                }

                ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                ObjectInputStream ois = new ObjectInputStream(bis);
                Exception ex = (Exception) ois.readObject();

                ois.close();
                if (ex != null) {
                    throw ex;
                }
                throw new IOException("failed to receive configuration files");
            }

            // server sends another flag to check downloaded infomation's existence
            //    (Map <ConfigurationType, lastModified>, it would be valid not empty)
            boolean needToReceive = input.readBoolean();

            // need to download
            if (needToReceive) {
                // The payload is a serialized map from each type to send to its last-modified time
                // on the server.
                int length = input.readInt();
                byte[] buffer = new byte[length];
                int size = NetUtil.readn(input, buffer, 0, length);

                if (length != size) {
                    throw new IOException("unknown exception. may be broken stream.");
                }

                ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                ObjectInputStream ois = new ObjectInputStream(bis);
                Map<ConfigurationType, Long> tobeDownloadedFiles = (Map<ConfigurationType, Long>) ois.readObject();

                ois.close();

                /*
                 * Must/able to download single file sync however save
                 * server's configuration xml file in zip while
                 * presently. concerned about it is synched by user's
                 * setInMemory mechanism or not.
                 */
                if (tobeDownloadedFiles.isEmpty()) {
                    if (logger.isLoggable(JeusMessage_Server._205_LEVEL)) {
                        logger.log(JeusMessage_Server._205_LEVEL, JeusMessage_Server._205);
                    }
                    return Collections.emptyList();
                }

                // A local file newer than the server's copy only produces a warning. For example,
                // local 2000 against server 1500 logs _206, but the file is still overwritten.
                if (!lastModifiedTimeMap.isEmpty()) {
                    for (ConfigurationType rootType : tobeDownloadedFiles.keySet()) {
                        if (lastModifiedTimeMap.get(rootType) != null &&
                                lastModifiedTimeMap.get(rootType).longValue() > tobeDownloadedFiles.get(rootType).longValue()) {
                            if (logger.isLoggable(JeusMessage_Server._206_LEVEL)) {
                                logger.log(JeusMessage_Server._206_LEVEL, JeusMessage_Server._206,
                                        rootType.getXMLPath());
                            }
                        }
                    }
                }

                // With exactly one entry the body is the XML itself and is written straight to its
                // final path. With two or more it is a zip written to .temp and unpacked later.
                if (tobeDownloadedFiles.size() == 1) {
                    // a single file is written directly instead of as a zip.
                    for (ConfigurationType rootType : tobeDownloadedFiles.keySet()) {
                        destinationFile = new File(configHome + File.separator + rootType.getXMLPath());
                    }
                }

                // FileOutputStream truncates any existing file, so an interrupted transfer leaves
                // a partial file in place.
                FileOutputStream fout = new FileOutputStream(destinationFile);
                destinationChannel = fout.getChannel();

                // lock new destinationFile during downloading and make currentFile lock.
                fileLock = destinationChannel.lock();


                // download stream buffer size is 32k.
                // receive streaming data from FTS, write at destinationFile continuously...
                int available = 32 * 1024;
                // The body is preceded by its byte count as an int, and it is read in chunks of at
                // most 32768 bytes.
                int fileSize = input.readInt();
                byte[] inBuffer;

                // For fileSize 70000 the reads are 32768, 32768, then 4464. For fileSize 0 the
                // buffer is empty, the loop never runs, and an empty file results.
                if (available < fileSize) {
                    inBuffer = new byte[available];
                } else {
                    inBuffer = new byte[fileSize];
                }

                int bufferSize = inBuffer.length;
                int totalReadSize = 0;
                while (totalReadSize < fileSize) {
                    int readSize = 0;
                    inBuffer = new byte[available];

                    if (bufferSize > fileSize - totalReadSize) {
                        bufferSize = fileSize - totalReadSize;
                    }

                    // Any short read is treated as end of stream, because readn is expected to
                    // return fewer bytes only when input ends.
                    readSize = NetUtil.readn(input, inBuffer, 0, bufferSize);
                    if (readSize < bufferSize) {
                        throw new IOException("unexpected EOF for the file [" + destinationFile.getAbsolutePath() + "]");
                    }
                    fout.write(inBuffer, 0, readSize);
                    totalReadSize += readSize;
                }
                // The timeout is cleared before local work, so unzip time is never counted against
                // the socket.
                socket.setSoTimeout(0);

                // The lock and channel are released before unzipping. The finally block checks
                // isValid and isOpen, so they are not released twice.
                fileLock.release();
                destinationChannel.close();

                // unzip .zip file.
                if (tobeDownloadedFiles.size() > 1) {
                    // do not change output folder.
                    ZipUtility.unZipFile(destinationFile.getAbsolutePath(), configHome, null);
                }

                /*
                 * in this scope, total downloading is success. return
                 * {ConfigurationType} with valid last modified time.
                 */
                for (ConfigurationType rootType : tobeDownloadedFiles.keySet()) {
                    // Each file's time is set to the server's value, so the next request's map
                    // reports matching times for files that are unchanged.
                    File configFile = new File(configHome + File.separator + rootType.getXMLPath());

                    // keep the server's last modified time on the downloaded file.
                    configFile.setLastModified(tobeDownloadedFiles.get(rootType).longValue());
                    downloadedFiles.add(rootType);
                }

                if (logger.isLoggable(JeusMessage_Server._207_LEVEL)) {
                    logger.log(JeusMessage_Server._207_LEVEL, JeusMessage_Server._207);
                }
            } else {
                /*
                 * Nothing to be downloaded. at this scope, every
                 * configuration data was synchronized, maybe user have
                 * locatable object and can do setInMemory method.
                 */
                return Collections.emptyList();
            }
        } catch (Exception e) {
            // Sends DISCONNECT and closes the socket, so the next call reconnects. The lock is
            // still released in the finally block.
            disconnect();
            throw e;
        } finally {
            try {
                if (fileLock != null && fileLock.isValid()) {
                    fileLock.release();
                }
                if (destinationChannel != null && destinationChannel.isOpen()) {
                    destinationChannel.close();
                }
            } catch (IOException e) {
                // ignored.
            }
            // The .temp directory is removed only after a multi-file download has fully succeeded,
            // because downloadedFiles stays empty on failure.
            if (downloadedFiles.size() > 1 && destinationFile != null &&
                    destinationFile.getParentFile().exists()) {
                // result is true when the collection returned by the delete is empty, and only a
                // false result is logged, at FINE.
                boolean result = FileUtils.deleteDirectoryRecursively(destinationFile.getParentFile()).isEmpty();
                if (logger.isLoggable(Level.FINE) && !result) {
                    logger.log(Level.FINE, "delete dir .temp : " + result);
                }
            }
            operationLock.unlock();
        }

        return downloadedFiles;
    }

    /**
     * Used both for the ping reply and for the reply to a download request. It reads exactly one
     * int.
     */
    private void checkAuthorization() throws IOException {
        int result = input.readInt();

        // a non-zero result means the server refused the request
        if (result != AUTHORIZATION_SUCCESS) {
            throw new IOException("failed to authorize.");
        }
    }

    /**
     * compareAndSet lets only one caller send DISCONNECT per connection, and close runs even when
     * that write throws.
     */
    public void disconnect() throws IOException {
        if (isConnected.compareAndSet(true, false)) {
            try {
                output.writeInt(FileTransferOPcode.DISCONNECT.getOpCode());
            } finally {
                close();
            }
        }
    }

    /**
     * Synchronized, so concurrent closes do not interleave. Each shutdown step ignores its own
     * IOException. The socket field is not cleared, so a repeat call retries the shutdown on a
     * closed socket and swallows the errors.
     */
    private synchronized void close() {
        if (socket != null) {
            try {
                socket.shutdownInput();
            } catch (IOException e) {
                //ignored
            }
            try {
                socket.shutdownOutput();
            } catch (IOException e) {
                //ignored.
            }
            try {
                socket.close();
            } catch (IOException e) {
                // ignored
            }
        }
        // Cleared unconditionally, so a later checkConnection goes straight to connect.
        isConnected.set(false);
    }
}
