/*
 * Drives the evaluation job end to end through the batch test page and checks what it leaves in
 * the store. Each test either builds a workbook set and runs it with BatchTestSupport.run, or
 * saves a bill by hand with hostBill and continues it from the page's list with proceed. The
 * results are read back from the bill rows, from gai_log traces, from gai_file records and from
 * the sch_task row named by the bill's jobid. proceed only works for a bill that the page's list
 * shows, because it selects that list row, confirms with Yes and then waits for the latest job
 * form.
 */
package kd.bos.gptas.qa.batchrun;

import static kd.bos.gptas.qa.batchrun.BatchTestSupport.GYM;
import static kd.bos.gptas.qa.batchrun.BatchTestSupport.HOURS;
import static kd.bos.gptas.qa.batchrun.BatchTestSupport.HR_PROCESS;
import static kd.bos.gptas.qa.batchrun.BatchTestSupport.LEAVE;
import static kd.bos.gptas.qa.batchrun.BatchTestSupport.PARK;
import static kd.bos.gptas.qa.batchrun.BatchTestSupport.awaitJob;
import static kd.bos.gptas.qa.batchrun.BatchTestSupport.page;
import static kd.bos.gptas.qa.batchrun.BatchTestSupport.run;
import static kd.bos.gptas.qa.batchrun.BatchTestSupport.xlsx;
import static kd.bos.gptas.qa.batchrun.BatchTestSupport.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.AttachmentServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * The evaluation job run from the batch test page (sessions, files, replies, scoring, figures,
 * stop and failure), its end on the page, and bills whose scheduler task ended badly.
 */
class EvaluationJobTest {
    /**
     * Entity id of the evaluation bill, used for loads, for attachment lookups and by hostBill.
     */
    private static final String BILL = "aikm_evaluationbill";

    @Test
    void batchRowsShareASessionInOrderAndZipFilesAnswerThem() throws IOException {
        // Rows one and two share batch b1 and row three is batch b2; only the first row names a
        // file, so its answer has to come from the uploaded zip.
        FormView page = page(HR_PROCESS, "batches.xlsx", xlsx(new String[]{"b1", "Where do visitors park?", PARK, "ev-visitors.txt"},
                new String[]{"b1", LEAVE[0], LEAVE[1], ""}, new String[]{"b2", HOURS[0], HOURS[1], ""}));
        // The zip holds a folder entry, the named file, a resource-fork copy under __MACOSX and a
        // file with an unknown extension.
        page.upload("attachmentpanelap", "files.zip", zip("docs/", "docs/ev-visitors.txt", "__MACOSX/docs/._ev-visitors.txt", "ev-notes.xyz"));
        DynamicObject bill = run(page);
        long id = bill.getLong("id");

        assertEquals("files.zip", AttachmentServiceHelper.getAttachments(BILL, id, "attachmentpanel").get(0).get("name"));
        // Across the three file names there is exactly one gai_file record, so two of the zip's
        // files entries are not stored.
        assertEquals(1, files("ev-visitors.txt") + files("._ev-visitors.txt") + files("ev-notes.xyz"));
        DynamicObject park = row(bill, "Where do visitors park?");
        DynamicObject leave = row(bill, LEAVE[0]);
        // The answer is the first paragraph of the zip file plus a newline, not the whole file
        // text, which also holds a second paragraph.
        assertEquals(PARK + "\n", park.getString("a_tag"));
        assertEquals(100, park.getInt("score"));
        // The leave answer starts with the standard answer and then goes on with more text.
        assertTrue(leave.getString("a_tag").startsWith(LEAVE[1] + " Up to 5 unused"));
        // Rows of the same batch share one chat session, and a different batch gets its own
        // session.
        assertEquals(park.getString("chatsessionid"), leave.getString("chatsessionid"));
        assertNotEquals(park.getString("chatsessionid"), row(bill, HOURS[0]).getString("chatsessionid"));
        // Trace ids compare as numbers: the leave row was asked after the park row had been
        // scored, so rows in a batch run one after another.
        assertTrue(Long.parseLong(leave.getString("chattraceid")) > Long.parseLong(park.getString("scoretraceid")));

        assertEquals("B", bill.getString("runstatus"));
        assertEquals("B", listed(page, id));
        assertEquals(1.0, ((Number) bill.get("rate")).doubleValue());
        // The display text is an optional space, then digits, then s, for example " 3s".
        assertTrue(bill.getLong("totaltime") > 0 && bill.getString("totaltimedisp").matches(" ?\\d+s"), bill.getString("totaltimedisp"));
        bill.getDynamicObjectCollection("entryentity").forEach(r -> assertFalse(r.getBoolean("timeout")));
        // awaitJob returns the same ended job form, whose progress must have reached 100.
        assertEquals(100, awaitJob(page).getTaskInfo().getProgress());
    }

