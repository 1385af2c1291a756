/*
 * Opens a connection to a WebtoB handler, deciding once at class load whether the native pipe
 * transport can be used and where its socket files live. The static initializer loads the JeusNet
 * native library, turns pipes off on Windows, and builds the pipe directory from JEUS_WSDIR, or
 * else WEBTOBDIR. getWebtobSocket reads that shared state. When pipes are enabled and requested,
 * it opens a pipe socket named after the handler number. Otherwise it opens a TCP socket, and on
 * Windows it redirects a connection to this host onto a loopback port offset from ipcbase.
 */
package jeus.util.net;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.DecimalFormat;

import jeus.util.OS;
import jeus.util.properties.JeusNetProperties;

public class JeusNetUtil {
	/**
	 * True only when the native library loaded and the OS is not Windows; PipeSocketImpl reads
	 * this field so that this class's initializer, and with it the library load, runs first.
	 */
	public static boolean pipeSupported = false;
	private static String webtobPipePath = null;
	private static boolean isWindows = false;
	/**
	 * The quoted prefix is copied literally and the number is zero-padded to at least three
	 * digits, so hthno 5 gives "hthd005" and hthno 1234 gives "hthd1234".
	 */
	private static DecimalFormat webtobPathFormat = new DecimalFormat("'hthd'000");
	
	static {
		// A missing library is reported on stdout instead of being thrown, so class initialization
		// still completes with pipes disabled.
		boolean loaded = false;
		try {
			System.loadLibrary("JeusNet");
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			System.out.println("Do not support pipe socket (No JeusNet library)");
		}
		
		if(OS.isWindows()) {
			pipeSupported = false;
			isWindows = true;
		} else {
			pipeSupported = loaded;
		}
		
		if (pipeSupported) {
			try {
				// This native getenv can be called only because pipeSupported implies the library
				// loaded; any failure is swallowed and leaves webtobPipePath null.
				String webtobHome = PipeSocketImpl.getenv("JEUS_WSDIR");
				if (webtobHome==null) {
					webtobHome = PipeSocketImpl.getenv("WEBTOBDIR");
				}
				if(webtobHome != null && webtobHome.length() > 0) {
					// The trailing separator lets the pipe file name be appended directly, e.g.
					// "/opt/wt" becomes "/opt/wt/path/".
					if (webtobHome.endsWith(File.separator)) webtobPipePath = webtobHome + "path" + File.separator;
					else webtobPipePath = webtobHome + File.separator + "path" + File.separator;
				}
			} catch (Exception ee) {}
		}
	}

	/**
	 * customWebtobPipePath overrides the directory from the environment; hthno selects both the
	 * pipe file and the IPC port offset; an ipcbase of zero or less disables the Windows loopback
	 * redirect.
	 */
	public static Socket getWebtobSocket(String customWebtobPipePath,
			String addr, int port, int hthno, boolean usePipe, int ipcbase) throws IOException {
		String addr1;
		String addr2;
		try {
			// These two values are used only to recognise addr as this host in the Windows branch;
			// empty strings match no real address.
			InetAddress localAddr = NetworkConstants.LOCAL_INETADDRESS;
			addr1 = localAddr.getHostAddress();
			addr2 = localAddr.getHostName();
		} catch (Exception e) {
			// should never happen
			addr1 = "";
			addr2 = "";
		}
		if (pipeSupported && usePipe) {
			String webtobdir = webtobPipePath;
			// The custom path is concatenated as is, so it must already end with a separator.
			if (customWebtobPipePath != null) {
				webtobdir = customWebtobPipePath;
			}
			if(webtobdir != null) {
				String path = webtobPathFormat.format(hthno);
				int newSendBufferSize = JeusNetProperties.DSOCKET_SEND_BUFFER_SIZE;
				int newReceiveBufferSize = JeusNetProperties.DSOCKET_RECEIVE_BUFFER_SIZE;
				String domainPath = webtobdir + path;

				WebtoBPipeSocket pipeSocket = new WebtoBPipeSocket(webtobdir + path, port, hthno);
				// Buffer sizes are applied only when configured above zero and before connecting;
				// the old and new values are logged.
				if (newSendBufferSize > 0) {
					int prevSendBufferSize = pipeSocket.getSendBufferSize();
					pipeSocket.setSendBufferSize(newSendBufferSize);
					System.out.println("SO_SNDBUF of Socket[" + domainPath
							+ "] has been set from " + prevSendBufferSize
							+ " to " + pipeSocket.getSendBufferSize()
							+ "(bytes).");
				}

				if (newReceiveBufferSize > 0) {
					int prevReceiveBufferSize = pipeSocket
							.getReceiveBufferSize();
					pipeSocket.setReceiveBufferSize(newReceiveBufferSize);
					System.out.println("SO_RCVBUF of Socket[" + domainPath
							+ "] has been set from " + prevReceiveBufferSize
							+ " to " + pipeSocket.getReceiveBufferSize()
							+ "(bytes).");
				}
				pipeSocket.connect(true);
				return pipeSocket;
			} else {
				// A requested pipe with no directory fails instead of falling back to TCP.
				throw new IOException("use-pipe is true but WebtoB home directory is not set");
			}
		} else {
			int newSendBufferSize = JeusNetProperties.SOCKET_SEND_BUFFER_SIZE;
			int newReceiveBufferSize = JeusNetProperties.SOCKET_RECV_BUFFER_SIZE;
			Socket newSocket;
			String targetHost = addr;
			int targetPort = port;
			if (isWindows && ipcbase > 0 && addr != null && (addr.equals("127.0.0.1") || // loopback
					addr.equals("localhost") || addr.equals(addr1)
					|| addr.equals(addr2))) {
				targetHost = "127.0.0.1";
				targetPort = ipcbase + 4 + hthno;
				newSocket = new WebtoBIpcSocket();
			} else
				newSocket = new Socket();

			SocketAddress socketAddress;
			// A null addr resolves to the loopback address and keeps the caller's port.
			if (targetHost != null)
				socketAddress = new InetSocketAddress(targetHost, targetPort);
			else
				socketAddress = new InetSocketAddress(
						InetAddress.getByName(null), port);

			// Set before connect so the sizes apply to the connection being opened.
			if (newSendBufferSize > 0) {
				int prevSendBufferSize = newSocket.getSendBufferSize();
				newSocket.setSendBufferSize(newSendBufferSize);
				System.out.println("SO_SNDBUF of Socket[" + socketAddress
						+ "] has been set from " + prevSendBufferSize + " to "
						+ newSocket.getSendBufferSize() + "(bytes).");
			}

			if (newReceiveBufferSize > 0) {
				int prevReceiveBufferSize = newSocket.getReceiveBufferSize();
				newSocket.setReceiveBufferSize(newReceiveBufferSize);
				System.out.println("SO_RCVBUF of Socket[" + socketAddress
						+ "] has been set from " + prevReceiveBufferSize
						+ " to " + newSocket.getReceiveBufferSize()
						+ "(bytes).");
			}

			newSocket.connect(socketAddress);
			return newSocket;
		}
	}
}
