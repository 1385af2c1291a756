/*
 * Checks that java:comp names resolve under the innermost execution context: with an application's
 * context pushed first and a standalone module's context pushed on top, the logical name is built
 * from the top context's module and component, not from the application beneath.
 */
package jeus.jndi.jns.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jeus.util.ExecutionContext;

class BindingLogicalNamespaceTest {
	@Test
	void aModuleDeployedAloneKeepsItsOwnScopeOverAnotherApplicationsContextBeneath() throws Exception {
		Map<String, Object> ear = new HashMap<String, Object>();
		ear.put(ExecutionContext.APPLICATION_NAME, "shop");
		ear.put(ExecutionContext.MODULE_NAME, "front");
		ear.put(ExecutionContext.COMPONENT_NAME, "FrontBean");
		Map<String, Object> alone = new HashMap<String, Object>();
		alone.put(ExecutionContext.MODULE_NAME, "inv");
		alone.put(ExecutionContext.COMPONENT_NAME, "LedgerBean");
		ExecutionContext.push(ear);
		ExecutionContext.push(alone);
		try {
			assertEquals("__java/comp/inv/inv/LedgerBean/env/label", BindingLogicalNamespace.getLogicalName("java:comp/env/label"));
		} finally {
			// Two pops undo the two pushes, so no context is left on the stack after the test.
			ExecutionContext.pop();
			ExecutionContext.pop();
		}
	}
}
