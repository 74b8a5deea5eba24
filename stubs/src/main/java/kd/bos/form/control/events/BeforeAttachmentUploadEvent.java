// Stand-in of the host platform: files are about to be uploaded.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeAttachmentUploadEvent extends EventObject {
    public BeforeAttachmentUploadEvent(Object source) {
        super(source);
    }
}
