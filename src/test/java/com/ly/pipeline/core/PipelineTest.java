/*
 * Exercises Pipeline over DequeMessageQueue inputs: batching by limit, fan-out of results to
 * downstream pipelines, dropped or empty results, close, clone and failure handling. Each test
 * first installs a fresh cached thread pool as the shared executor. run triggers a pipeline and
 * then waits up to five seconds on its future, so the assertions see a finished run.
 */
package com.ly.pipeline.core;

import com.ly.pipeline.core.queue.DequeMessageQueue;
import com.ly.pipeline.core.queue.MessageQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PipelineTest {
    /**
     * Records the size of each batch times10 receives. The list is synchronized because batches
     * run on executor threads.
     */
    private final List<Integer> batchSizes = Collections.synchronizedList(new ArrayList<>());
    private final Function<List<? extends Integer>, List<Integer>> times10 = ls -> {
        batchSizes.add(ls.size());
        return ls.stream().map(i -> i * 10).collect(Collectors.toList());
    };

    @BeforeEach
    void freshExecutor() {
        ExecutorProvider.setProvider(Executors.newCachedThreadPool());
    }

    /**
     * A downstream target with a null processor. Only its input queue matters, since upstream
     * results are written there.
     */
    static <T> Pipeline<T, T> sink(MessageQueue<T> input) {
        return new Pipeline<>("sink", input, null, s -> { });
    }

    @SafeVarargs
    static <T, V> Pipeline<T, V> pipeline(Function<List<? extends T>, List<V>> processor, T... data) {
        MessageQueue<T> input = new DequeMessageQueue<>();
        input.write(Arrays.asList(data));
        return new Pipeline<>("p", input, processor, s -> { });
    }

    static void run(Pipeline<?, ?> pipeline) throws Exception {
        pipeline.trigger();
        pipeline.future.get(5, TimeUnit.SECONDS);
    }

    @Test
    void triggerWritesEachResultOnceToEveryDistinctQueue() throws Exception {
        Pipeline<Integer, Integer> p = pipeline(times10, 1, 2, 3);
        // With limit 2, the three items go in batches of 2 and then 1, which batchSizes confirms.
        p.limit(2);
        MessageQueue<Integer> a = new DequeMessageQueue<>(), b = new DequeMessageQueue<>(), c = new DequeMessageQueue<>();
        // Queue a is reached through two sinks and b through two more, yet each queue gets 10, 20,
        // 30 exactly once. Results are therefore written once per distinct queue, not once per
        // downstream pipeline.
        p.add(sink(a));
        p.add(sink(b), sink(b));
        p.add(Arrays.asList(sink(c), sink(a)));
        run(p);
        assertFalse(p.input().exist());
        assertEquals(Arrays.asList(2, 1), batchSizes);
        for (MessageQueue<Integer> q : Arrays.asList(a, b, c)) {
            assertEquals(Arrays.asList(10, 20, 30), q.read());
        }
    }

    @Test
    void droppedOrEmptyResultsWriteNothing() throws Exception {
        MessageQueue<Integer> out = new DequeMessageQueue<>();
        Pipeline<Integer, Integer> dropping = pipeline(null, 1, 2);
        // Returns null for the batch holding 1 and an empty list for the batch holding 2. With
        // limit 1, each case gets its own batch.
        Pipeline<Integer, Integer> emptying = pipeline(ls -> ls.contains(1) ? null : new ArrayList<>(), 1, 2);
        emptying.limit(1);
        for (Pipeline<Integer, Integer> p : Arrays.asList(dropping, emptying)) {
            p.add(sink(out));
            run(p);
            assertFalse(p.input().exist());
        }
        // A null processor, a null result and an empty result must all leave the downstream queue
        // untouched, while still draining the input.
        assertFalse(out.exist());
    }

    @Test
    void closedPipelineStartsNothing() {
        Pipeline<Integer, Integer> p = pipeline(times10, 1);
        Object idle = p.future;
        p.close();
        p.trigger();
        // After close, trigger must not replace the idle future, and the queued item stays unread.
        assertSame(idle, p.future);
        assertEquals(1, p.input().size());
    }

    @Test
    void cloneSharesDownstreamLinks() throws Exception {
        Pipeline<Integer, Integer> p = pipeline(times10, 1);
        // The copy is taken before the sink is added, yet its result still reaches out. A clone
        // therefore shares links that are added to the original later.
        Pipeline<Integer, Integer> copy = p.clone();
        MessageQueue<Integer> out = new DequeMessageQueue<>();
        p.add(sink(out));
        run(copy);
        assertEquals(Collections.singletonList(10), out.read());
    }

    @Test
    void aFailedBatchGoesBackToItsQueueAndIsLogged() throws Exception {
        List<String> logs = Collections.synchronizedList(new ArrayList<>());
        Pipeline<Integer, Integer> p = pipeline(ls -> {
            throw new IllegalStateException();
        }, 1, 2);
        p.log(logs::add);
        run(p);
        // The failed batch is back in the input in its original order, and the exception's class
        // name reaches the log consumer.
        assertEquals(Arrays.asList(1, 2), p.input().read());
        assertTrue(logs.contains(IllegalStateException.class.getName()));
    }
}
