package jeus.util.xmlrule;

import jeus.util.JeusException;

/**
 * A rule that rewrites a descriptor to the current version cannot be applied to the descriptor.
 */
public class InvalidRuleException extends JeusException {
	public InvalidRuleException(String message) {
		super(message);
	}
}
