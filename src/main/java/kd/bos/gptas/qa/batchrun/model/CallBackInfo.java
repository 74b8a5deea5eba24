/*
 * Carries four independent strings: cloud id, app id, service name and method name. The class only
 * stores them. Nothing is validated or defaulted, so any field left unset stays null.
 */
package kd.bos.gptas.qa.batchrun.model;

public class CallBackInfo {
    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
