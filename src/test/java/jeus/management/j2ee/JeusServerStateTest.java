/*
 * Checks that every state a server reports maps, by its string form, to a DAS-side
 * ManagedServerState that agrees on whether the service is up; the first name match is taken.
 */
package jeus.management.j2ee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import jeus.server.admin.ManagedServerState;

class JeusServerStateTest {
	@Test
	void theDasReadsEveryReportedStateAsTheSameState() {
		for (JeusServerState state : JeusServerState.values()) {
			ManagedServerState seen = null;
			for (ManagedServerState m : ManagedServerState.values()) {
				if (m.toString().equals(state.toString()) && seen == null) {
					seen = m;
				}
			}
			assertEquals(state.isServiceUp(), seen.isServiceUp(), state.toString());
		}
	}
}
