// Stand-in of the host platform: a list of bills; refresh() binds it (before-bind listeners, the data
// provider, package-data events of the operation column) and keeps the bound rows and items readable.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.CreateListDataProviderListener;
import kd.bos.form.events.HyperClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mvc.list.ListDataProvider;

public class BillList extends Control {
    private final List<BeforeBindDataListener> beforeBindDataListeners = new CopyOnWriteArrayList<>();
    private final List<HyperClickListener> hyperClickListeners = new CopyOnWriteArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new CopyOnWriteArrayList<>();
    private final List<CreateListDataProviderListener> createProviderListeners = new CopyOnWriteArrayList<>();
    private final ListOperationColumnDesc operationColumn = new ListOperationColumnDesc("operationcolumn");
    private volatile List<DynamicObject> rows = Collections.emptyList();
    private volatile List<List<OperationColItem>> rowItems = Collections.emptyList();
    private volatile ListSelectedRow selectedRow;

    public BillList(String key, Map<String, Object> settings) {
        super(key, settings);
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createProviderListeners.add(listener);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRow;
    }

    public void clearSelection() {
        selectedRow = null;
    }

    public synchronized void refresh() {
        for (BeforeBindDataListener l : beforeBindDataListeners) {
            l.beforeBindData(new BeforeBindDataEvent(this));
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this, new ListDataProvider());
        for (CreateListDataProviderListener l : createProviderListeners) {
            l.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider();
        provider.setEntityId((String) getSettings().get("entity"));
        List<DynamicObject> bound = new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
        List<List<OperationColItem>> items = new ArrayList<>();
        for (DynamicObject row : bound) {
            List<OperationColItem> rowOps = newOperationItems();
            PackageDataEvent evt = new PackageDataEvent(operationColumn, row, rowOps);
            for (PackageDataListener l : packageDataListeners) {
                l.packageData(evt);
            }
            items.add(rowOps);
        }
        rows = bound;
        rowItems = items;
    }

    @SuppressWarnings("unchecked")
    private List<OperationColItem> newOperationItems() {
        List<OperationColItem> items = new ArrayList<>();
        Object ops = getSettings().get("operations");
        if (ops instanceof List) {
            for (Map<String, Object> op : (List<Map<String, Object>>) ops) {
                items.add(new OperationColItem((String) op.get("key"), Boolean.TRUE.equals(op.get("visible"))));
            }
        }
        return items;
    }

    /** The rows bound by the last refresh. */
    public List<DynamicObject> getBoundRows() {
        return rows;
    }

    /** The operation-column items of the bound row with that pk (null when not bound). */
    public List<OperationColItem> getOperationItems(Object pk) {
        int i = indexOf(pk);
        return i < 0 ? null : rowItems.get(i);
    }

    private int indexOf(Object pk) {
        List<DynamicObject> bound = rows;
        for (int i = 0; i < bound.size(); i++) {
            if (String.valueOf(bound.get(i).getPkValue()).equals(String.valueOf(pk))) {
                return i;
            }
        }
        return -1;
    }

    /** User side: selects the bound row with that pk. */
    public void select(Object pk) {
        int i = indexOf(pk);
        if (i < 0) {
            throw new IllegalArgumentException("list " + getKey() + " shows no row " + pk);
        }
        selectedRow = new ListSelectedRow(rows.get(i).getPkValue());
    }

    /** User side: clicks the hyperlink of a field on the row with that pk (the row becomes selected). */
    public void fireHyperLinkClick(String fieldName, Object pk) {
        select(pk);
        for (HyperClickListener l : hyperClickListeners) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName));
        }
    }
}
