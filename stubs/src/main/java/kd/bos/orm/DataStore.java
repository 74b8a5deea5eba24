// Stand-in of the host platform: the in-memory database. Saves merge only the properties set since
// load, so concurrent savers of different rows of one bill lose nothing. Seed rows come from
// seed/<entity>.json the first time an entity is used.
package kd.bos.orm;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();

    private static synchronized Map<Long, DynamicObject> table(String entity) {
        Map<Long, DynamicObject> table = tables.get(entity);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(entity, table);
            try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream("seed/" + entity + ".json")) {
                if (in != null) {
                    String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    for (Object row : SerializationUtils.fromJsonStringToList(json, Map.class)) {
                        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) row).entrySet()) {
                            obj.set((String) e.getKey(), e.getValue());
                        }
                        save(new DynamicObject[]{obj});
                    }
                }
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        return table;
    }

    public static Long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk == null || pk.toString().isEmpty() ? null : Long.valueOf(pk.toString());
    }

    public static synchronized DynamicObject[] load(String entity, Object[] pks) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject stored = table(entity).get(toId(pk));
            if (stored != null) {
                list.add(stored.copy());
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, Object pk) {
        DynamicObject[] objs = load(entity, new Object[]{pk});
        return objs.length == 0 ? null : objs[0];
    }

    public static synchronized Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Map<Long, DynamicObject> table = table(obj.getDynamicObjectType().getName());
            Long id = toId(obj.getPkValue());
            if (id == null || id == 0L) {
                id = ID.genLongId();
                obj.putValue("id", id);
            }
            DynamicObject stored = table.get(id);
            if (stored == null) {
                assignRowIds(obj);
                table.put(id, obj.copy());
            } else {
                merge(obj, stored);
            }
            clearChanges(obj);
        }
        return objs;
    }

    private static void assignRowIds(DynamicObject obj) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (toId(row.getPkValue()) == null || toId(row.getPkValue()) == 0L) {
                        row.putValue("id", ID.genLongId());
                    }
                }
            }
        }
    }

    private static void merge(DynamicObject from, DynamicObject to) {
        for (String name : from.getChangedProperties()) {
            if (!(from.getValues().get(name) instanceof DynamicObjectCollection)) {
                to.putValue(name, from.getValues().get(name));
            }
        }
        for (Map.Entry<String, Object> e : from.getValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection storedRows = to.getDynamicObjectCollection(e.getKey());
            for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                DynamicObject storedRow = null;
                Long rowId = toId(row.getPkValue());
                for (DynamicObject candidate : storedRows) {
                    if (rowId != null && rowId.equals(toId(candidate.getPkValue()))) {
                        storedRow = candidate;
                    }
                }
                if (storedRow == null) {
                    if (rowId == null || rowId == 0L) {
                        row.putValue("id", ID.genLongId());
                    }
                    storedRows.add(row.copy());
                } else {
                    merge(row, storedRow);
                }
            }
        }
    }

    private static void clearChanges(DynamicObject obj) {
        obj.getChangedProperties().clear();
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearChanges(row);
                }
            }
        }
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            if (matches(stored, filters)) {
                list.add(stored.copy());
            }
        }
        return list;
    }

    private static boolean matches(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        int count = 0;
        for (Iterator<DynamicObject> it = table(entity).values().iterator(); it.hasNext(); ) {
            if (matches(it.next(), filters)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    public static synchronized int delete(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (table(entity).remove(toId(pk)) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Equality of stored and filter values: numbers by value, anything else by its text.
     */
    public static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (a == null || b == null) {
            return a == b;
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        } catch (NumberFormatException e) {
            return a.toString().equals(b.toString());
        }
    }
}
