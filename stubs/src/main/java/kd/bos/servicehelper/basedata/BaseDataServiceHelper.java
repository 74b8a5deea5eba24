// Stand-in of the host platform: basedata bookkeeping after a new row (nothing to do here).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {
    public static void baseDataAddnewHandler(DynamicObject obj, long orgId) {
    }
}
