package example;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.schedule.form.JobForm;

/**
 * The start: does only the host's part. Opens the batch test page, picks the first process and
 * model offered, uploads the evaluation set (and zip) given on the command line, runs it, waits
 * for the job and prints the bill that the page shows at the end.
 */
public class BatchEvaluationExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: BatchEvaluationExample <evaluation set .xlsx|.xls> [attachments .zip]");
            System.exit(2);
        }
        FormView page = FormView.open("aikm_batchtest");
        List<DynamicObject> processes = page.pressF7("process");
        page.pickF7("process", processes.get(0).getPkValue());
        page.setValue("languagemodel", page.<ComboEdit>getControl("languagemodel").getComboItems().get(0).getValue());
        for (String arg : args) {
            File file = new File(arg);
            page.upload("attachmentpanelap", file.getName(), Files.readAllBytes(file.toPath()));
        }
        page.doOperation("run");
        if (page.getShownForms(JobForm.FORM_ID).isEmpty()) {
            System.err.println("not started: " + page.getNotifications(null));
            System.exit(1);
        }
        JobForm job = (JobForm) page.getShownForms(JobForm.FORM_ID).get(0);
        if (!job.waitEnd(600000L) || page.getShownForms("aikm_evalbilldetaillayout").isEmpty()) {
            System.err.println("the job did not finish: " + job.getError());
            System.exit(1);
        }
        DynamicObject bill = page.getShownForms("aikm_evalbilldetaillayout").get(0).getModel().getDataEntity(true);
        System.out.printf("bill %s  process: %s  status: %s  pass rate: %.2f  total time: %s%n", bill.getString("billno"),
                ((DynamicObject) bill.get("process")).getString("name"), bill.getString("runstatus"), bill.get("rate"), bill.getString("totaltimedisp"));
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            System.out.printf("%n#%d %s%n   answer: %s%n   score: %s  follow: %s  bug type: %s  error: %s%n", row.getInt("seq"), row.getString("q"),
                    row.getString("a_tag").trim(), row.get("score"), row.getBoolean("follow"), row.getString("bugtype"), row.getString("bugdesc"));
        }
        System.exit(0);
    }
}
