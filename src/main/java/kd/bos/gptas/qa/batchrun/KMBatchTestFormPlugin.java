/*
 * Runs a batch evaluation form: the user uploads a question spreadsheet and, optionally, a zip of
 * attachments. The run operation parses the sheet, saves a new aikm_evaluationbill with one entry
 * row per question, stores each zip file as a gai_file record and passes everything to
 * RunnerTask.startTask. The upload and remove handlers keep the page cache keys hasattach/attach
 * and hasdataurl/dataurl in step, and runTask and uploadZipFile read those keys. The bill list is
 * filled through PropertyProvider, which shows model captions and moves bills to status C when
 * their scheduled job has stopped. Continue and restart rebuild question groups from a saved
 * bill's entries and launch them again.
 */
package kd.bos.gptas.qa.batchrun;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.qa.batchrun.runner.RunnerData;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KMBatchTestFormPlugin extends AbstractFormPlugin implements UploadListener, BeforeAttachmentUploadListener, BeforeBindDataListener {
    //bos-gptas-qa
    private static final String BOS_GPTAS_QA = "bos-gptas-qa";
    public static final String TASKCLOSED = "taskclosed";
    public static final String TASKINFO = "taskinfo";
    private static final String LANGUAGE_MODEL = "languagemodel";
    private static final String RUN_STATUS = "runstatus";
    private static final String PROMPT_TEMPLATE = "prompttemplate";
    private final static String PROCESS = "process";
    private static final String JOBID = "jobid";
    private static final String AIKM_EVALUATIONBILL = "aikm_evaluationbill";
    private static final String AIKM_EVALUATIONBILL_DETAIL = "aikm_evalbilldetaillayout";
    private static final String AIKM_EVALUATIONBILL_ENTRYENTITY = "entryentity";
    private static final String BILLLIST_COLUMN_LLM_NAME = "llmname";
    private static final Logger log = LoggerFactory.getLogger(KMBatchTestFormPlugin.class);
    /**
     * Model combo items, built in initialize only when absent or empty. afterBindData uses them to
     * fill the languagemodel combo, and PropertyProvider uses them to turn stored model values
     * into captions. pageRelease empties the list.
     */
    private List<ComboItem> comboItems;
    /**
     * Scheduler task states that updateStatus treats as stopped. A bill still in status A whose
     * sch_task reports one of these states is switched to C.
     */
    private static String[] arrStatus = {"ABORTED", "FAILED", "TIMEOUT"};
    /**
     * Attachment file service that loadZipFromFileServer uses to open the bill's saved zip by its
     * relative URL.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * Temporary file cache. It holds the uploaded spreadsheet read by loadRunnerDataFromFile and
     * the generated template offered by downloadTemplate.
     */
    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    /**
     * Extensions accepted from the zip. loadZipFromFileServer lowercases the suffix before the
     * lookup, so only the lowercase entries ever match; for example "Report.PDF" is checked as
     * "pdf" and accepted.
     */
    private static List<String> fileTypeList = Arrays.asList("pdf", "PDF", "docx", "DOCX", "doc", "DOC", "xls", "XLS", "xlsx", "XLSX", "jpg", "JPG", "png", "PNG", "csv", "CSV", "jpeg", "JPEG", "txt", "TXT", "json", "JSON", "ppt", "PPT", "pptx", "PPTX", "mp4", "MP4", "avi", "AVI", "mov", "MOV", "zip", "ZIP", "rar", "RAR", "bmp", "BMP", "wps", "WPS");

    @Override
    public void initialize() {
        // Builds the combo items only on the first initialize, or after pageRelease has emptied
        // them, so a repeated initialize on the same instance reuses the list.
        if (comboItems == null || comboItems.isEmpty()) {
            comboItems = BatchRunnerUtil.createLlmComboItem();
        }
        // Registers this plugin as the list's before-bind listener, so beforeBindData can attach
        // its row-formatting and data-provider hooks before the grid is filled.
        BillList billList = this.getControl("billlistap");
        billList.addBeforeBindDataListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        //监听动态附件控件上传
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addBeforeUploadListener(this);
        /*
         *选择任务流时不限定只显示已审核的数据
         */
        BasedataEdit processEdit = this.getControl(PROCESS);
        processEdit.addBeforeF7SelectListener(evt -> ((ListShowParameter) evt.getFormShowParameter()).setShowApproved(false));
        /*
         *进入详情
         */
        BillList billList = this.getControl("billlistap");
        // Only a hyperlink click on the billno column opens the detail layout in a main tab.
        // Clicks on other hyperlink fields do nothing here.
        billList.addHyperClickListener(evt -> {
            if (evt.getFieldName().equals("billno")) {
                ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
                Object id = currentSelectedRowInfo.getPrimaryKeyValue();
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setPkId(id);
                billShowParameter.setFormId(AIKM_EVALUATIONBILL_DETAIL);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                //每个id的页面只有一个标签页，如果重复打开则返回原来的标签
                String pageIdTag = AIKM_EVALUATIONBILL_DETAIL + id;
                // The page id is cached under the detail form id plus the bill's primary key. When
                // it is present, it is set on the show parameter so the existing tab is reused.
                // The put then records whichever id the parameter ends up with, either the reused
                // one or a freshly generated one.
                String pageId = getPageCache().get(pageIdTag);
                if (StringUtils.isNotEmpty(pageId)) {
                    billShowParameter.setPageId(pageId);
                }
                this.getPageCache().put(pageIdTag, billShowParameter.getPageId());
                getView().showForm(billShowParameter);
            }
        });
    }

    /*
     *
     * 根据运行状态动态控制操作列按钮的显示
     */
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        // Each bind event registers two hooks on the list. The first is a package-data hook that
        // reveals operation column buttons by run status. The second is a provider hook that
        // routes all page loading through PropertyProvider.
        BillList billList = this.getControl("billlistap");
        billList.addPackageDataListener(e -> {
            Object source = e.getSource();
            DynamicObject rowData = e.getRowData();
            // Only the operation column is changed. Item 1 becomes visible for status C or E, and
            // item 2 for status B or D. The size checks leave a column with fewer items untouched;
            // for example, with three items and status D, item 2 is shown.
            if (source instanceof ListOperationColumnDesc) {
                String runStatus = rowData.getString(RUN_STATUS);
                //done
                if (runStatus.equals("C") || runStatus.equals("E")) {
                    List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
                    if (operationColItems.size() >= 2) {
                        operationColItems.get(1).setVisible(true);
                    }
                } else if (runStatus.equals("B") || runStatus.equals("D")) {
                    List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
                    if (operationColItems.size() > 2) {
                        operationColItems.get(2).setVisible(true);
                    }
                }
            }
        });
        // Because the provider is replaced, every page the grid requests passes through
        // PropertyProvider.getData, including pages loaded after billList.refresh.
        billList.addCreateListDataProviderListener(providerArgs -> {
            providerArgs.setListDataProvider(new PropertyProvider());
        });
    }

    /**
     * Inner, non-static class, so getData can read the enclosing plugin's comboItems and its rows
     * reflect the captions loaded for this page.
     */
    public class PropertyProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Rows for the requested window come from the default provider. Each row is then
            // edited in place before it is returned, so the caption swap affects only the grid.
            // The status change is also saved, by updateStatus.
            DynamicObjectCollection rows = super.getData(start, limit);
            rows.forEach(dynamicObject -> {
                // Looks for the row's stored model value among the combo items. On a match the
                // cell shows the caption instead; for example, a stored "12" with an item of value
                // "12" and caption "X" displays "X". A value with no match, or a match with a
                // blank caption, stays as it is.
                String llmId = dynamicObject.getString(LANGUAGE_MODEL);
                if (!StringUtils.isBlank(llmId)) {
                    String llmName = "";
                    for (ComboItem item : comboItems) {
                        if (item.getValue().equals(llmId)) {
                            llmName = item.getCaption().toString();
                            break;
                        }
                    }
                    if (StringUtils.isNotBlank(llmName)) {
                        dynamicObject.set(LANGUAGE_MODEL, llmName);
                    }
                }
                // Only rows still in status A are checked against the scheduler, so a page issues
                // one sch_task query for each such row.
                if (dynamicObject.getString(RUN_STATUS).equals("A")) {
                    //更新单据的执行状态
                    String jobId = dynamicObject.getString(JOBID);
                    updateStatus(jobId, dynamicObject);
                }
            });
            return rows;
        }

        /*
         *更新单据的执行状态
         */
        private void updateStatus(String jobId, DynamicObject dynamicObject) {
            // Finds the scheduled task whose number equals the bill's jobid and reads only the
            // first matching row. When no task matches, the bill is left unchanged.
            QFilter qFilter = new QFilter("number", "=", jobId);
            try (DataSet rows = QueryServiceHelper.queryDataSet("KMBatchTestFormPlugin", "sch_task", "number,status", new QFilter[]{qFilter}, "")) {
                if (rows.hasNext()) {
                    kd.bos.algo.Row row = rows.next();
                    String status = row.getString("status");
                    //调度任务已中止、失败或超时时，修改单据运行状态
                    if (Arrays.stream(arrStatus).anyMatch(s -> s.equals(status))) {
                        // The bill is reloaded by primary key with the full aikm_evaluationbill
                        // type and saved from that copy. It is not saved from the list row, whose
                        // languagemodel cell may already hold a display caption instead of the
                        // stored value.
                        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(AIKM_EVALUATIONBILL).getDynamicObjectType();
                        Object[] pkValueArray = {dynamicObject.getPkValue()};
                        DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(pkValueArray, dynamicObjectType);
                        for (DynamicObject dynamicObjectForUpdate : dynamicObjectArray) {
                            dynamicObjectForUpdate.set(RUN_STATUS, "C");
                        }
                        SaveServiceHelper.save(dynamicObjectArray);
                        // The list row is also updated, so the current page shows C at once
                        // without a refresh.
                        dynamicObject.set(RUN_STATUS, "C");
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Fills the languagemodel combo with the same items the list uses for captions. A new bill
        // therefore stores the item value, and PropertyProvider later maps that value back to its
        // caption.
        ComboEdit languageModel = this.getView().getControl(LANGUAGE_MODEL);
        languageModel.setComboItems(comboItems);
    }

    /**
     * Registered in registerListener but empty, so no upload is rejected before it starts.
     * Duplicate file types are handled after the fact, in upload.
     */
    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt) {

    }

    /**
     * 缓存上传的zip附件与评测集文件，同类型文件重复上传时取消上传
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (null != urls && urls.length > 0) {
            for (Object url : urls) {
                // Entries that are not maps are ignored. The type is compared against exact MIME
                // strings: only "application/x-zip-compressed" counts as a zip, and every other
                // map falls into the last branch and becomes the evaluation set.
                if (url instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) url;
                    Object type = map.get("type");
                    //防止重复上传同类型文件
                    boolean hasAttach = this.getView().getPageCache().getAll().containsKey("hasattach");
                    boolean hasDataUrl = this.getView().getPageCache().getAll().containsKey("hasdataurl");
                    AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
                    // Duplicate zip: the zip previously recorded under attach is removed from the
                    // panel and the event is cancelled. On a two-file event all four cache keys
                    // are cleared, so no file stays recorded; otherwise the earlier spreadsheet
                    // record is kept. The return skips any remaining entries.
                    if ("application/x-zip-compressed".equals(type) && hasAttach) {
                        getView().showErrorNotification(ResManager.loadKDString("上传文件类型重复，请重新上传", "KMBatchTestFormPlugin_5", BOS_GPTAS_QA, new Object[0]));
                        String attachStr = this.getView().getPageCache().get("attach");
                        if (StringUtils.isNotBlank(attachStr)) {
                            //删除已上传的
                            Map<String, Object> attachUrlMap = SerializationUtils.fromJsonString(attachStr, Map.class);
                            attachmentPanel.remove(attachUrlMap);
                        }
                        evt.setCancel(true);
                        if (urls.length == 2) {
                            //缓存中要删除已经上传的
                            this.getView().getPageCache().remove("hasattach");
                            this.getView().getPageCache().remove("attach");
                            this.getView().getPageCache().remove("hasdataurl");
                            this.getView().getPageCache().remove("dataurl");
                        }
                        return;
                    } else if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(type) && hasDataUrl) {
                        getView().showErrorNotification(ResManager.loadKDString("上传文件类型重复，请重新上传", "KMBatchTestFormPlugin_5", BOS_GPTAS_QA, new Object[0]));
                        String dataStr = this.getView().getPageCache().get("dataurl");
                        if (StringUtils.isNotBlank(dataStr)) {
                            //删除已上传的
                            Map<String, Object> dataUrlMap = SerializationUtils.fromJsonString(dataStr, Map.class);
                            attachmentPanel.remove(dataUrlMap);
                        }
                        evt.setCancel(true);
                        if (urls.length == 2) {
                            this.getView().getPageCache().remove("hasattach");
                            this.getView().getPageCache().remove("attach");
                            this.getView().getPageCache().remove("hasdataurl");
                            this.getView().getPageCache().remove("dataurl");
                        }
                        return;
                    } else if (type.equals("application/x-zip-compressed")) {
                        // The whole URL map is cached as JSON, so uploadZipFile can later rebuild
                        // the attachment entry from its stored fields.
                        this.getView().getPageCache().put("hasattach", "true");
                        this.getView().getPageCache().put("attach", SerializationUtils.toJsonString(url));
                    } else {
                        // Any non-zip file lands here, so a later one overwrites dataurl. runTask
                        // reads the url and name of whichever file was recorded last.
                        this.getView().getPageCache().put("hasdataurl", "true");
                        this.getView().getPageCache().put("dataurl", SerializationUtils.toJsonString(url));
                    }
                }
            }
        }
    }


    public void remove(UploadEvent evt) {
        // Only the first URL of the remove event is inspected. A type containing "zip" in any
        // letter case clears the zip entries; anything else clears the spreadsheet entries. Either
        // way, the same type can be uploaded again without the duplicate error.
        Object removeObj = evt.getUrls()[0];
        if (removeObj instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) removeObj;
            Object type = map.get("type");
            if (StringUtils.isNotBlank(type) && ((String) type).toLowerCase().contains("zip")) {
                this.getView().getPageCache().remove("hasattach");
                this.getView().getPageCache().remove("attach");
            } else {
                this.getView().getPageCache().remove("hasdataurl");
                this.getView().getPageCache().remove("dataurl");
            }
        }
    }

    /*
     *关闭页面时删除list
     */
    @Override
    public void pageRelease(EventObject e) {
        // Empties the combo list built in initialize. Because initialize rebuilds it only when it
        // is empty, a later initialize on this instance loads it again.
        comboItems.clear();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Dispatches on the operation key. None of the handlers cancels args, so the platform
        // operation still proceeds after each handler returns. Unknown keys are ignored.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "run":
                runTask();
                break;
            case "deletelist":
                deleteList();
                break;
            case "downloadtemplate":
                downloadTemplate();
                break;
            case "editprompt":
                editPrompt();
                break;
            case "continue":
                continueTask();
                break;
            case "restart":
                restartTask();
                break;
            default:
                break;
        }
    }

    /*
     * 编辑prompt
     */
    private void editPrompt() {
        // Opens the prompt editor as a modal with the current template and the selected process
        // id, which is 0 when no process is chosen. The close callback keyed PROMPT_TEMPLATE lets
        // closedCallBack write the edited text back into the form.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("aikm_evaluationeditprompt");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        String promptTemplate = getModel().getValue(PROMPT_TEMPLATE).toString();
        long skillId = 0;
        DynamicObject skill = (DynamicObject) getModel().getValue(PROCESS);
        if (skill != null) {
            skillId = skill.getLong("id");
        }
        formShowParameter.setCustomParam("processId", skillId);
        formShowParameter.setCustomParam("promptTemplate", promptTemplate);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PROMPT_TEMPLATE));
        getView().showForm(formShowParameter);
    }

    /*
     * 继续执行任务
     */
    private void continueTask() {
        // Only asks for confirmation. Reloading the selected bill and relaunching it happen in
        // confirmCallBack under the id continueTask, and only when the user answers Yes.
        getView().showConfirm(ResManager.loadKDString("确认是否继续评测该任务？", "KMBatchTestFormPlugin_6", BOS_GPTAS_QA), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("continueTask", this));
    }

    /*
     * 重新执行任务
     */
    private void restartTask() {
        // Only asks for confirmation. Copying the selected bill into a new one and launching it
        // happen in confirmCallBack under the id restartTask.
        getView().showConfirm(ResManager.loadKDString("确认是否重新评测该任务？重新评测后会生成一条新任务", "KMBatchTestFormPlugin_7", BOS_GPTAS_QA), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("restartTask", this));
    }


    /*
     * 下载模版
     */
    private void downloadTemplate() {
        // Insertion order fixes the column order: session id, question, expected answer,
        // attachment name. This matches the four-column layout that loadRunnerDataFromFile reads.
        // Only the captions are written; the map keys serve as labels in code.
        Map<String, String> fixHeader = new LinkedHashMap<>(16);
        fixHeader.put("batchId", ResManager.loadKDString("会话ID", "KMBatchTestFormPlugin_8", BOS_GPTAS_QA));
        fixHeader.put("seq", ResManager.loadKDString("问题", "KMBatchTestFormPlugin_9", BOS_GPTAS_QA));
        fixHeader.put("score", ResManager.loadKDString("标准答案", "KMBatchTestFormPlugin_10", BOS_GPTAS_QA));
        fixHeader.put("attachname", ResManager.loadKDString("附件名称(文件名不能包含英文逗号)", "KMBatchTestFormPlugin_11", BOS_GPTAS_QA));
        Object[] headers = Arrays.copyOf(fixHeader.values().toArray(new String[0]), fixHeader.size());
        //文件内容
        Object[][] data = new Object[0][];
        byte[] datas = BatchRunnerUtil.writeFile(headers, data);
        // The bytes are saved under the name template.xlsx with a lifetime argument of 60, and the
        // returned full URL is opened so the browser downloads it.
        String url = tempFileCache.saveAsFullUrl("template.xlsx", datas, 60);
        getView().openUrl(url);
    }

    /**
     * 删除选中的任务
     */
    private void deleteList() {
        // Checks only that a current row exists; the deletion itself waits for confirmCallBack.
        // The callback reads the current selected row again when the dialog closes.
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        if (currentSelectedRowInfo == null) {
            //请选择行。
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "KMBatchTestFormPlugin_12", BOS_GPTAS_QA));
            return;
        }
        //删除选中的测评任务后将无法恢复，是否确认删除？
        getView().showConfirm(ResManager.loadKDString("删除选中的测评任务后将无法恢复，是否确认删除？", "KMBatchTestFormPlugin_0", BOS_GPTAS_QA), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("deletelist", this));
    }

    /*
     *确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Each branch acts only on a Yes result; any other answer does nothing. Every branch uses
        // the list's current selected row at the time the callback runs.
        BillList billList = this.getControl("billlistap");
        String callBackId = evt.getCallBackId();
        if (callBackId.equals("deletelist")) {
            MessageBoxResult result = evt.getResult();
            if (result == MessageBoxResult.Yes) {
                ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
                Object id = currentSelectedRowInfo.getPrimaryKeyValue();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(AIKM_EVALUATIONBILL);
                // Deletes by primary key through the entity metadata. It then clears the
                // selection, so a later operation does not pick up the removed row, and refreshes
                // the grid.
                DeleteServiceHelper.delete(dataEntityType, new Object[]{id});
                billList.clearSelection();
                billList.refresh();
            }
        } else if (callBackId.equals("continueTask")) {
            MessageBoxResult result = evt.getResult();
            if (result == MessageBoxResult.Yes) {
                ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
                Object pkValue = currentSelectedRowInfo.getPrimaryKeyValue();
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(AIKM_EVALUATIONBILL);
                DynamicObject dynamicObject = BusinessDataReader.loadSingle(pkValue, type);
                //执行任务
                dynamicObject.set(RUN_STATUS, "A");
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                // handleAttachments unpacks the bill's saved zip again, which creates a new
                // gai_file record for each accepted file on every call.
                Map<String, Long> fileName2Ids = handleAttachments(pkValue);
                billList.refresh();
                // Finished items keep finish set to true and their trace and session ids. The same
                // bill id is passed to startTask, so no new bill is created.
                List<List<RunnerData>> listRunnerDatas = getExistsRunnerData(dynamicObject);
                String llmModelId = dynamicObject.getString(LANGUAGE_MODEL);
                // The template is read from the _tag field, where runTask and restart store the
                // full template text.
                String prompttemplate = dynamicObject.getString(PROMPT_TEMPLATE + "_tag");
                long skillId = (long) ((DynamicObject) dynamicObject.get(PROCESS)).getPkValue();
                RunnerTask.startTask(this, TASKCLOSED, String.valueOf(pkValue), skillId, listRunnerDatas, llmModelId, prompttemplate, fileName2Ids);
            }
        } else if (callBackId.equals("restartTask")) {
            MessageBoxResult result = evt.getResult();
            if (result == MessageBoxResult.Yes) {
                ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
                Object pkValue = currentSelectedRowInfo.getPrimaryKeyValue();
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(AIKM_EVALUATIONBILL);
                DynamicObject dynamicObject = BusinessDataReader.loadSingle(pkValue, type);
                // Attachments are unpacked from the original bill before the copy exists. The
                // resulting name-to-id map is passed to the launch for the new bill.
                Map<String, Long> fileName2Ids = handleAttachments(pkValue);
                List<List<RunnerData>> listRunnerDatas = getExistsRunnerData(dynamicObject);
                String llmModelId = dynamicObject.getString(LANGUAGE_MODEL);
                String prompttemplate = dynamicObject.getString(PROMPT_TEMPLATE + "_tag");
                long skillId = (long) ((DynamicObject) dynamicObject.get(PROCESS)).getPkValue();
                //新增一条单据执行
                int count = 0;
                for (List<RunnerData> listRunnerData : listRunnerDatas) {
                    count += listRunnerData.size();
                    for (RunnerData runnerData : listRunnerData) {
                        runnerData.setA("");
                        runnerData.setReason("");
                        runnerData.setFinish(false);
                        runnerData.setChatTraceId("");
                        runnerData.setScoreTraceId("");
                        runnerData.setChatSessionId("");
                    }
                }
                // The new bill mirrors the one runTask creates. Its description, process, model
                // and template come from the old bill instead of the form.
                DynamicObject data = BusinessDataServiceHelper.newDynamicObject(AIKM_EVALUATIONBILL);
                data.set("desc", dynamicObject.getString("desc"));
                data.set(PROCESS + "_id", skillId);
                data.set("billstatus", "A");
                data.set("billno", "task_" + ID.genLongId());
                data.set("type", "A");
                data.set("count", count);
                data.set("starttime", new Date());
                data.set(RUN_STATUS, "A");
                data.set(LANGUAGE_MODEL, llmModelId);
                data.set(PROMPT_TEMPLATE + "_tag", prompttemplate);
                DynamicObjectCollection newEntryentity = data.getDynamicObjectCollection(AIKM_EVALUATIONBILL_ENTRYENTITY);
                // Entries are renumbered from 1 in group order, and each RunnerData's seq is set
                // to match, so the items passed to startTask line up with the new entry rows.
                // Group order follows the HashMap built in getExistsRunnerData, so it can differ
                // from the original bill's order.
                int i = 1;
                for (List<RunnerData> runnerDatas : listRunnerDatas) {
                    for (RunnerData runnerData : runnerDatas) {
                        DynamicObject entryRow = newEntryentity.addNew();
                        entryRow.set("seq", i);
                        runnerData.setSeq(i);
                        //会话ID
                        entryRow.set("batchid", BatchRunnerUtil.leftSubstr(runnerData.getBatchId(), 50));
                        entryRow.set("q", runnerData.getQ());
                        entryRow.set("basea", BatchRunnerUtil.leftSubstr(runnerData.getExpectA(), 2000));
                        entryRow.set("basea_tag", runnerData.getExpectA());
                        entryRow.set("follow", Boolean.TRUE);
                        entryRow.set("attachname", BatchRunnerUtil.leftSubstr(runnerData.getAttacheName(), 300));
                        i++;
                    }
                }
                Object[] ids = SaveServiceHelper.save(new DynamicObject[]{data});
                // Saving returns the stored objects. The first one's id keys the copied
                // attachments and the launched task.
                Long id = ((DynamicObject) ids[0]).getLong("id");
                //新单据沿用原单据的zip附件，以后继续执行时仍能找到附件
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(AIKM_EVALUATIONBILL, pkValue, "attachmentpanel");
                // Each attachment's url is set to its relativeUrl before the re-upload, so the new
                // bill points at the same stored zip file as the original.
                attachments.forEach(attachment -> attachment.put("url", attachment.get("relativeUrl")));
                AttachmentServiceHelper.upload(AIKM_EVALUATIONBILL, id, "attachmentpanel", attachments);
                billList.refresh();
                // The launch uses the new bill's id, so results are tied to the copy while the
                // original bill stays as it was.
                RunnerTask.startTask(this, TASKCLOSED, String.valueOf(id), skillId, listRunnerDatas, llmModelId, prompttemplate, fileName2Ids);
            }
        }
    }

    /*
     * 从已有单据的分录中重建评测数据，已完成的标记为完成
     */
    private List<List<RunnerData>> getExistsRunnerData(DynamicObject dynamicObject) {
        // Groups entry rows by batchid in a HashMap. Rows sharing a batchid keep their entry order
        // within the group, but the order of the groups follows the map.
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(AIKM_EVALUATIONBILL_ENTRYENTITY);
        List<List<RunnerData>> listRunnerDatas = new ArrayList<>();
        Map<String, List<RunnerData>> map = new HashMap<>();
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject entry = entryentity.get(i);
            String question = entry.getString("q");
            // The actual answer is read from a_tag, not from a shorter column. An entry with an
            // answer but an empty reason stays unfinished.
            String answer = entry.getString("a_tag");
            String reason = entry.getString("reason");
            String batchId = entry.getString("batchid");
            int seq = entry.getInt("seq");
            String baseaTag = entry.getString("basea_tag");
            String chatSessionId = entry.getString("chatsessionid");
            String chatTraceId = entry.getString("chattraceid");
            String scoreTraceId = entry.getString("scoretraceid");
            String attachName = entry.getString("attachname");
            RunnerData runnerData = new RunnerData();
            runnerData.setQ(question);
            runnerData.setExpectA(baseaTag);
            runnerData.setSeq(seq);
            runnerData.setBatchId(batchId);
            runnerData.setChatTraceId(chatTraceId);
            runnerData.setChatSessionId(chatSessionId);
            runnerData.setScoreTraceId(scoreTraceId);
            runnerData.setAttacheName(attachName);
            //已有实际回答和评分理由时视为已完成
            if (StringUtils.isNotEmpty(answer) && StringUtils.isNotEmpty(reason)) {
                runnerData.setFinish(true);
            }
            List<RunnerData> listBatch = map.get(batchId);
            if (listBatch == null) {
                listBatch = new ArrayList<>();
                map.put(batchId, listBatch);
            }
            listBatch.add(runnerData);
        }
        // The returned outer list is new, but it holds the same group lists the map created, so
        // callers change these RunnerData objects in place.
        listRunnerDatas.addAll(map.values());
        return listRunnerDatas;
    }

    // 执行任务
    private void runTask() {
        // Preconditions are checked in order: a process must be selected, then a spreadsheet must
        // be recorded under dataurl. A missing one stops the run with a tip.
        DynamicObject skill = (DynamicObject) getModel().getValue(PROCESS);
        if (skill == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择任务流。", "KMBatchTestFormPlugin_1", BOS_GPTAS_QA));
            return;
        }
        String url = getPageCache().get("dataurl");
        if (url == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择评测集。", "KMBatchTestFormPlugin_2", BOS_GPTAS_QA));
            return;
        }
        // When no model is selected, the model id stays "" and is stored and passed on as empty.
        String llmModelId = "";
        Object objLanguageModel = getModel().getValue(LANGUAGE_MODEL);
        if (objLanguageModel != null) {
            llmModelId = objLanguageModel.toString();
        }
        // The url and name come from the cached upload map. The name decides between XLS and XLSX
        // parsing.
        Map<String, Object> urlMap = SerializationUtils.fromJsonString(url, Map.class);
        String fileUrl = (String) urlMap.get("url");
        String name = (String) urlMap.get("name");
        StringBuilder sbError = new StringBuilder();
        // Questions longer than 500 characters are added to sbError instead of being loaded.
        int questionMaxLength = 500;
        List<List<RunnerData>> listRunnerDatas = loadRunnerDataFromFile(fileUrl, name, questionMaxLength, sbError);
        // The emptiness check runs first. A sheet where every question is too long therefore
        // reports "no suitable data" instead of the length message.
        if (listRunnerDatas.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有合适的数据，请检查。", "KMBatchTestFormPlugin_3", BOS_GPTAS_QA));
            return;
        }
        //问题超长不许提测
        if (!StringUtils.isEmpty(sbError.toString())) {
            getView().showTipNotification(ResManager.loadKDString(String.format("问题的长度不能超过%d，请检查评测集。", questionMaxLength), "KMBatchTestFormPlugin_4", BOS_GPTAS_QA));
            return;
        }
        //统计评测数据条数
        int count = 0;
        for (List<RunnerData> listRunnerData : listRunnerDatas) {
            count += listRunnerData.size();
        }
        //新增一条单据执行
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(AIKM_EVALUATIONBILL);
        data.set("desc", getModel().getValue("desc"));
        data.set(PROCESS + "_id", skill.getLong("id"));
        data.set("billstatus", "A");
        // The bill number is "task_" followed by a newly generated long id.
        data.set("billno", "task_" + ID.genLongId());
        data.set("type", "A");
        data.set("count", count);
        data.set("starttime", new Date());
        data.set(RUN_STATUS, "A");
        data.set(LANGUAGE_MODEL, llmModelId);
        // Stored in the _tag field; continue and restart later read the template back from there.
        String prompttemplate = getModel().getValue(PROMPT_TEMPLATE).toString();
        data.set(PROMPT_TEMPLATE + "_tag", prompttemplate);
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection(AIKM_EVALUATIONBILL_ENTRYENTITY);
        // Entry seq and each RunnerData's seq are numbered together from 1 across all groups, so
        // the launched items match the saved rows.
        int i = 1;
        for (List<RunnerData> runnerDatas : listRunnerDatas) {
            for (RunnerData runnerData : runnerDatas) {
                DynamicObject entryRow = entryentity.addNew();
                entryRow.set("seq", i);
                runnerData.setSeq(i);
                //会话ID
                entryRow.set("batchid", BatchRunnerUtil.leftSubstr(runnerData.getBatchId(), 50));
                entryRow.set("q", runnerData.getQ());
                entryRow.set("basea", BatchRunnerUtil.leftSubstr(runnerData.getExpectA(), 2000));
                entryRow.set("basea_tag", runnerData.getExpectA());
                entryRow.set("follow", Boolean.TRUE);
                entryRow.set("attachname", BatchRunnerUtil.leftSubstr(runnerData.getAttacheName(), 300));
                i++;
            }
        }
        Object[] ids = SaveServiceHelper.save(new DynamicObject[]{data});
        Long id = ((DynamicObject) ids[0]).getLong("id");
        //上传zip附件，如果有
        uploadZipFile(id);
        Map<String, Long> fileName2IdMap = handleAttachments(id);
        BillList billList = this.getControl("billlistap");
        billList.refresh();
        // TASKCLOSED is the action id that closedCallBack checks to refresh the list and show the
        // result.
        RunnerTask.startTask(this, TASKCLOSED, String.valueOf(id), skill.getLong("id"), listRunnerDatas, llmModelId, prompttemplate, fileName2IdMap);
    }

    private Map<String, Long> handleAttachments(Object id) {
        // Only the first attachment in attachmentpanel is treated as the zip and unpacked. With no
        // attachments the result is an empty map, so runs without a zip get no file ids.
        List<Map<String, Object>> attacheList = AttachmentServiceHelper.getAttachments(AIKM_EVALUATIONBILL, id, "attachmentpanel");
        log.info("获取zip附件，附件文件信息{}", SerializationUtils.toJsonString(attacheList));
        Map<String, Long> fileName2IdMap = new HashMap<>();
        if (attacheList != null && !attacheList.isEmpty()) {
            //解压缩zip
            Map<String, Object> attachMap = attacheList.get(0);
            String fileName = (String) attachMap.get("name");
            String relativeUrl = (String) attachMap.get("relativeUrl");
            fileName2IdMap = loadZipFromFileServer(fileName, relativeUrl);
            log.info("zip附件中文件名与id（上传至gai_file实体中的主键id）映射关系{}", SerializationUtils.toJsonString(fileName2IdMap));
        }
        return fileName2IdMap;
    }

    /**
     * *上传zip附件
     */
    private void uploadZipFile(long id) {
        // A blank cache value means no zip was uploaded, and nothing is saved. Otherwise the
        // cached upload map gets the bill id and entity number and is saved as a temporary
        // attachment of the bill under the panel key attachmentpanel.
        String attachUrl = getPageCache().get("attach");
        if (StringUtils.isNotBlank(attachUrl)) {
            Map<String, Object> attachUrlMap = SerializationUtils.fromJsonString(attachUrl, Map.class);
            attachUrlMap.put("billPkId", id);
            attachUrlMap.put("entityNum", AIKM_EVALUATIONBILL);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(attachUrlMap);
            Map<String, Object> attach = new HashMap<>();
            attach.put("attachmentpanel", list);
            AttachmentServiceHelper.saveTempAttachments(AIKM_EVALUATIONBILL, id, "aikm", attach);
            log.info("上传zip附件至{}，附件信息{}", AIKM_EVALUATIONBILL, SerializationUtils.toJsonString(attach));
        }
    }

    /*
     *加载zip中的附件
     */
    private Map<String, Long> loadZipFromFileServer(String zipFileName, String zipUrl) {
        // Reads the zip entry by entry. Each accepted file becomes a saved gai_file record plus an
        // uploaded file, and its name is mapped to the record id. An IOException is logged, and
        // the map built so far is returned.
        Map<String, Long> map = new HashMap<>();
        try (InputStream inputStream = fileService.getInputStream(zipUrl)) {
            try (ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(inputStream)) {
                ZipArchiveEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextZipEntry()) != null) {
                    // 处理文件夹类型，直接跳过不处理
                    if (zipEntry.isDirectory()) {
                        continue;
                    }
                    // 相对路径
                    String relativePath;
                    //防止中文乱码问题
                    if (zipEntry.getName().contains("?")) {//根据特殊字符进行转换
                        // A "?" in the decoded name is treated as a sign of undecodable
                        // characters, and the raw name bytes are then decoded as GBK.
                        relativePath = new String(zipEntry.getRawName(), "GBK");
                    } else {
                        relativePath = zipEntry.getName();
                    }
                    //跳过__MACOSX目录下的文件
                    if (relativePath.startsWith("__MACOSX")) {
                        continue;
                    }

                    // Entries without a dot in their path are skipped. The suffix is whatever
                    // follows the last dot.
                    int suffixIndex = relativePath.lastIndexOf(".");
                    if (suffixIndex < 0) {
                        continue;
                    }

                    // 文件类型
                    String fileType = relativePath.substring(suffixIndex + 1);
                    if (!fileTypeList.contains(fileType.toLowerCase())) {
                        continue;
                    }
                    //文件名
                    String fileName = getFileNameByRelativePath(relativePath, fileType);
                    // Reading stops at the end of the current zip entry, so the copy holds exactly
                    // that file's bytes. available() then gives its full size, and the zip stream
                    // can move on to the next entry.
                    InputStream copyInputStream = copyInputStream(zipInputStream);
                    RequestContext rc = RequestContext.get();
                    long orgId = rc.getOrgId();
                    DynamicObject attachmentDo = BusinessDataServiceHelper.newDynamicObject("gai_file");
                    // A code-rule number is generated for the new gai_file object before it is
                    // saved.
                    CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(attachmentDo.getDataEntityType().getName(), attachmentDo, null);
                    String number = CodeRuleServiceHelper.getNumber(codeRule, attachmentDo);
                    long fileSize = copyInputStream.available();
                    long id = ID.genLongId();
                    attachmentDo.set("id", id);
                    attachmentDo.set("number", number);
                    attachmentDo.set("name", fileName);
                    attachmentDo.set("enable", "1");
                    attachmentDo.set("filetype", fileType);
                    attachmentDo.set("filesize", fileSize);
                    attachmentDo.set("org", orgId);
                    attachmentDo.set("createorg", orgId);
                    attachmentDo.set("useorg", orgId);
                    attachmentDo.set("ctrlstrategy", "5");
                    attachmentDo.set("creator", UserServiceHelper.getCurrentUser("id"));
                    // masterid is set to the record's own id.
                    attachmentDo.set("masterid", id);

                    // The record is saved before the file upload. A failed upload therefore leaves
                    // a saved gai_file that does not appear in the returned map.
                    SaveServiceHelper.save(new DynamicObject[]{attachmentDo});
                    BaseDataServiceHelper.baseDataAddnewHandler(attachmentDo, orgId);
                    boolean uploadSuccess = upload(attachmentDo, copyInputStream, fileSize, fileName, "");
                    log.info("上传附件{}至gai_file实体， 状态 {}", fileName, uploadSuccess);
                    // The first successful upload of a name wins. For example, "a/x.pdf" and
                    // "b/x.pdf" both map to "x.pdf", and only the first id is kept, although both
                    // are saved and uploaded.
                    if (uploadSuccess && !map.containsKey(fileName)) {
                        map.put(fileName, id);
                    }
                }
            }
        } catch (IOException e) {
            log.error("读取评测集的附件失败：" + e);
        }
        return map;
    }

    private String getFileNameByRelativePath(String relativePath, String fileType) {
        // Strips ".ext", turns both kinds of slash into the platform separator and keeps the last
        // segment. The base name is capped at 195 characters minus the extension length; for "pdf"
        // the cap is 192, giving a name of at most 196 characters.
        String result = relativePath.substring(0, relativePath.length() - fileType.length() - 1);
        result = result.replace("/", File.separator).replace("\\", File.separator);
        //去除文件夹路径
        if (result.contains(File.separator)) {
            result = result.substring(result.lastIndexOf(File.separator) + 1);
        }
        //限制文件名长度
        if (result.length() > 200 - fileType.length() - 5) {
            result = result.substring(0, 200 - fileType.length() - 5);
        }
        return result + '.' + fileType;
    }

    /*
     *将流内容读入内存，返回一个新的输入流
     */
    public static InputStream copyInputStream(InputStream in) {
        // Reads 1024-byte chunks until read returns -1, without closing the source, so a zip
        // stream passed in remains usable. An IOException is rethrown as a RuntimeException, which
        // is not caught by the IOException handler in loadZipFromFileServer.
        byte[] buffer = new byte[1024];
        try {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                int len;
                while ((len = in.read(buffer)) > -1) {
                    baos.write(buffer, 0, len);
                }
                baos.flush();
                return new ByteArrayInputStream(baos.toByteArray());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean upload(DynamicObject attachmentDo, InputStream inputStream, Long size, String fileName, String desc) {
        RequestContext rc = RequestContext.get();
        boolean uploadSuccess = false;
        try {
            // The planned path is tenant/account/yyyyMMdd/record id/file name. The path returned
            // by fs.upload replaces it and is the one registered below.
            String today = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");
            String uploadPath = String.format("%s/%s/%s/%s/%s", rc.getTenantId(), rc.getAccountId(), today, attachmentDo.getPkValue(), fileName);
            FileService fs = FileServiceFactory.getAttachmentFileService();
            FileItem fi = new FileItem(fileName, uploadPath, inputStream);
            uploadPath = fs.upload(fi);
            // A size of 0 or less, for example from an empty entry, is replaced by the size the
            // file service reports. When that size is positive, the record is saved again with it.
            if (size <= 0) {
                size = fs.getFileSize(uploadPath);
                if (size > 0) {
                    attachmentDo.set("filesize", size);
                    SaveServiceHelper.save(new DynamicObject[]{attachmentDo});
                }
            }
            Map<String, Object> uploadFileMap = new HashMap<>();
            uploadFileMap.put("entityNum", attachmentDo.getDynamicObjectType().getName());
            uploadFileMap.put("billPkId", attachmentDo.get("id"));
            //最后修改时间戳
            uploadFileMap.put("lastModified", KDDateUtils.now().getTime());
            uploadFileMap.put("name", fileName);
            uploadFileMap.put("url", uploadPath);
            uploadFileMap.put("size", size);
            uploadFileMap.put("description", desc);
            uploadFileMap.put("status", "success");
            List<Map<String, Object>> attachments = new ArrayList<>();
            attachments.add(uploadFileMap);
            // Registers the uploaded file as an attachment of the gai_file record under the panel
            // key attachmentpanelap. Any exception during the upload or registration is logged,
            // and false is returned.
            AttachmentServiceHelper.upload(attachmentDo.getDynamicObjectType().getName(), attachmentDo.getPkValue(), "attachmentpanelap", attachments);
            uploadSuccess = true;
        } catch (Exception e) {
            log.error("上传失败：" + e);
        }
        return uploadSuccess;
    }

    /*
     *从文件中遍历获取测评数据
     */
    private List<List<RunnerData>> loadRunnerDataFromFile(String url, String name, int questionMaxLength, StringBuilder sbError) {
        try (InputStream inputStream = tempFileCache.getInputStream(url)) {
            Workbook workbook;
            // A name ending in "xls" selects the HSSF reader; every other name, including ".xlsx",
            // is parsed as XSSF.
            if (name.endsWith("xls")) {
                workbook = new HSSFWorkbook(inputStream);
            } else {
                workbook = new XSSFWorkbook(inputStream);
            }
            //获取第一个可见的sheet页
            Sheet sheet = null;
            // Takes the first sheet that is neither hidden nor very hidden. When every sheet is
            // hidden, no data is returned.
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                // 跳过隐藏的Sheet
                if (workbook.isSheetHidden(i) || workbook.isSheetVeryHidden(i)) {
                    continue;
                }
                // 获取可见的第一个Sheet
                sheet = workbook.getSheetAt(i);
                //获取到了就break
                break;
            }
            //没有合适的sheet返回空列表
            if (sheet == null) {
                return Collections.emptyList();
            }
            List<List<RunnerData>> list = new ArrayList<>();
            Map<String, List<RunnerData>> map = new HashMap<>();
            DataFormatter dataFormatter = new DataFormatter();
            // Iteration visits only rows that exist, and row 0 is treated as the header. The
            // layout is chosen per row from getLastCellNum, which is one past the last cell index:
            // 2 means question and answer, 3 adds a leading session id, and 4 adds a trailing
            // attachment name. Rows of any other width are ignored.
            for (Row row : sheet) {
                // 标题行
                if (row.getRowNum() == 0) {
                    continue;
                }
                RunnerData qa = new RunnerData();
                if (row.getLastCellNum() == 2) {
                    String q = dataFormatter.formatCellValue(row.getCell(0));
                    String a = dataFormatter.formatCellValue(row.getCell(1));
                    // Rows with a blank question or answer are skipped silently; only over-long
                    // questions are recorded in sbError.
                    if ((!StringUtils.isBlank(q)) && (!StringUtils.isBlank(a))) {
                        if (q.length() > questionMaxLength) {
                            sbError.append(q);
                            continue;
                        }
                        qa.setQ(q);
                        qa.setExpectA(a);
                        //这种模板用一个会话ID
                        if (list.isEmpty()) {
                            List<RunnerData> qas = new ArrayList<>();
                            list.add(qas);
                        }
                        //单一会话
                        list.get(0).add(qa);
                    }
                    //批量3列
                } else if (row.getLastCellNum() == 3) {
                    String batchId = dataFormatter.formatCellValue(row.getCell(0));
                    if (StringUtils.isEmpty(batchId)) {
                        batchId = "";
                    }
                    String q = dataFormatter.formatCellValue(row.getCell(1));
                    String a = dataFormatter.formatCellValue(row.getCell(2));
                    if ((!StringUtils.isBlank(q)) && (!StringUtils.isBlank(a))) {
                        if (q.length() > questionMaxLength) {
                            sbError.append(q);
                            continue;
                        }
                        qa.setBatchId(batchId);
                        qa.setQ(q);
                        qa.setExpectA(a);
                        // Rows are grouped by session id, and an empty id forms its own group.
                        // Within a group, rows keep their sheet order.
                        List<RunnerData> listBatch = map.get(batchId);
                        if (listBatch == null) {
                            listBatch = new ArrayList<>();
                            map.put(batchId, listBatch);
                        }
                        listBatch.add(qa);
                    }
                    //批量4列
                } else if (row.getLastCellNum() == 4) {
                    String batchId = dataFormatter.formatCellValue(row.getCell(0));
                    if (StringUtils.isEmpty(batchId)) {
                        batchId = "";
                    }
                    String q = dataFormatter.formatCellValue(row.getCell(1));
                    String a = dataFormatter.formatCellValue(row.getCell(2));
                    //附件名称
                    String attach = dataFormatter.formatCellValue(row.getCell(3));
                    if ((!StringUtils.isBlank(q)) && (!StringUtils.isBlank(a))) {
                        if (q.length() > questionMaxLength) {
                            sbError.append(q);
                            continue;
                        }
                        qa.setBatchId(batchId);
                        qa.setQ(q);
                        qa.setExpectA(a);
                        qa.setAttacheName(attach);
                        List<RunnerData> listBatch = map.get(batchId);
                        if (listBatch == null) {
                            listBatch = new ArrayList<>();
                            map.put(batchId, listBatch);
                        }
                        listBatch.add(qa);
                    }
                }
            }
            workbook.close();
            // Batch groups follow HashMap order, so the sheet order of different session ids is
            // not kept.
            list.addAll(map.values());
            if (list.isEmpty()) {
                return Collections.emptyList();
            }
            //缓存评测数据，覆盖之前的
            getView().getPageCache().put("qalist", SerializationUtils.toJsonString(list));
            return list;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /*
     * closedCallBack
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // For the task-closed action the list is refreshed first. The result is shown only when
        // the return data is a map that holds taskinfo and the decoded TaskInfo reports that the
        // task has ended.
        if (evt.getActionId().equals(TASKCLOSED)) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                if (!returnDataMap.containsKey(TASKINFO)) {
                    return;
                }
                String taskInfoStr = (String) returnDataMap.get(TASKINFO);
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (!taskInfo.isTaskEnd()) {
                    return;
                }
                BatchRunnerUtil.showEvaluationResult(this.getView(), taskInfo);
            }
        } else if (evt.getActionId().equals(PROMPT_TEMPLATE)) {
            // For the prompt editor, the returned JSON string is parsed and its prompttemplate
            // value is written into the form model. A null return, for example from a dialog
            // closed without saving, leaves the template unchanged.
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                Map<String, Object> map = SerializationUtils.fromJsonString((String) returnData, Map.class);
                String promptTemplate = map.get(PROMPT_TEMPLATE).toString();
                getModel().setValue(PROMPT_TEMPLATE, promptTemplate);
            }
        }
    }
}
