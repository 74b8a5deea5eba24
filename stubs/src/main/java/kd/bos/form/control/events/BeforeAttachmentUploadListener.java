// Stand-in of the host platform: hears that files are about to be uploaded.
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {
    void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt);
}
