/*
 * Lets a lambda run as an asynchronous task, on a given executor or, without one, on
 * CompletableFuture's default async executor.
 */
package com.ly.pipeline.core;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface HandleOps extends Runnable {
    default CompletableFuture<Void> runAsync(Executor executor){
        return CompletableFuture.runAsync(this,executor);
    }
    default CompletableFuture<Void> runAsync(){
        return CompletableFuture.runAsync(this);
    }
}
