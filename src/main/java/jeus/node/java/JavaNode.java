/*
 * Holds the settings of a node reached over a plain or SSL socket, turns them into the NodeType
 * binding and hands out JavaNodeHandler instances that open that socket. getNodeHandler() keeps
 * one handler per node, while getNodeHandler(boolean) builds a new one on every call, so each call
 * to it opens a fresh connection. isAlive() goes through the cached handler: building it connects,
 * and its ping does nothing, so a node counts as alive when a connection could be made.
 */
package jeus.node.java;

import java.io.IOException;
import java.io.Serializable;

import jeus.node.NODE_TYPE;
import jeus.node.Node;
import jeus.node.NodeHandler;
import jeus.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.JavaType;
import jeus.xml.binding.jeusDD.NodeType;

/**
 * Class that supports Node in jeusadmin.
 * It stores information about the node, and functions to access the node
 */
public class JavaNode implements Node, Serializable {
    /**
     * The node's name
     */
    private String nodeName;
    private String hostName;
    private int port;
    private boolean useSSL = false;
    private String truststorePath;
    private String truststorePassword;

    /**
     * Created lazily by getNodeHandler() and kept for later calls; handlers from
     * getNodeHandler(boolean) are never stored here.
     */
    private JavaNodeHandler javaNodeHandler;

    public JavaNode(String nodeName, String hostName, int port, boolean useSSL, String truststorePath, String truststorePassword) {
        // A zero or negative port, e.g. 0 or -1, is replaced by 7730 before it is stored, so
        // getPort() and getNodeType() always report a positive port.
        if (port <= 0) {
            port = 7730;
        }
        this.nodeName = nodeName;
        this.hostName = hostName;
        this.port = port;
        this.useSSL = useSSL;
        this.truststorePath = truststorePath;
        this.truststorePassword = truststorePassword;
    }

    /**
     * Builds a new binding object on each call, with the socket settings nested in a JavaType; the
     * truststore password goes in as stored, the same value JavaNodeHandler passes to
     * EncryptionUtil.decryptPassword.
     */
    public NodeType getNodeType() {
        NodeType nodeType = new NodeType();
        nodeType.setName(nodeName);
        nodeType.setHost(hostName);
        JavaType javaType = new JavaType();
        javaType.setPort(port);
        javaType.setUseSsl(useSSL);
        javaType.setTruststorePath(truststorePath);
        javaType.setTruststorePassword(truststorePassword);
        nodeType.setJava(javaType);
        return nodeType;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public String getTruststorePath() {
        return truststorePath;
    }

    public String getTruststorePassword() {
        return truststorePassword;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    /*
     * (non-Javadoc)
     *
     * @see jeus.node.Node#getType()
     */
    public NODE_TYPE getType() {
        return NODE_TYPE.JAVA;
    }

    /**
     * Constructing the handler connects at once, so an IOException here means the node could not
     * be reached; a failed attempt leaves the field null and the next call tries again.
     */
    public NodeHandler getNodeHandler() throws IOException {
        if (javaNodeHandler == null) {
            javaNodeHandler = new JavaNodeHandler(this);
        }
        return javaNodeHandler;
    }

    /**
     * The flag is not read: a new, connected handler is returned every time and is not cached.
     */
    public NodeHandler getNodeHandler(boolean newConnection) throws IOException {
        return new JavaNodeHandler(this);
    }

    /**
     * Reports the JEUS home of the server context this code runs in, not a value stored for the
     * node.
     */
    public String getJeusHome() {
        return JeusEnvironment.currentServerContext().getJeusHome();
    }

    public boolean isAlive() {
        try {
            // Called for its side effect of making sure javaNodeHandler is set, connecting if
            // needed, before ping is called on the field directly.
            getNodeHandler();
            javaNodeHandler.ping();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public Node clone() {
        // The copy starts without a handler, so it opens its own connection when asked for one.
        return new JavaNode(nodeName, hostName, port, useSSL, truststorePath, truststorePassword);
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Node name : ").append(getNodeName()).append(System.getProperty("line.separator"));
        builder.append("Host name : ").append(getHostName()).append(System.getProperty("line.separator"));
        builder.append("port : ").append(getPort()).append(System.getProperty("line.separator"));
        builder.append("Installed directory : ").append(getJeusHome()).append(System.getProperty("line.separator"));
        builder.append("use SSL : ").append(isUseSSL()).append(System.getProperty("line.separator"));
        builder.append("truststore path : ").append(getTruststorePath()).append(System.getProperty("line.separator"));
        builder.append("truststore password : ").append(getTruststorePassword()).append(System.getProperty("line.separator"));
        return builder.toString();
    }
}
