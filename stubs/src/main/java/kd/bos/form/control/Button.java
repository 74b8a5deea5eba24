// Stand-in of the host platform: a button.
package kd.bos.form.control;

import java.util.Map;


public class Button extends Control {
    public Button(String key, Map<String, Object> settings) {
        super(key, settings);
    }
}