    @Test
    void customPromptAndChosenModelScoreAndAskingARowAgainDropsItsLogs() {
        FormView page = page(HR_PROCESS, "set.xlsx", xlsx(new String[]{"1", LEAVE[0], LEAVE[1]},
                new String[]{"1", HOURS[0], HOURS[1]}, new String[]{"2", GYM[0], GYM[1]}));
        page.setValue("languagemodel", "1002");
        page.setValue("prompttemplate", "Custom check\n[Answer]\n{{a}}\n[Standard answer]\n{{base_a}}\n[End]\n");
        DynamicObject bill = run(page);
        DynamicObject leave = row(bill, LEAVE[0]);
        assertEquals(100, leave.getInt("score"));
        assertTrue(leave.getString("reason").contains("Model Two"), leave.getString("reason"));
        assertTrue(logs(leave.getString("scoretraceid")).get(0).getDynamicObjectCollection("entryentity").get(0)
                .getString("stepinput_tag").contains("Custom check"));
        assertEquals(1001L, DataStore.query("gai_prompt", new QFilter("number", "=", "gptas-default")).get(0).getLong("llm_id"));
        // Rows one and two are in batch 1 and share a session; the gym row is in batch 2 and does
        // not.
        assertEquals(leave.getString("chatsessionid"), row(bill, HOURS[0]).getString("chatsessionid"));
        assertNotEquals(leave.getString("chatsessionid"), row(bill, GYM[0]).getString("chatsessionid"));

        long id = bill.getLong("id");
        DynamicObject stored = DataStore.loadSingle(BILL, id);
        // Clearing the stored reason makes this row one still to ask when the bill is continued.
        row(stored, LEAVE[0]).set("reason", "");
        DataStore.save(new DynamicObject[]{stored});
        // The old chat trace has one log before the continue, so the empty result after it shows
        // that the logs were deleted.
        assertEquals(1, logs(leave.getString("chattraceid")).size());
        proceed(page, id);
        DynamicObject again = row(DataStore.loadSingle(BILL, id), LEAVE[0]);
        // Asking the row again removes its old chat and score logs, logs a new chat trace and
        // keeps the session, while the untouched hours row keeps its log.
        assertTrue(logs(leave.getString("chattraceid")).isEmpty() && logs(leave.getString("scoretraceid")).isEmpty());
        assertEquals(1, logs(again.getString("chattraceid")).size());
        assertEquals(1, logs(row(bill, HOURS[0]).getString("chattraceid")).size());
        assertEquals(leave.getString("chatsessionid"), again.getString("chatsessionid"));
        assertEquals("B", DataStore.loadSingle(BILL, id).getString("runstatus"));
    }

    @Test
    void unknownProcessGivesBugTypeHAndBillEShownOnClickFromTheBackground() {
        // The process is saved only so that it can be picked, and it is deleted before the run, so
        // the job meets a process id that no longer exists.
        DynamicObject process = new DynamicObject(EntityMetadataCache.getDataEntityType("gai_process"));
        process.set("status", "C");
        DataStore.save(new DynamicObject[]{process});
        FormView page = page(process.getLong("id"), "set.xlsx", xlsx(LEAVE));
        DataStore.delete("gai_process", new Object[]{process.getPkValue()});
        page.doOperation("run");
        JobForm job = (JobForm) page.getShownForms(JobForm.FORM_ID).get(0);
        // While the job runs in the background no detail form opens by itself; only clickTask
        // opens one.
        job.background();
        assertTrue(job.waitEnd(60000L));
        assertTrue(page.getShownForms("aikm_evalbilldetaillayout").isEmpty());
        job.clickTask();

        DynamicObject bill = BatchTestSupport.shownBill(page);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        // A missing process marks the row with bug type H and a description naming the id, and the
        // bill ends in E with a rate of 0.
        assertEquals("H", row.getString("bugtype"));
        assertTrue(row.getString("bugdesc").contains("process " + process.getPkValue() + " not found"), row.getString("bugdesc"));
        assertEquals("E", bill.getString("runstatus"));
        assertEquals(0.0, ((Number) bill.get("rate")).doubleValue());
    }

