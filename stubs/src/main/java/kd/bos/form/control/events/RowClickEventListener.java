// Stand-in of the host platform: hears row clicks on an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
