/*
 * Drives the batch test page the way a user would, through FormView, and checks what the page
 * shows and stores. The tests cover the model combo, the process F7, the upload panel's limit of
 * one evaluation set plus one zip, and run's validation tips. They also cover reading .xls and the
 * first visible .xlsx sheet with batch grouping, the list's operation column, bill hyperlinks and
 * delete, the template download, prompt editing, continue and restart of a bill, and per-page
 * model choices. Each test makes its own bills through the bill helper or the statically imported
 * BatchTestSupport helpers, then asserts on notifications, shown forms and stored data.
 */
package kd.bos.gptas.qa.batchrun;

import static kd.bos.gptas.qa.batchrun.BatchTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * The batch test page as the host drives it.
 */
class BatchTestPageTest {
    private static final String PAGE = "aikm_batchtest";
    private static final String PANEL = "attachmentpanelap";
    private static final String LIST = "billlistap";
    private static final String DETAIL = "aikm_evalbilldetaillayout";
    /**
     * The tip run shows when no evaluation set is on the panel.
     */
    private static final String NO_SET = "请选择评测集。";
    /**
     * Starts with "Strict judge.", the text scoredWithPrompt looks for in the score log.
     */
    private static final String PROMPT = "Strict judge.\n[Answer]\n{{a}}\n[Standard answer]\n{{base_a}}\n[End]\nscore: N";

    @Test
    void openingFillsTheModelsAndTheListShowsModelNames() {
        // A saved bill whose languagemodel holds 1002; the list is expected to show it by caption,
        // as Model Two.
        long id = bill("B", "1002");
        FormView page = FormView.open(PAGE);
        // The combo lists the models already in gai_llm as caption=id pairs.
        assertEquals("Model One=1001;Model Two=1002;", models(page));
        assertEquals("Model Two", bound(page, id).getString("languagemodel"));
    }

