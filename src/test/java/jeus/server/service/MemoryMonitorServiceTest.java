/*
 * Checks that MemoryMonitorService reports memory as short only after the usage ratio has stayed
 * at or above MEMORY_MONITOR_RATIO for MEMORY_MONITOR_DURATION.
 */
package jeus.server.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jeus.util.properties.JeusServerProperties;

class MemoryMonitorServiceTest {
    @Test
    void memoryIsShortOnlyAfterStayingHighForTheDuration() {
        MemoryMonitorService service = MemoryMonitorService.getInstance();
        double high = JeusServerProperties.MEMORY_MONITOR_RATIO;
        long duration = JeusServerProperties.MEMORY_MONITOR_DURATION;
        // Readings at 1000 and at 1000 + duration - 1 span one millisecond less than the duration,
        // so memory is not yet short; a reading below the ratio comes next.
        service.check(high, 1000);
        service.check(high, 1000 + duration - 1);
        assertFalse(service.isMemoryShort());
        service.check(high - 0.01, 1000 + duration);
        service.check(high, 2000 + duration);
        assertFalse(service.isMemoryShort());
        // High readings from 2000 + duration to 2000 + 2 * duration span exactly the duration, so
        // memory is now short, and the 0.0 reading then clears it.
        service.check(1.0, 2000 + 2 * duration);
        assertTrue(service.isMemoryShort());
        service.check(0.0, 3000 + 2 * duration);
        assertFalse(service.isMemoryShort());
    }
}
