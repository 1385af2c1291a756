package jeus.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import jeus.util.logging.JeusLogger;
import jeus.util.logging.SystemOutRecord;

/**
 * The standard streams of a server or launcher process. setJeusStream keeps the original
 * System.out and System.err in {@link #out} and {@link #err} and puts streams in their place
 * that log what is printed, line by line, through the "jeus.system.out" logger, so it reaches
 * the console and the log files through their handlers.
 */
public class JeusPrintStream extends PrintStream {
	public static PrintStream out = System.out;
	public static PrintStream err = System.err;

	/** Set while this thread logs, so that a handler printing to the stream goes to the original. */
	private static final ThreadLocal<Boolean> logging = new ThreadLocal<Boolean>();

	private JeusPrintStream(PrintStream original) {
		super(new LineLogger(original), true);
	}

	/**
	 * Replaces System.out and System.err; a second call changes nothing.
	 */
	public static synchronized void setJeusStream() {
		if (System.out instanceof JeusPrintStream)
			return;
		out = System.out;
		err = System.err;
		System.setOut(new JeusPrintStream(out));
		System.setErr(new JeusPrintStream(err));
	}

	private static class LineLogger extends OutputStream {
		private final PrintStream original;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		LineLogger(PrintStream original) {
			this.original = original;
		}

		@Override
		public synchronized void write(int b) {
			line.write(b);
			if (b == '\n')
				flush();
		}

		@Override
		public synchronized void flush() {
			if (line.size() == 0)
				return;
			String text = line.toString();
			line.reset();
			if (logging.get() != null) {
				original.print(text);
				original.flush();
				return;
			}
			logging.set(Boolean.TRUE);
			try {
				((JeusLogger) JeusLogger.getLogger("jeus.system.out")).log(new SystemOutRecord(text, false));
			} finally {
				logging.remove();
			}
		}
	}
}
