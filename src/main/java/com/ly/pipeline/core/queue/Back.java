package com.ly.pipeline.core.queue;

import java.util.List;

/**
 * <p>
 * Description: push-back operations
 * </>
 */
public interface Back<T> {
    /**
     * Returns data to the queue so a later read gets it again.
     */
    void back(T datum);
    void back(List<? extends T> data);
}
