/*
 * Speaks a line-based text protocol to a node manager over a TCP or TLS socket. Every message and
 * reply is one line starting with the fixed marker "_NM973630NM_"; a reply then carries "OK" with
 * optional text or "ERR" with an error text, which checkResponse() turns into a return value or an
 * exception. The constructor connects at once and sends CONNECT; executeCommand() then goes
 * through sendMessage(), whose checkConnection() first probes the link with a JAVA message and
 * reconnects if that fails. close() releases reader, writer and socket and clears isConnected,
 * which the other methods read to decide whether to reconnect.
 */
package jeus.node.java;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import jeus.node.NodeHandler;
import jeus.node.NodeInstaller;
import jeus.node.exception.NodeManagerCommandException;
import jeus.node.exception.SSHCommandException;
import jeus.nodemanager.command.NodeManagerCommand;
import jeus.nodemanager.exception.InvalidMessageException;
import jeus.security.util.EncryptionUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_NodeManager;
import jeus.util.message.JeusMessage_NodeManager_Exception;
import jeus.util.properties.JeusSslProperties;

/**
 * This class makes a connection to the node_manager in the server, and perform the job to manage the connection.
 */
public class JavaNodeHandler implements NodeHandler {
    private String nodeName;

    private Socket socket;

    private BufferedReader input;
    private BufferedWriter output;

    private String host;
    private int port;
    private boolean useSSL = false;
    private String truststorePath;
    private String truststorePassword;

    /**
     * volatile makes the value set by connect() and cleared by close() visible across threads.
     */
    private volatile boolean isConnected;

    private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.node");

    public JavaNodeHandler(JavaNode node) throws IOException {
        this.nodeName = node.getNodeName();

        this.host = node.getHostName();
        this.port = node.getPort();
        this.useSSL = node.isUseSSL();
        this.truststorePath = node.getTruststorePath();
        this.truststorePassword = node.getTruststorePassword();

        // Connecting inside the constructor means an unreachable node makes construction itself
        // throw IOException.
        connect();
    }

    public void connect() throws IOException {
        try {
            createSocket();
        } catch (IOException e) {
            // close() releases any half-opened socket before the error is logged and rethrown
            // unchanged.
            close();
            if (logger.isLoggable(JeusMessage_NodeManager._51_LEVEL)) {
                logger.log(JeusMessage_NodeManager._51_LEVEL, JeusMessage_NodeManager._51, nodeName, e);
            }

            throw e;
        }

        try {
            // Without a charset argument both streams use the platform default encoding.
            input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

            if (logger.isLoggable(JeusMessage_NodeManager._52_LEVEL)) {
                logger.log(JeusMessage_NodeManager._52_LEVEL, JeusMessage_NodeManager._52, nodeName);
            }

            // The CONNECT line is written directly rather than through sendMessage(), whose
            // checkConnection() would see isConnected still false and call connect() again.
            output.write("_NM973630NM_" + NodeManagerCommand.CONNECT + "\r\n");
            output.flush();

            // The 10-second read limit covers only the CONNECT reply; the finally block below sets
            // it back to 0, after which reads block with no limit.
            socket.setSoTimeout(10000);
        } catch (IOException e) {
            close();
            throw e;
        }

        String resultMsg = null;
        try {
            // Any failure here, including an ERR reply, closes the socket; exceptions that are not
            // IOException are wrapped so the method only throws IOException.
            resultMsg = checkResponse();
        } catch (Exception e) {
            close();
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        } finally {
            try {
                socket.setSoTimeout(0);
            } catch (SocketException e) {
                // nothing
            }
        }

        if (logger.isLoggable(JeusMessage_NodeManager._53_LEVEL)) {
            logger.log(JeusMessage_NodeManager._53_LEVEL, JeusMessage_NodeManager._53, nodeName);
        }

        // An OK reply with text after it is logged; a bare OK yields null and nothing is logged.
        if (resultMsg != null && resultMsg.length() > 0) {
            if (logger.isLoggable(JeusMessage_NodeManager._54_LEVEL)) {
                logger.log(JeusMessage_NodeManager._54_LEVEL, JeusMessage_NodeManager._54, resultMsg);
            }
        }

        // Set only after the reply was accepted; every failing path above has already called
        // close(), which leaves it false.
        isConnected = true;
    }

