/*
 * Checks the single-instance handover through a data directory. An address delivered before watch
 * starts, and one delivered while the first instance holds the lock, must both reach its callback.
 * Closing the instance must free the lock for a new acquire.
 */
package io.github.zalsarel.zenclave.signer.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingleInstanceTest {

    @Test
    void aSecondStartHandsItsAddressToTheFirst(@TempDir Path dir) throws Exception {
        var received = new LinkedBlockingQueue<String>();
        try (var first = SingleInstance.acquire(dir).orElseThrow()) {
            // Delivered before watch is called, so watch must also pick up addresses already
            // waiting.
            SingleInstance.deliver(dir, "zenclave://sign?antes");
            first.watch(received::add);
            assertEquals("zenclave://sign?antes", received.poll(5, TimeUnit.SECONDS));

            assertTrue(SingleInstance.acquire(dir).isEmpty());
            SingleInstance.deliver(dir, "zenclave://enroll?depois");
            // Waits up to 20 seconds for this delivery, made after watch began, against 5 for the
            // one that was already waiting.
            assertEquals("zenclave://enroll?depois", received.poll(20, TimeUnit.SECONDS));
        }
        // After close the lock is free again, so acquire must return an instance or orElseThrow
        // fails the test.
        SingleInstance.acquire(dir).orElseThrow().close();
    }
}
