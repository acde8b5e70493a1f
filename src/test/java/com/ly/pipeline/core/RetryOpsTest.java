/*
 * Checks RetryOps, whose single attempt reports success or failure. retry stops at the first
 * success or after the given number of tries. loop runs while its condition holds and ends after
 * the given number of consecutive failures. The wait function records each pause and returns it
 * doubled, so the recorded list shows the backoff sequence.
 */
package com.ly.pipeline.core;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class RetryOpsTest {
    private final AtomicInteger attempts = new AtomicInteger();
    private final List<Long> waits = new ArrayList<>();
    private final LongFunction<Long> wait = t -> {
        waits.add(t);
        return t * 2;
    };

    /** Answers the given results in turn, then fails. */
    private RetryOps answering(Boolean... results) {
        Iterator<Boolean> it = Arrays.asList(results).iterator();
        return () -> {
            attempts.incrementAndGet();
            // Once the given answers run out, every attempt fails.
            return it.hasNext() && it.next();
        };
    }

    @Test
    void retryStopsAtFirstSuccessOrAfterTimesFailures() {
        // Two failures come before a success: three attempts, with pauses of 10 and then 20
        // because wait doubles each pause.
        answering(false, false, true, false).retry(5, 10, wait);
        assertEquals(3, attempts.get());
        assertEquals(Arrays.asList(10L, 20L), waits);

        attempts.set(0);
        // With no answers, all three tries fail and retry gives up after the third.
        answering().retry(3, 10);
        assertEquals(3, attempts.get());
    }

    @Test
    void loopRestartsItsCountOnSuccess() {
        // A limit of 2 is reached only at the final pair of failures, so all six answers are used.
        // The pauses 1, 2, 4, 8 each double the previous one, so a success does not reset the
        // pause.
        answering(false, true, false, true, false, false).loop(2, 1, () -> true, wait);
        assertEquals(6, attempts.get());
        assertEquals(Arrays.asList(1L, 2L, 4L, 8L), waits);
    }

    @Test
    void loopStopsWhenItsConditionIsFalse() {
        // -1 sets no failure limit, so only the condition ends the loop, after the third attempt.
        answering(true, true, true, true, true).loop(-1, 1, () -> attempts.get() < 3);
        assertEquals(3, attempts.get());
    }

    @Test
    void interruptDuringTheDefaultSleepEndsAnUnlimitedRetryOrLoop() throws Exception {
        RetryOps failing = answering();
        // -1 makes both calls unbounded, and every answer fails. Only the interrupt during the 50
        // ms default sleep can end them.
        for (Runnable run : Arrays.<Runnable>asList(() -> failing.retry(-1, 50), () -> failing.loop(-1, 50, () -> true))) {
            Thread thread = new Thread(run);
            thread.setDaemon(true);
            thread.start();
            // TIMED_WAITING shows the thread is inside its sleep before it is interrupted.
            SelectorTest.await(() -> thread.getState() == Thread.State.TIMED_WAITING);
            thread.interrupt();
            thread.join(5_000);
            assertFalse(thread.isAlive());
        }
    }
}
