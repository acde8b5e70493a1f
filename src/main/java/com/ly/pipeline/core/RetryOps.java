/*
 * Turns a BooleanSupplier into a retry helper: each getAsBoolean call is one attempt. retry
 * repeats it until it succeeds, while loop repeats it until too many failures in a row or until
 * condition turns false. The wait function sleeps after a failed attempt and returns the timeout
 * for the next one.
 */
package com.ly.pipeline.core;

import java.util.function.BooleanSupplier;
import java.util.function.LongFunction;

public interface RetryOps extends BooleanSupplier {
    default void retry(int times,long timeout, LongFunction<Long> wait){
        int retry = times;
        long t = timeout;
        // A negative times never reaches zero, so it means unlimited; times 3 gives at most three
        // attempts.
        while (retry--!=0 && !Thread.currentThread().isInterrupted() && !getAsBoolean()){
            t = wait.apply(t);
            // Keeps a negative counter from running down to Integer.MIN_VALUE and wrapping round
            // to zero.
            if(retry < -100000) retry = -1;
        }
    }
    default void retry(int times,long timeout){
        retry(times,timeout,t->{
            try {
                Thread.sleep(t);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return t;
        });
    }
    default void loop(int times,long timeout, BooleanSupplier condition, LongFunction<Long> wait){
        int retry = times;
        long t = timeout;
        while (retry--!=0 && !Thread.currentThread().isInterrupted() && condition.getAsBoolean()){
            // A success resets the counter, so loop(16,1) ends only after 16 failures in a row.
            if(getAsBoolean()){
                retry = times;
            }else{
                t = wait.apply(t);
            }
            if(retry < -100000) retry = -1;
        }
    }
    default void loop(int times,long timeout, BooleanSupplier condition){
        loop(times,timeout,condition,t->{
            try {
                Thread.sleep(t);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return t;
        });
    }
    default void loop(int times,long timeout){
        loop(times,timeout,()->!Thread.currentThread().isInterrupted());
    }

}
