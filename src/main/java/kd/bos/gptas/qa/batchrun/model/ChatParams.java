/*
 * Groups callback info, a session id and a message into one parameter object. It is a plain bean
 * with no validation, and each field stays null until it is set.
 */
package kd.bos.gptas.qa.batchrun.model;

public class ChatParams {
    private CallBackInfo callbackInfo;
    private String sessionId;
    private Message message;

    public CallBackInfo getCallbackInfo() {
        return callbackInfo;
    }

    public void setCallbackInfo(CallBackInfo callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
