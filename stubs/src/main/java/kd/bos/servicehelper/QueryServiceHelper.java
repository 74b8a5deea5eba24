// Stand-in of the host platform: queries over the in-memory store. A field or filter naming
// <entry>.x gives one row per entry row; <basedata>.x follows the reference.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            fields.add(field.trim());
        }
        List<String> names = new ArrayList<>(fields);
        if (filters != null) {
            for (QFilter filter : filters) {
                names.addAll(filter.getProperties());
            }
        }
        // The order clause is read as one field path in this stub, so a comma list or an
        // "asc"/"desc" suffix is not parsed, while the host platform's queries accept several
        // order fields, each with its own direction.
        String orderBy = orderBys == null ? "" : orderBys.trim();
        names.add(orderBy);
        String entry = null;
        for (String name : names) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.getEntries().containsKey(name.substring(0, dot))) {
                entry = name.substring(0, dot);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject header : DataStore.query(entityName)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : header.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                String entryName = entry;
                Function<String, Object> values = path -> value(header, entryName, entryRow, path);
                if (filters != null && !java.util.Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(values))) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (String field : fields) {
                    row.put(field, values.apply(field));
                }
                row.put("\0order", orderBy.isEmpty() ? null : values.apply(orderBy));
                rows.add(row);
            }
        }
        if (!orderBy.isEmpty()) {
            rows.sort(Comparator.comparing(row -> (Comparable) row.get("\0order"), Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return new ListDataSet(rows.iterator());
    }

    private static Object value(DynamicObject header, String entry, DynamicObject entryRow, String path) {
        Object v = header;
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            if (i == 0 && names[0].equals(entry)) {
                v = entryRow;
            } else {
                v = v instanceof DynamicObject ? ((DynamicObject) v).get(names[i]) : null;
            }
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static class ListDataSet implements DataSet {
        private final Iterator<Map<String, Object>> rows;

        ListDataSet(Iterator<Map<String, Object>> rows) {
            this.rows = rows;
        }

        @Override
        public boolean hasNext() {
            return rows.hasNext();
        }

        @Override
        public Row next() {
            Map<String, Object> values = rows.next();
            return new Row() {
                @Override
                public Object get(String field) {
                    return values.get(field);
                }

                @Override
                public String getString(String field) {
                    Object v = values.get(field);
                    return v == null ? null : v.toString();
                }
            };
        }

        @Override
        public void close() {
        }
    }
}
