/*
 * Lets a user open a trace page for any row of the evaluation bill's entry grid, then writes the
 * bug type and description that page returns back onto that row. The row index travels in the
 * close callback's action id as "bugtype:<row>", so closedCallBack knows which row to update when
 * several trace pages are open. After setting both fields it saves the whole bill.
 */
package kd.bos.gptas.qa.batchrun;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 评测单详情：点击评测行打开排查页面，排查页面返回的问题类型保存到该行
 */
public class KMEvaluationBillDetailPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String ENTRYENTITY = "entryentity";
    private static final String BUGTYPE = "bugtype";
    private static final String BUGDESC = "bugdesc";

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The grid's clicked row number is used directly as an index into the model's entry
        // collection, so the two must list rows in the same order.
        DynamicObject entryRow = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY).get(evt.getRow());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("aikm_evaluationtrace");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("entryid", entryRow.getPkValue());
        // 行号随回调标识带回，同时打开多个排查页面时各自写回自己的行
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BUGTYPE + ":" + evt.getRow()));
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Callbacks from other child forms, and a trace page closed without returned data, change
        // nothing.
        if (!evt.getActionId().startsWith(BUGTYPE + ":") || evt.getReturnData() == null) {
            return;
        }
        Map<String, Object> map = SerializationUtils.fromJsonString((String) evt.getReturnData(), Map.class);
        // For example, the action id "bugtype:3" has its text after the colon parsed to row 3.
        int row = Integer.parseInt(evt.getActionId().substring(BUGTYPE.length() + 1));
        getModel().setValue(BUGTYPE, map.get(BUGTYPE), row);
        getModel().setValue(BUGDESC, map.get(BUGDESC), row);
        // The bill is saved at once, so the returned bug type persists without a separate save by
        // the user.
        SaveServiceHelper.save(new DynamicObject[]{getModel().getDataEntity(true)});
    }
}
