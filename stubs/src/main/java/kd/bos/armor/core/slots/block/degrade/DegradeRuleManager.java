// Stand-in for the platform's kd.bos.armor.core.slots.block.degrade.DegradeRuleManager: the degrade rules in force on this node, by resource,
// as last loaded from the rule property of a data source.
package kd.bos.armor.core.slots.block.degrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.armor.core.property.DynamicArmorProperty;

public class DegradeRuleManager {

    private static volatile Map<String, List<DegradeRule>> rules = Collections.emptyMap();

    public static void register2Property(DynamicArmorProperty<List<DegradeRule>> property) {
        property.addListener(DegradeRuleManager::loadRules);
    }

    public static void loadRules(List<DegradeRule> list) {
        rules = list.stream().filter(r -> r.getResource() != null).collect(Collectors.groupingBy(DegradeRule::getResource));
    }

    public static List<DegradeRule> getRules() {
        List<DegradeRule> all = new ArrayList<>();
        rules.values().forEach(all::addAll);
        return all;
    }

    public static List<DegradeRule> getRules(String resource) {
        return rules.getOrDefault(resource, Collections.emptyList());
    }
}
