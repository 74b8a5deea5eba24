// Stand-in of the host platform: a markdown control; records its text.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    private volatile String text;

    public Markdown(String key, Map<String, Object> settings) {
        super(key, settings);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
