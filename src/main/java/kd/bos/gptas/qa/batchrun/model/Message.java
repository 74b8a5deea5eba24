/*
 * Describes one query: a skill type, a skill id, the query text and a map of string input
 * parameters. Plain getters and setters. The map is kept by reference, so later changes made by
 * the caller show through.
 */
package kd.bos.gptas.qa.batchrun.model;

import java.util.Map;

public class Message {
    private String skillType;
    private String skillId;
    private String query;
    private Map<String, String> inputParams;

    public String getSkillType() {
        return skillType;
    }

    public void setSkillType(String skillType) {
        this.skillType = skillType;
    }

    public String getSkillId() {
        return skillId;
    }

    public void setSkillId(String skillId) {
        this.skillId = skillId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Map<String, String> getInputParams() {
        return inputParams;
    }

    public void setInputParams(Map<String, String> inputParams) {
        this.inputParams = inputParams;
    }
}
