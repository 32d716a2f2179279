/*
 * Base for armor rule stores: subclasses supply the raw text through readSource and implement the
 * write operations. This class converts the text with the given parser and owns the
 * DynamicArmorProperty that armor's rule managers register on.
 */
package kd.bos.eye.api.armor.config.dataSource;

import java.util.List;

import kd.bos.armor.core.property.DynamicArmorProperty;
import kd.bos.armor.transport.datasource.Converter;
import kd.bos.eye.api.armor.vo.RuleVo;

/**
 * armor 规则数据源：读出规则文本，转换后更新到 property（armor 的规则管理器监听它）；并负责写规则
 */
public abstract class ArmorDataSource<T> {

    private final Converter<String, T> parser;
    private final DynamicArmorProperty<T> property = new DynamicArmorProperty<>();

    public ArmorDataSource(Converter<String, T> parser) {
        this.parser = parser;
    }

    /**
     * Reads, then converts; ArmorBroadcastService pushes the result into the property.
     */
    public T loadConfig() throws Exception {
        return parser.convert(readSource());
    }

    public DynamicArmorProperty<T> getProperty() {
        return property;
    }

    public abstract String readSource() throws Exception;

    public abstract void updateRule(RuleVo ruleVo) throws Exception;

    public abstract void updateRuleLs(List<RuleVo> ruleVo) throws Exception;
}
