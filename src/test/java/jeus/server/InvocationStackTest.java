/*
 * Checks how InvocationStack keeps ManagedResource objects per pushed frame. Resources still
 * registered when a frame is popped come back in a ResourceSet, whose releaseAll closes them under
 * AUTO_CLOSE but not under WARNING. A forced release closes the resources of every frame and
 * leaves nothing to pop.
 */
package jeus.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import jeus.util.trace.ManagedResource;

class InvocationStackTest {
    /**
     * Counts forceClose calls in closed, so each assertion can tell how many times the stack
     * closed it.
     */
    static class Resource implements ManagedResource {
        int closed;

        public void forceClose() {
            closed++;
        }

        public int getActionOnLeak() {
            return ResourceLeakManager.NOT_SPECIFIED;
        }
    }

    @Test
    void leftOpenByAStatelessCallIsClosedOnlyUnderAutoClose() {
        InvocationStack stack = new InvocationStack();
        stack.push(false);
        stack.push(true);
        Resource leaked = new Resource();
        Resource closed = new Resource();
        stack.addResource(leaked);
        stack.addResource(closed);
        // Only leaked is still registered when the frame is popped, so closed must stay at zero
        // through both releases.
        stack.removeResource(closed);
        ResourceSet set = stack.pop();
        // WARNING leaves leaked open; only the AUTO_CLOSE release below calls forceClose, once.
        set.releaseAll(ResourceLeakManager.WARNING);
        assertEquals(0, leaked.closed);
        set.releaseAll(ResourceLeakManager.AUTO_CLOSE);
        assertEquals(1, leaked.closed);
        assertEquals(0, closed.closed);
    }

    @Test
    void statefulFrameKeepsItsResourcesUntilForcedRelease() {
        InvocationStack stack = new InvocationStack();
        stack.push(false);
        Resource outer = new Resource();
        stack.addResource(outer);
        stack.push(false);
        Resource held = new Resource();
        stack.addResource(held);
        // Both frames were pushed with false, and each resource is closed exactly once; the stack
        // is then empty, so pop returns null.
        stack.releaseAllResourcesForcibly();
        assertEquals(1, outer.closed);
        assertEquals(1, held.closed);
        assertNull(stack.pop());
    }
}
