package jeus.node.exception;

/**
 * Thrown when applying a patch to the nodes failed in a way that asks for the patch to be
 * removed again.
 */
public class RollbackPatchException extends NodeManagerCommandException {
	public RollbackPatchException(String message) {
		super(message);
	}
}
