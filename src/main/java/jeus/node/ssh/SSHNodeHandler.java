/*
 * Runs shell commands on a node over a Trilead SSH Connection, authenticating with the node's
 * private key after checking its host key against the local known_hosts file. The constructor
 * connects at once; executeCommand() and ping() reconnect when isConnected is false, and
 * getInstaller() hands the same Connection to its installer. executeCommand() opens one session
 * per command, copies stdout and stderr on two PumpThread threads, and judges success from the
 * output text or, for startManagedServer commands, from the exit status. An IOException
 * disconnects, so the next call starts from a new connect().
 */
package jeus.node.ssh;

import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;
import com.trilead.ssh2.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import jeus.node.NodeHandler;
import jeus.node.NodeInstaller;
import jeus.node.exception.NodeManagerCommandException;
import jeus.node.exception.SSHCommandException;
import jeus.security.base.DecryptionException;
import jeus.security.util.EncryptionUtil;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_NodeManager;
import jeus.util.message.JeusMessage_NodeManager_Exception;

/**
 * This class makes a connection to the SSH server in the server, and perform the job to manage the connection.
 */
public class SSHNodeHandler implements NodeHandler {
    private Connection connection;
    private SSHNode sshNode;
    private boolean isConnected = false;
    SSHNodeInstaller installer;

    private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.node");

    public SSHNodeHandler(SSHNode sshNode) throws IOException {
        this.sshNode = sshNode;

        connection = new Connection(sshNode.getHostName(), sshNode.getPort());
        connect();
    }

    public void connect() throws IOException {
        // Returns at once when already authenticated, so repeated calls do not reconnect.
        if (isConnected) {
            return;
        }

        // The node's host key must be one that the user's known_hosts holds for it, as an ssh
        // client checks it; OpenSSH writes a port other than 22 as "[host]:port".
        connection.connect(new ServerHostKeyVerifier() {
            public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm,
                    byte[] serverHostKey) throws Exception {
                // known_hosts is read afresh on each connect; if the file is missing, every host
                // key is rejected.
                File knownHosts = new File(System.getProperty("user.home"), SSHContants.SSH_DIR + "known_hosts");
                // Only HOSTKEY_IS_OK accepts the key; an unknown or changed key makes the connect
                // fail.
                return knownHosts.exists() && new KnownHosts(knownHosts).verifyHostkey(port == 22 ? hostname
                        : "[" + hostname + "]:" + port, serverHostKeyAlgorithm, serverHostKey) == KnownHosts.HOSTKEY_IS_OK;
            }
        }, 0, 0);

        String user = sshNode.getUser();
        File privatekey = sshNode.getPrivateKeyFile();
        String passPhrase = sshNode.getPassPhrase();