    protected void createSocket() throws IOException {
        if (useSSL) {
            createSSLSocket();
        } else {
            // A null host means the local host; the connect attempt gives up after 10 seconds.
            socket = new Socket();

            InetAddress address = null;
            if (host == null) {
                address = InetAddress.getLocalHost();
            } else {
                address = InetAddress.getByName(host);
            }

            socket.connect(new InetSocketAddress(address, port), 10000);
        }
    }

    private void createSSLSocket() throws IOException {
        // Both truststore settings are required; with either one null the method throws
        // SSLException without opening a socket.
        if (truststorePath != null && truststorePassword != null) {
            SSLContext sslContext;

            try {
                KeyStore ts = KeyStore.getInstance(JeusSslProperties.SSL_TRUST_STORE_TYPE);
                // The stored password is decrypted first and handed to KeyStore.load as a char
                // array.
                char[] passphrase = EncryptionUtil.decryptPassword(truststorePassword).toCharArray();
                FileInputStream fin = new FileInputStream(truststorePath);
                TrustManagerFactory tmf;
                // The inner finally closes the truststore file whether loading and trust manager
                // setup succeed or fail.
                try {
                    ts.load(fin, passphrase);

                    tmf = TrustManagerFactory.getInstance(JeusSslProperties.SSL_TRUST_MANAGEMENT_ALGO);
                    tmf.init(ts);
                } finally {
                    fin.close();
                }

                sslContext = SSLContext.getInstance("TLS");
                // Only trust managers are supplied, so the client presents no certificate of its
                // own and checks the server against the loaded truststore; a null random source
                // lets the provider choose one.
                sslContext.init(null, tmf.getTrustManagers(), null);
            } catch (Throwable ex) {
                // Any failure while building the context, even an Error, becomes an SSLException
                // with the original message.
                throw new SSLException(ex.getMessage());
            }

            //SSLSocket
            socket = sslContext.getSocketFactory().createSocket();
            // The TLS connect allows 20 seconds, twice the plain-socket limit, and the explicit
            // handshake makes certificate problems surface here rather than on the first write.
            socket.connect(new InetSocketAddress(host == null ? InetAddress.getLocalHost() : InetAddress.getByName(host), port), 20000);
            ((SSLSocket) socket).startHandshake();

        } else {
            throw new SSLException("Verify the ssl options in nodes.xml");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see jeus.node.NodeHandler#disconnect()
     */
    public void disconnect() {
        // Best effort: sending DISCONNECT may itself reconnect through checkConnection(), and any
        // failure is ignored so close() always runs.
        try {
            sendMessage(NodeManagerCommand.DISCONNECT.toString());
            checkResponse();
        } catch (Exception e) {
            //ignore exception
        }

        close();
    }

    /**
     * Close the connection
     */
    private void close() {
        // Each resource is closed in its own try so one failure does not stop the rest; the fields
        // keep the closed objects, so checkConnection() later sees a non-null socket with
        // isConnected false and calls connect().
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignored) {
        }

        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ignored) {
        }

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }

