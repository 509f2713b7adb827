/*
 * Starts one ServiceFixture per test class in a JUnit temporary folder and stops its server after
 * the class's last test; dir and service are static and shared by all of those tests.
 */
package EvneRel;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests on the service stand-in, started once a class over the fixture's data.
 */
abstract class ServiceTest {
    @TempDir
    static Path dir;
    static ServiceFixture service;

    @BeforeAll
    static void startService() throws Exception {
        service = new ServiceFixture(dir);
    }

    @AfterAll
    static void stopService() {
        service.stub.stop();
    }
}
