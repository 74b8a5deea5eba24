// Stand-in of the host platform: the one request context (org, tenant, account, user) of this process.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getOrgId() {
        return 100000L;
    }

    public String getTenantId() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }

    public long getCurrUserId() {
        return 10L;
    }
}
