/*
 * Defines the single check call that third-party token validators implement, which returns whether
 * the given parameters pass.
 */
package kd.bos.eye.auth.third;

import java.util.Map;

/**
 * 第三方token校验插件，monitor.auth.plugin.&lt;source&gt; 指定实现类（需无参构造）
 */
public interface TokenCheckPlugin {

    boolean check(Map<String, String> params);
}
