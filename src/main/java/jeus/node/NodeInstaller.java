package jeus.node;

import java.io.IOException;

import jeus.node.exception.NodeManagerCommandException;
import jeus.node.exception.SSHCommandException;

/**
 * Copies the installation (jeus.zip) or a domain's configuration archive to a node, unpacks and
 * removes it there, and removes the installation again. Without a file name the steps apply to
 * jeus.zip.
 */
public interface NodeInstaller {
	void sendJeus() throws IOException, SSHCommandException;

	void sendFile(String fileName) throws IOException, SSHCommandException;

	void unPackZipFile() throws IOException, NodeManagerCommandException;

	void unPackZipFile(String fileName) throws IOException, NodeManagerCommandException;

	void removeZipFile() throws IOException, NodeManagerCommandException;

	void removeZipFile(String fileName) throws IOException, NodeManagerCommandException;

	/**
	 * Sets up the unpacked installation: its jeus.properties and the file modes.
	 */
	void innerInstall() throws IOException, NodeManagerCommandException;

	void uninstall() throws IOException;
}
