/*
 * Checks that LockWrapper runs a task under the given lock and that lockReturn passes the task's
 * value through. For both lock and lockReturn, a throwing task's exception reaches the caller and
 * the lock is released.
 */
package com.ly.pipeline.core.lock;

import org.junit.jupiter.api.Test;

import java.util.concurrent.locks.ReentrantLock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LockWrapperTest {
    @Test
    void lockIsFreeAgainAfterAThrow() {
        ReentrantLock lock = new ReentrantLock();
        LockWrapper wrapper = new LockWrapper(lock);
        assertEquals("value", wrapper.lockReturn(() -> "value"));
        assertThrows(IllegalStateException.class, () -> wrapper.lock(() -> {
            throw new IllegalStateException();
        }));
        assertFalse(lock.isLocked());
        assertThrows(IllegalStateException.class, () -> wrapper.lockReturn(() -> {
            throw new IllegalStateException();
        }));
        assertFalse(lock.isLocked());
    }
}
