/*
 * Runs a callback while holding one shared Lock and unlocks in a finally block, so an exception
 * from the callback still releases it; the no-argument constructor uses a non-fair ReentrantLock.
 */
package com.ly.pipeline.core.lock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * <p>
 * Description: Lock injection
 * </>
 */
public class LockWrapper {
    private final Lock mainLock;

    public LockWrapper(Lock mainLock) {
        this.mainLock = mainLock;
    }
    public LockWrapper() {
        this(new ReentrantLock());
    }

    public Lock mainLock() {
        return mainLock;
    }

    public void lock(Runnable run) {
        mainLock().lock();
        try {
            run.run();
        } finally {
            mainLock().unlock();
        }
    }
    /**
     * Same as lock(Runnable), but the supplier's value is returned after the lock is released.
     */
    public <T> T lockReturn(Supplier<T> run) {
        mainLock().lock();
        try {
            return run.get();
        } finally {
            mainLock().unlock();
        }
    }
}
