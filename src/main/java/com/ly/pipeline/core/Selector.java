/*
 * Polls every registered input queue from one background task and triggers the pipelines that read
 * from queues whose exist() is true. The map from each queue to its pipelines is guarded by
 * mainLock, which both register and the poll take. retryOps does one poll and adjusts delay;
 * handleOps repeats it, sleeping between polls, until close or interruption.
 */
package com.ly.pipeline.core;

import com.ly.pipeline.core.lock.LockWrapper;
import com.ly.pipeline.core.queue.MessageQueue;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

public class Selector implements Closeable {
    private final LockWrapper mainLock;
    private final Map<MessageQueue<?>, List<Pipeline<?, ?>>> pipelineMap;

    private final RetryOps retryOps;
    private final HandleOps handleOps;

    private AtomicBoolean open;
    private volatile long delay = 1;

    public Selector() {
        this.mainLock = new LockWrapper();
        this.pipelineMap = new HashMap<>();
        this.open = new AtomicBoolean(false);
        retryOps = () -> {
            // count is the number of pipelines triggered, that is, every pipeline on a queue
            // reporting exist().
            Long count = mainLock.lockReturn(() -> pipelineMap.entrySet().parallelStream().filter(entry -> entry.getKey().exist())
                    .map(Map.Entry::getValue).flatMap(Collection::parallelStream).peek(Pipeline::trigger).count());
            if(count > 0L){
                // Activity resets the pause to 1 ms; while idle it doubles, 1, 2, 4 and on to 2048
                // ms, because doubling stops only once it is above 1024.
                delay = 1;
            }else if(delay<=1024){
                delay*=2L;
            }
            // Always false, so the loop waits after every poll and never resets its counter.
            return false;
        };
        // times -1 makes the loop unlimited; the wait returns the current delay, so each sleep
        // uses the value set by the poll before it.
        handleOps = () -> retryOps.loop(-1,delay,()->!Thread.currentThread().isInterrupted() && open.get(),t -> {
            try {
                Thread.sleep(t);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return delay;
        });
    }

    public void register(Pipeline<?, ?> pipeline) {
        // Appends to the list for the pipeline's input queue, creating the list on first
        // registration.
        mainLock.lock(() -> pipelineMap.compute(pipeline.input(), (messageQueue, pipelines) -> {
            if (pipelines == null) pipelines = new ArrayList<>();
            pipelines.add(pipeline);
            return pipelines;
        }));
    }

    public void register(Pipeline<?, ?> ... pipelines) {
        register(Arrays.asList(pipelines));
    }

    public void register(List<Pipeline<?, ?>> pipelines) {
        Map<? extends MessageQueue<?>, List<Pipeline<?, ?>>> pipeByInput = pipelines.stream().collect(Collectors.groupingBy(Pipeline::input));
        pipeByInput.forEach((input,pipes)->mainLock.lock(() -> pipelineMap.compute(input, (messageQueue, ps) -> {
            if (ps == null) ps = new ArrayList<>();
            ps.addAll(pipes);
            return ps;
        })));
    }

    public void open() {
        // compareAndSet lets only one caller start the polling task even when open is called
        // concurrently.
        if (open.compareAndSet(false, true)) {
            handleOps.runAsync(ExecutorProvider.provider());
        }
    }

    @PreDestroy
    @Override
    public void close() {
        // The polling task sees this at its next check, after its current sleep.
        open.set(false);
    }
}
