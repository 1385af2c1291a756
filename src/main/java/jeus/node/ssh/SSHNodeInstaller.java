/*
 * Installs and removes a copy of JEUS on a remote node over SSH, running shell commands through
 * the node's handler and copying files with SCP. The constructor fixes the archive name, the local
 * source root, the remote target directory and the properties script name. setConnection must run
 * before sendJeus, sendFile or innerInstall, because those copy through the SCP client it creates.
 * unPackZipFile and removeZipFile work on the archive that sendJeus copies into the remote home,
 * and innerInstall writes into that home's bin directory and then opens up its permissions.
 */
package jeus.node.ssh;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SCPClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import jeus.node.NodeInstaller;
import jeus.node.NodeManager;
import jeus.node.exception.NodeManagerCommandException;
import jeus.node.exception.SSHCommandException;
import jeus.util.OS;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_NodeManager;

public class SSHNodeInstaller implements NodeInstaller {
	private SSHNode sshNode;
	/**
	 * Remote install directory; every remote command and SCP target below is built from it. It is
	 * taken from the node only when the node reports a home, otherwise it keeps its default.
	 */
	private String jeusRemoteHome;
	private String jeusProperties;
	/**
	 * Created by setConnection and null until then.
	 */
	private SCPClient scp;
	private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.node");


	private String jeusZipFileName;
	private String jeusLocalHome;

	public SSHNodeInstaller(SSHNode sshNode) {
		jeusZipFileName = NodeManager.getJeusZipFileName();
		// Local source root read from the jeus.home system property; the archive and
		// bin/<properties script> are read from below it.
		jeusLocalHome = System.getProperty("jeus.home");
		this.sshNode = sshNode;
		if(sshNode.getJeusHome()!=null)
			jeusRemoteHome = sshNode.getJeusHome();	
		
		// Windows gets the .cmd variant of the properties script; other systems get the plain one.
		if(OS.isWindows()) {
			jeusProperties = "jeus.properties.cmd"; 
		} else {
			jeusProperties = "jeus.properties";    
		}
	}
	
	public void setConnection(Connection connection) throws IOException {
		scp = new SCPClient(connection);
	}
	
	public void uninstall() throws IOException {		
		// A node that is not installed is only logged; nothing is run on it.
		if(!sshNode.getNodeHandler().isInstalled()) {
			if(logger.isLoggable(JeusMessage_NodeManager._10_LEVEL)) {
				logger.log(JeusMessage_NodeManager._10_LEVEL, JeusMessage_NodeManager._10, sshNode.getNodeName());
			}
		} else {
			removeRemoteJeus();
		}
	}
	
	private void removeRemoteJeus() throws IOException {
		if(logger.isLoggable(JeusMessage_NodeManager._11_LEVEL)) {
			logger.log(JeusMessage_NodeManager._11_LEVEL, JeusMessage_NodeManager._11, jeusRemoteHome);
		}
		long startTime = System.currentTimeMillis();
		try {
			// Both forms delete the whole tree without prompting, and the path is quoted so that a
			// directory name with spaces stays one argument.
			if(OS.isWindows()) {
				sshNode.getNodeHandler().executeCommand("rmdir /S /Q \""+jeusRemoteHome+"\"");                
            } else {
            	sshNode.getNodeHandler().executeCommand("rm -R \""+jeusRemoteHome+"\"");
            }
		} catch (NodeManagerCommandException e) {
			if(logger.isLoggable(JeusMessage_NodeManager._27_LEVEL)) {
				logger.log(JeusMessage_NodeManager._27_LEVEL, JeusMessage_NodeManager._27, e.getMessage());
			}
			return;
		}
		long currentTime = System.currentTimeMillis();
		if(logger.isLoggable(JeusMessage_NodeManager._13_LEVEL)) {
			logger.log(JeusMessage_NodeManager._13_LEVEL, JeusMessage_NodeManager._13, jeusRemoteHome, currentTime - startTime);
		}
	}

	public void sendJeus() throws IOException, SSHCommandException {		
		if(logger.isLoggable(JeusMessage_NodeManager._16_LEVEL))
			logger.log(JeusMessage_NodeManager._16_LEVEL, JeusMessage_NodeManager._16, jeusRemoteHome);
		try {
			// Any mkdir failure is logged but not rethrown, so the copy below is still tried.
			sshNode.getNodeHandler().executeCommand("mkdir "+jeusRemoteHome);
		} catch (NodeManagerCommandException e) {
			if(logger.isLoggable(JeusMessage_NodeManager._27_LEVEL)) {
				logger.log(JeusMessage_NodeManager._27_LEVEL, JeusMessage_NodeManager._27, e.getMessage());
			}
		}       

		sendFile(jeusZipFileName);
	}
	
	public void sendFile(String fileName) throws IOException, SSHCommandException { 
		if(logger.isLoggable(JeusMessage_NodeManager._17_LEVEL))
			logger.log(JeusMessage_NodeManager._17_LEVEL, JeusMessage_NodeManager._17, fileName);
		
		long startTime = System.currentTimeMillis();
		// Copies jeusLocalHome/fileName into the remote home with mode 0600. For example, home
		// /opt/jeus and file jeus.zip send /opt/jeus/jeus.zip.
		scp.put(jeusLocalHome+File.separator+fileName, jeusRemoteHome, "0600");
		long currentTime = System.currentTimeMillis();
		if(logger.isLoggable(JeusMessage_NodeManager._18_LEVEL))
			logger.log(JeusMessage_NodeManager._18_LEVEL, JeusMessage_NodeManager._18, currentTime-startTime);
	}
	