    @Test
    void f7OnTheProcessOffersUnapprovedProcesses() {
        FormView page = FormView.open(PAGE);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject p : page.pressF7("process")) {
            ids.add(p.getPkValue());
        }
        // containsAll allows other processes to appear too, and the message prints the offered ids
        // on failure.
        assertTrue(ids.containsAll(Arrays.asList(2001L, 2002L, 2003L)), ids.toString());
        page.pickF7("process", 2003L);
        assertEquals(2003L, ((DynamicObject) page.getModel().getValue("process")).getPkValue());
    }

    @Test
    void uploadsKeepSetAndZipButRefuseASecondSet() {
        FormView page = page(HR_PROCESS, "a.xlsx", xlsx(LEAVE));
        page.upload(PANEL, "f.zip", new byte[1]);
        assertEquals(Arrays.asList("a.xlsx", "f.zip"), files(page));
        // A second set is refused with one error, and the panel afterwards holds only the zip, so
        // the first set is gone as well.
        page.upload(PANEL, "b.xlsx", xlsx(HOURS));
        assertEquals(1, page.getNotifications("error").size());
        assertEquals(Arrays.asList("f.zip"), files(page));
        // With no set left on the panel, run asks for one.
        page.doOperation("run");
        assertEquals(NO_SET, lastTip(page));
    }

    @Test
    void aSecondZipIsRefusedAndARemovedFileIsForgotten() {
        FormView page = page(HR_PROCESS, "s.xlsx", xlsx(LEAVE));
        // Removing the set makes the page forget it, so run asks for a set again.
        page.removeFile(PANEL, "s.xlsx");
        page.doOperation("run");
        assertEquals(NO_SET, lastTip(page));
        page.upload(PANEL, "a.zip", new byte[1]);
        // The second zip is refused with one error, and the panel ends up empty, so the first zip
        // was dropped too.
        page.upload(PANEL, "b.zip", new byte[1]);
        assertEquals(1, page.getNotifications("error").size());
        assertTrue(files(page).isEmpty());
        page.upload(PANEL, "c.zip", new byte[1]);
        // Once c.zip is removed, d.zip is accepted as the only zip and t.xlsx as the set, and the
        // error count stays at one.
        page.removeFile(PANEL, "c.zip");
        page.upload(PANEL, "d.zip", new byte[1]);
        page.upload(PANEL, "t.xlsx", xlsx(LEAVE));
        assertEquals(1, page.getNotifications("error").size());
        assertEquals(Arrays.asList("d.zip", "t.xlsx"), files(page));
    }

    @Test
    void runTellsWhatIsMissingOrWrongAndStartsNoJob() {
        FormView page = FormView.open(PAGE);
        page.doOperation("run");
        // Each missing input is reported in turn: first the process, then the set.
        assertEquals("请选择任务流。", lastTip(page));
        page.pressF7("process");
        page.pickF7("process", HR_PROCESS);
        page.doOperation("run");
        assertEquals(NO_SET, lastTip(page));
        // One row has a blank answer and the other a blank question, so neither counts and run
        // finds no usable data.
        page.upload(PANEL, "s.xlsx", xlsx(new String[]{LEAVE[0], " "}, new String[]{" ", LEAVE[1]}));
        page.doOperation("run");
        assertEquals("没有合适的数据，请检查。", lastTip(page));
        // A 501-character question is one over the limit; the xls test shows that exactly 500 is
        // accepted.
        FormView tooLong = page(HR_PROCESS, "l.xlsx", xlsx(LEAVE, new String[]{StringUtils.repeat('x', 501), "a"}));
        tooLong.doOperation("run");
        assertEquals("问题的长度不能超过500，请检查评测集。", lastTip(tooLong));
        // None of the refused runs opened a job form.
        assertTrue(page.getShownForms(JobForm.FORM_ID).isEmpty() && tooLong.getShownForms(JobForm.FORM_ID).isEmpty());
    }

    @Test
    void xlsAndFirstVisibleXlsxSheetAreReadAndGrouped() throws IOException {
        String q500 = StringUtils.repeat('y', 500);
        // An .xls set with two rows gives two bill rows, and the standard answer is stored in
        // basea.
        DynamicObject two = run(page(HR_PROCESS, "s.xls", workbook(true, LEAVE, new String[]{q500, HOURS[1]})));
        assertEquals(2, two.getDynamicObjectCollection("entryentity").size());
        assertEquals(HOURS[1], row(two, q500).getString("basea"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // These rows put a batch id in the first column and, for HOURS, an attachment name after
        // the answer. The park row has an empty batch id.
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx(new String[]{"", "Where do visitors park?", PARK},
                new String[]{"b1", LEAVE[0], LEAVE[1]}, new String[]{"b2", HOURS[0], HOURS[1], "h.txt"}, new String[]{"b1", GYM[0], GYM[1]})))) {
            // A hidden sheet moved to the front holds a row that must not be read, so only the
            // first visible sheet counts.
            Row hidden = wb.createSheet("hidden").createRow(1);
            hidden.createCell(0).setCellValue("Hidden question?");
            hidden.createCell(1).setCellValue("Hidden answer.");
            wb.setSheetOrder("hidden", 0);
            wb.setSheetHidden(0, true);
            wb.write(out);
        }
        DynamicObject bill = run(page(HR_PROCESS, "h.xlsx", out.toByteArray()));
        // Four rows come from the visible sheet; the hidden sheet's row is skipped.
        assertEquals(4, bill.getDynamicObjectCollection("entryentity").size());
        // a row without batch id does not keep the batches from being asked
        bill.getDynamicObjectCollection("entryentity").forEach(r -> assertTrue(StringUtils.isNotEmpty(r.getString("a_tag")), r.getString("q")));
        DynamicObject leave = row(bill, LEAVE[0]);
        DynamicObject hours = row(bill, HOURS[0]);
        DynamicObject gym = row(bill, GYM[0]);
        assertEquals("b1 b2 b1 h.txt", leave.getString("batchid") + " " + hours.getString("batchid") + " "
                + gym.getString("batchid") + " " + hours.getString("attachname"));
        // The two b1 rows sit next to each other, so a batch's rows are grouped even though the b2
        // row came between them in the file.
        assertEquals(1, gym.getInt("seq") - leave.getInt("seq"));
        // Rows of one batch share a chat session, and rows of different batches do not.
        assertEquals(leave.getString("chatsessionid"), gym.getString("chatsessionid"));
        assertNotEquals(leave.getString("chatsessionid"), hours.getString("chatsessionid"));
    }

    @Test
    void operationColumnShowsContinueForCAndEAndRestartForBAndD() {
        List<Long> ids = new ArrayList<>();
        // One bill for each status A to E, with no model set.
        for (String status : "ABCDE".split("")) {
            ids.add(bill(status, ""));
        }
        FormView page = FormView.open(PAGE);
        StringBuilder shown = new StringBuilder();
        for (long id : ids) {
            for (OperationColItem item : page.<BillList>getControl(LIST).getOperationItems(id)) {
                shown.append(item.isVisible() ? item.getOperationKey() + " " : "");
            }
            shown.append("| ");
        }
        // Every bill offers show. B and D add restart, C and E add continue, and A adds neither.
        assertEquals("show | show restart | show continue | show restart | show continue | ", shown.toString());
    }

    @Test
    void billNumberOpensTheBillDetailInOneTabPerBill() {
        long one = bill("B", "");
        long two = bill("B", "");
        FormView page = FormView.open(PAGE);
        // The desc link opens no detail form; only billno does.
        page.clickHyperLink(LIST, "desc", one);
        assertTrue(page.getShownForms(DETAIL).isEmpty());
        page.clickHyperLink(LIST, "billno", one);
        // Clicking the same bill twice still leaves one detail tab.
        page.clickHyperLink(LIST, "billno", one);
        assertEquals(1, page.getShownForms(DETAIL).size());
        assertEquals(one, page.getShownForms(DETAIL).get(0).getModel().getDataEntity(true).getLong("id"));
        page.clickHyperLink(LIST, "billno", two);
        page.clickHyperLink(LIST, "billno", one);
        // A second bill opens a second tab, and going back to the first adds no third.
        assertEquals(2, page.getShownForms(DETAIL).size());
    }

    @Test
    void deleteAsksForARowThenRemovesTheConfirmedBill() {
        long id = bill("B", "");
        FormView page = FormView.open(PAGE);
        // With no row selected, delete only tips and asks no confirmation.
        page.doOperation("deletelist");
        assertEquals("请选择行。", lastTip(page));
        assertTrue(page.getConfirmations().isEmpty());
        page.selectListRow(LIST, id);
        page.doOperation("deletelist");
        // Cancel keeps the bill; Yes removes it from the store and from the list's bound rows.
        page.answerConfirm(MessageBoxResult.Cancel);
        assertNotNull(DataStore.loadSingle("aikm_evaluationbill", id));
        page.answerConfirm(MessageBoxResult.Yes);
        assertNull(DataStore.loadSingle("aikm_evaluationbill", id));
        assertNull(bound(page, id));
    }

    @Test
    void downloadTemplateOpensAnXlsxWithTheFourHeaders() throws IOException {
        FormView page = FormView.open(PAGE);
        page.doOperation("downloadtemplate");
        // The template is served from the temp file cache, and the first opened url is its key.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = page.getOpenedUrls().get(0);
        assertEquals("template.xlsx", cache.getName(url));
        StringBuilder headers = new StringBuilder();
        try (Workbook wb = new XSSFWorkbook(cache.getInputStream(url))) {
            for (Cell cell : wb.getSheetAt(0).getRow(0)) {
                headers.append(cell.getStringCellValue()).append('|');
            }
        }
        // The four headers, in this order, form the first row of the first sheet.
        assertEquals("会话ID|问题|标准答案|附件名称(文件名不能包含英文逗号)|", headers.toString());
    }

    @Test
    void editedPromptIsSetOnThePageAndScoresTheNextRun() {
        FormView page = page(HR_PROCESS, "s.xlsx", xlsx(LEAVE));
        // The value set on the page is handed to the editor as its starting text.
        page.setValue("prompttemplate", "old prompt");
        page.doOperation("editprompt");
        FormView editor = page.getShownForms("aikm_evaluationeditprompt").get(0);
        // The editor opens as a modal form and receives the page's process id as a custom param.
        assertEquals(ShowType.Modal, editor.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(HR_PROCESS, (long) editor.getFormShowParameter().<Long>getCustomParam("processId"));
        assertEquals("old prompt", editor.getModel().getValue("prompttemplate"));
        editor.setValue("prompttemplate", PROMPT);
        editor.clickButton("btnok");
        assertTrue(editor.isClosed());
        // On OK the editor closes and the page takes the edited prompt.
        assertEquals(PROMPT, page.getModel().getValue("prompttemplate"));
        DynamicObject bill = run(page);
        // The bill keeps the prompt in prompttemplate_tag, and the row's score log shows that
        // prompt was used.
        assertEquals(PROMPT, bill.getString("prompttemplate_tag"));
        assertTrue(scoredWithPrompt(row(bill, LEAVE[0])));
    }

    @Test
    void continueAsksUnfinishedRowsInTheirSessionWithTheBillPrompt() {
        // Both rows share batch b1, so they share one session.
        FormView page = page(HR_PROCESS, "b.xlsx", xlsx(new String[]{"b1", LEAVE[0], LEAVE[1]}, new String[]{"b1", HOURS[0], HOURS[1]}));
        page.setValue("prompttemplate", PROMPT);
        DynamicObject first = run(page);
        long id = first.getLong("id");
        DynamicObject stored = DataStore.loadSingle("aikm_evaluationbill", id);
        // Blanking the stored answer and reason of the HOURS row makes continue ask it again, as
        // the trace ids below confirm.
        row(stored, HOURS[0]).set("a_tag", "");
        row(stored, HOURS[0]).set("reason", "");
        DataStore.save(new DynamicObject[]{stored});
        confirm(page, "continue", id);
        DynamicObject bill = DataStore.loadSingle("aikm_evaluationbill", id);
        assertEquals("B", bill.getString("runstatus"));
        DynamicObject hours = row(bill, HOURS[0]);
        // The LEAVE row keeps its trace id, so it was not asked again; the HOURS row gets a new
        // one.
        assertEquals(row(first, LEAVE[0]).getString("chattraceid"), row(bill, LEAVE[0]).getString("chattraceid"));
        assertNotEquals(row(first, HOURS[0]).getString("chattraceid"), hours.getString("chattraceid"));
        // The re-asked row stays in its batch's existing session.
        assertEquals(row(bill, LEAVE[0]).getString("chatsessionid"), hours.getString("chatsessionid"));
        // The re-asked row is scored with the prompt stored on the bill.
        assertTrue(scoredWithPrompt(hours));
    }

    @Test
    void restartMakesANewBillWithTheSameRowsAllAskedAgain() throws IOException {
        String park = "Where do visitors park?";
        FormView page = page(HR_PROCESS, "r.xlsx", xlsx(new String[]{"b1", park, PARK, "f.txt"}, new String[]{"b2", HOURS[0], HOURS[1], "g.txt"}));
        // The uploaded zip is built from f.txt, while g.txt is named in the set only.
        page.upload(PANEL, "r.zip", zip("f.txt"));
        DynamicObject old = run(page);
        confirm(page, "restart", old.getLong("id"));
        // Restart leaves the old bill as it was and shows a new bill, which shownBill reads from
        // the page.
        DynamicObject fresh = shownBill(page);
        assertNotEquals(old.getLong("id"), fresh.getLong("id"));
        assertEquals("B", fresh.getString("runstatus"));
        assertEquals(2, fresh.getDynamicObjectCollection("entryentity").size());
        for (String[] qa : new String[][]{{park, "b1 f.txt"}, {HOURS[0], "b2 g.txt"}}) {
            DynamicObject row = row(fresh, qa[0]);
            assertEquals(qa[1], row.getString("batchid") + " " + row.getString("attachname"));
            // Every row is asked in a new session in the new bill.
            assertNotEquals(row(old, qa[0]).getString("chatsessionid"), row.getString("chatsessionid"));
            }
        // a later continue of the new bill still hands the row its file
        DynamicObject stored = DataStore.loadSingle("aikm_evaluationbill", fresh.getLong("id"));
        row(stored, park).set("a_tag", "");
        row(stored, park).set("reason", "");
        DataStore.save(new DynamicObject[]{stored});
        confirm(page, "continue", fresh.getLong("id"));
        // The file reaching the row is checked through the answer text containing PARK.
        assertTrue(row(DataStore.loadSingle("aikm_evaluationbill", fresh.getLong("id")), park).getString("a_tag").contains(PARK));
    }

    @Test
    void closingAPageClearsItsModelChoicesAndLeavesOtherPagesTheirs() {
        // A bill shown by the list as Model Two.
        long id = bill("B", "1002");
        FormView first = FormView.open(PAGE);
        FormView other = FormView.open(PAGE);
        // A third model is added after both pages have opened.
        DynamicObject llm = BusinessDataServiceHelper.newDynamicObject("gai_llm");
        llm.set("name", "Model Three");
        SaveServiceHelper.save(new DynamicObject[]{llm});
        // Closing one page must not clear the other page's choices, so after a refresh the other
        // page's list still shows Model Two.
        first.close();
        other.<BillList>getControl(LIST).refresh();
        assertEquals("Model Two", bound(other, id).getString("languagemodel"));
        FormView next = FormView.open(PAGE);
        DataStore.delete("gai_llm", new Object[]{llm.getPkValue()});
        next.close();
        // The next page opened after Model Three was saved, so even after that model is deleted
        // and the page is closed, its combo still lists the three models it read when it opened.
        assertEquals("Model One=1001;Model Two=1002;Model Three=" + llm.getPkValue() + ";", models(next));
    }

    /**
     * Saves a bare bill with only run status and language model set, and returns its generated id.
     */
    private static long bill(String runStatus, String model) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aikm_evaluationbill");
        bill.set("runstatus", runStatus);
        bill.set("languagemodel", model);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill.getLong("id");
    }

    /**
     * Joins the combo items as caption=value; pairs in combo order, for one-line comparison.
     */
    private static String models(FormView page) {
        StringBuilder s = new StringBuilder();
        for (ComboItem item : page.<ComboEdit>getControl("languagemodel").getComboItems()) {
            s.append(item.getCaption()).append('=').append(item.getValue()).append(';');
        }
        return s.toString();
    }

    /**
     * Finds the list's bound row for a bill id, or null when the list no longer shows that bill.
     */
    private static DynamicObject bound(FormView page, long id) {
        for (DynamicObject row : page.<BillList>getControl(LIST).getBoundRows()) {
            if (row.getLong("id") == id) {
                return row;
            }
        }
        return null;
    }

    /**
     * File names on the upload panel, in panel order.
     */
    private static List<Object> files(FormView page) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> f : page.<AttachmentPanel>getControl(PANEL).getFiles()) {
            names.add(f.get("name"));
        }
        return names;
    }

    private static String lastTip(FormView page) {
        List<String> tips = page.getNotifications("tip");
        // The latest tip. With no tips the index is -1 and get throws.
        return tips.get(tips.size() - 1);
    }

    /** Selects the bill, runs the operation, confirms it and waits for the job it starts. */
    private static void confirm(FormView page, String operation, long id) {
        // Counting job forms first lets the assert below prove that exactly one new job started.
        int jobs = page.getShownForms(JobForm.FORM_ID).size();
        page.selectListRow(LIST, id);
        page.doOperation(operation);
        page.answerConfirm(MessageBoxResult.Yes);
        assertEquals(jobs + 1, page.getShownForms(JobForm.FORM_ID).size());
        // awaitJob then waits for that job before the caller reads the bill.
        awaitJob(page);
    }

    /**
     * Returns the first row whose question matches exactly, and fails the test when there is none.
     */
    private static DynamicObject row(DynamicObject bill, String q) {
        for (DynamicObject r : bill.getDynamicObjectCollection("entryentity")) {
            if (q.equals(r.getString("q"))) {
                return r;
            }
        }
        throw new AssertionError("no row " + q);
    }

    /** The row was scored with PROMPT (the gai_log of its score trace). */
    private static boolean scoredWithPrompt(DynamicObject row) {
        // scoretraceid is stored as text, so it is parsed to a long for the traceid filter. The
        // first log's first entry input must begin with the JSON of PROMPT's opening words.
        List<DynamicObject> logs = DataStore.query("gai_log", new QFilter("traceid", "=", Long.valueOf(row.getString("scoretraceid"))));
        return logs.get(0).getDynamicObjectCollection("entryentity").get(0).getString("stepinput_tag").startsWith("{\"prompt\":\"Strict judge.");
    }
}
