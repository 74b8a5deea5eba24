// Stand-in of the host platform: new and loaded data rows of the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return DataStore.load(type.getName(), pkArray);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        java.util.List<DynamicObject> rows = DataStore.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
