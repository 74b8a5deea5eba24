/*
 * Shows how one evaluation result was produced and lets the user assign it a bug type. When opened
 * with an "entryid" parameter, it loads that row's question, answers, score and bug fields from
 * aikm_evaluationbill, then loads the gai_log steps of the same chat session into a node grid.
 * While doing so it builds troubleshooting cards from the GuideInfo table. Clicking a grid row
 * switches between the guide panel and the formatted input and output of that step. A modal
 * bug-type choice updates the task fields and the highlighted cards, and is cached so it is handed
 * back to the parent form when this form closes.
 */
package kd.bos.gptas.qa.batchrun;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Implements RowClickEventListener so that registerListener can add this plugin itself as the
 * row-click listener of the node grid.
 */
public class KMEvaluationTraceFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final  String BOS_GPTAS_QA = "bos-gptas-qa";
    /**
     * Value of nodetype for the extra first grid row; showGAI_Log writes it into row 0, and
     * entryRowClick compares against it.
     */
    public static final String FIRST = "first";
    public static final String BTNBUG = "btnbug";
    public static final String GOTOTRACE = "gototrace";
    public static final String ENTRYGUIDE = "entryguide";
    public static final String NODEROW="noderow";
    public static final String ENTRYENTITY="entryentity";
    public static final String BUGTYPE="bugtype";
    public static final String BUGDESC="bugdesc";
    /**
     * TASKBUGTYPE holds the display text of the assigned bug type, while TASKBUGTYPEID holds its
     * letter code; addGuideRow and updateBugType both mark cards by code.
     */
    public static final String TASKBUGTYPE="taskbugtype";
    public static final String TASKBUGTYPEID="taskbugtypeid";
    public static final String TASKBUGDESC="taskbugdesc";
    public static final String TOOLBARAP="toolbarap";
    /**
     * Page-cache key for the raw JSON string returned by the bug-type modal; beforeClosed forwards
     * that string to the parent only if it was stored.
     */
    public static final String BUGTYPERET="bugtyperet";
    public static final String BUGTYEDESC="bugtyedesc";
    public static final String BUGGUIDE="bugguide";
    public static final String NODEOUTPUT="nodeoutput";
    public static final String NEEDNOTICE="neednotice";

    /**
     * Child control of each guide card that draws the connector line; showGAI_Log hides it on the
     * last card.
     */
    public static final String SHOWLINE="flexline";
    public static final String ROWTITLE="rowtitle";

    public static final String FLEXGUIDE="flexguide";
    public static final String FLEXINPUT="flexinput";
    public static final String FLEXOUTPUT="flexoutput";
    public static final String CURRENTNODENAME="currentnodename";
    private  static final String LOOKUPTRACE="lookuptrace";
    private static final String GAI_LOG_VIEW_FORM_ID="gai_log_view";
    /**
     * Page-cache keys of the row's session and trace id. Both are filled only when
     * afterCreateNewData finds the evaluation row, and click does nothing while either is blank;
     * the trace id is later parsed as a long, so it must hold a decimal number.
     */
    private static final String CHATSESSIONID="chatSessionId";
    private static final String CHATTRACEID="chatTraceId";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // The grid's row clicks drive entryRowClick, the two trace buttons drive click, and the
        // toolbar drives itemClick.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addRowClickListener(this);
        this.addClickListeners(GOTOTRACE);
        this.addClickListeners(LOOKUPTRACE);
        this.addItemClickListeners(TOOLBARAP);

    }
    // 节点编码类型：A无问题 B改写 C知识库 D大模型 E其他-开发问题  F其他-问题内容 G问题分类
    private GuideInfo[] guideInfos = new GuideInfo[]{
            new GuideInfo("generation", "G", ResManager.loadKDString("问题分类", "KMEvaluationTraceFormPlugin_0", BOS_GPTAS_QA, new Object[0]), ResManager.loadKDString("bos-gptas-qa", "KMEvaluationTraceFormPlugin_1", BOS_GPTAS_QA, new Object[0]), ResManager.loadKDString("bos-gptas-qa、检查提示词分类描述", "KMEvaluationTraceFormPlugin_2", BOS_GPTAS_QA, new Object[0]),true,BOS_GPTAS_QA),
            new GuideInfo("generation","B",ResManager.loadKDString("问题改写", "KMEvaluationTraceFormPlugin_3", BOS_GPTAS_QA, new Object[0]),ResManager.loadKDString("bos-gptas-qa", "KMEvaluationTraceFormPlugin_4", BOS_GPTAS_QA, new Object[0]),ResManager.loadKDString("1.检查提示词描述\nbos-gptas-qa.检查是否包含历史问题，历史问题改写是否正确", "KMEvaluationTraceFormPlugin_5", BOS_GPTAS_QA, new Object[0]),true,BOS_GPTAS_QA),
            new GuideInfo("repo","C",ResManager.loadKDString("知识库命中", "KMEvaluationTraceFormPlugin_6", BOS_GPTAS_QA, new Object[0]),ResManager.loadKDString("bos-gptas-qa", "KMEvaluationTraceFormPlugin_7", BOS_GPTAS_QA, new Object[0]),ResManager.loadKDString("1.知识库查询问题是否经过改写，改写问题是否正确\n2.知识库内是否包含问题答案\n3.知识库返回分块是否命中问题答案\n4.问题答案被切分为多块，检查分块顺序", "KMEvaluationTraceFormPlugin_8", BOS_GPTAS_QA, new Object[0]),false,""),
            new GuideInfo("kmllm","D",ResManager.loadKDString("大模型总结", "KMEvaluationTraceFormPlugin_9", BOS_GPTAS_QA, new Object[0]),ResManager.loadKDString("bos-gptas-qa", "KMEvaluationTraceFormPlugin_10", BOS_GPTAS_QA, new Object[0]),ResManager.loadKDString("1.总结提示词描述是否正确\n2.是否包含历史回答", "KMEvaluationTraceFormPlugin_11", BOS_GPTAS_QA, new Object[0]),false,"")

    };
    /**
     * Maps the bug letter codes A to G to localized names, filled in initialize; both loading and
     * the modal callback turn a stored code into TASKBUGTYPE text through it, and an unknown code
     * yields null text while the code itself is still stored.
     */
    private HashMap<String,String> mapBugType= new HashMap<>(7);
    @Override
    public void initialize(){
        super.initialize();
        mapBugType.put("A",ResManager.loadKDString("无问题", "KMEvaluationTraceFormPlugin_14", BOS_GPTAS_QA, new Object[0]));
        mapBugType.put("B",ResManager.loadKDString("问题改写错误", "KMEvaluationTraceFormPlugin_15", BOS_GPTAS_QA, new Object[0]));
        mapBugType.put("C",ResManager.loadKDString("知识库未命中", "KMEvaluationTraceFormPlugin_16", BOS_GPTAS_QA, new Object[0]));
        mapBugType.put("D",ResManager.loadKDString("大模型总结错误", "KMEvaluationTraceFormPlugin_17", BOS_GPTAS_QA, new Object[0]));
        mapBugType.put("E",ResManager.loadKDString("其他问题(开发)", "KMEvaluationTraceFormPlugin_18", BOS_GPTAS_QA, new Object[0]));
        mapBugType.put("F",ResManager.loadKDString("其他问题(内容)", "KMEvaluationTraceFormPlugin_19", BOS_GPTAS_QA, new Object[0]));
        mapBugType.put("G",ResManager.loadKDString("问题分类错误", "KMEvaluationTraceFormPlugin_20", BOS_GPTAS_QA, new Object[0]));
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        String itemKey = evt.getItemKey();
        // Only the bug-type button is handled; other toolbar items fall through with no effect.
        switch (itemKey){
            case BTNBUG:
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("aikm_evaluationbugtype");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The current code and description go to the modal as parameters, and the action
                // id BUGTYPE is what closedCallBack checks to recognise this modal's result.
                formShowParameter.setCustomParam(BUGTYPE, getModel().getValue(TASKBUGTYPEID));
                formShowParameter.setCustomParam(BUGDESC, getModel().getValue(TASKBUGDESC));
                formShowParameter.setCloseCallBack(new CloseCallBack(this,BUGTYPE));
                getView().showForm(formShowParameter);
                break;
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt){
        // The cast assumes every click source is a Button; only the two trace buttons continue
        // past the key check.
        Button source = (Button) evt.getSource();
        if(!source.getKey().equals(LOOKUPTRACE)&&!source.getKey().equals(GOTOTRACE)){
            return;
        }
        // Without a loaded evaluation row there is no session or trace to show, so both buttons
        // silently do nothing.
        String chatSessionId = getPageCache().get(CHATSESSIONID);
        String chatTraceId = getPageCache().get(CHATTRACEID);
        if(StringUtils.isBlank(chatSessionId)||StringUtils.isBlank(chatTraceId)){
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("chatSessionId", chatSessionId);
        // Long.parseLong throws NumberFormatException if the stored trace id is not numeric.
        formShowParameter.setCustomParam("id", Long.parseLong(chatTraceId));
        formShowParameter.setCustomParam("origin", "trace");
        formShowParameter.setFormId(GAI_LOG_VIEW_FORM_ID);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCaption(String.format(ResManager.loadKDString("Trace详情-%s", "KMEvaluationTraceFormPlugin_22", BOS_GPTAS_QA, new Object[0]),chatSessionId));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(formShowParameter);
    }


    @Override
    public void entryRowClick(RowClickEvent evt){
        // nodetype and nodename are read without a row argument, while stepinput and stepoutput
        // below are read at the clicked row.
        int row = evt.getRow();
        String nodeType = (String)getModel().getValue("nodetype");
        String nodeName = (String)getModel().getValue("nodename");

        getModel().setValue(CURRENTNODENAME,nodeName);
        // Row 0 (nodetype "first") shows the guide cards; every other row hides them and shows the
        // step's input and output as Markdown code blocks.
        if(nodeType.equals(FIRST))
        {
            getView().setVisible(Boolean.TRUE,FLEXGUIDE);
            getView().setVisible(Boolean.FALSE,new String[]{FLEXINPUT,FLEXOUTPUT});
        }
        else {
            getView().setVisible(Boolean.FALSE,FLEXGUIDE);
            getView().setVisible(Boolean.TRUE,new String[]{FLEXINPUT,FLEXOUTPUT});
            String input = (String)getModel().getValue("stepinput",row);
            Markdown codeInput = getControl("currentinput");
            codeInput.setText(toPrettyJson(input));

            String output = (String)getModel().getValue("stepoutput",row);
            Markdown codeOutput = getControl("currentoutput");
            codeOutput.setText(toPrettyJson(output));
        }

    }

    /**
     * Returns a Markdown json fence. Null or empty input gives an empty fence. Valid JSON is
     * parsed by fastjson and re-serialized with indentation, keeping map entries whose value is
     * null, then wrapped in the fence. Text that fastjson cannot parse is returned unchanged and
     * without a fence, so non-JSON step data is still shown.
     */
    private String toPrettyJson(String json) {

        if(json==null||json.isEmpty())
        {
            return "```json\n" +
                    "\n" +
                    "```";
        }
        // 解析并格式化JSON字符串
        try{
            String pretty  = JSON.toJSONString(
                    JSON.parse(json),
                    SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat
            );
            // 使用代码块标记
            return "```json\n" +
                    pretty +
                    "\n```";
        }
        catch (Exception ex)
        {
            return json;
        }

    }

    @Override
    public void afterCreateNewData(EventObject e){
        // Without an entryid parameter nothing is loaded, and the early return also skips setting
        // CURRENTNODENAME at the end.
        Object entryid = getView().getFormShowParameter().getCustomParam("entryid");
        if (entryid==null){
            return;
        }
        // Dotted paths read fields of the entry row, with process.name taken from the referenced
        // process; the filter on entryentity.id narrows the result to the one row that opened this
        // form.
        String selectFields = "process.name,entryentity.score,entryentity.duration," +
                "entryentity.q,entryentity.a,entryentity.a_tag,entryentity.basea,entryentity.basea_tag,entryentity.chatsessionid," +
                "entryentity.chattraceid,entryentity.bugtype,entryentity.bugdesc";

        QFilter qFilter = new QFilter("entryentity.id","=",entryid);
        try(DataSet rows = QueryServiceHelper.queryDataSet("KMEvaluationTraceFormPlugin", "aikm_evaluationbill", selectFields,new QFilter[]{qFilter},"")){
            // Only the first result row is used; if none matches, all fields stay empty and the
            // log steps are not loaded.
            if (rows.hasNext()){
                Row row = rows.next();
                getModel().setValue("process",row.getString("process.name"));
                getModel().setValue("score",row.getString("entryentity.score"));
                getModel().setValue("durations",row.getString("entryentity.duration"));
                getModel().setValue("q",row.getString("entryentity.q"));
                // The tagged answer text is preferred, and the plain field is used only when the
                // tagged one is empty; the base answer follows the same rule.
                String answer = row.getString("entryentity.a_tag");
                if(StringUtils.isEmpty(answer)){
                    answer = row.getString("entryentity.a");
                }
                String baseAnswer = row.getString("entryentity.basea_tag");
                if(StringUtils.isEmpty(baseAnswer))
                {
                    baseAnswer=row.getString("entryentity.basea");
                }
                getModel().setValue("a",answer);
                getModel().setValue("basea",baseAnswer);
                getModel().setValue("chatsessionid",row.getString("entryentity.chatsessionid"));

                String bugTypeId = row.getString("entryentity.bugtype");
                // The stored code is translated for display, and the code itself is kept in
                // TASKBUGTYPEID for later comparisons.
                String bugType = mapBugType.get(bugTypeId);
                getModel().setValue(TASKBUGTYPE,bugType);
                getModel().setValue(TASKBUGTYPEID,bugTypeId);
                getModel().setValue(TASKBUGDESC,row.getString("entryentity.bugdesc"));
                // These values are read later by click to open the trace view.
                String chatSessionId = row.getString("entryentity.chatsessionid");
                getPageCache().put(CHATSESSIONID, chatSessionId);
                getPageCache().put(CHATTRACEID, row.getString("entryentity.chattraceid"));

                // Called only after TASKBUGTYPEID is set, because addGuideRow reads it to decide
                // which cards show the notice marker.
                showGAI_Log(chatSessionId);
            }
        }

        getModel().setValue(CURRENTNODENAME,ResManager.loadKDString("排查指引", "KMEvaluationTraceFormPlugin_12", BOS_GPTAS_QA, new Object[0]));
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // A fresh map is built for each image control, and each map carries only the imageKey
        // metadata that selects the picture shown.
        Map<String, Object> imageMap = new HashMap<>();
        imageMap.put("imageKey", "/kingdee/gai/images/pc/agent/avatar/common_agent.png");
        getView().updateControlMetadata("imageprocess", imageMap);
        imageMap = new HashMap<>();
        imageMap.put("imageKey", "/kingdee/gptas/images/pc/q.png");
        getView().updateControlMetadata("imageq", imageMap);
        imageMap = new HashMap<>();
        imageMap.put("imageKey", "/kingdee/gptas/images/pc/agent_a.png");
        getView().updateControlMetadata("imagea", imageMap);
        imageMap = new HashMap<>();
        imageMap.put("imageKey", "/kingdee/gptas/images/pc/base_a.png");
        getView().updateControlMetadata("imagebasea", imageMap);
    }

    @Override
    public void afterBindData(EventObject e){
        // Starts in the same state as a click on row 0: guide cards visible, step input and output
        // hidden.
        getView().setVisible(Boolean.TRUE,FLEXGUIDE);
        getView().setVisible(Boolean.FALSE,new String[]{FLEXINPUT,FLEXOUTPUT});
    }

    /**
     * Rebuilds the node grid and the guide cards from the gai_log steps of one chat session,
     * ordered by entryentity.id so that steps keep their run order.
     */
    private void showGAI_Log(String chatSessionId){
        String selectFields = "entryentity.id, entryentity.metadata_tag," +
                "entryentity.steptype,entryentity.stepinput_tag,entryentity.stepoutput_tag";

        QFilter qFilter = new QFilter("chatsessionid","=",chatSessionId);
        try(DataSet rows = QueryServiceHelper.queryDataSet("KMEvaluationTraceFormPlugin", "gai_log", selectFields
                ,new QFilter[]{qFilter},"entryentity.id");){
            // Both entries are cleared first, so repeated loading replaces rows instead of
            // appending them.
            getModel().deleteEntryData(ENTRYGUIDE);
            getModel().deleteEntryData(ENTRYENTITY);

            // Row 0 is the guide entry point with empty input and output, so every real step
            // starts at index 1.
            getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("nodename",ResManager.loadKDString("排查指引", "KMEvaluationTraceFormPlugin_12", BOS_GPTAS_QA, new Object[0]),0);
            getModel().setValue("nodetype",FIRST,0);
            getModel().setValue("stepinput","",0);
            getModel().setValue("stepoutput","",0);
            // rowIndex is the grid index of the next step row and grows only for steps that are
            // kept. For example, with three log rows where the second has no node name, the steps
            // land on rows 1 and 2 with no gap.
            int rowIndex=1;
            for(Row row:rows){
                // The node name is taken from the step's metadata_tag; steps where it is blank get
                // no grid row and no guide card.
                String nodeName = BatchRunnerUtil.getNodeName(row.getString("entryentity.metadata_tag"));
                if(StringUtils.isBlank(nodeName))
                {
                    continue;
                }
                getModel().createNewEntryRow(ENTRYENTITY);
                getModel().setValue("nodename",nodeName,rowIndex);

                //节点类型
                String nodeTypeName = getStepTypeName(row.getString("entryentity.steptype"));
                //节点输出
                String stepoutput = row.getString("entryentity.stepoutput_tag");

                // A blank prompt type picks the guide entry by node type alone; otherwise node
                // type and prompt type must both match.
                String promptType = BatchRunnerUtil.getPromptType(row.getString("entryentity.metadata_tag"));
                GuideInfo currentGuideInfo = null;
                if(StringUtils.isBlank(promptType))
                {
                    currentGuideInfo = getGuideInfo(nodeTypeName);
                }
                else {
                    currentGuideInfo = getGuideInfo(nodeTypeName, promptType);
                }
                // The used flag lets each guide entry add at most one card here; the card's
                // NODEROW stores the grid row of the step it came from, and its output field shows
                // that step's output.
                if(currentGuideInfo!=null&&!currentGuideInfo.used){
                    addGuideRow(currentGuideInfo,stepoutput,rowIndex);
                }

                // getStepTypeName returns the step type unchanged, so nodetype holds the raw
                // steptype value.
                getModel().setValue("nodetype",getStepTypeName(row.getString("entryentity.steptype")),rowIndex);

                getModel().setValue("stepinput",row.getString("entryentity.stepinput_tag"),rowIndex);
                getModel().setValue("stepoutput", stepoutput,rowIndex);
                rowIndex++;
            }
            // The guide table contains a kmllm entry, so this lookup finds it and, unless a kmllm
            // step already added its card, a card is appended after the loop with empty output;
            // its NODEROW is rowIndex, one past the last grid row.
            GuideInfo llmGuideInfo = getGuideInfo("kmllm");
            if(llmGuideInfo!=null&&!llmGuideInfo.used){
                addGuideRow(llmGuideInfo,"",rowIndex);
            }
            //隐藏最后一个子级的一条线
            int currentRow = (getModel().getEntryRowCount(ENTRYGUIDE) - 1);
            // With no cards the index is -1 and nothing is hidden; otherwise the last card loses
            // its connector line.
            if(currentRow>=0){
                CardEntry cardEntry=getControl(ENTRYGUIDE);
                cardEntry.setChildVisible(Boolean.FALSE,currentRow,new String[]{SHOWLINE});
            }

        }
    }


    /**
     * Appends one guide card and fills its fields from guideInfo. The card shows NEEDNOTICE only
     * when the task's bug code equals the entry's code, hides its output field when the entry
     * needs no output, and marks the entry as used.
     */
    private void addGuideRow(GuideInfo guideInfo,String stepOutPut,int row){
        getModel().createNewEntryRow(ENTRYGUIDE);
        int currentRow = (getModel().getEntryRowCount(ENTRYGUIDE) - 1);
        getModel().setValue(BUGTYPE,guideInfo.getBugTypeDesc(),currentRow);
        getModel().setValue(BUGTYEDESC,guideInfo.getNodeDesc(),currentRow);
        getModel().setValue(BUGGUIDE,guideInfo.getGuide(),currentRow);
        getModel().setValue(NODEOUTPUT,stepOutPut,currentRow);
        getModel().setValue(NODEROW,row,currentRow);
        // Titles are numbered from 1 by card position, so the third card (index 2) gets number 3.
        getModel().setValue(ROWTITLE,String.format(ResManager.loadKDString("排查点%s", "KMEvaluationTraceFormPlugin_13", BOS_GPTAS_QA, new Object[0]),currentRow+1),currentRow);
        String taskbugtypeId = (String)getModel().getValue(TASKBUGTYPEID);
        CardEntry cardEntry=getControl(ENTRYGUIDE);
        // Compares letter codes such as "C", not display text.
        if(taskbugtypeId.equals(guideInfo.getBugType())){
            cardEntry.setChildVisible(Boolean.TRUE,currentRow,new String[]{NEEDNOTICE});
        }
        else {
            cardEntry.setChildVisible(Boolean.FALSE,currentRow,new String[]{NEEDNOTICE});
        }
        if(!guideInfo.needOutput){
            //不需要输出
            cardEntry.setChildVisible(Boolean.FALSE,currentRow,new String[]{NODEOUTPUT});
        }
        guideInfo.used=true;

    }

    /**
     * Re-evaluates the NEEDNOTICE marker on every guide card after the modal changes the bug type.
     * Each card's BUGTYPE field holds GuideInfo.bugTypeDesc, so the TASKBUGTYPEID code is turned
     * into the bugTypeDesc of the guide entry with that code, and a card is marked when its text
     * equals it, as addGuideRow marks by code on load.
     * rowIndex follows the collection order, which is the card index used by setChildVisible.
     */
    private void updateBugType(){
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryRows=dataEntity.getDynamicObjectCollection(ENTRYGUIDE);
        String taskbugtype = "";
        for (GuideInfo guideInfo:guideInfos){
            if(guideInfo.getBugType().equals(getModel().getValue(TASKBUGTYPEID))){
                taskbugtype = guideInfo.getBugTypeDesc();
            }
        }
        CardEntry cardEntry=getControl(ENTRYGUIDE);

        int rowIndex=0;
        for (DynamicObject obj:entryRows){
            if(taskbugtype.equals(obj.get(BUGTYPE).toString())){
                cardEntry.setChildVisible(Boolean.TRUE,rowIndex,new String[]{NEEDNOTICE});
            }
            else {
                cardEntry.setChildVisible(Boolean.FALSE,rowIndex,new String[]{NEEDNOTICE});
            }
            rowIndex++;
        }
    }

    /**
     * Returns the first entry in table order with this node type, so an earlier entry hides later
     * ones with the same node type; returns null when none matches.
     */
    private GuideInfo getGuideInfo(String nodeType){
        for (GuideInfo guideInfo:guideInfos){
            if(guideInfo.getNodeType().equals(nodeType)){
                return guideInfo;
            }
        }
        return null;
    }
    /**
     * Like the single-key lookup, but both node type and prompt type must match; the first match
     * in table order wins.
     */
    private GuideInfo getGuideInfo(String nodeType,String promptType){
        for (GuideInfo guideInfo:guideInfos){
            if(guideInfo.getNodeType().equals(nodeType)&&guideInfo.getPromptType().equals(promptType)){
                return guideInfo;
            }
        }
        return null;
    }

    private String getStepTypeName(String stepType){
        return stepType;
    }

    /**
     * One troubleshooting point: which node type and prompt type it applies to, which bug code it
     * stands for, the texts shown on its card, and whether its card shows the step output. Only
     * the used flag changes after construction.
     */
    static class GuideInfo{
        //nodetype 值
        private String nodeType;
        //bugtype 值
        private String bugTypeDesc;
        //bugtype
        private String bugType;
        //bugtype 描述
        private String nodeDesc;
        //排查指引
        private String guide;
        //节点是否需要输出
        private boolean needOutput;
        //prompt分类
        private String promptType;

        //是否使用过
        private boolean used=false;

        /**
         * Parameter order (nodeType, bugType, bugTypeDesc, nodeDesc, guide, needOutput,
         * promptType) differs from the field order above; table entries must follow this order.
         */
        public GuideInfo(String nodeType, String bugType, String bugTypeDesc, String nodeDesc, String guide,boolean needOutput,String promptType) {
            this.nodeType = nodeType;
            this.nodeDesc = nodeDesc;
            this.guide = guide;
            this.bugTypeDesc = bugTypeDesc;
            this.bugType = bugType;
            this.needOutput=needOutput;
            this.promptType=promptType;
        }

        public String getNodeType() {
            return nodeType;
        }

        public String getPromptType() {
            return promptType;
        }

        public String getNodeDesc() {
            return nodeDesc;
        }

        public String getBugType() {
            return bugType;
        }

        public String getGuide() {
            return guide;
        }

        public String getBugTypeDesc() {
            return bugTypeDesc;
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt){
        // Only results of the bug-type modal opened by itemClick are handled here.
        if (! evt.getActionId().equals(BUGTYPE)){
            return;
        }
        Object returnData = evt.getReturnData();
        // When the modal returns no data, the task fields and cards are left unchanged.
        if(null!=returnData){
            // The result is a JSON string whose "bugtype" key holds a letter code and whose
            // "bugdesc" key holds the description; a missing "bugtype" key makes toString throw.
            Map<String,Object> map = SerializationUtils.fromJsonString((String)returnData, Map.class);
            String bugTypeId = map.get("bugtype").toString();
            String bugType = mapBugType.get(bugTypeId);
            getModel().setValue(TASKBUGTYPE,bugType);
            getModel().setValue(TASKBUGTYPEID,bugTypeId);
            getModel().setValue(TASKBUGDESC,map.get("bugdesc"));
            // The raw string is cached so beforeClosed can pass the same result back to the parent
            // form.
            getPageCache().put(BUGTYPERET,(String)returnData);
            updateBugType();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The cache holds data only if a bug type was chosen while this form was open; otherwise
        // nothing is returned to the parent.
        String s = getPageCache().get(BUGTYPERET);
        if(s!=null){
            getView().returnDataToParent(s);
        }
    }
}
