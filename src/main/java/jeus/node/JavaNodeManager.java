package jeus.node;

import java.io.IOException;

import javax.xml.bind.JAXBException;

import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeManagerCommandException;
import jeus.nodemanager.command.NodeManagerCommand;
import jeus.server.admin.ManagedServerState;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_NodeManager_Exception;

/**
 * The node manager of a domain whose nodes run a Java node manager (useNodeManager=true in
 * nodemanager/jeusnm.properties). A managed server is started by the node's node manager, which
 * runs the start script there and answers with the exit status the launcher ends in.
 */
public class JavaNodeManager extends NodeManager {
	private JavaNodeManager() throws JAXBException {
		super();
	}

	static NodeManager getNodeManager() throws JAXBException {
		if (nodeManager == null)
			nodeManager = new JavaNodeManager();

		return nodeManager;
	}

	@Override
	protected ManagedServerState runStartManagedServerCommand(Node node, String dasUrl, String domainName, String serverName, String jeusUser, String jeusPass, boolean force, boolean standby) throws NoSuchNodeException, IOException, NodeManagerCommandException {
		// Without a domain name the launcher takes the only domain of the node.
		String command = NodeManagerCommand.START_SERVER + " -dasurl " + dasUrl
				+ (domainName == null || domainName.length() == 0 ? "" : " -domain " + domainName) + " -server " + serverName
				+ (force ? " -force" : "") + (standby ? " -standby" : "") + " -u " + jeusUser + " -p " + jeusPass;

		ManagedServerState result = getServerStateFromOutput(node.getNodeHandler().executeCommand(command));
		if (result == null)
			throw new NodeManagerCommandException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._10, serverName));
		return result;
	}

	/**
	 * The exit status of the start script: 10 is RUNNING, 11 STANDBY, any other FAILED. No
	 * status gives null.
	 */
	@Override
	protected ManagedServerState getServerStateFromOutput(String exitCode) {
		if (exitCode == null)
			return null;
		if (exitCode.equals("10"))
			return ManagedServerState.RUNNING;
		if (exitCode.equals("11"))
			return ManagedServerState.STANDBY;
		return ManagedServerState.FAILED;
	}
}
