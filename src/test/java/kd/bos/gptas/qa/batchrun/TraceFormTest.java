/*
 * Checks the trace form that opens when a row is clicked in a bill's detail layout. runABill runs
 * one three-row bill before the tests and keeps the bill and its detail form for all of them.
 * trace() clicks a row, takes the newest trace form and checks that its entryid parameter is that
 * row's key. ownBill saves hand-built log steps and a bill around them for cases a real run does
 * not produce. The remaining helpers read model fields, entry columns, panel visibility and the
 * guide cards.
 */
package kd.bos.gptas.qa.batchrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.id.ID;
import kd.bos.orm.DataStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The trace form (KMEvaluationTraceFormPlugin) opened from the detail layout of a finished bill.
 */
class TraceFormTest {
    /**
     * Both fields are shared by every test, so the bug type that one test stores on row 1 stays on
     * the bill for the tests after it.
     */
    private static DynamicObject bill;
    private static FormView detail;

    @BeforeAll
    static void runABill() {
        FormView page = BatchTestSupport.page(BatchTestSupport.HR_PROCESS, "trace.xlsx",
                BatchTestSupport.xlsx(BatchTestSupport.LEAVE, BatchTestSupport.HOURS, BatchTestSupport.GYM));
        bill = BatchTestSupport.run(page);
        List<FormView> shown = page.getShownForms("aikm_evalbilldetaillayout");
        // The newest detail form is the one that run() has just checked.
        detail = shown.get(shown.size() - 1);
    }

    @Test
    void openedForARowShowsItsFieldsStepsAndGuideCards() {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        FormView trace = trace(detail, 0);

        assertEquals("HR policy assistant", value(trace, "process"));
        // A row with no bug chosen shows bug type A with a default text and an empty description.
        assertEquals(Arrays.asList(row.getString("score"), row.getString("duration"), row.getString("q"), row.getString("a_tag"),
                row.getString("basea_tag"), row.getString("chatsessionid"), "无问题", "A", ""),
                values(trace, "score", "durations", "q", "a", "basea", "chatsessionid", "taskbugtype", "taskbugtypeid", "taskbugdesc"));
        assertEquals("排查指引", value(trace, "currentnodename"));
        // the assistant's three steps, then the scoring step logged under the same session
        assertEquals(Arrays.asList("排查指引", "Question understanding", "Knowledge search", "Answer", "Answer score"), column(trace, "entryentity", "nodename"));
        // Row 0 is the guide row, typed first; the scoring step is an llm step like the answer
        // step.
        assertEquals(Arrays.asList("first", "generation", "repo", "llm", "llm"), column(trace, "entryentity", "nodetype"));
        // Three guide cards point at step rows 1, 2 and 5, and with bug type A none of them is
        // marked.
        assertCards(trace, Arrays.asList("问题分类", "知识库命中", "大模型总结"), Arrays.asList(1, 2, 5), -1);
        // The first card shows the output of step row 1.
        assertEquals(trace.getModel().getValue("stepoutput", 1), trace.getModel().getValue("nodeoutput", 0));
        assertEquals("/kingdee/gai/images/pc/agent/avatar/common_agent.png", trace.getControlMetadata("imageprocess").get("imageKey"));
        assertEquals("/kingdee/gptas/images/pc/q.png", trace.getControlMetadata("imageq").get("imageKey"));
        assertEquals("/kingdee/gptas/images/pc/agent_a.png", trace.getControlMetadata("imagea").get("imageKey"));
        assertEquals("/kingdee/gptas/images/pc/base_a.png", trace.getControlMetadata("imagebasea").get("imageKey"));
    }

    @Test
    void clickingAStepShowsItsInputAndOutputAndRowZeroTheGuide() {
        String q = bill.getDynamicObjectCollection("entryentity").get(0).getString("q");
        FormView trace = trace(detail, 0);

        trace.clickEntryRow("entryentity", 1);
        assertEquals("Question understanding", value(trace, "currentnodename"));
        // A step row shows the input and output panels and hides the guide panel.
        assertEquals(Arrays.asList(false, true, true), visible(trace));
        // The query is shown as pretty-printed JSON in a json code fence with tab indents, and the
        // same text appears for input and output.
        String json = "```json\n{\n\t\"query\":\"" + q + "\"\n}\n```";
        assertEquals(json, trace.<Markdown>getControl("currentinput").getText());
        assertEquals(json, trace.<Markdown>getControl("currentoutput").getText());

        trace.clickEntryRow("entryentity", 0);
        assertEquals("排查指引", value(trace, "currentnodename"));
        assertEquals(Arrays.asList(true, false, false), visible(trace));
    }

