// Stand-in of the host platform: show types.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
