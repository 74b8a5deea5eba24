// Stand-in of the host platform: one item of a list's operation column.
package kd.bos.form.operatecol;

public class OperationColItem {
    private final String operationKey;
    private boolean visible;

    public OperationColItem(String operationKey, boolean visible) {
        this.operationKey = operationKey;
        this.visible = visible;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
