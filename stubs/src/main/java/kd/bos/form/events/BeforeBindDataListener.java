// Stand-in of the host platform: hears that a list is about to bind its data.
package kd.bos.form.events;

public interface BeforeBindDataListener {
    void beforeBindData(BeforeBindDataEvent evt);
}
