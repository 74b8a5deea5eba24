// Stand-in of the host platform: the grid of an entry (key = entry name), with row-click listeners.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new CopyOnWriteArrayList<>();

    public EntryGrid(String key, Map<String, Object> settings) {
        super(key, settings);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** User side: a row is clicked (the view has made it the entry's focused row first). */
    public void fireRowClick(int row) {
        for (RowClickEventListener l : rowClickListeners) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