    @Test
    void traceButtonsOpenTheLogViewOfTheRowSessionAndTrace() {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        FormView trace = trace(detail, 0);
        // Opening a second trace must not move this form's buttons to the other row.
        trace(detail, 1); // another row's trace opened meanwhile: the buttons still show this row's
        trace.clickButton("gototrace");
        trace.clickButton("lookuptrace");

        List<FormView> views = trace.getShownForms("gai_log_view");
        assertEquals(2, views.size());
        for (FormView view : views) {
            FormShowParameter p = view.getFormShowParameter();
            assertEquals(row.getString("chatsessionid"), p.getCustomParam("chatSessionId"));
            // The log view gets the row's chat trace id converted to a Long.
            assertEquals(Long.valueOf(row.getString("chattraceid")), p.<Object>getCustomParam("id"));
            assertEquals("trace", p.getCustomParam("origin"));
            assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        }

        // Row 1 of ownBill was never run, so it has no session or trace and neither button opens
        // anything.
        FormView none = trace(ownBill(), 1);
        none.clickButton("gototrace");
        none.clickButton("lookuptrace");
        assertTrue(none.getShownForms().isEmpty());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("aikm_evaluationtrace");
        // An entryid that matches no row makes gototrace open nothing.
        p.setCustomParam("entryid", 0L);
        FormView unmatched = FormView.open(p);
        unmatched.clickButton("gototrace");
        assertTrue(unmatched.getShownForms().isEmpty());
    }

