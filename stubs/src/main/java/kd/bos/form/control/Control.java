// Stand-in of the host platform: a control of a form (key, description settings, click listeners).
package kd.bos.form.control;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    private final String key;
    private final Map<String, Object> settings;
    private final List<ClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new CopyOnWriteArrayList<>();

    public Control(String key, Map<String, Object> settings) {
        this.key = key;
        this.settings = settings == null ? Collections.<String, Object>emptyMap() : settings;
    }

    public String getKey() {
        return key;
    }

    /** The control's settings from the form description (the "controls" entry). */
    public Map<String, Object> getSettings() {
        return settings;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** User side: the control is clicked. */
    public void fireClick() {
        for (ClickListener l : clickListeners) {
            l.click(new EventObject(this));
        }
    }

    /** User side: an item of this toolbar is clicked. */
    public void fireItemClick(String itemKey) {
        for (ItemClickListener l : itemClickListeners) {
            l.itemClick(new ItemClickEvent(this, itemKey));
        }
    }
}
