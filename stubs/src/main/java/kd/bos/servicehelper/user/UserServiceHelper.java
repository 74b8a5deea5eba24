// Stand-in of the host platform: the current user, given here as the user's id.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static Long getCurrentUser(String fields) {
        return RequestContext.get().getCurrUserId();
    }
}
