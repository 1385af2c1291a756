/*
 * Stand-in for the Java node manager daemon, which is absent: the server on a node that the
 * domain admin server's JavaNodeHandler commands (a server that commands other machines). It
 * answers that protocol and runs the start script it is asked to run; nothing more.
 */
package jeus.nodemanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jeus.nodemanager.command.NodeManagerCommand;

/**
 * A node manager that answers each framed line of NodeManagerCommand with OK or ERR; for
 * START_SERVER it runs the node's bin/startManagedServer with the arguments given and answers
 * with the script's exit status.
 */
public class JeusNodeManager implements Runnable {
	private final ServerSocket serverSocket;
	private final File jeusHome;

	/**
	 * Listens on the port of the address (every address when null).
	 */
	public JeusNodeManager(InetAddress address, int port, File jeusHome) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, address);
		this.jeusHome = jeusHome;
	}

	/**
	 * Runs the node manager of -Djeus.home on the port given (7730 by default).
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7730;
		new JeusNodeManager(null, port, new File(System.getProperty("jeus.home"))).run();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	/**
	 * Accepts connections until closed, each served by a thread of its own.
	 */
	public void run() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				Thread thread = new Thread(() -> serve(socket), "JeusNodeManager-" + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException closed) {
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			Writer out = new OutputStreamWriter(s.getOutputStream());
			String line;
			boolean disconnect = false;
			while (!disconnect && (line = in.readLine()) != null) {
				String reply;
				if (!line.startsWith(NodeManagerConstants.MAGIC_CODE)) {
					reply = NodeManagerConstants.ERR + NodeManagerConstants.SPACE + "The message is not framed: " + line;
				} else {
					String[] words = line.substring(NodeManagerConstants.MAGIC_CODE.length()).trim().split(" +");
					try {
						NodeManagerCommand command = NodeManagerCommand.valueOf(words[0].toUpperCase(Locale.ENGLISH));
						disconnect = command == NodeManagerCommand.DISCONNECT;
						reply = command == NodeManagerCommand.START_SERVER
								? NodeManagerConstants.OK + NodeManagerConstants.SPACE + startServer(words) : NodeManagerConstants.OK;
					} catch (Exception e) {
						reply = NodeManagerConstants.ERR + NodeManagerConstants.SPACE + e;
					}
				}
				out.write(NodeManagerConstants.MAGIC_CODE + reply + NodeManagerConstants.LINE_SEPARATOR);
				out.flush();
			}
		} catch (IOException ignored) {
			// the peer went away
		}
	}

	/**
	 * Runs the start script in the bin directory with the words after the command, its input
	 * closed and its output on this process's, and waits for its exit status.
	 */
	private int startServer(String[] words) throws IOException, InterruptedException {
		File bin = new File(jeusHome, "bin");
		List<String> command = new ArrayList<String>(Arrays.asList(words));
		command.set(0, new File(bin, File.separatorChar == '\\' ? "startManagedServer.cmd" : "startManagedServer").getPath());
		Process process = new ProcessBuilder(command).directory(bin).redirectOutput(ProcessBuilder.Redirect.INHERIT)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		process.getOutputStream().close();
		return process.waitFor();
	}
}
