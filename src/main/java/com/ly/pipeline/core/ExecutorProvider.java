/*
 * Keeps one process-wide executor that pipelines and the selector submit work to; setting a new
 * one shuts the old one down first, and after close provider returns null until setProvider is
 * called.
 */
package com.ly.pipeline.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorProvider {
    private static ExecutorService executor = Executors.newCachedThreadPool();
    public static ExecutorService provider(){
        return executor;
    }
    public static void setProvider(ExecutorService executor){
        close();
        ExecutorProvider.executor = executor;
    }
    public static void close(){
        if(executor != null){
            executor.shutdownNow();
            executor = null;
        }
    }
}
