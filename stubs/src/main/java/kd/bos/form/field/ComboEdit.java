// Stand-in of the host platform: a combo field editor; records its items.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private volatile List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key, Map<String, Object> settings) {
        super(key, settings);
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<ComboItem>() : new ArrayList<>(items);
    }

    public List<ComboItem> getComboItems() {
        return new ArrayList<>(comboItems);
    }
}