	public void unPackZipFile() throws IOException, NodeManagerCommandException {
		unPackZipFile(jeusZipFileName);
	}
	
	public void unPackZipFile(String fileName) throws IOException, NodeManagerCommandException{
		if(logger.isLoggable(JeusMessage_NodeManager._19_LEVEL))
			logger.log(JeusMessage_NodeManager._19_LEVEL, JeusMessage_NodeManager._19, fileName);
		long startTime = System.currentTimeMillis();
		// jar -xf extracts into the working directory, so the cd goes into the same command
		// string: joined with && on Windows and with ; elsewhere.
		if(OS.isWindows()) {
			sshNode.getNodeHandler().executeCommand("cd "+jeusRemoteHome+"&&jar -xf "+fileName);
        } else {
        	sshNode.getNodeHandler().executeCommand("cd "+jeusRemoteHome+";jar -xf "+fileName);
        }		
		long currentTime = System.currentTimeMillis();
		if(logger.isLoggable(JeusMessage_NodeManager._20_LEVEL))
			logger.log(JeusMessage_NodeManager._20_LEVEL, JeusMessage_NodeManager._20, currentTime-startTime);
	}
	
	public void removeZipFile() throws IOException, NodeManagerCommandException {
		removeZipFile(jeusZipFileName);
	}
	
	public void removeZipFile(String fileName) throws IOException, NodeManagerCommandException {
		if(logger.isLoggable(JeusMessage_NodeManager._21_LEVEL))
			logger.log(JeusMessage_NodeManager._21_LEVEL, JeusMessage_NodeManager._21);
		
		long startTime = System.currentTimeMillis();
		if(OS.isWindows()) {
			sshNode.getNodeHandler().executeCommand("del "+jeusRemoteHome+File.separator+fileName+"/Q");
        } else {
        	sshNode.getNodeHandler().executeCommand("rm "+jeusRemoteHome+"/"+fileName);
        }		
		long currentTime = System.currentTimeMillis();
		if(logger.isLoggable(JeusMessage_NodeManager._22_LEVEL))
			logger.log(JeusMessage_NodeManager._22_LEVEL, JeusMessage_NodeManager._22, currentTime-startTime);
	}
	
	public void innerInstall() throws IOException, NodeManagerCommandException {
		if(logger.isLoggable(JeusMessage_NodeManager._23_LEVEL)) 
			logger.log(JeusMessage_NodeManager._23_LEVEL, JeusMessage_NodeManager._23);
		
		// Makes an edited copy of the local bin/<properties script> in bin/temp and sends it to
		// the remote bin directory.
		String binDir = jeusLocalHome+File.separator+"bin";
		File oldProperties = new File(binDir,jeusProperties);		
		
		BufferedReader in = new BufferedReader(new FileReader(oldProperties));
        
		File tempDir = new File(binDir, "temp");
		// The result is ignored; an existing temp directory is simply reused.
		tempDir.mkdir();
		File newProperties = new File(tempDir, jeusProperties);
		PrintWriter out;
		try {
			out = new PrintWriter(new FileWriter(newProperties));
		} catch (IOException e) {
			// Nothing else will close the reader or remove the temp directory if the writer cannot
			// open, so both are done here before rethrowing.
			in.close();
			tempDir.delete();
			throw e;
		}
        
		String line;
		try {
			try {
				while((line=in.readLine())!=null) {
					// Each JAVA_HOME= line is written as an empty line, so the local Java path is
					// not carried to the remote node while the other lines and the line count stay
					// the same.
					if(line.startsWith("JAVA_HOME=")) {
						line = "";
					}
					out.println(line);
				}
				
				if(logger.isLoggable(JeusMessage_NodeManager._24_LEVEL)) 
					logger.log(JeusMessage_NodeManager._24_LEVEL, JeusMessage_NodeManager._24, newProperties.getAbsolutePath());
			} finally {
				// Both streams are closed here, which also flushes the writer, before the file is
				// copied.
				in.close();
				out.close();
			}
			
			// Sends the edited file under the same name to the remote bin directory with mode
			// 0700.
			scp.put(newProperties.getAbsolutePath(),jeusRemoteHome+"/bin","0700");
		} finally {
			// Runs whether the copy succeeds or fails. The file is deleted first because
			// File.delete removes only an empty directory.
			newProperties.delete();
			tempDir.delete();
		}
		
		// Recursively adds read and execute rights on the whole remote tree; this step is skipped
		// on Windows.
		if(!OS.isWindows()) {
			sshNode.getNodeHandler().executeCommand("chmod +r -R "+jeusRemoteHome);
			sshNode.getNodeHandler().executeCommand("chmod +x -R "+jeusRemoteHome);
		}
		
		if(logger.isLoggable(JeusMessage_NodeManager._25_LEVEL))
			logger.log(JeusMessage_NodeManager._25_LEVEL, JeusMessage_NodeManager._25, sshNode.getNodeName());
	}
}
