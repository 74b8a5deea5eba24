// Stand-in of the host platform: writes one gai_log row (session, trace id) with its steps in order.
package kd.bos.gai;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

public class GaiLog {
    /** Each step is {steptype, nodeName, input JSON, output JSON}. */
    public static void save(String chatSessionId, long traceId, String[]... steps) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("gai_log"));
        log.set("chatsessionid", chatSessionId);
        log.set("traceid", traceId);
        DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
        for (String[] step : steps) {
            DynamicObject row = rows.addNew();
            row.set("steptype", step[0]);
            row.set("metadata_tag", SerializationUtils.toJsonString(Collections.singletonMap("nodeName", step[1])));
            row.set("stepinput_tag", step[2]);
            row.set("stepoutput_tag", step[3]);
        }
        DataStore.save(new DynamicObject[]{log});
    }
}
