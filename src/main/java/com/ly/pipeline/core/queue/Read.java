package com.ly.pipeline.core.queue;

import java.util.List;

/**
 * <p>
 * Description: read operations
 * </>
 */
public interface Read<T> {
    List<? extends T> read();
    /**
     * Removes and returns up to limit items from the head.
     */
    List<? extends T> read(int limit);
}
