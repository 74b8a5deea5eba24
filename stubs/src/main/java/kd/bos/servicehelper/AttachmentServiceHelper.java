// Stand-in of the host platform: attachment records per (entity, pk, panel) in memory, files in the attachment file service.
package kd.bos.servicehelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> records = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String entity, Object pk, String appId, Map<String, Object> attachments) {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            for (Map<String, Object> attachment : (List<Map<String, Object>>) panel.getValue()) {
                String name = (String) attachment.get("name");
                String url = (String) attachment.get("url");
                byte[] data = CacheFactory.getCommonCacheFactory().getTempFileCache().getBytes(url);
                if (data == null) {
                    throw new IllegalStateException("temporary file not found: " + url);
                }
                String path = fs.upload(new FileItem(name, entity + "/" + pk + "/" + name, new ByteArrayInputStream(data)));
                record(entity, pk, panel.getKey(), name, path, (long) data.length);
            }
        }
    }

    public static synchronized List<Map<String, Object>> getAttachments(String entity, Object pk, String panel) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> list = records.get(key(entity, pk, panel));
        if (list != null) {
            for (Map<String, Object> r : list) {
                result.add(new LinkedHashMap<>(r));
            }
        }
        return result;
    }

    public static void upload(String entity, Object pk, String panel, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            record(entity, pk, panel, (String) attachment.get("name"), (String) attachment.get("url"), attachment.get("size"));
        }
    }

    private static synchronized void record(String entity, Object pk, String panel, String name, String relativeUrl, Object size) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("name", name);
        r.put("relativeUrl", relativeUrl);
        r.put("size", size);
        records.computeIfAbsent(key(entity, pk, panel), k -> new ArrayList<>()).add(r);
    }

    private static String key(String entity, Object pk, String panel) {
        return entity + "|" + pk + "|" + panel;
    }
}
