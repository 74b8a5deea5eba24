// Stand-in of the host platform: what runs when the user clicks a finished background task.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public interface JobFormClickListener {
    void click(IFormView view, TaskInfo taskInfo);
}
