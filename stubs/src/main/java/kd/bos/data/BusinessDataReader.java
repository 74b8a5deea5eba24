// Stand-in of the host platform: reads one row of the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.loadSingle(type.getName(), pk);
    }
}
