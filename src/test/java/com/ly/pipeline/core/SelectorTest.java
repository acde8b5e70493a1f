/*
 * Tests Selector, which takes registered pipelines and, once opened, triggers them on the shared
 * executor when their input queues receive data. Each recording pipeline has limit 1 and adds its
 * name to seen when it handles a batch. The two pipelines on a shared queue also wait on a latch
 * of two, so each holds its batch while the other starts. The executor is kept as a
 * ThreadPoolExecutor so tests can read its task counts and shut it down.
 */
package com.ly.pipeline.core;

import com.ly.pipeline.core.queue.DequeMessageQueue;
import com.ly.pipeline.core.queue.MessageQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SelectorTest {
    private final Set<String> seen = ConcurrentHashMap.newKeySet();
    private final CountDownLatch bothShared = new CountDownLatch(2);
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    @BeforeEach
    void freshExecutor() {
        ExecutorProvider.setProvider(executor);
    }

    private Pipeline<String, Void> recording(String name, MessageQueue<String> input, boolean shared) {
        Pipeline<String, Void> p = new Pipeline<>(name, input, ls -> {
            seen.add(name);
            if (shared) {
                // Holds its batch until the other pipeline on the same queue has one too.
                bothShared.countDown();
                try {
                    // If the other pipeline never arrives, the wait gives up after five seconds
                    // and the batch finishes anyway.
                    bothShared.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            return null;
        }, s -> { });
        p.limit(1);
        return p;
    }

    /**
     * Spins with yield until the condition holds or five seconds pass, then asserts the last
     * result. MainTest and RetryOpsTest use it too.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5_000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        assertTrue(met);
    }

    @Test
    void openTriggersRegisteredPipelinesWhenDataArrives() {
        MessageQueue<String> one = new DequeMessageQueue<>(), shared = new DequeMessageQueue<>(), listed = new DequeMessageQueue<>();
        Selector selector = new Selector();
        selector.register(recording("one", one, false));
        // seen reaches 4 only if a and b each take a one-item batch from the shared queue.
        selector.register(recording("a", shared, true), recording("b", shared, true));
        List<Pipeline<?, ?>> list = Collections.singletonList(recording("listed", listed, false));
        selector.register(list);
        selector.open();
        one.write("x");
        shared.write(Arrays.asList("x", "y"));
        listed.write("x");
        await(() -> seen.size() == 4);
        selector.close();
    }

    /** Opens a selector on one pipeline and returns once the polling task has triggered it. */
    private Selector polling(MessageQueue<String> input) {
        Selector selector = new Selector();
        selector.register(recording("one", input, false));
        selector.open();
        input.write("x");
        await(() -> seen.contains("one"));
        return selector;
    }

    @Test
    void closeStopsPolling() {
        MessageQueue<String> input = new DequeMessageQueue<>();
        polling(input).close();
        // Every task, the polling one included, ends; nothing is left to pick up new data.
        await(() -> executor.getCompletedTaskCount() == executor.getTaskCount());
        input.write("y");
        // The new item stays unread, so nothing polls the queue after close.
        assertEquals(1, input.size());
    }

    @Test
    void shutdownNowEndsPolling() {
        polling(new DequeMessageQueue<>());
        // shutdownNow interrupts running tasks. Termination shows the polling task exits on
        // interrupt instead of looping.
        executor.shutdownNow();
        await(executor::isTerminated);
    }
}
