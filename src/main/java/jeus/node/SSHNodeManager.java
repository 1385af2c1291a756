/*
 * Starts managed servers on a node by running the startManagedServer script there through the
 * node's handler. The command changes into the node's JEUS bin directory, passes quoted options
 * with the user and password, and maps the handler's output to a server state. getNodeManager
 * lazily fills the shared nodeManager field with a single SSHNodeManager.
 */
package jeus.node;

import java.io.IOException;

import javax.xml.bind.JAXBException;

import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeManagerCommandException;
import jeus.node.exception.SSHCommandException;
import jeus.server.admin.ManagedServerState;
import jeus.util.ErrorMsgManager;
import jeus.util.OS;
import jeus.util.message.JeusMessage_NodeManager_Exception;

public class SSHNodeManager extends NodeManager{
	private SSHNodeManager() throws JAXBException {
		super();
	}
	
	static NodeManager getNodeManager() throws JAXBException {
		if (nodeManager == null)
			nodeManager = new SSHNodeManager();

		return nodeManager;
	}
	
	@Override
	protected ManagedServerState runStartManagedServerCommand(Node node, String dasUrl, String domainName, String serverName, String jeusUser, String jeusPass, boolean force, boolean standby) throws NoSuchNodeException, IOException, NodeManagerCommandException {
		String scriptCommand;
		// On Unix, server s with force set gives "startManagedServer -dasurl 'url' -domain 'd'
		// -server 's' -force " before the cd prefix and the credentials are joined on.
		scriptCommand = "startManagedServer -dasurl " + quoteArgument(dasUrl) + " -domain " + quoteArgument(domainName) + " -server " + quoteArgument(serverName) + (force ? " -force " : " ") + (standby? " -standby " : " ");
        
		String fullCommand = getCDPrefix(node.getNodeName()) + scriptCommand + getJeusUserSuffix(jeusUser, jeusPass);
        String exitCode = node.getNodeHandler().executeCommand(fullCommand);

        ManagedServerState result = getServerStateFromOutput(exitCode);

        if (result == null)
            throw new SSHCommandException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._10, serverName));
        return result;
	}
	
	private String getCDPrefix(String nodeName) throws NoSuchNodeException {
		String cdPrefix;
	    if(OS.isWindows()){
	    	cdPrefix = "cd " + getNode(nodeName).getJeusHome() + "&&cd bin&&";
	    }else{
	    	cdPrefix = "cd " + getNode(nodeName).getJeusHome() + ";cd bin;./";
	    }
		return cdPrefix;
	}
	
	private String getJeusUserSuffix(String jeusUser, String jeusPass) {
	  String suffix;
      // A null or empty user or password is rejected before any command is sent.
      if(jeusUser == null || jeusPass == null || jeusUser.length() == 0 || jeusPass.length() == 0)
          throw new IllegalArgumentException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._11));
      else
          suffix = "-u " + quoteArgument(jeusUser) + " -p " + quoteArgument(jeusPass) + " ";
      return suffix;
    }

	/**
	 * Wraps a value in the shell's quote character. On Windows a"b becomes "a""b"; elsewhere it's
	 * becomes 'it'\''s'.
	 */
	private static String quoteArgument(String value) {
		if (OS.isWindows()) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	@Override
	protected ManagedServerState getServerStateFromOutput(String exitCode) {
        ManagedServerState result;
        // Output 10 means RUNNING, 11 means STANDBY, and any other output means FAILED, so this
        // method never returns null.
        if(exitCode.equals(String.valueOf(10))){
            result = ManagedServerState.RUNNING;
        }else if(exitCode.equals(String.valueOf(11))) {
            result = ManagedServerState.STANDBY;
        }else{
            result = ManagedServerState.FAILED;
        }
        return result;
    }

}
