package jeus.node;

import java.io.IOException;

import jeus.node.exception.NodeManagerCommandException;
import jeus.node.exception.SSHCommandException;

/**
 * The connection to a node that runs commands there.
 */
public interface NodeHandler {
	/**
	 * Runs the command on the node and returns what it answers.
	 */
	String executeCommand(String command) throws IOException, NodeManagerCommandException;

	NodeInstaller getInstaller() throws IOException;

	boolean isInstalled();

	String getJeusVersion() throws IOException, SSHCommandException;
}
