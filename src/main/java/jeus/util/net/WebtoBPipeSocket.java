package jeus.util.net;

import java.io.IOException;

/**
 * Pipe socket to one handler process (HTH) of the companion web server, whose listening pipe is
 * the given path.
 */
public class WebtoBPipeSocket extends PipeSocket {
	private final int hthno;

	public WebtoBPipeSocket(String path, int port, int hthno) throws IOException {
		super(path, port);
		this.hthno = hthno;
	}

	public String toString() {
		return "unix(" + getPath() + " hth" + hthno + " " + getPort() + ":" + getfd() + ")";
	}
}
