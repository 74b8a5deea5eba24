// Stand-in of the host platform: data model over one DynamicObject; entry fields go to the entry's focused row.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

public class DataModel implements IDataModel {
    private final String entityName;
    private DynamicObject data;
    private final Map<String, Integer> focusedRows = new ConcurrentHashMap<>();

    public DataModel(String entityName, DynamicObject data) {
        this.entityName = entityName;
        this.data = data;
    }

    public synchronized DynamicObject getDataEntity() {
        if (data == null) {
            data = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        }
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    private String entryOf(String name) {
        return getDataEntity().getDynamicObjectType().entryOf(name);
    }

    private DynamicObject entryRow(String entry, int row) {
        DynamicObjectCollection rows = getDataEntity().getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryCurrentRowIndex(String entryName) {
        Integer row = focusedRows.get(entryName);
        return row == null ? 0 : row;
    }

    public void setEntryCurrentRowIndex(String entryName, int row) {
        focusedRows.put(entryName, row);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, focusedRowOf(name));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return getDataEntity().get(name);
        }
        DynamicObject r = entryRow(entry, row);
        return r == null ? null : r.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, focusedRowOf(name));
    }

    private int focusedRowOf(String name) {
        String entry = entryOf(name);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            getDataEntity().set(name, value);
            return;
        }
        DynamicObject r = entryRow(entry, row);
        if (r == null) {
            throw new IndexOutOfBoundsException(entry + " has no row " + row);
        }
        r.set(name, value);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = getDataEntity().getDynamicObjectCollection(entryName);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryName) {
        getDataEntity().getDynamicObjectCollection(entryName).clear();
        focusedRows.remove(entryName);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getDataEntity().getDynamicObjectCollection(entryName).size();
    }
}
