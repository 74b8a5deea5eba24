// Stand-in of the host platform: a basedata field editor (F7 picks a row of the referenced entity).
package kd.bos.form.field;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new CopyOnWriteArrayList<>();

    public BasedataEdit(String key, Map<String, Object> settings) {
        super(key, settings);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** User side: F7 is pressed. */
    public void fireBeforeF7Select(BeforeF7SelectEvent evt) {
        for (BeforeF7SelectListener l : beforeF7SelectListeners) {
            l.beforeF7Select(evt);
        }
    }
}
