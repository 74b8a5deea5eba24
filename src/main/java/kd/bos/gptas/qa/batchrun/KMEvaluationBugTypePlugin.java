/*
 * Form for picking a bug type. It starts from the bugtype and bugdesc custom params it was opened
 * with. On btnok it sends the current values to the parent page as a JSON map under those same two
 * keys, then closes itself.
 */
package kd.bos.gptas.qa.batchrun;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择问题类型，确定后把类型和描述返回给排查页面
 */
public class KMEvaluationBugTypePlugin extends AbstractFormPlugin {
    private static final String BUGTYPE = "bugtype";
    private static final String BUGDESC = "bugdesc";
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue(BUGTYPE, getView().getFormShowParameter().getCustomParam(BUGTYPE));
        getModel().setValue(BUGDESC, getView().getFormShowParameter().getCustomParam(BUGDESC));
    }

    @Override
    public void click(EventObject evt) {
        Map<String, Object> map = new HashMap<>();
        map.put(BUGTYPE, getModel().getValue(BUGTYPE));
        map.put(BUGDESC, getModel().getValue(BUGDESC));
        getView().returnDataToParent(SerializationUtils.toJsonString(map));
        getView().close();
    }
}
