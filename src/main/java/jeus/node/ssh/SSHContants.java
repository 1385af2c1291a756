package jeus.node.ssh;

/**
 * Names used by the SSH nodes.
 */
public class SSHContants {
	/**
	 * The SSH directory under a user's home, where the default private key id_rsa lies.
	 */
	public static final String SSH_DIR = ".ssh/";
}
