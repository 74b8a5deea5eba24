// Stand-in of the host platform: looks up the state of a task started by JobForm.dispatch.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;

public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        return JobForm.findTaskInfo(taskId);
    }
}
