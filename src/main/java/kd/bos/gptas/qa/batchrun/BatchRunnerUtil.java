/*
 * Static helpers for the batch evaluation forms. They build the language model combo from gai_llm,
 * write rows to an in-memory xlsx, cut text to a length, and open an evaluation bill from a
 * background task's data. They also pull nodeName and promptType out of metadata JSON text by
 * regex, and point the gptas-default scoring prompt at a chosen model. The methods share no
 * mutable state; the class holds only the compiled patterns and constant ids.
 */
package kd.bos.gptas.qa.batchrun;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 批量评测工具方法
 */
public class BatchRunnerUtil {
    private static final Pattern NodeName_Pattern = Pattern.compile("\"nodeName\":\"([^\"]*)\"");
    /**
     * The digit group is optional, so a null or quoted promptType still matches but leaves group 1
     * null, which find turns into an empty string. For example "promptType":-2 gives "-2", while
     * "promptType": 3 gives "" because of the space after the colon.
     */
    private static final Pattern PromptType_Pattern = Pattern.compile("\"promptType\":(-?\\d+)?");
    private static final String DEFAULT_PROMPT = "gptas-default";
    private static final String AIKM_EVALUATIONBILL_DETAIL = "aikm_evalbilldetaillayout";

    /**
     * 大模型下拉项：标题为名称，值为id
     */
    public static List<ComboItem> createLlmComboItem() {
        List<ComboItem> comboItems = new ArrayList<>();
        // A null filter and an empty order-by read every gai_llm row, in whatever order the query
        // returns them.
        try (DataSet rows = QueryServiceHelper.queryDataSet("BatchRunnerUtil", "gai_llm", "id,name", null, "")) {
            for (Row row : rows) {
                // The caption is the model name and the value is its id as a string, so a stored
                // combo value must be compared in string form.
                comboItems.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
            }
        }
        return comboItems;
    }

    /**
     * 生成xlsx文件内容
     */
    public static byte[] writeFile(Object[] headers, Object[][] data) {
        // Both resources are closed when the block ends, so the byte array has to be taken inside
        // it.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            org.apache.poi.ss.usermodel.Row headerRow = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                headerRow.createCell(i).setCellValue(String.valueOf(headers[i]));
            }
            for (int r = 0; r < data.length; r++) {
                // Row 0 holds the headers, so data row r goes to sheet row r + 1.
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r + 1);
                for (int i = 0; i < data[r].length; i++) {
                    // Every cell, numbers included, is written as text, and a null value becomes
                    // an empty cell.
                    row.createCell(i).setCellValue(data[r][i] == null ? "" : String.valueOf(data[r][i]));
                }
            }
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 截取左边length个字符
     */
    public static String leftSubstr(String str, int length) {
        // A null string is returned unchanged. For example, leftSubstr("abcdef", 4) gives "abcd"
        // and leftSubstr("ab", 4) gives "ab". A negative length would make substring throw.
        if (str == null || str.length() <= length) {
            return str;
        }
        return str.substring(0, length);
    }

    /**
     * 打开评测结果，单据id来自任务的自定义数据
     */
    public static void showEvaluationResult(IFormView view, TaskInfo taskInfo) {
        Map<String, Object> customData = taskInfo.getData();
        // A task with no data or a blank id opens nothing. An id that is not numeric makes
        // parseLong throw.
        if (customData == null || StringUtils.isBlank(customData.get("id"))) {
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(Long.parseLong(customData.get("id").toString()));
        billShowParameter.setFormId(AIKM_EVALUATIONBILL_DETAIL);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(billShowParameter);
    }

    public static String getNodeName(String metadata) {
        return find(NodeName_Pattern, metadata);
    }

    public static String getPromptType(String metadata) {
        return find(PromptType_Pattern, metadata);
    }

    /**
     * Returns group 1 of the first match only. Null metadata, no match or an empty optional group
     * all give an empty string.
     */
    private static String find(Pattern pattern, String metadata) {
        if (metadata == null) {
            return "";
        }
        Matcher matcher = pattern.matcher(metadata);
        if (matcher.find() && matcher.group(1) != null) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * 设置评分提示词gptas-default的大模型，空串时恢复默认大模型
     */
    public static void updatePrompt(String llmId) {
        DynamicObject prompt = BusinessDataServiceHelper.loadSingle("gai_prompt", new QFilter[]{new QFilter("number", "=", DEFAULT_PROMPT)});
        if (prompt == null) {
            return;
        }
        // A blank id restores the value held in defaultllm_id. Any other id must parse as a long
        // or valueOf throws.
        prompt.set("llm_id", StringUtils.isBlank(llmId) ? prompt.get("defaultllm_id") : Long.valueOf(llmId));
        SaveServiceHelper.save(new DynamicObject[]{prompt});
    }
}
