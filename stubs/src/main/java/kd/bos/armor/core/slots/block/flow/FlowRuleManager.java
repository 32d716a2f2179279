// Stand-in for the platform's kd.bos.armor.core.slots.block.flow.FlowRuleManager: the flow rules in force on this node, by resource,
// as last loaded from the rule property of a data source.
package kd.bos.armor.core.slots.block.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.armor.core.property.DynamicArmorProperty;

public class FlowRuleManager {

    private static volatile Map<String, List<FlowRule>> rules = Collections.emptyMap();

    public static void register2Property(DynamicArmorProperty<List<FlowRule>> property) {
        property.addListener(FlowRuleManager::loadRules);
    }

    public static void loadRules(List<FlowRule> list) {
        rules = list.stream().filter(r -> r.getResource() != null).collect(Collectors.groupingBy(FlowRule::getResource));
    }

    public static List<FlowRule> getRules() {
        List<FlowRule> all = new ArrayList<>();
        rules.values().forEach(all::addAll);
        return all;
    }

    public static List<FlowRule> getRules(String resource) {
        return rules.getOrDefault(resource, Collections.emptyList());
    }
}
