// Stand-in of the host platform: base of scheduler tasks; feedback goes to the task's TaskInfo.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTask {
    protected String taskId;
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        TaskInfo info = ScheduleServiceHelper.queryTask(taskId);
        if (info != null) {
            info.setProgress(progress);
        }
        feedbackCustomdata(customData);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        TaskInfo info = ScheduleServiceHelper.queryTask(taskId);
        if (info != null && customData != null) {
            synchronized (info) {
                info.getData().putAll(customData);
            }
        }
    }
}
