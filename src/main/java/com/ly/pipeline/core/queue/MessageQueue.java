/*
 * Adds a name and size queries to read, write and back; initMessageQueue names a queue with a
 * random UUID string.
 */
package com.ly.pipeline.core.queue;

import java.util.UUID;

/**
 * <p>定义处理中的消息队列, 必须实现读写以及暂存接口
 *   // 数据弹出队列后如果还没处理且任务异常退出或正常关闭，就需要让队列暂存
 * </>
 */
public interface MessageQueue<T> extends Read<T>, Write<T>, Back<T> {

    public static <T> void initMessageQueue(MessageQueue<T> queue) {
        queue.name(UUID.randomUUID().toString());
    }
    String name();
    void name(String name);

    boolean exist();
    int size();
}
