// Stand-in of the host platform: a form view; runs the plug-in life cycle and records what it shows.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;

/**
 * User side (what the example and the tests call, acting as the user):
 * <pre>
 * FormView.open(formId) / FormView.open(FormShowParameter)   open a form (no parent)
 * setValue(field, value)                                      type a value
 * upload(panelKey, fileName, bytes) -> file map; removeFile(panelKey, fileName)
 * pressF7(field) -> rows offered; pickF7(field, pk)
 * doOperation(key); answerConfirm(MessageBoxResult)
 * selectListRow(listKey, pk); clickHyperLink(listKey, field, pk)
 * clickButton(key); clickToolbarItem(toolbarKey, itemKey); clickEntryRow(gridKey, row)
 * close()
 * </pre>
 * Records: getNotifications(kind), getConfirmations(), getShownForms(formId), getOpenedUrls(),
 * getVisible(key), getControlMetadata(key), getReturnData(), isClosed(), getControl(key).
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> OPEN_VIEWS = new ConcurrentHashMap<>();

    private final FormShowParameter showParameter;
    private final FormView parent;
    private final Map<String, Object> description;
    private final DataModel model;
    private final boolean newData;
    private final PageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new ConcurrentHashMap<>();
    private final List<String[]> notifications = new CopyOnWriteArrayList<>();
    private final List<Confirmation> confirmations = new CopyOnWriteArrayList<>();
    private final List<FormView> shownForms = new CopyOnWriteArrayList<>();
    private final List<String> openedUrls = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> visible = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new ConcurrentHashMap<>();
    private final Map<String, List<DynamicObject>> f7Rows = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile Object returnData;

    /** A shown confirmation. */
    public static class Confirmation {
        public final String text;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;

        Confirmation(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.text = text;
            this.options = options;
            this.listener = listener;
        }
    }

    @SuppressWarnings("unchecked")
    protected FormView(FormShowParameter showParameter, FormView parent) {
        this.showParameter = showParameter;
        this.parent = parent;
        this.description = EntityMetadataCache.getDescription(showParameter.getFormId());
        String entity = showParameter.getFormId();
        if (description != null && description.get("entity") != null) {
            entity = (String) description.get("entity");
        }
        DynamicObject data = null;
        if (showParameter instanceof BillShowParameter && ((BillShowParameter) showParameter).getPkId() != null) {
            data = DataStore.loadSingle(entity, ((BillShowParameter) showParameter).getPkId());
        }
        this.newData = data == null;
        this.model = new DataModel(entity, data);
    }

    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    public static FormView open(FormShowParameter parameter) {
        return open(new FormView(parameter, null));
    }

    /** Runs the open life cycle of a view and records it among its parent's shown forms. */
    @SuppressWarnings("unchecked")
    protected static <V extends FormView> V open(V opened) {
        FormView view = opened;
        OPEN_VIEWS.put(view.getPageId(), view);
        if (view.parent != null) {
            view.parent.shownForms.add(view);
        }
        if (view.description == null) {
            return opened;
        }
        List<String> classes = (List<String>) view.description.get("plugins");
        if (classes != null) {
            for (String name : classes) {
                try {
                    AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                    plugin.setView(view);
                    view.plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create plug-in " + name, e);
                }
            }
        }
        view.model.getDataEntity();
        for (AbstractFormPlugin p : view.plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.registerListener(new EventObject(view));
        }
        if (view.newData) {
            for (AbstractFormPlugin p : view.plugins) {
                p.afterCreateNewData(new EventObject(view));
            }
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.beforeBindData(new EventObject(view));
        }
        for (String key : view.controlDescriptions().keySet()) {
            Control c = view.getControl(key);
            if (c instanceof BillList) {
                ((BillList) c).refresh();
            }
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.afterBindData(new EventObject(view));
        }
        return opened;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> controlDescriptions() {
        Object c = description == null ? null : description.get("controls");
        return c instanceof Map ? (Map<String, Object>) c : Collections.<String, Object>emptyMap();
    }

    @SuppressWarnings("unchecked")
    private Control createControl(String key) {
        Object d = controlDescriptions().get(key);
        Map<String, Object> settings = d instanceof Map ? (Map<String, Object>) d : Collections.<String, Object>emptyMap();
        String type = d instanceof String ? (String) d : (String) settings.get("type");
        switch (type == null ? "" : type) {
            case "billlist":
                return new BillList(key, settings);
            case "attachmentpanel":
                return new AttachmentPanel(key, settings);
            case "basedata":
                return new BasedataEdit(key, settings);
            case "combo":
                return new ComboEdit(key, settings);
            case "entrygrid":
                return new EntryGrid(key, settings);
            case "cardentry":
                return new CardEntry(key, settings);
            case "markdown":
                return new Markdown(key, settings);
            case "button":
                return new Button(key, settings);
            default:
                return new Control(key, settings);
        }
    }

    // ---- IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public FormView getParentView() {
        return parent;
    }

    public String getPageId() {
        return showParameter.getPageId();
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public void showErrorNotification(String text) {
        notifications.add(new String[]{"error", text});
    }

    @Override
    public void showTipNotification(String text) {
        notifications.add(new String[]{"tip", text});
    }

    /** Opens the form as a child of this view; a page id already open activates that view instead. */
    @Override
    public void showForm(FormShowParameter parameter) {
        FormView existing = OPEN_VIEWS.get(parameter.getPageId());
        if (existing != null && !existing.isClosed()) {
            return;
        }
        open(new FormView(parameter, this));
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // The type argument is ignored and nothing is shown here. The confirmation is only
        // recorded, and its listener hears nothing until answerConfirm runs, whereas the platform
        // puts the dialog before the user.
        confirmations.add(new Confirmation(text, options, listener));
    }

    @Override
    public void openUrl(String url) {
        // The url is only recorded in this stub, while the platform opens it for the user.
        openedUrls.add(url);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        controlMetadata.put(key, config);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the view: beforeClosed, the parent plug-in's closedCallBack (if any), pageRelease. */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(new BeforeClosedEvent(this));
        }
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
        for (AbstractFormPlugin p : plugins) {
            p.pageRelease(new EventObject(this));
        }
        OPEN_VIEWS.remove(getPageId(), this);
    }

    // ---- user side

    public void setValue(String name, Object value) {
        model.setValue(name, value);
    }

    /** Uploads a file to an attachment panel; returns its url map (name, url, type, size, uid). */
    public Map<String, Object> upload(String panelKey, String fileName, byte[] data) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, data, 7200);
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", fileName);
        file.put("url", url);
        file.put("type", contentType(fileName));
        file.put("size", data.length);
        file.put("uid", "rc-upload-" + UUID.randomUUID());
        this.<AttachmentPanel>getControl(panelKey).fireUpload(file);
        return file;
    }

    private static String contentType(String fileName) {
        String name = fileName.toLowerCase();
        if (name.endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (name.endsWith(".xls")) {
            return "application/vnd.ms-excel";
        } else if (name.endsWith(".zip")) {
            return "application/x-zip-compressed";
        }
        return "application/octet-stream";
    }

    /** Removes the file of that name from an attachment panel (UploadListener.remove). */
    public void removeFile(String panelKey, String fileName) {
        AttachmentPanel panel = getControl(panelKey);
        for (Map<String, Object> f : panel.getFiles()) {
            if (fileName.equals(f.get("name"))) {
                panel.remove(f);
                return;
            }
        }
        throw new IllegalArgumentException(panelKey + " holds no file " + fileName);
    }

    /** Presses F7 on a basedata field; returns the rows the list offers. */
    public List<DynamicObject> pressF7(String field) {
        String ref = model.getDataEntity().getDynamicObjectType().getRefs().get(field);
        ListShowParameter p = new ListShowParameter();
        p.setFormId(ref);
        this.<BasedataEdit>getControl(field).fireBeforeF7Select(new BeforeF7SelectEvent(getControl(field), p));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : DataStore.query(ref)) {
            if (!p.isShowApproved() || "C".equals(row.getString("status"))) {
                rows.add(row);
            }
        }
        f7Rows.put(field, rows);
        return rows;
    }

    /** Picks the row with that pk from the list last shown by pressF7. */
    public void pickF7(String field, Object pk) {
        List<DynamicObject> rows = f7Rows.get(field);
        if (rows != null) {
            for (DynamicObject row : rows) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                    model.setValue(field, row.getPkValue());
                    return;
                }
            }
        }
        throw new IllegalArgumentException("the F7 list of " + field + " offers no row " + pk);
    }

    public void doOperation(String operateKey) {
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate(operateKey)));
        }
    }

    /** Answers the latest confirmation. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirmations.isEmpty()) {
            throw new IllegalStateException("no confirmation shown");
        }
        ConfirmCallBackListener l = confirmations.get(confirmations.size() - 1).listener;
        l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), result));
    }

    public void selectListRow(String listKey, Object pk) {
        this.<BillList>getControl(listKey).select(pk);
    }

    public void clickHyperLink(String listKey, String fieldName, Object pk) {
        this.<BillList>getControl(listKey).fireHyperLinkClick(fieldName, pk);
    }

    public void clickButton(String key) {
        this.<Button>getControl(key).fireClick();
    }

    public void clickToolbarItem(String toolbarKey, String itemKey) {
        getControl(toolbarKey).fireItemClick(itemKey);
    }

    /** Clicks a grid row: the row becomes the entry's focused row, then the row-click listeners run. */
    public void clickEntryRow(String gridKey, int row) {
        model.setEntryCurrentRowIndex(gridKey, row);
        this.<EntryGrid>getControl(gridKey).fireRowClick(row);
    }

    // ---- records

    /** Texts of the notifications of a kind: "error" or "tip" (null: all). */
    public List<String> getNotifications(String kind) {
        List<String> texts = new ArrayList<>();
        for (String[] n : notifications) {
            if (kind == null || kind.equals(n[0])) {
                texts.add(n[1]);
            }
        }
        return texts;
    }

    public List<Confirmation> getConfirmations() {
        return new ArrayList<>(confirmations);
    }

    public List<FormView> getShownForms() {
        return new ArrayList<>(shownForms);
    }

    public List<FormView> getShownForms(String formId) {
        List<FormView> views = new ArrayList<>();
        for (FormView v : shownForms) {
            if (formId.equals(v.getFormId())) {
                views.add(v);
            }
        }
        return views;
    }

    public List<String> getOpenedUrls() {
        return new ArrayList<>(openedUrls);
    }

    /** The visibility last set for a key, or null when never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed.get();
    }

    public List<AbstractFormPlugin> getPlugins() {
        return new ArrayList<>(plugins);
    }
}
