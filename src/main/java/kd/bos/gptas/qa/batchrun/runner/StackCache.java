/*
 * Passes reply fragments from a producer to a reader, one queue per chat session, through a static
 * map of blocking queues keyed by session id. Every StackCache built with the same id reaches the
 * same queue. Because of this, the instance that pushes and the instance that reads with
 * popWithStop need not be the same object.
 */
package kd.bos.gptas.qa.batchrun.runner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * 智能体回复缓存：每个会话一个队列，回调服务按到达顺序放入回复片段，AIKMRunner逐个取出
 */
public class StackCache {
    /**
     * 等待下一个片段的最长时间
     */
    private static final long WAIT_MILLIS = 60000L;
    private static final long POLL_MILLIS = 100L;
    /**
     * The map is static and concurrent, so separate instances and threads meet on one queue per
     * session.
     */
    private static final Map<String, LinkedBlockingQueue<String>> queues = new ConcurrentHashMap<>();
    private final String chatSessionId;

    public StackCache(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    private LinkedBlockingQueue<String> queue() {
        return queues.computeIfAbsent(chatSessionId, key -> new LinkedBlockingQueue<>());
    }

    public void push(String content) {
        queue().add(content);
    }

    /**
     * 取出下一个片段；停止或超时返回空串
     */
    public String popWithStop(Supplier<Boolean> stop) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        // The method polls in 100 ms slices, so the stop flag is rechecked about ten times a
        // second within the 60000 ms limit. For example, a fragment that arrives at 250 ms is
        // returned by the third poll.
        while (System.currentTimeMillis() < deadline) {
            String content;
            try {
                content = queue().poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that the caller can still see the interrupt.
                Thread.currentThread().interrupt();
                return "";
            }
            //已停止时不再交出片段
            if (stop != null && Boolean.TRUE.equals(stop.get())) {
                return "";
            }
            if (content != null) {
                return content;
            }
        }
        return "";
    }

    public void clear() {
        // Empties the session's queue but leaves its map entry in place.
        queue().clear();
    }
}
