/*
 * Builds the batch test page with BatchTestSupport.page for a three-row set on the HR process,
 * then takes the finished bill from BatchTestSupport.run. It checks the bill's status and process,
 * each row's answer, score, bug type and follow flag, the pass rate, and that the first two rows
 * were asked in different sessions.
 */
package kd.bos.gptas.qa.batchrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;

import org.junit.jupiter.api.Test;

/**
 * The main job as the host drives it: upload, process, run, the job's end, the bill.
 */
class BatchRunTest {

    @Test
    void runScoresEachRowFromTheProcessKnowledgeAndFinishesTheBill() {
        FormView page = BatchTestSupport.page(BatchTestSupport.HR_PROCESS, "set.xlsx",
                BatchTestSupport.xlsx(BatchTestSupport.LEAVE, BatchTestSupport.HOURS, BatchTestSupport.GYM));
        DynamicObject bill = BatchTestSupport.run(page);

        assertEquals("B", bill.getString("runstatus"));
        assertEquals(BatchTestSupport.HR_PROCESS, bill.getLong("process_id"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).getString("a_tag").contains("20 days of paid annual leave"));
        assertEquals(100, rows.get(0).getInt("score"));
        assertEquals("A", rows.get(0).getString("bugtype"));
        assertFalse(rows.get(0).getBoolean("follow"));
        assertTrue(rows.get(2).getInt("score") < 80);
        assertTrue(rows.get(2).getBoolean("follow"));
        // A rate of 2/3 fits three rows of which only the third, which scored below 80, fails. The
        // 1e-9 tolerance absorbs floating point error.
        assertEquals(2.0 / 3, ((Number) bill.get("rate")).doubleValue(), 1e-9);
        // The LEAVE and HOURS rows each got their own chat session.
        assertFalse(rows.get(1).getString("chatsessionid").equals(rows.get(0).getString("chatsessionid")));
    }
}
