package kd.bos.gptas.qa.batchrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.schedule.form.JobForm;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * What the tests share: evaluation sets made in memory and a run driven from the batch test page.
 * The host's seed: processes 2001 (HR policy, approved), 2002 (IT helpdesk), 2003 (not approved).
 */
final class BatchTestSupport {
    static final long HR_PROCESS = 2001L;
    static final String[] LEAVE = {"How many days of paid annual leave do employees get?", "Employees get 20 days of paid annual leave per year."};
    static final String[] HOURS = {"What are the office hours?", "Office hours are from 9 am to 6 pm, Monday to Friday."};
    static final String[] GYM = {"Is there a company gym?", "Yes, the company gym on the ground floor is open from 7 am to 10 pm every day."};
    static final String PARK = "Visitors park in the parking garage on Lake Street, level minus two.";

    private BatchTestSupport() {
    }

    /** An xlsx (or xls) workbook whose first sheet holds a header row and the given rows. */
    static byte[] workbook(boolean xls, String[]... rows) {
        try (Workbook workbook = xls ? new HSSFWorkbook() : new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("set");
            Row header = sheet.createRow(0);
            for (int c = 0; c < rows[0].length; c++) {
                header.createCell(c).setCellValue("header" + c);
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] xlsx(String[]... rows) {
        return workbook(false, rows);
    }

    /** A zip of these entries (names ending in / are folders), each file telling where visitors park. */
    static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    zip.write((PARK + "\n\nVisitors sign in at the front desk.").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return out.toByteArray();
    }

    /** The batch test page with a process picked and the evaluation set uploaded. */
    static FormView page(long processId, String fileName, byte[] set) {
        FormView page = FormView.open("aikm_batchtest");
        page.pressF7("process");
        page.pickF7("process", processId);
        page.upload("attachmentpanelap", fileName, set);
        return page;
    }

    /** Runs the latest job form of the page to its end. */
    static JobForm awaitJob(FormView page) {
        assertTrue(page.getShownForms(JobForm.FORM_ID).size() > 0, "no job started: " + page.getNotifications(null));
        JobForm job = (JobForm) page.getShownForms(JobForm.FORM_ID).get(page.getShownForms(JobForm.FORM_ID).size() - 1);
        assertTrue(job.waitEnd(60000L), "the job did not end");
        return job;
    }

    /** Runs the page's evaluation set and gives the bill the page shows when the job ends. */
    static DynamicObject run(FormView page) {
        int shown = page.getShownForms("aikm_evalbilldetaillayout").size();
        page.doOperation("run");
        awaitJob(page);
        assertEquals(shown + 1, page.getShownForms("aikm_evalbilldetaillayout").size(), "the result was not shown");
        return shownBill(page);
    }

    /** The bill of the latest detail form the page opened. */
    static DynamicObject shownBill(FormView page) {
        int last = page.getShownForms("aikm_evalbilldetaillayout").size() - 1;
        return page.getShownForms("aikm_evalbilldetaillayout").get(last).getModel().getDataEntity(true);
    }
}
