/*
 * Wires four pipelines into a chain: strings written to q1 pass through p1 into q2, then through
 * p2 into q3, which p3 and p4 share. A selector polls every queue and starts the pipelines that
 * read from it.
 */
package com.ly.pipeline.core;

import com.ly.pipeline.core.queue.DequeMessageQueue;
import com.ly.pipeline.core.queue.MessageQueue;

import java.util.stream.Collectors;

public class Main {
    public static void main(String[] args) throws Exception {

        MessageQueue<String> q1 = new DequeMessageQueue<>();
        Pipeline<String,String> p1 = new Pipeline<>("q1",q1);
        p1.processor(ls->ls.stream().peek(System.out::println).map(s->s+" hello").collect(Collectors.toList()));

        MessageQueue<String> q2 = new DequeMessageQueue<>();
        Pipeline<String,String> p2 = new Pipeline<>("p2",q2);
        p2.processor(ls->ls.stream().peek(System.out::println).map(s->s+" world").collect(Collectors.toList()));

        MessageQueue<String> q3 = new DequeMessageQueue<>();
        Pipeline<String,Void> p3 = new Pipeline<>("p3",q3);
        p3.processor(ls->{
            ls.stream().map(s->s+" !").peek(s->System.out.println("p3 "+s)).collect(Collectors.toList());
            return null;
        });
        // p3 takes one message per batch while p4 keeps the default of 1000, so the two compete
        // for q3 with different batch sizes.
        p3.limit(1);

        Pipeline<String,Void> p4 = new Pipeline<>("p4",q3);
        p4.processor(ls->{
            ls.stream().map(s->s+"!").peek(s->System.out.println("p4 "+s)).collect(Collectors.toList());
            return null;
        });

        p1.add(p2);
        // Both read q3, so p2 registers that queue once and writes each result batch to it a
        // single time.
        p2.add(p3,p4);

        Selector selector = new Selector();
        selector.register(p1,p2,p3,p4);
        selector.open();

        for(int i=0;i<5;i++){
            q1.write(i+"");
        }
        // Blocks until input arrives so the asynchronous pipelines can run before shutdown.
        System.in.read();
        selector.close();
        ExecutorProvider.close();
    }
}
