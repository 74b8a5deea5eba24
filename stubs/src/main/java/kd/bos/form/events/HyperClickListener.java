// Stand-in of the host platform: hears hyperlink clicks in a list.
package kd.bos.form.events;

public interface HyperClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
