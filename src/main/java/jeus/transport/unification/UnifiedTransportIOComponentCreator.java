/*
 * An IO component creator that never builds selectors of its own: createSelector ignores its
 * arguments and returns the selector given at construction, whose type also configures the
 * superclass.
 */
package jeus.transport.unification;

import jeus.io.Selector;
import jeus.io.helper.IOComponentCreator;

class UnifiedTransportIOComponentCreator extends IOComponentCreator {
	private final jeus.io.Selector selector;
	
	UnifiedTransportIOComponentCreator(jeus.io.Selector selector, String creatorName, int writeLimit, int writeRestart, int writeRepeat) {
		super(selector.getSelectorType(), creatorName, writeLimit, writeRestart, writeRepeat);
		
		this.selector = selector;
	}
	
	@Override
	public Selector createSelector(String name, int selectNum, boolean useDualSelector) {
		return selector;
	}
}
