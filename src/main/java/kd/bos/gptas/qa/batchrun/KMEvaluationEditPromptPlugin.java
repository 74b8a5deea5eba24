/*
 * Prompt editing dialog. It shows the promptTemplate custom param and, on btnok, returns the
 * edited text to the parent as JSON under the key prompttemplate, then closes.
 */
package kd.bos.gptas.qa.batchrun;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 编辑评分提示词，确定后把提示词返回给批量评测页面
 */
public class KMEvaluationEditPromptPlugin extends AbstractFormPlugin {
    private static final String PROMPT_TEMPLATE = "prompttemplate";
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The incoming param key is camel case promptTemplate, while the field and the returned
        // key are lower case prompttemplate.
        getModel().setValue(PROMPT_TEMPLATE, getView().getFormShowParameter().getCustomParam("promptTemplate"));
    }

    @Override
    public void click(EventObject evt) {
        Map<String, Object> map = new HashMap<>();
        map.put(PROMPT_TEMPLATE, getModel().getValue(PROMPT_TEMPLATE));
        getView().returnDataToParent(SerializationUtils.toJsonString(map));
        getView().close();
    }
}
