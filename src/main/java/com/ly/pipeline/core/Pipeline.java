/*
 * Reads batches from an input queue, passes them through a replaceable processor function and
 * writes each non-empty result to every registered downstream queue. trigger starts handleOps on
 * the shared executor only when the previous run has finished, so each pipeline has at most one
 * run in flight. handleOps calls retryOps again and again, and each call does one
 * read-process-write step and reports whether anything was read. close sets stop, which ends the
 * current run at its next check and blocks new runs.
 */
package com.ly.pipeline.core;

import com.ly.pipeline.core.lock.LockWrapper;
import com.ly.pipeline.core.queue.MessageQueue;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Pipeline<T, V> implements Closeable {
    protected String name;
    protected final MessageQueue<T> input;
    /**
     * volatile so that a processor swapped in through processor() is seen by a run already going
     * on another thread.
     */
    protected volatile Function<List<? extends T>, List<V>> processor;
    protected Consumer<String> log;
    protected int number;
    /**
     * Maximum messages per read; volatile so a change takes effect at the next read of a running
     * loop.
     */
    protected volatile int limit;
    protected volatile boolean stop;
    protected final LockWrapper lock;

    /**
     * Begins as an already completed future so the first trigger can start a run.
     */
    protected volatile CompletableFuture<Void> future;
    /**
     * Downstream queues, each with the name of the first pipeline added for it; the name is only
     * used in log lines.
     */
    protected Map<MessageQueue<? super V>, String> nextInput;

    protected final RetryOps retryOps;
    protected final HandleOps handleOps;


    public Pipeline(String name, MessageQueue<T> input, Function<List<? extends T>, List<V>> processor, Consumer<String> log,int number,int limit) {
        this.name = Optional.ofNullable(name).orElseGet(()->getClass().getSimpleName());
        this.input = input;
        this.processor = processor;
        this.log = Optional.ofNullable(log).orElseGet(()->System.out::println);
        this.number = number;
        this.limit = limit;
        this.stop = false;
        this.lock = new LockWrapper();
        this.future = new CompletableFuture<>();
        this.future.complete(null);
        this.nextInput = new HashMap<>();
        retryOps = ()->{
            // Returning false on an empty batch makes the loop count an idle attempt and sleep.
            List<? extends T> messages = this.input.exist()?this.input.read(this.limit):new ArrayList<>();
            if(messages.isEmpty()) return false;
            if(this.processor!=null){
                String id = UUID.randomUUID().toString();
                debug("消息队列-{}: {}, 处理id: {}, 开始处理数据: {} 条",this.name,this.number,id,messages.size());
                List<V> processedMsg;
                try {
                    processedMsg = this.processor.apply(messages);
                } catch (RuntimeException e) {
                    // The batch has left the queue unprocessed, so it goes back ahead of the rest.
                    this.input.back(messages);
                    throw e;
                }
                debug("消息队列-{}: {}, 处理id: {}, 结束处理数据: {} 条",this.name,this.number,id,messages.size());
                // A null or empty result writes nothing; the same list is written to every
                // downstream queue.
                if(!nextInput.isEmpty() && processedMsg!=null && !processedMsg.isEmpty()){
                    nextInput.forEach((in,n)->{
                        debug("消息队列-{}: {}, 处理id: {}, 开始写入数据 {} 条至 {}",this.name,this.number,id,processedMsg.size(),n);
                        in.write(processedMsg);
                        debug("消息队列-{}: {}, 处理id: {}, 结束写入数据 {} 条至 {}",this.name,this.number,id,processedMsg.size(),n);
                    });
                }
            }
            // Also true when no processor is set, so the batch read then counts as handled.
            return true;
        };
        handleOps = ()->{
            try {
                while (this.input.exist() && !Thread.currentThread().isInterrupted() && !stop) {
                    // Stops after 16 empty reads in a row, sleeping 1 ms after each, and restarts
                    // the count after every non-empty batch; the outer while then rechecks exist()
                    // before ending the run.
                    retryOps.loop(16,1,()->!Thread.currentThread().isInterrupted() && !stop);
                }
            }catch (Exception e){
                debug("{}", e);
            }
        };
    }

    public Pipeline(String name, MessageQueue<T> input, Function<List<? extends T>, List<V>> processor, Consumer<String> log) {
        this(name,input,processor,log,0,1000);
    }
    public Pipeline(String name, MessageQueue<T> input, Consumer<String> log) {
        this(name,input,null,log);
    }
    public Pipeline(String name, MessageQueue<T> input) {
        this(name,input,null,System.out::println);
    }

    public Pipeline(MessageQueue<T> input) {
        this(null,input);
    }

    public MessageQueue<T> input() {
        return input;
    }

    final protected void log(Consumer<String> log) {
        this.log = log;
    }
    public void name(String name) {
        this.name = name;
    }
    public void processor(Function<List<? extends T>, List<V>> processor) {
        this.processor = processor;
    }
    public void number(int number) {
        this.number = number;
    }
    public void limit(int limit) {
        this.limit = limit;
    }
    public void trigger() {
        // Checked once without the lock to skip the busy case cheaply, then again under it so two
        // concurrent callers cannot both start a run.
        if(!stop && future.isDone()){
            lock.lock(()->{
                if(!stop && future.isDone()){
                    future = handleOps.runAsync(ExecutorProvider.provider());
                }
            });
        }
    }
    public <B>Pipeline<? super V,B> add(Pipeline<? super V, B> pipeline){
        // computeIfAbsent keeps the first name for a queue, so a second pipeline on the same queue
        // does not make this one write twice.
        nextInput.computeIfAbsent(pipeline.input,messageQueue -> pipeline.name);
        return pipeline;
    }
    public void add(List<Pipeline<? super V,?>> pipes){
        // Pipelines sharing an input queue are grouped so that queue is registered once, named
        // after the first pipeline in its group.
        Map<? extends MessageQueue<? super V>, List<Pipeline<? super V, ?>>> pipeByInput = pipes.stream().collect(Collectors.groupingBy(p->p.input));
        pipeByInput.forEach((input,pipelines)->{
            nextInput.computeIfAbsent(input,messageQueue -> pipelines.get(0).name);
        });
    }
    public void add(Pipeline<? super V,?> ... pipes){
        add(Arrays.asList(pipes));
    }



    @Override
    public Pipeline<T, V> clone(){
        // The copy shares the downstream map, so add on either affects both; its stop flag, lock
        // and future are new.
        Pipeline<T, V> pipeline = new Pipeline<>(name, input, processor, log, number, limit);
        pipeline.nextInput = nextInput;
        return pipeline;
    }

    private void debug(String message, Object... params){
        if(log!=null)
            log.accept(String.format(message.replace("{}","%s"), Arrays.stream(params).map(Object::toString).toArray(String[]::new)));
    }

    @Override
    public void close(){
        // Only sets the flag; a batch already being processed finishes, and nothing waits for it.
        stop = true;
        debug("停止消息队列: {}-{}",name,number);
    }
}
