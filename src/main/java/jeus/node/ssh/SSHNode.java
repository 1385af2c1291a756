/*
 * Describes a node reached over SSH: host, port, user, private key and the install directory on
 * that host, with defaults filled in by the constructor. These settings feed the NodeType binding,
 * the SSHNodeHandler that opens the connection, and clone(). getNodeHandler() keeps one handler
 * for the node while getNodeHandler(boolean) builds a new one on each call; isAlive() pings
 * through the cached handler.
 */
package jeus.node.ssh;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import jeus.node.NODE_TYPE;
import jeus.node.Node;
import jeus.node.NodeHandler;
import jeus.util.OS;
import jeus.xml.binding.jeusDD.NodeType;
import jeus.xml.binding.jeusDD.SshType;

/**
 * Class that supports Node in jeusadmin.
 * It stores information about the node, and functions to access the node
 */
public class SSHNode implements Node, Serializable {
    static final long serialVersionUID = 518240378784905803L;

    private String nodeName;
    private String hostName;
    private String jeusHome;

    private int port;
    private String user;
    private String password;
    private File privateKeyFile;
    private String passPhrase;

    private SSHNodeHandler sshNodeHandler = null;

    public SSHNode(String nodeName, String hostName, String jeusHome, int port, String user, String privateKeyPath) {
        // A missing user falls back to the local account name from user.name, and a non-positive
        // port to 22.
        if (user == null || user.length() == 0) {
            user = System.getProperty("user.name");
        }

        if (port <= 0) {
            port = 22;
        }

        this.nodeName = nodeName;
        this.hostName = hostName;
        this.user = user;
        this.port = port;

        // Without a key path the default is id_rsa inside SSHContants.SSH_DIR, resolved against
        // the local user.home.
        if (privateKeyPath == null || privateKeyPath.length() == 0) {
            File userHome = new File(System.getProperty("user.home"));
            privateKeyFile = new File(userHome, SSHContants.SSH_DIR + "id_rsa");
        } else {
            privateKeyFile = new File(privateKeyPath);
        }

        // An empty install directory becomes "jeus", which getRemoteAbsolutePath then turns into
        // /home/<user>/jeus on a non-Windows system.
        if (jeusHome == null || jeusHome.length() == 0) {
            jeusHome = "jeus";
        }

        // Must come after this.user is set, since getRemoteAbsolutePath reads it through
        // getUser().
        this.jeusHome = getRemoteAbsolutePath(jeusHome);
    }

    public NodeType getNodeType() {
        NodeType nodeType = new NodeType();
        nodeType.setName(nodeName);
        nodeType.setHost(hostName);
        SshType sshType = new SshType();
        sshType.setInstallDir(jeusHome);
        sshType.setPort(port);
        sshType.setUser(user);
        sshType.setPrivateKeyFile(privateKeyFile.getAbsolutePath());
        nodeType.setSsh(sshType);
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

    /*
     * (non-Javadoc)
     *
     * @see jeus.node.Node#getType()
     */
    public NODE_TYPE getType() {
        return NODE_TYPE.SSH;
    }

    public NodeHandler getNodeHandler() throws IOException {
        if (sshNodeHandler == null) {
            sshNodeHandler = new SSHNodeHandler(this);
        }

        return sshNodeHandler;
    }

    public NodeHandler getNodeHandler(boolean newConnection) throws IOException {
        return new SSHNodeHandler(this);
    }

    public String getJeusHome() {
        return jeusHome;
    }

    public boolean isAlive() {
        try {
            ((SSHNodeHandler) getNodeHandler()).ping();
        } catch (IOException e) {
            return false;
        }

        return true;
    }


    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public File getPrivateKeyFile() {
        return privateKeyFile;
    }

    public String getPassPhrase() {
        return passPhrase;
    }

    /**
     * With user "app": "~/jeus" becomes "/home/app/jeus", "jeus" becomes "/home/app/jeus" and
     * "/opt/jeus" is kept; when OS.isWindows() is true the path is returned unchanged.
     */
    private String getRemoteAbsolutePath(String path) {
        // Without an SSH user the path is left as it is.
        if (getUser() == null || getUser().length() == 0) {
            return path;
        }

        if (OS.isWindows()) {
            return path;
        } else {
            if (path.startsWith("~/")) {
                return "/home/" + getUser() + path.substring(1);
            } else if (path.startsWith("/")) {
                return path;
            } else {
                return "/home/" + getUser() + "/" + path;
            }
        }
    }

    public Node clone() {
        // The constructor re-runs on already resolved values and yields the same home, because a
        // resolved path either starts with "/" or was left unchanged; the copy starts without a
        // handler.
        return new SSHNode(nodeName, hostName, jeusHome, port, user, privateKeyFile.getAbsolutePath());
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Node name : " + getNodeName()).append(System.getProperty("line.separator"));
        builder.append("Host name : " + getHostName()).append(System.getProperty("line.separator"));
        builder.append("Installed directory : " + getJeusHome()).append(System.getProperty("line.separator"));
        builder.append("SSH user : " + getUser()).append(System.getProperty("line.separator"));
        builder.append("SSH private key : " + getPrivateKeyFile().getAbsolutePath()).append(System.getProperty("line.separator"));
        builder.append("SSH port : " + getPort());
        return builder.toString();
    }
}
