/*
 * Handles degrade rules with all of FlowHandler's logic, and overrides only getRuleType to pick
 * the degrade rule type.
 */
package kd.bos.eye.api.armor;

import kd.bos.eye.api.armor.config.dataSource.ArmorWritableSourceManager;

/**
 * 降级（熔断）规则，请求和返回同 FlowHandler
 */
public class DegradeHandler extends FlowHandler {

    @Override
    protected String getRuleType() {
        return ArmorWritableSourceManager.DEGRADE;
    }
}
