package jeus.util.logging;

import java.util.Locale;
import java.util.logging.Level;

/**
 * The server's own levels: DEBUG has the value of FINE and DEV that of FINEST.
 */
public class JeusLevel extends Level {
	public static final Level DEBUG = new JeusLevel("DEBUG", Level.FINE.intValue());
	public static final Level DEV = new JeusLevel("DEV", Level.FINEST.intValue());

	protected JeusLevel(String name, int value) {
		super(name, value);
	}

	/**
	 * Like Level.parse, also for DEBUG and DEV, in any case and with blanks around.
	 */
	public static Level parse(String name) {
		return Level.parse(name.trim().toUpperCase(Locale.ENGLISH));
	}

	/**
	 * The name printed for a level: DEBUG and DEV, or FINE and FINEST, for their values.
	 */
	static String nameOf(Level level, boolean jeusNames) {
		int value = level.intValue();
		if (value == DEBUG.intValue()) {
			return jeusNames ? DEBUG.getName() : Level.FINE.getName();
		}
		if (value == DEV.intValue()) {
			return jeusNames ? DEV.getName() : Level.FINEST.getName();
		}
		return level.getName();
	}
}
