// Stand-in of the host platform: a card entry; records the visibility of child controls per row.
package kd.bos.form.cardentry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.control.Control;

public class CardEntry extends Control {
    private final Map<String, Boolean> childVisible = new ConcurrentHashMap<>();

    public CardEntry(String key, Map<String, Object> settings) {
        super(key, settings);
    }

    public void setChildVisible(Boolean visible, int row, String... keys) {
        for (String k : keys) {
            childVisible.put(row + ":" + k, visible);
        }
    }

    /** The visibility last set for that child on that row, or null when never set. */
    public Boolean getChildVisible(int row, String key) {
        return childVisible.get(row + ":" + key);
    }
}
