// Stand-in of the host platform: the buttons of a confirmation.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
