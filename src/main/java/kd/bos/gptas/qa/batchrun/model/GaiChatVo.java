/*
 * Wraps a list of ActionVO entries, stored as given, which may be null.
 */
package kd.bos.gptas.qa.batchrun.model;

import java.util.List;

public class GaiChatVo {
    private List<ActionVO> actionList;

    public List<ActionVO> getActionList() {
        return actionList;
    }

    public void setActionList(List<ActionVO> actionList) {
        this.actionList = actionList;
    }
}
