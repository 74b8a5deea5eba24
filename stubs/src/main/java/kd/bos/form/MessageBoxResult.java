// Stand-in of the host platform: the user's answer to a confirmation (OK answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
