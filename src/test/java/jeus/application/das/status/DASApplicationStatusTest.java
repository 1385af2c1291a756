package jeus.application.das.status;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import jeus.deploy.deployer.state.ApplicationState;

class DASApplicationStatusTest {
    @Test
    void everyServerStateConvertsByName() {
        // the domain service takes a target server's state this way
        for (ApplicationState state : ApplicationState.values()) {
            assertEquals(state.name(), DASApplicationStatus.valueOf(state.toString()).name());
        }
    }
}
