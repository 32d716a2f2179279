/*
 * Checks a third-party token by posting the user, role, source and token to a URL read from the
 * system property for that source, and takes the reply's success flag as the verdict. Any failure
 * of the call or of the parsing is logged and counts as a rejected token.
 */
package kd.bos.eye.auth.third;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

/**
 * 默认校验：向 monitor.auth.plugin.&lt;source&gt;.url POST {user,role,source,token}，应答 {"success":true} 即通过
 */
public class DefaultTokenCheckPlugin implements TokenCheckPlugin {

    private static final Log log = LogFactory.getLog(DefaultTokenCheckPlugin.class);

    @Override
    public boolean check(Map<String, String> params) {
        String source = params.get("source");
        // The source value is spliced into the property name, e.g. source "abc" reads
        // monitor.auth.plugin.abc.url.
        String url = System.getProperty("monitor.auth.plugin." + source + ".url");
        Map<String, Object> body = new HashMap<>(4);
        body.put("user", params.get("user"));
        body.put("role", params.get("role"));
        body.put("source", source);
        body.put("token", params.get("token"));
        try {
            String rs = HttpClientUtils.postAppJson(url, new HashMap<>(0), body);
            JSONObject json = JSONObject.parseObject(rs);
            // A null parse result, or a success field that is missing or false, gives false.
            return json != null && json.getBooleanValue("success");
        } catch (Exception e) {
            log.error("third token check failed, url: " + url, e);
            return false;
        }
    }
}