    @Test
    void aChosenBugTypeMarksItsCardAndIsStoredOnTheRow() {
        FormView trace = trace(detail, 1);
        trace.clickToolbarItem("toolbarap", "btnbug");
        FormView choice = trace.getShownForms("aikm_evaluationbugtype").get(0);
        assertEquals(ShowType.Modal, choice.getFormShowParameter().getOpenStyle().getShowType());
        // The modal opens with the row's current bug type, A, and an empty description.
        assertEquals("A", choice.getFormShowParameter().getCustomParam("bugtype"));
        assertEquals("", choice.getFormShowParameter().getCustomParam("bugdesc"));

        choice.setValue("bugtype", "C");
        choice.setValue("bugdesc", "the passage is missing");
        choice.clickButton("btnok");
        assertTrue(choice.isClosed());
        // Choosing C sets the type's text, its code and the description on the trace form, and
        // marks card 1.
        assertEquals(Arrays.asList("知识库未命中", "C", "the passage is missing"), values(trace, "taskbugtype", "taskbugtypeid", "taskbugdesc"));
        assertCards(trace, Arrays.asList("问题分类", "知识库命中", "大模型总结"), Arrays.asList(1, 2, 5), 1);

        trace(detail, 2); // another row's trace opened meanwhile: the choice still goes to this row
        // The choice is in the store by the time the trace closes; row 2, whose trace was opened
        // meanwhile, stays empty.
        trace.close();
        DynamicObjectCollection stored = DataStore.loadSingle("aikm_evaluationbill", bill.getPkValue()).getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList("C", "the passage is missing", ""), Arrays.asList(stored.get(1).getString("bugtype"),
                stored.get(1).getString("bugdesc"), stored.get(2).getString("bugtype")));
    }

    @Test
    void stepsWithoutNodeNameAreSkippedAndCardsChosenByNodeAndPromptTypeMarkedByCode() {
        FormView trace = trace(ownBill(), 0);
        // The answer shown is the tagged a_tag, not the plain a.
        assertEquals(Arrays.asList("tagged answer", "standard"), values(trace, "a", "basea"));
        // The repo step whose metadata has no nodeName is left out, so four steps follow the guide
        // row.
        assertEquals(Arrays.asList("排查指引", "Classify", "Rewrite", "Again", "Search"), column(trace, "entryentity", "nodename"));
        // numbered promptType matches no card, the first plain generation step takes G, the next none
        assertCards(trace, Arrays.asList("问题分类", "知识库命中", "大模型总结"), Arrays.asList(2, 4, 5), 1);

        trace.clickEntryRow("entryentity", 1);
        // JSON input is pretty-printed with tabs and keeps null, and output that is not JSON is
        // shown unchanged.
        assertEquals("```json\n{\n\t\"a\":1,\n\t\"b\":null\n}\n```", trace.<Markdown>getControl("currentinput").getText());
        assertEquals("not json", trace.<Markdown>getControl("currentoutput").getText());
        trace.clickEntryRow("entryentity", 2);
        // An empty input still gets an empty json code fence.
        assertEquals("```json\n\n```", trace.<Markdown>getControl("currentinput").getText());

        // Opened without an entryid, the form has no steps, no cards and empty fields.
        FormView empty = FormView.open("aikm_evaluationtrace");
        assertEquals(0, empty.getModel().getEntryRowCount("entryentity"));
        assertEquals(0, empty.getModel().getEntryRowCount("entryguide"));
        assertEquals(Arrays.asList("", "", ""), values(empty, "q", "taskbugtypeid", "currentnodename"));
    }

    /**
     * A bill of the store's own: row 0 (bug type C) with a session whose steps the assistant logged
     * as the test says, row 1 never run; opened in the detail layout.
     */
    private static FormView ownBill() {
        // A fresh session id, so no other log in the store matches it.
        String session = String.valueOf(ID.genLongId());
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("gai_log"));
        log.set("chatsessionid", session);
        log.set("traceid", ID.genLongId());
        DynamicObjectCollection steps = log.getDynamicObjectCollection("entryentity");
        // The steps are saved in this order: a classify step with a numbered promptType, a
        // nameless repo step, two plain generation steps and a named repo step.
        step(steps, "generation", "{\"nodeName\":\"Classify\",\"promptType\":2}", "{\"a\":1,\"b\":null}", "not json");
        step(steps, "repo", "{\"promptType\":1}", "{}", "{}");
        step(steps, "generation", "{\"nodeName\":\"Rewrite\"}", "", "{}");
        step(steps, "generation", "{\"nodeName\":\"Again\"}", "{}", "{}");
        step(steps, "repo", "{\"nodeName\":\"Search\"}", "{}", "{}");
        DataStore.save(new DynamicObject[]{log});

        DynamicObject own = new DynamicObject(EntityMetadataCache.getDataEntityType("aikm_evaluationbill"));
        DynamicObject run = own.getDynamicObjectCollection("entryentity").addNew();
        run.set("q", "question");
        run.set("a", "answer");
        run.set("a_tag", "tagged answer");
        run.set("basea", "standard");
        run.set("chatsessionid", session);
        run.set("chattraceid", String.valueOf(ID.genLongId()));
        run.set("bugtype", "C");
        // The second row holds only a question and has no session or trace.
        own.getDynamicObjectCollection("entryentity").addNew().set("q", "never run");
        DataStore.save(new DynamicObject[]{own});
        BillShowParameter p = new BillShowParameter();
        p.setFormId("aikm_evalbilldetaillayout");
        p.setPkId(own.getPkValue());
        return FormView.open(p);
    }

    private static void step(DynamicObjectCollection steps, String type, String metadata, String input, String output) {
        DynamicObject step = steps.addNew();
        step.set("steptype", type);
        step.set("metadata_tag", metadata);
        step.set("stepinput_tag", input);
        step.set("stepoutput_tag", output);
    }

    private static FormView trace(FormView opener, int row) {
        // Clicking a row opens a new trace form, and the newest one is taken.
        opener.clickEntryRow("entryentity", row);
        List<FormView> shown = opener.getShownForms("aikm_evaluationtrace");
        FormView trace = shown.get(shown.size() - 1);
        // This makes sure the form belongs to the clicked row and not to one opened earlier.
        assertEquals(opener.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(row).getPkValue(),
                trace.getFormShowParameter().getCustomParam("entryid"));
        return trace;
    }

    private static Object value(FormView view, String field) {
        return view.getModel().getValue(field);
    }

    private static List<Object> values(FormView view, String... fields) {
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = value(view, fields[i]);
        }
        return Arrays.asList(values);
    }

    private static List<Object> column(FormView view, String entry, String field) {
        // One value per entry row, in row order.
        Object[] values = new Object[view.getModel().getEntryRowCount(entry)];
        for (int i = 0; i < values.length; i++) {
            values[i] = view.getModel().getValue(field, i);
        }
        return Arrays.asList(values);
    }

    private static List<Boolean> visible(FormView view) {
        // Order: guide, input, output.
        return Arrays.asList(view.getVisible("flexguide"), view.getVisible("flexinput"), view.getVisible("flexoutput"));
    }

    /** The cards' texts and step rows, numbered titles, only the card at marked with the notice, the last without its line. */
    private static void assertCards(FormView trace, List<String> texts, List<Integer> rows, int marked) {
        CardEntry cards = trace.getControl("entryguide");
        assertEquals(texts, column(trace, "entryguide", "bugtype"));
        assertEquals(rows, column(trace, "entryguide", "noderow"));
        for (int i = 0; i < texts.size(); i++) {
            assertEquals("排查点" + (i + 1), trace.getModel().getValue("rowtitle", i));
            // Only the card at marked shows the notice, and -1 marks none.
            assertEquals(i == marked, cards.getChildVisible(i, "neednotice"));
            // Only the first card's output visibility is left unset; every other card has it
            // hidden.
            assertEquals(i == 0 ? null : Boolean.FALSE, cards.getChildVisible(i, "nodeoutput"));
            // Only the last card has its line hidden; the others leave it unset.
            assertEquals(i == texts.size() - 1 ? Boolean.FALSE : null, cards.getChildVisible(i, "flexline"));
        }
    }
}
