/*
 * Pairs callback info with an assistant id. assistantId is a primitive long, so an id that was
 * never set reads as 0, not null.
 */
package kd.bos.gptas.qa.batchrun.model;

public class NewSessionParams {
    private CallBackInfo callBackInfo;
    private long assistantId;

    public CallBackInfo getCallBackInfo() {
        return callBackInfo;
    }

    public void setCallBackInfo(CallBackInfo callBackInfo) {
        this.callBackInfo = callBackInfo;
    }

    public long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(long assistantId) {
        this.assistantId = assistantId;
    }
}
