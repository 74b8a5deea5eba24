// Stand-in of the host platform: the language model, scoring an answer by the standard answer's words it contains.
package kd.bos.gptas.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gai.GaiLog;
import kd.bos.gai.Words;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class AIServiceProxy {
    private static final List<String> LABELS = Arrays.asList("[Question]", "[Answer]", "[Standard answer]", "[End]");

    public static String invokePromptService(String promptNumber, String prompt, String chatSessionId, String traceId) {
        List<DynamicObject> prompts = DataStore.query("gai_prompt", new QFilter("number", "=", promptNumber));
        if (prompts.isEmpty()) {
            throw new RuntimeException("prompt " + promptNumber + " not found");
        }
        Map<String, String> sections = sections(prompt);
        Set<String> standard = Words.of(sections.get("[Standard answer]"));
        int found = Words.shared(standard, Words.of(sections.get("[Answer]")));
        long score = standard.isEmpty() ? 0 : Math.round(100.0 * found / standard.size());
        String reply = "score: " + score + "\nreason: " + found + " of " + standard.size()
                + " words of the standard answer found; judged by " + ((DynamicObject) prompts.get(0).get("llm")).getString("name");

        GaiLog.save(chatSessionId, Long.parseLong(traceId), new String[]{"llm", "Answer score",
                SerializationUtils.toJsonString(Collections.singletonMap("prompt", prompt)),
                SerializationUtils.toJsonString(Collections.singletonMap("reply", reply))});
        return reply;
    }

    /** Each label line starts a section that runs to the next label line. */
    private static Map<String, String> sections(String prompt) {
        Map<String, String> sections = new LinkedHashMap<>();
        String label = null;
        StringBuilder text = new StringBuilder();
        for (String line : prompt.split("\r?\n", -1)) {
            if (LABELS.contains(line.trim())) {
                if (label != null) {
                    sections.put(label, text.toString());
                }
                label = line.trim();
                text.setLength(0);
            } else if (label != null) {
                text.append(line).append('\n');
            }
        }
        if (label != null) {
            sections.put(label, text.toString());
        }
        return sections;
    }
}
