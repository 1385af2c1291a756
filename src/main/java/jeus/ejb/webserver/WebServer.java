package jeus.ejb.webserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jeus.server.JeusEnvironment;
import jeus.server.Server;
import jeus.server.ServerContext;

/**
 * The class server remote clients download the classes of deployed applications from, at the
 * code base "jeuscftp://host:listen-port+3/JeusEJBApp/". It answers HTTP GET requests: the path
 * after /JeusEJBApp/, without the "count/archive.jar/" of an archive's code base, names a class
 * file or resource of the applications' class loader.
 */
public class WebServer implements Runnable {
	private static final Pattern PATH = Pattern.compile("GET /JeusEJBApp/(?:\\d+/[^/]+\\.jar/)?(\\S+) HTTP/1\\.\\d");

	private ServerSocket serverSocket;

	public synchronized void export() throws WebServerException {
		ServerContext context = JeusEnvironment.currentServerContext();
		try {
			serverSocket = new ServerSocket(context.getListenPort() + 3, 50, context.getLocalInetAddress());
		} catch (IOException e) {
			throw new WebServerException("The class server cannot listen on port " + (context.getListenPort() + 3), e);
		}
		Thread t = new Thread(this, "jeus.ejb.webserver.WebServer");
		t.setDaemon(true);
		t.start();
	}

	public synchronized void unexport() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}
	}

	public void run() {
		ServerSocket ss = serverSocket;
		while (ss != null && !ss.isClosed()) {
			try {
				final Socket s = ss.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							try {
								serve(s);
							} finally {
								s.close();
							}
						} catch (IOException e) {
							// a broken connection only ends its request
						}
					}
				}, "jeus.ejb.webserver.WebServer");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// a closed server socket ends the loop
			}
		}
	}

	private static void serve(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			line.append((char) c);
		}
		OutputStream out = s.getOutputStream();
		Matcher m = PATH.matcher(line.toString().trim());
		InputStream resource = m.matches() ? Server.getRootClassLoader().getResourceAsStream(m.group(1)) : null;
		if (resource == null) {
			out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		try {
			out.write("HTTP/1.0 200 OK\r\nContent-Type: application/java-vm\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			byte[] buf = new byte[4096];
			for (int n; (n = resource.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.flush();
		} finally {
			resource.close();
		}
	}
}
