// Stand-in of the host platform: the page cache, an in-memory map (null values remove the key).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache implements IPageCache {
    private final Map<String, String> map = new ConcurrentHashMap<>();

    @Override
    public String get(String key) {
        return map.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        map.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new HashMap<>(map);
    }
}