        isConnected = false;
    }

    /**
     * Get the information of the server from the server.
     *
     * @param command The rule for information request to the server
     * @return The information of the server, or null
     * @throws java.io.IOException
     * @throws NodeManagerCommandException
     */
    public String executeCommand(String command) throws IOException, NodeManagerCommandException {
        // An IOException while sending propagates as it is; only failures while reading the reply
        // are converted.
        sendMessage(command);

        try {
            return checkResponse();
        } catch (NodeManagerCommandException e) {
            // An ERR reply already arrives as NodeManagerCommandException and passes through;
            // other exceptions, such as the EOF IOException, are wrapped with the command text.
            throw e;
        } catch (Exception e) {
            throw new NodeManagerCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._51, command), e);
        }
    }

    /**
     * Does nothing for a Java node.
     *
     * @throws java.io.IOException
     */
    public void ping() throws IOException {
        // do nothing
    }

    private void checkConnection() throws IOException {
        if (socket == null) {
            createSocket();
        } else if (!isConnected) {
            connect();
        } else if (!socket.isConnected()) {
            connect();
        } else {
            try {
                StringBuilder builder = new StringBuilder();
                // When the link looks healthy, a JAVA probe is sent and its reply read, so a dead
                // peer is found before the real message goes out; any failure triggers close() and
                // a full connect().
                builder.append("_NM973630NM_").append(NodeManagerCommand.JAVA).append("\r\n");

                output.write(builder.toString());
                output.flush();

                checkResponse();

                if (logger.isLoggable(JeusMessage_NodeManager._55_LEVEL)) {
                    logger.log(JeusMessage_NodeManager._55_LEVEL, JeusMessage_NodeManager._55);
                }
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_NodeManager._51_LEVEL)) {
                    logger.log(JeusMessage_NodeManager._51_LEVEL, JeusMessage_NodeManager._51, nodeName, e);
                }

                close();
                connect();
            }
        }
    }

    /**
     * Send the message to the server
     *
     * @param message The message to the server
     * @throws java.io.IOException
     */
    private void sendMessage(String message) throws IOException {
        checkConnection();

        StringBuilder builder = new StringBuilder();
        builder.append("_NM973630NM_").append(message).append("\r\n");

        // Each message is one line: the prefix, the text, then CRLF; flush pushes it through the
        // buffered writer at once.
        output.write(builder.toString());
        output.flush();
    }

    /**
     * Read the received messages from the server, and check them.<br/>
     * return the message, or null if response is OK.<br/>
     * (exception if ERR)<br/>
     * If the message header is "ERR", it throws an exception.<br/>
     * If the message header is "OK", the post message header is a message or null.
     *
     * @return The server response or null
     * @throws Exception
     */
    private String checkResponse() throws Exception {
        // readLine blocks until a full line arrives; the only time limit is the one connect() sets
        // around the CONNECT reply.
        String response = input.readLine();
        if (response == null) {
            close();
            throw new IOException("An EOF occurred.");
        }

        int magicCodeIdx = response.indexOf(String.valueOf("_NM973630NM_"));
        // The prefix must start the line and be followed by at least one character; a line that is
        // exactly the prefix, or has it after other text, is rejected.
        if (magicCodeIdx != 0 || response.length() <= "_NM973630NM_".length()) {
            throw new InvalidMessageException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._53,
                    response));
        }

        // magicCodeIdx is 0 here, so this strips exactly the prefix.
        response = response.substring(magicCodeIdx + "_NM973630NM_".length());

        String responseMsg = null;
        if (response.startsWith("ERR")) {
            // One separator character after ERR is skipped: for "ERR boom" the message is "boom".
            throw new NodeManagerCommandException(response.substring("ERR".length() + 1));
        } else if (response.startsWith("OK")) {
            // For "OK done" the result is "done"; a bare "OK" leaves responseMsg null.
            if (response.length() > "OK".length()) {
                responseMsg = response.substring("OK".length() + 1);
            }
        } else {
            throw new NodeManagerCommandException("Responding to the message failed: The message is unknown.");
        }

        return responseMsg;
    }

    /**
     * Get the NodeInstaller of the node.
     *
     * @see jeus.node.NodeHandler#getInstaller()
     */
    public NodeInstaller getInstaller() throws IOException {
        // No installer is provided for this node type; callers get null.
        return null;
    }

    public boolean isInstalled() {
        // Always reports installed, without contacting the node.
        return true;
    }

    public String getJeusVersion() throws IOException, SSHCommandException {
        // No version lookup is done; the result is always null.
        return null;
    }
}
