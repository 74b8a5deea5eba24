/*
 * Holds an action type string and a map of its data. Plain getters and setters with no checks, so
 * either field may be null.
 */
package kd.bos.gptas.qa.batchrun.model;

import java.util.Map;

public class ActionVO {
    private String type;
    private Map<String, Object> data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
