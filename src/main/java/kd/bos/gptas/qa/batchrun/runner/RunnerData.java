/*
 * Holds one test question and everything AIKMRunner.start writes back for it: the answer, score,
 * score reasoning, elapsed milliseconds, session and trace ids, and error text. Callers fill q,
 * expectA and optionally attacheName. The same object is updated in place and then handed to the
 * batch consumer.
 */
package kd.bos.gptas.qa.batchrun.runner;

public class RunnerData {
    private int seq;
    private String q;
    private String a;
    private String expectA;
    private double score;
    private String reason;
    /**
     * Milliseconds from the end of the chat call to the end of scoring; 0 when the chat call
     * fails.
     */
    private long durations;
    private String chatSessionId;
    /**
     * Trace ids are held as strings, but start parses them with Long.parseLong when deleting old
     * logs, so they must be numeric.
     */
    private String chatTraceId;
    private String batchId;
    /**
     * When true, AIKMRunner.start returns the row unchanged without calling any service.
     */
    private boolean finish = false;
    private String errorDesc;
    private String scoreTraceId;
    /**
     * Comma-separated file names, each resolved to an attachment id through the map passed to
     * start.
     */
    private String attacheName;

    public String getQ() {
        return q;
    }

    public void setQ(String q) {
        this.q = q;
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getExpectA() {
        return expectA;
    }

    public void setExpectA(String expectA) {
        this.expectA = expectA;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getDurations() {
        return durations;
    }

    public void setDurations(long durations) {
        this.durations = durations;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public String getAttacheName() {
        return attacheName;
    }

    public void setAttacheName(String attacheName) {
        this.attacheName = attacheName;
    }

    @Override
    public String toString() {
        return "RunnerData{" +
                "q='" + q + '\'' +
                ", a='" + a + '\'' +
                ", expectA='" + expectA + '\'' +
                ", score=" + score +
                ", reason='" + reason + '\'' +
                ", seq='" + seq + '\'' +
                '}';
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public boolean getFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public String getScoreTraceId() {
        return scoreTraceId;
    }

    public void setScoreTraceId(String scoreTraceId) {
        this.scoreTraceId = scoreTraceId;
    }
}
