// Stand-in of the host platform: gives a list its rows (copies of the list entity's stored rows).
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

public class ListDataProvider {
    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = DataStore.query(entityId);
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId));
        int end = limit <= 0 ? all.size() : (int) Math.min(all.size(), (long) start + limit);
        for (int i = Math.max(start, 0); i < end; i++) {
            rows.add(all.get(i));
        }
        return rows;
    }
}
