/*
 * Holds an error code and an untyped data payload, which callers must cast themselves.
 */
package kd.bos.gptas.qa.batchrun.model;

public class Result {
    private String errorCode;
    private Object data;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
