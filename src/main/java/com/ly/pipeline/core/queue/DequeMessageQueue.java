/*
 * Holds messages in a list that is replaced on every change rather than edited in place: writes
 * build a new list with the items at the tail, and backs build one with them at the head. The
 * constructor gives the queue a random UUID name and a fair lock through the interface helpers.
 * SyncMessageQueue's default methods take that lock before calling these *Impl methods.
 */
package com.ly.pipeline.core.queue;

import com.ly.pipeline.core.lock.LockWrapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>
 * Description: list-backed queue; writes append at the tail, backs insert at the head
 * </>
 */
public class DequeMessageQueue<T> implements SyncMessageQueue<T> {
    private String name;
    /**
     * Volatile, so exist() and size(), which take no lock, see the latest list reference.
     */
    private volatile List<T> queue;
    private LockWrapper lock;

    public DequeMessageQueue() {
        MessageQueue.initMessageQueue(this);
        SyncMessageQueue.initSyncMessageQueue(this);
        queue = new ArrayList<>();
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public void name(String name) {
        this.name = name;
    }

    @Override
    public boolean exist() {
        return !queue.isEmpty();
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public LockWrapper lock() {
        return this.lock;
    }

    @Override
    public void lock(LockWrapper lock) {
        this.lock = lock;
    }

    @Override
    public List<? extends T> readImpl() {
        // Hands the current list to the caller and installs an empty one, so a full read drains
        // the queue without copying.
        List<T> rtn = queue;
        queue = new ArrayList<>();
        return rtn;
    }
    @Override
    public List<? extends T> readImpl(int limit) {
        // Example: with [a,b,c] and limit 2, this returns [a,b] and leaves [c]. A limit larger
        // than the size returns everything and leaves an empty list.
        List<T> rtn = queue.stream().limit(limit).collect(Collectors.toList());
        queue = queue.stream().skip(limit).collect(Collectors.toCollection(LinkedList::new));
        return rtn;
    }

    @Override
    public void writeImpl(T datum) {
        queue = Stream.concat(queue.stream(), Stream.of(datum)).collect(Collectors.toList());
    }
    @Override
    public void writeImpl(List<? extends T> data) {
        queue = Stream.concat(queue.stream(), data.stream()).collect(Collectors.toList());
    }

    @Override
    public void backImpl(T datum) {
        queue = Stream.concat(Stream.of(datum), queue.stream()).collect(Collectors.toList());
    }
    @Override
    public void backImpl(List<? extends T> data) {
        queue = Stream.concat(data.stream(), queue.stream()).collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DequeMessageQueue)) return false;
        DequeMessageQueue<?> that = (DequeMessageQueue<?>) o;
        // Only the name counts, so queues with equal names are equal whatever they hold.
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