    @Test
    void stoppingWhileARowWaitsEndsInDAndAnAbortedTask() {
        FormView page = page(HR_PROCESS, "set.xlsx", xlsx(LEAVE));
        page.doOperation("run");
        JobForm job = (JobForm) page.getShownForms(JobForm.FORM_ID).get(0);
        // a runner thread in a timed wait is a row waiting for its reply (idle pool threads wait untimed)
        while (!job.getTaskInfo().isTaskEnd() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("AIKMRunner") && t.getState() == Thread.State.TIMED_WAITING)) {
            Thread.yield();
        }
        // Stopping while the runner waits for a reply ends the bill in D and the scheduler task in
        // ABORTED.
        job.stopTask();
        assertTrue(job.waitEnd(60000L));

        // The job's cacheid parameter carries the bill id.
        Object id = job.getJobFormInfo().getJobInfo().getParams().get("cacheid");
        DynamicObject bill = DataStore.loadSingle(BILL, id);
        assertEquals("D", bill.getString("runstatus"));
        assertEquals("ABORTED", task(bill.getString("jobid")));
        // the stopped job does not wait for the row's runner thread, which writes the row after it
        long deadline = System.currentTimeMillis() + 10000L;
        // The loop polls for up to ten seconds until the late runner thread has written a chat
        // trace.
        while (DataStore.loadSingle(BILL, id).getDynamicObjectCollection("entryentity").get(0).getString("chattraceid").isEmpty()
                && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        bill = DataStore.loadSingle(BILL, id);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        assertFalse(row.getString("chattraceid").isEmpty());
        // The stopped row got a trace but neither an answer nor a score.
        assertTrue(StringUtils.isEmpty(row.getString("a_tag")) && StringUtils.isEmpty(row.getString("reason")), row.getString("a_tag"));
        assertTrue(page.getShownForms("aikm_evalbilldetaillayout").isEmpty());
    }

