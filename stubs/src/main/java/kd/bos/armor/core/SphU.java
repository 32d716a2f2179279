// Stand-in for the platform's armor guard entry kd.bos.armor.core.SphU: the platform's calls enter a resource here. An entry beyond the
// limit of one of the resource's flow rules (FlowRuleManager: QPS of the current second, or concurrent threads) is refused with a
// BlockException. Each resource keeps its counts; getResourceStats lists them with the rules in force (the API link page).
package kd.bos.armor.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRuleManager;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.armor.core.slots.block.flow.FlowRuleManager;

public class SphU {

    private static final Map<String, Stat> STATS = new ConcurrentHashMap<>();

    public static Entry entry(String resource) throws BlockException {
        Stat stat = STATS.computeIfAbsent(resource, r -> new Stat());
        synchronized (stat) {
            long second = System.currentTimeMillis() / 1000;
            if (stat.second != second) {
                stat.second = second;
                stat.secondPass = 0;
            }
            for (FlowRule rule : FlowRuleManager.getRules(resource)) {
                if ((rule.getGrade() == 1 ? stat.secondPass : stat.threads) + 1 > rule.getCount()) {
                    stat.block++;
                    throw new BlockException(resource + " blocked by flow rule " + rule.getId());
                }
            }
            stat.secondPass++;
            stat.pass++;
            stat.threads++;
        }
        return new Entry(stat);
    }

    /** the resources this node's guard knows (entered, or with a rule) with their counts and rules in force */
    public static List<Map<String, Object>> getResourceStats() {
        Set<String> names = new TreeSet<>(STATS.keySet());
        FlowRuleManager.getRules().forEach(r -> names.add(r.getResource()));
        DegradeRuleManager.getRules().forEach(r -> names.add(r.getResource()));
        List<Map<String, Object>> list = new ArrayList<>(names.size());
        long second = System.currentTimeMillis() / 1000;
        for (String name : names) {
            Stat stat = STATS.getOrDefault(name, new Stat());
            Map<String, Object> map = new LinkedHashMap<>(8);
            synchronized (stat) {
                map.put("resource", name);
                map.put("passQps", stat.second == second ? stat.secondPass : 0);
                map.put("totalPass", stat.pass);
                map.put("totalBlock", stat.block);
                map.put("threadNum", stat.threads);
                map.put("avgRt", stat.done == 0 ? 0 : stat.rtNanos / stat.done / 1000000);
            }
            List<FlowRule> flowRules = FlowRuleManager.getRules(name);
            List<DegradeRule> degradeRules = DegradeRuleManager.getRules(name);
            map.put("flowRules", flowRules);
            map.put("degradeRules", degradeRules);
            list.add(map);
        }
        return list;
    }

    private static class Stat {
        long second;
        long secondPass;
        long pass;
        long block;
        long threads;
        long done;
        long rtNanos;
    }

    public static class Entry {

        private final Stat stat;
        private final long start = System.nanoTime();

        private Entry(Stat stat) {
            this.stat = stat;
        }

        public void exit() {
            synchronized (stat) {
                stat.threads--;
                stat.done++;
                stat.rtNanos += System.nanoTime() - start;
            }
        }
    }

    public static class BlockException extends Exception {

        public BlockException(String message) {
            super(message);
        }
    }
}
