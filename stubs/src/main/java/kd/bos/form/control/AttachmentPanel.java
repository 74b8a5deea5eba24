// Stand-in of the host platform: an attachment panel holding uploaded files (url maps).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new CopyOnWriteArrayList<>();
    private final List<BeforeAttachmentUploadListener> beforeUploadListeners = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> files = new CopyOnWriteArrayList<>();

    public AttachmentPanel(String key, Map<String, Object> settings) {
        super(key, settings);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeUploadListeners.add(listener);
    }

    /** Takes a file (matched by url) out of the panel; the upload listeners hear of the removal. */
    public void remove(Map<String, Object> file) {
        for (Map<String, Object> f : files) {
            if (Objects.equals(f.get("url"), file.get("url"))) {
                files.remove(f);
            }
        }
        UploadEvent evt = new UploadEvent(this, new Object[]{file});
        for (UploadListener l : uploadListeners) {
            l.remove(evt);
        }
    }

    /** The files the panel holds. */
    public List<Map<String, Object>> getFiles() {
        return new ArrayList<>(files);
    }

    /** User side: a file is uploaded; it stays in the panel unless a listener cancels. */
    public boolean fireUpload(Map<String, Object> file) {
        for (BeforeAttachmentUploadListener l : beforeUploadListeners) {
            l.beforeAttachmentUpload(new BeforeAttachmentUploadEvent(this));
        }
        UploadEvent evt = new UploadEvent(this, new Object[]{file});
        for (UploadListener l : uploadListeners) {
            l.upload(evt);
        }
        if (!evt.isCancel()) {
            files.add(file);
        }
        return !evt.isCancel();
    }
}