        try {
            // A missing key file fails before any authentication attempt; this failure and a
            // rejected key both go through disconnect() before the exception is rethrown.
            if (!privatekey.exists()) {
                throw new IOException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._15,
                        privatekey.getAbsolutePath()));
            } else {
                // isConnected becomes true only when public-key authentication succeeds.
                isConnected = connection.authenticateWithPublicKey(user, privatekey, passPhrase);
                if (!isConnected) {
                    throw new IOException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._16,
                            new Object[]{user, privatekey.getAbsolutePath()}));
                }
            }
        } catch (IOException e) {
            disconnect();
            throw e;
        }

        if (logger.isLoggable(JeusMessage_NodeManager._7_LEVEL)) {
            logger.log(JeusMessage_NodeManager._7_LEVEL, JeusMessage_NodeManager._7, sshNode.getHostName());
        }
    }

    public void disconnect() {
        // Closing the transport and clearing the flag makes the next executeCommand() or ping() go
        // through connect().
        connection.close();
        isConnected = false;

        if (logger.isLoggable(JeusMessage_NodeManager._8_LEVEL)) {
            logger.log(JeusMessage_NodeManager._8_LEVEL, JeusMessage_NodeManager._8, sshNode.getHostName());
        }
    }

    public String executeCommand(String command) throws IOException, NodeManagerCommandException {
        if (!isConnected) {
            connect();
        }

        String outMsg = null;
        Session session = null;
        try {
            // Each command gets its own session, closed in the finally below; the Connection
            // itself stays open on success.
            session = connection.openSession();

            try {
                if (logger.isLoggable(JeusMessage_NodeManager._9_LEVEL)) {
                    logger.log(JeusMessage_NodeManager._9_LEVEL, JeusMessage_NodeManager._9, command);
                }
                session.execCommand(command);

                OutputStream output = new ByteArrayOutputStream();
                // Both streams are drained on separate threads so a full stderr buffer cannot
                // stall stdout, or the other way round.
                PumpThread out = new PumpThread(session.getStdout(), output);
                out.start();

                OutputStream error = new ByteArrayOutputStream();
                PumpThread err = new PumpThread(session.getStderr(), error);
                err.start();

                try {
                    // For startManagedServer, and only when EncryptionUtil reports protection, the
                    // decrypted master password is written to the command's stdin; closing the
                    // PrintWriter also closes that stream, so the remote side sees end of input.
                    if (command.contains("startManagedServer") && EncryptionUtil.isProtected()) {

                        OutputStream stdOut = session.getStdin();
                        PrintWriter printWriter = new PrintWriter(stdOut);
                        try {
                            String decodedMasterPassword = EncryptionUtil.decryptPassword("base64",
                                    EncryptionUtil.getPasswordForSecretKey());
                            printWriter.print(decodedMasterPassword);
                            printWriter.flush();
                        } catch (DecryptionException e) {
                            throw new SSHCommandException(ErrorMsgManager.getErrorStringMessage(
                                    JeusMessage_NodeManager_Exception._17), e);
                        } finally {
                            printWriter.close();
                        }
                    }
                    // join waits until each pump reaches end of stream, so both buffers are
                    // complete before they are read; the exit-status wait follows after that.
                    out.join();
                    err.join();

                    // wait within 5 seconds
                    session.waitForCondition(ChannelCondition.EXIT_STATUS, 5000L);

                    outMsg = output.toString();
                    String errorMsg = error.toString();
                    if (logger.isLoggable(JeusMessage_NodeManager._26_LEVEL)) {
                        logger.log(JeusMessage_NodeManager._26_LEVEL, JeusMessage_NodeManager._26, outMsg);
                    }

                    // exception handling
                    if (!command.contains("startManagedServer")) {
                        // For other commands, output containing "not " or " not" anywhere counts
                        // as failure, e.g. "file not found"; so does any text on stderr.
                        if (outMsg.contains("not ") || outMsg.contains(" not")) {
                            throw new SSHCommandException(ErrorMsgManager.getErrorStringMessage(
                                    JeusMessage_NodeManager_Exception._17, outMsg));
                        }

                        if (errorMsg != null && errorMsg.length() != 0) {
                            throw new SSHCommandException(ErrorMsgManager.getErrorStringMessage(
                                    JeusMessage_NodeManager_Exception._18, errorMsg));
                        }
                    } else {
                        // only exit codes 10 and 11 are accepted from the start command
                        int exitCode = session.getExitStatus();
                        if (exitCode == 10 || exitCode == 11) {
                            // The status is returned as text, e.g. "10", in place of the command
                            // output.
                            return session.getExitStatus().toString();
                        }

                        throw new SSHCommandException(ErrorMsgManager.getErrorStringMessage(
                                JeusMessage_NodeManager._26, outMsg));
                    }

                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is turned into
                    // SSHCommandException.
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new SSHCommandException(e.getMessage(), e);
                }
            } catch (SSHCommandException sshEx) {
                // Every SSHCommandException from the steps above is rethrown as a new one carrying
                // the node name and the original message.
                throw new SSHCommandException(ErrorMsgManager.getErrorStringMessage(
                        JeusMessage_NodeManager_Exception._21, new Object[]{sshNode.getNodeName(), sshEx.getMessage()}));
            } finally {
                session.close();
            }
        } catch (IOException e) {
            // An IOException from opening the session or the stream work disconnects, so the next
            // call reconnects.
            disconnect();
            throw e;
        }

        return outMsg;
    }

    public boolean isInstalled() {
        try {
            // Any run of jeusadmin -version that does not throw counts as installed; its output is
            // not checked.
            getJeusVersion();
            return true;
        } catch (IOException e) {
            return false;
        } catch (SSHCommandException e) {
            return false;
        }
    }

    public String getJeusVersion() throws IOException, SSHCommandException {
        String result = null;

        try {
            // Builds <jeusHome>/bin/jeusadmin -version using the local File.separator; the result
            // is the command's stdout.
            result = executeCommand(new StringBuilder().append(sshNode.getJeusHome()).append(File.separator).append("bin")
                    .append(File.separator).append("jeusadmin").append(" -version").toString());
        } catch (NodeManagerCommandException e) {
            // A NodeManagerCommandException is narrowed to SSHCommandException, wrapped when it is
            // not one already.
            if (e instanceof SSHCommandException) {
                throw (SSHCommandException) e;
            } else {
                throw new SSHCommandException(e.getMessage(), e);
            }
        }

        return result;
    }

    public void ping() throws IOException {
        if (!isConnected) {
            connect();
        }

        try {
            // Asks the server to answer over the existing link, connecting first if needed; a
            // failed ping disconnects before rethrowing.
            connection.ping();
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    /**
     * Get the NodeInstaller of the node.
     *
     * @see jeus.node.NodeHandler#getInstaller()
     */
    public NodeInstaller getInstaller() throws IOException {

        // Created once and given this handler's Connection, so installer and handler share one SSH
        // link.
        if (installer == null) {
            installer = new SSHNodeInstaller(sshNode);
            installer.setConnection(connection);
        }

        return installer;
    }

    /**
     * Copies one input stream into one output until end of stream, then closes the input; the
     * output stays open for executeCommand() to read.
     */
    private class PumpThread extends Thread {
        private InputStream input;
        private OutputStream output;

        public PumpThread(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
        }

        public void run() {

            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    int len = input.read(buffer);
                    // read returns -1 at end of stream, which ends the loop.
                    if (len < 0) {
                        break;
                    }

                    output.write(buffer, 0, len);
                }

                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
