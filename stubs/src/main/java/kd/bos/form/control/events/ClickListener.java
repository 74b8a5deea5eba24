// Stand-in of the host platform: hears clicks on a control (source: the control).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
