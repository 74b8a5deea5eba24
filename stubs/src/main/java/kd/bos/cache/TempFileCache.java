// Stand-in of the host platform: temporary uploads and downloads kept in memory (timeouts ignored).
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private static final String PATH = "tempfile/download.do?id=";
    private static final String HOST = "http://localhost/";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, data.clone());
        names.put(id, name);
        return PATH + id;
    }

    public String saveAsFullUrl(String name, byte[] data, int timeoutSeconds) {
        return HOST + saveAsUrl(name, data, timeoutSeconds);
    }

    /** The bytes behind a short or full url, or null when unknown. */
    public byte[] getBytes(String url) {
        byte[] data = url == null ? null : files.get(idOf(url));
        return data == null ? null : data.clone();
    }

    public String getName(String url) {
        return url == null ? null : names.get(idOf(url));
    }

    /** A stream of the bytes behind the url, or null when unknown. */
    public InputStream getInputStream(String url) {
        byte[] data = getBytes(url);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    private static String idOf(String url) {
        int i = url.lastIndexOf("id=");
        return i < 0 ? url : url.substring(i + 3);
    }
}
