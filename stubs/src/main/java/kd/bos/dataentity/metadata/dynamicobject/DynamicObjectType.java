// Stand-in of the host platform: an entity's fields as its description gives them.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, String> refs = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getRefs() {
        return refs;
    }

    public Map<String, Object> getDefaults() {
        return defaults;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    public String entryOf(String field) {
        for (Map.Entry<String, DynamicObjectType> entry : entries.entrySet()) {
            DynamicObjectType rowType = entry.getValue();
            if (rowType.getDefaults().containsKey(field) || rowType.getRefs().containsKey(field)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
