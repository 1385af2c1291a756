package jeus.util.logging;

/**
 * The console form of {@link SimpleFormatter}: the same line with the time of day only.
 */
public class CommanderFormatter extends SimpleFormatter {
	public CommanderFormatter() {
		super("HH:mm:ss");
	}
}
