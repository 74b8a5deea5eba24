// Stand-in of the host platform: a filter of "=" and "in" conditions joined by "and".
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public List<String> getProperties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        for (QFilter filter : ands) {
            list.addAll(filter.getProperties());
        }
        return list;
    }

    public boolean test(DynamicObject row) {
        return test(path -> {
            Object v = row;
            for (String name : path.split("\\.")) {
                v = v instanceof DynamicObject ? ((DynamicObject) v).get(name) : null;
            }
            return v;
        });
    }

    public boolean test(Function<String, Object> values) {
        Object actual = values.apply(property);
        boolean ok;
        if ("in".equalsIgnoreCase(cp.trim())) {
            Collection<?> options = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            ok = options.stream().anyMatch(option -> DataStore.sameValue(actual, option));
        } else if ("=".equals(cp.trim())) {
            ok = DataStore.sameValue(actual, value);
        } else {
            // Only "=" and "in" are handled in this stub, and any other operator throws
            // UnsupportedOperationException, whereas the host platform's QFilter also accepts
            // comparisons such as ">" and "like".
            throw new UnsupportedOperationException("QFilter stand-in supports = and in, not " + cp);
        }
        for (QFilter filter : ands) {
            ok = ok && filter.test(values);
        }
        return ok;
    }
}
