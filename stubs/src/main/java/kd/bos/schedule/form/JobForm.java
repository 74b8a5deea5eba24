// Stand-in of the host platform: the job form; dispatch shows it as a child of the page and runs the
// job's task on a daemon thread, keeping its sch_task row and TaskInfo; when the task ends the form
// closes with {"taskinfo": json} unless it was sent to the background before.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User side: waitEnd(timeoutMillis), stopTask(), background(), clickTask(), getTaskInfo(), getError().
 * The job form of a page is found among the page's shown forms: page.getShownForms(JobForm.FORM_ID).
 */
public class JobForm extends FormView {
    public static final String FORM_ID = "sch_jobform";
    private static final Logger log = LoggerFactory.getLogger(JobForm.class);
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private final JobFormInfo info;
    private final TaskInfo taskInfo = new TaskInfo();
    private final CountDownLatch ended = new CountDownLatch(1);
    private volatile AbstractTask task;
    private volatile Throwable error;

    private JobForm(JobFormInfo info, FormView parent) {
        super(parameter(info), parent);
        this.info = info;
    }

    private static FormShowParameter parameter(JobFormInfo info) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM_ID);
        p.setCaption(info.getCaption());
        p.setCloseCallBack(info.getCloseCallBack());
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    public static void dispatch(JobFormInfo info, IFormView parent) {
        open(new JobForm(info, (FormView) parent)).start();
    }

    /** The TaskInfo of a task started here, or null. */
    public static TaskInfo findTaskInfo(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    private void start() {
        JobInfo job = info.getJobInfo();
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + job.getTaskClassname(), e);
        }
        String taskId = UUID.randomUUID().toString();
        task.setTaskId(taskId);
        taskInfo.setId(taskId);
        taskInfo.setJobId(job.getId());
        taskInfo.setStatus("RUNNING");
        TASKS.put(taskId, taskInfo);
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("sch_task"));
        row.set("number", job.getId());
        row.set("status", "RUNNING");
        DataStore.save(new DynamicObject[]{row});
        Object schTaskId = row.getPkValue();
        RequestContext context = RequestContext.get();
        Thread thread = new Thread(() -> run(context, schTaskId), "job-" + job.getId());
        thread.setDaemon(true);
        thread.start();
    }

    private void run(RequestContext context, Object schTaskId) {
        String status;
        try {
            task.execute(context, info.getJobInfo().getParams());
            status = task.isStop() ? "ABORTED" : "COMPLETED";
        } catch (Throwable e) {
            log.error("task {} failed", taskInfo.getId(), e);
            error = e;
            status = "FAILED";
        }
        try {
            taskInfo.setStatus(status);
            taskInfo.setTaskEnd(true);
            DynamicObject row = DataStore.loadSingle("sch_task", schTaskId);
            row.set("status", status);
            DataStore.save(new DynamicObject[]{row});
            synchronized (this) {
                if (!isClosed()) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
                    returnDataToParent(data);
                    close();
                }
            }
        } catch (Throwable e) {
            log.error("ending task {} failed", taskInfo.getId(), e);
            if (error == null) {
                error = e;
            }
        } finally {
            ended.countDown();
        }
    }

    /** Waits until the task has ended and the form's close has run; false on timeout. */
    public boolean waitEnd(long timeoutMillis) {
        try {
            return ended.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The user stops the task: its isStop() turns true. */
    public void stopTask() {
        if (!info.isCanStop()) {
            throw new IllegalStateException("this job cannot be stopped");
        }
        task.stop();
    }

    /** The user sends the task to the background: the form closes at once without return data. */
    public void background() {
        if (!info.isCanBackground()) {
            throw new IllegalStateException("this job cannot run in the background");
        }
        synchronized (this) {
            close();
        }
    }

    /** The user clicks the finished task: the click class runs with the page and the TaskInfo. */
    public void clickTask() {
        if (!taskInfo.isTaskEnd()) {
            throw new IllegalStateException("the task has not ended");
        }
        try {
            JobFormClickListener click = (JobFormClickListener) Class.forName(info.getClickClassName())
                    .getDeclaredConstructor().newInstance();
            click.click(getParentView(), taskInfo);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create click class " + info.getClickClassName(), e);
        }
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public JobFormInfo getJobFormInfo() {
        return info;
    }

    /** The failure of the task (or of ending it), or null. */
    public Throwable getError() {
        return error;
    }
}
