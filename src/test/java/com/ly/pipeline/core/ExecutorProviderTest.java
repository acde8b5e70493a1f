/*
 * Checks the static executor slot in ExecutorProvider. Installing a second executor shuts down the
 * one it replaces. close shuts down the current executor and leaves provider() returning null, so
 * the slot is empty when the test ends.
 */
package com.ly.pipeline.core;

import org.junit.jupiter.api.Test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutorProviderTest {
    @Test
    void setProviderReplacesAndCloseClears() {
        ExecutorService first = Executors.newSingleThreadExecutor();
        ExecutorService second = Executors.newSingleThreadExecutor();
        ExecutorProvider.setProvider(first);
        ExecutorProvider.setProvider(second);
        assertTrue(first.isShutdown());
        assertSame(second, ExecutorProvider.provider());
        ExecutorProvider.close();
        assertTrue(second.isShutdown());
        assertNull(ExecutorProvider.provider());
    }
}
