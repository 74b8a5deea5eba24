/*
 * Job form click listener that passes the clicked task to BatchRunnerUtil.showEvaluationResult,
 * which opens the bill named by the task's id data.
 */
package kd.bos.gptas.qa.batchrun;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormClickListener;

/**
 * 后台任务点击处理：点击已完成的评测任务时显示评测结果
 */
public class RunnerTaskClick implements JobFormClickListener {

    @Override
    public void click(IFormView view, TaskInfo taskInfo) {
        BatchRunnerUtil.showEvaluationResult(view, taskInfo);
    }
}
