// Stand-in of the host platform: the kind of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
    Delete
}
