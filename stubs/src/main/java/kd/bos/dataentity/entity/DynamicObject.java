// Stand-in of the host platform: a data row as a property map that records what was set since load.
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        if (name.endsWith("_id") && type.getRefs().containsKey(name.substring(0, name.length() - 3))) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (type.getEntries().containsKey(name)) {
            return getDynamicObjectCollection(name);
        }
        return type.getDefaults().get(name);
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && type.getRefs().containsKey(name.substring(0, name.length() - 3))) {
            name = name.substring(0, name.length() - 3);
        }
        String refEntity = type.getRefs().get(name);
        if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.loadSingle(refEntity, value);
        }
        if ("id".equals(name) && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        values.put(name, value);
        changed.add(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null || v.toString().isEmpty() ? 0L : (long) Double.parseDouble(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(type.getEntries().containsKey(name) ? type.getEntries().get(name) : new DynamicObjectType(name));
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /**
     * Deep copy: entry rows are copied, basedata rows are shared snapshots.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public Set<String> getChangedProperties() {
        return changed;
    }

    public void putValue(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
