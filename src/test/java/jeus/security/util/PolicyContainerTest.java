/*
 * Adds eight policies for the context mix to one PolicyContainer from eight threads released
 * together by a barrier. It then checks that the merged policy holds all eight permissions. 200
 * rounds, each with a new container, give an addition lost under contention many chances to show.
 */
package jeus.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import jeus.security.base.Policy;

import org.junit.jupiter.api.Test;

class PolicyContainerTest {
    @Test
    void policiesOfOneContextAddedAtOnceAreAllMerged() throws Exception {
        int threads = 8;
        for (int round = 0; round < 200; round++) {
            final PolicyContainer container = new PolicyContainer();
            final CyclicBarrier barrier = new CyclicBarrier(threads);
            List<Thread> adders = new ArrayList<Thread>();
            for (int i = 0; i < threads; i++) {
                final Policy policy = new Policy();
                // Each policy holds a different permission, module0 to module7, so a size below
                // eight means an addition was lost rather than merged.
                policy.getResourcePolicy("mix", true).addPermission(new RuntimePermission("module" + i), null, false, true);
                Thread adder = new Thread() {
                    public void run() {
                        try {
                            // Each thread waits here until all eight have arrived, so their
                            // addPolicy calls overlap.
                            barrier.await();
                            container.addPolicy(policy);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                };
                adder.start();
                adders.add(adder);
            }
            for (Thread adder : adders) {
                adder.join();
            }
            assertEquals(threads, container.getPolicy("mix").getResourcePolicy("mix", false).getPermissions().size(),
                    "round " + round);
        }
    }
}
