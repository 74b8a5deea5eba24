// Stand-in of the host platform: a job to run (its task class and parameters).
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private String id;
    private String appId;
    private String name;
    private JobType jobType;
    private String taskClassname;
    private boolean canStop;
    private long runByUserId;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
