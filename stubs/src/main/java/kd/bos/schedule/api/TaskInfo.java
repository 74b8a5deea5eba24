// Stand-in of the host platform: the state of a running task (a plain bean, also sent as JSON).
package kd.bos.schedule.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaskInfo {
    private String id;
    private String jobId;
    private volatile boolean taskEnd;
    private volatile String status;
    private volatile int progress;
    private Map<String, Object> data = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** The task's custom data. */
    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
