// Stand-in of the host platform: hears files uploaded to / removed from an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }
}