    @Test
    void endedTasksShowAsCAndContinuedBillsGetTheirEndFigures() {
        // Three statuses of an ended task, and RUNNING as the control case.
        String[] ended = {"ABORTED", "FAILED", "TIMEOUT", "RUNNING"};
        long[] bills = new long[ended.length];
        for (int i = 0; i < ended.length; i++) {
            DynamicObject task = new DynamicObject(EntityMetadataCache.getDataEntityType("sch_task"));
            task.set("number", "job-" + System.nanoTime());
            task.set("status", ended[i]);
            DataStore.save(new DynamicObject[]{task});
            // Each bill stays in A with one row still to ask and points at its task through the
            // task number.
            bills[i] = hostBill("A", task.getString("number"), "", 1);
        }
        // Ten finished rows with the last one lasting 100 s, plus one row still to ask, give 11
        // rows; ten durations make the next bill 10 rows.
        long eleven = hostBill("E", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 100);
        long ten = hostBill("E", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 100);
        // The row still to ask carries a chat trace id that is not a number.
        long broken = hostBill("E", "", "not-a-trace", 0);
        long noStandard = hostBill("E", "", "", 0);
        DynamicObject unset = DataStore.loadSingle(BILL, noStandard);
        // Row 1 is the row still to ask, so it is asked with no standard answer.
        unset.getDynamicObjectCollection("entryentity").get(1).set("basea_tag", null);
        DataStore.save(new DynamicObject[]{unset});
        FormView page = FormView.open("aikm_batchtest");
        for (int i = 0; i < ended.length; i++) {
            // Just opening the page turns the first three bills into C, both in the list and in
            // the store, while the running task's bill stays in A.
            assertEquals(i < 3 ? "C" : "A", listed(page, bills[i]), ended[i]);
            assertEquals(i < 3 ? "C" : "A", DataStore.loadSingle(BILL, bills[i]).getString("runstatus"), ended[i]);
        }

        proceed(page, eleven);
        DynamicObject bill = BatchTestSupport.shownBill(page);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        assertEquals("B", bill.getString("runstatus"));
        // In the 11-row bill only the 100 s row is marked as timed out and followed, and ten of
        // the eleven rows count toward the rate.
        assertTrue(rows.get(9).getBoolean("timeout") && rows.get(9).getBoolean("follow"));
        assertFalse(rows.get(8).getBoolean("timeout") || rows.get(10).getBoolean("timeout"));
        assertEquals(10.0 / 11, ((Number) bill.get("rate")).doubleValue(), 1e-9);
        proceed(page, ten);
        // In the 10-row bill the same 100 s duration is not marked.
        BatchTestSupport.shownBill(page).getDynamicObjectCollection("entryentity").forEach(r -> assertFalse(r.getBoolean("timeout")));

        // The bad trace id makes the continue fail, which leaves the bill in C, the task in FAILED
        // and an error on the job form.
        JobForm job = proceed(page, broken);
        bill = DataStore.loadSingle(BILL, broken);
        assertEquals("C", bill.getString("runstatus"));
        assertEquals("FAILED", task(bill.getString("jobid")));
        assertNotNull(job.getError());

        // a row without standard answer records the scoring error, and the job still ends
        proceed(page, noStandard);
        bill = DataStore.loadSingle(BILL, noStandard);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(1);
        assertEquals("E H", bill.getString("runstatus") + " " + row.getString("bugtype"));
        assertTrue(row.getString("bugdesc").startsWith("大模型评分失败"), row.getString("bugdesc"));
        assertEquals("COMPLETED", task(bill.getString("jobid")));
    }

    /** A bill as the host holds it: finished rows of these durations (s), then one row still to ask. */
    private static long hostBill(String status, String jobId, String traceId, long... durations) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL));
        bill.set("process_id", HR_PROCESS);
        bill.set("runstatus", status);
        bill.set("jobid", jobId);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // The loop runs durations.length + 1 times, so durations {0} give two rows: one finished
        // row and the final leave question still to ask.
        for (int i = 0; i <= durations.length; i++) {
            boolean done = i < durations.length;
            DynamicObject row = rows.addNew();
            row.set("seq", i + 1);
            row.set("q", done ? "q" + i : LEAVE[0]);
            row.set("basea_tag", done ? "a" : LEAVE[1]);
            row.set("a_tag", done ? "a" : "");
            row.set("reason", done ? "score: 100" : "");
            row.set("duration", done ? durations[i] : 0);
            // Only the last row gets traceId; finished rows have an empty trace.
            row.set("chattraceid", done ? "" : traceId);
        }
        DataStore.save(new DynamicObject[]{bill});
        return bill.getLong("id");
    }

    /** Continues the bill from the page's list and waits for its job. */
    private static JobForm proceed(FormView page, long id) {
        page.selectListRow("billlistap", id);
        page.doOperation("continue");
        // Continuing asks for confirmation first, and without the Yes no job starts.
        page.answerConfirm(MessageBoxResult.Yes);
        return awaitJob(page);
    }

    private static DynamicObject row(DynamicObject bill, String q) {
        // get() throws when no row has this question.
        return bill.getDynamicObjectCollection("entryentity").stream().filter(r -> q.equals(r.getString("q"))).findFirst().get();
    }

    private static String listed(FormView page, long id) {
        // Reads the status as the page's list shows it, which can differ from the stored bill.
        return page.<BillList>getControl("billlistap").getBoundRows().stream()
                .filter(r -> r.getLong("id") == id).findFirst().get().getString("runstatus");
    }

    private static List<DynamicObject> logs(String traceId) {
        return DataStore.query("gai_log", new QFilter("traceid", "=", traceId));
    }

    private static int files(String name) {
        return DataStore.query("gai_file", new QFilter("name", "=", name)).size();
    }

    private static String task(String jobId) {
        // get(0) throws when no task has this number.
        return DataStore.query("sch_task", new QFilter("number", "=", jobId)).get(0).getString("status");
    }

}
