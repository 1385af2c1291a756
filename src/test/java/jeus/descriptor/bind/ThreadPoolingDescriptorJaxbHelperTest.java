/*
 * Converts a bound thread-pooling element that sets only a dedicated pool's max size and
 * stuck-thread action, and checks the descriptor. It should use the dedicated pool, keep both set
 * values, take its stuck-thread time from defaults, and still fail validation.
 */
package jeus.descriptor.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import jeus.descriptor.ThreadPoolingDescriptor;
import jeus.util.JeusException;
import jeus.util.StuckThreadHandlingActionType;
import jeus.xml.binding.jeusDD.ActionOnStuckThreadType;
import jeus.xml.binding.jeusDD.DedicatedPoolType;
import jeus.xml.binding.jeusDD.StuckThreadHandlingType;
import jeus.xml.binding.jeusDD.ThreadPoolingType;

class ThreadPoolingDescriptorJaxbHelperTest {

    @Test
    void dedicatedPoolTakesSchemaDefaultsForUnsetValuesAndIsValidated() {
        DedicatedPoolType dedicated = new DedicatedPoolType();
        dedicated.setMax(5);
        StuckThreadHandlingType stuck = new StuckThreadHandlingType();
        stuck.setActionOnStuckThread(ActionOnStuckThreadType.IGNORE_AND_REPLACE);
        dedicated.setStuckThreadHandling(stuck);
        ThreadPoolingType pooling = new ThreadPoolingType();
        pooling.setDedicated(dedicated);

        // Only the dedicated element is set on the pooling element, so the descriptor should
        // report the dedicated pool (isUseShared false).
        ThreadPoolingDescriptor desc = ThreadPoolingDescriptorJaxbHelper.getThreadPoolingDescriptor(pooling);

        assertFalse(desc.isUseShared());
        assertEquals(5, desc.getMaxSize());
        assertEquals(StuckThreadHandlingActionType.ACTION_IGNORE_AND_REPLACE, desc.getStuckActionType());
        // The stuck-thread element never sets a time limit, so 3600000 can only come from the
        // default.
        assertEquals(3600000L, desc.getMaxStuckThreadTime());
        // the default min-size (10) exceeds the configured max-size
        assertThrows(JeusException.class, desc::validate);
    }
}
