/*
 * Tests DequeMessageQueue as a first-in first-out queue. write appends single items or lists, and
 * read drains from the head with an optional limit. back puts items in front, and new queues get
 * distinct names and compare equal by name.
 */
package com.ly.pipeline.core.queue;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DequeMessageQueueTest {
    private static MessageQueue<Integer> queueOf(Integer... items) {
        MessageQueue<Integer> queue = new DequeMessageQueue<>();
        // Writes the first item alone and the rest as a list, so both write forms are used.
        queue.write(items[0]);
        queue.write(Arrays.asList(items).subList(1, items.length));
        return queue;
    }

    @Test
    void writesAtTheTailAndReadDrains() {
        MessageQueue<Integer> queue = queueOf(1, 2, 3);
        assertTrue(queue.exist());
        assertEquals(3, queue.size());
        assertEquals(Arrays.asList(1, 2, 3), queue.read());
        assertFalse(queue.exist());
        assertEquals(0, queue.size());
        assertEquals(Collections.emptyList(), queue.read());
    }

    @Test
    void readLimitTakesFromTheHead() {
        MessageQueue<Integer> queue = queueOf(1, 2, 3, 4);
        // A limit of 0 takes nothing and leaves all four items. A limit above the remaining count
        // takes what is left, and -1 takes everything.
        assertEquals(Collections.emptyList(), queue.read(0));
        assertEquals(4, queue.size());
        assertEquals(Arrays.asList(1, 2), queue.read(2));
        assertEquals(Arrays.asList(3, 4), queue.read(3));
        assertFalse(queue.exist());
        assertEquals(Arrays.asList(1, 2, 3, 4), queueOf(1, 2, 3, 4).read(-1));
    }

    @Test
    void backPutsItemsAheadInTheirOwnOrder() {
        MessageQueue<Integer> queue = queueOf(5, 6);
        // Backing [3, 4] and then 2 gives 2, 3, 4, 5, 6. A list goes in front in its own order,
        // and a later back goes ahead of it.
        queue.back(Arrays.asList(3, 4));
        queue.back(2);
        assertEquals(5, queue.size());
        assertEquals(Arrays.asList(2, 3, 4, 5, 6), queue.read());
    }

    @Test
    void queuesAreNamedApartAndEqualByName() {
        MessageQueue<Integer> a = new DequeMessageQueue<>();
        MessageQueue<Integer> b = new DequeMessageQueue<>();
        assertNotEquals(a.name(), b.name());
        assertNotEquals(a, b);
        b.write(1);
        // Copying a's name onto b makes them equal with equal hash codes, even though b holds an
        // item and a is empty.
        b.name(a.name());
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }
}
