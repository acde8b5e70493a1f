/*
 * Wraps each read, write and back in the queue's LockWrapper and leaves the list work to the *Impl
 * methods an implementation supplies. initSyncMessageQueue installs a fair ReentrantLock. lock()
 * must be set before any of these default methods run.
 */
package com.ly.pipeline.core.queue;

import com.ly.pipeline.core.lock.LockWrapper;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * Description: message queue whose read, write and back operations run under a lock
 * </>
 */
public interface SyncMessageQueue<T> extends MessageQueue<T> {
    public static void initSyncMessageQueue(SyncMessageQueue queue) {
        queue.lock(new LockWrapper(new ReentrantLock(true)));
    }
    LockWrapper lock();
    void lock(LockWrapper lock);

    @Override
    default List<? extends T> read() {
        return lock().lockReturn(this::readImpl);
    }
    @Override
    default List<? extends T> read(int limit) {
        // A negative limit means read everything: read(-1) drains the queue, while read(0) returns
        // an empty list.
        return limit < 0 ? read() : lock().lockReturn(() -> readImpl(limit));
    }


    @Override
    default void write(T datum) {
        lock().lock(() -> writeImpl(datum));
    }
    @Override
    default void write(List<? extends T> data) {
        lock().lock(() -> writeImpl(data));
    }

    @Override
    default void back(T datum) {
        lock().lock(() -> backImpl(datum));
    }
    @Override
    default void back(List<? extends T> data) {
        lock().lock(() -> backImpl(data));
    }

    List<? extends T> readImpl();
    List<? extends T> readImpl(int limit);
    void writeImpl(T datum);
    void writeImpl(List<? extends T> data);
    void backImpl(T datum);
    void backImpl(List<? extends T> data);
}
