// Stand-in of the host platform: numbers "<entity>-000001" from a per-entity counter.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
        return new CodeRuleInfo(entity);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject obj) {
        long n = counters.computeIfAbsent(rule.getEntity(), k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", rule.getEntity(), n);
    }
}
