package com.ly.pipeline.core.queue;

import java.util.List;

/**
 * <p>
 * Description: write operations
 * </>
 */
public interface Write<T> {
    /**
     * Appends at the tail; backed data is read first.
     */
    void write(T datum);
    void write(List<? extends T> data);
}
