/*
 * Appends each received fragment to the queue that StackCache keeps for that session id.
 */
package kd.bos.gptas.qa.batchrun.runner;

/**
 * 智能体回复回调服务（ai.aikm.GaiChatCallBackService），把收到的片段放入会话的StackCache
 */
public class GaiChatCallBackService {

    public void callback(String chatSessionId, String content) {
        new StackCache(chatSessionId).push(content);
    }
}
