/*
 * Sends actions to a remote auth service whose URL comes from the "eye.sso.cosmiceye.auth"
 * setting, and decodes its JSON replies. A single instance serves all callers; each public action
 * posts a body of action, token and data through remotePost, which decodes a CosmiceyeResponse, or
 * commonRemotePost, which decodes a CommonResponse. Both strip the local token suffix first, throw
 * when no URL is set, and return null on an empty reply.
 */
package kd.bos.eye.api.sso.cosmiceye;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.log.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

public class CosmiceyeAuth {
    private static Log logger = LogFactory.getLog(CosmiceyeAuth.class);

    /**
     * Starts empty, so every post throws until the configuration callback supplies a URL.
     */
    private static String ssoAuthUri = "";
    public static final String COSMICEYE_TOKEN_SUFFIX = "$COSMICEYE";

    static {
        // The callback replaces the URL whenever the configuration layer reports a value, and each
        // post reads the field afresh.
        ConfigurationUtil.observeString("eye.sso.cosmiceye.auth", "", value -> ssoAuthUri = (String) value);
    }

    private static final CosmiceyeAuth INSTANCE = new CosmiceyeAuth();

    private CosmiceyeAuth() {
    }

    /**
     * 返回实例对象
     */
    public static CosmiceyeAuth get() {
        return INSTANCE;
    }

    private boolean checkAuthUri() {
        if (ssoAuthUri == null || ssoAuthUri.length() == 0) {
            return false;
        }
        return true;
    }

    public CosmiceyeResponse auth(String token) throws IOException {
        return remotePost("auth", token, null);
    }

    public CosmiceyeResponse checkpermission(String token, String permission) throws IOException {

        Map<String, String> data = new HashMap<>();
        data.put("permission", permission);

        return remotePost("checkpermission", token, data);
    }

    public CosmiceyeResponse getpermissions(String token) throws IOException {

        // Sends an empty map as data, unlike auth and the list actions, which send null.
        Map<String, String> data = new HashMap<>();

        return remotePost("getpermissions", token, data);
    }

    public CosmiceyeResponse middlewareList(String token) throws IOException {
        return remotePost("middlewareList", token, null);
    }

    public CosmiceyeResponse dbList(String token) throws IOException {
        return remotePost("dbList", token, null);
    }

    public CommonResponse promqlQuery(String token, Map data) throws IOException {
        return commonRemotePost("query", token, data);
    }

    public CommonResponse promqlQueryRange(String token, Map data) throws IOException {
        return commonRemotePost("queryrange", token, data);
    }

    public CommonResponse promqlQueryRaw(String token, Map data) throws IOException {
        return commonRemotePost("queryraw", token, data);
    }

    /**
     * A non-zero errcode is only logged; the response is still returned, so callers must check
     * errcode themselves.
     */
    private CosmiceyeResponse remotePost(String action, String token, Map data) throws IOException {
        if (!checkAuthUri()) {
            throw new KDException("The Cosmiceye Auth Url is null");
        }

        //将monitor本地token改为cosmiceye token
        token = formatCosmicToken(token);

        Map<String, Object> body = new HashMap<>(16);
        body.put("action", action);
        body.put("token", token);
        body.put("data", data);

        // 调用post接口
        String postJson = HttpClientUtils.postAppJson(ssoAuthUri, new HashMap<>(0), body);
        // 响应为空时返回null
        if (postJson == null || postJson.length() == 0) {
            // An empty or null body returns null, which the handlers report as code 1 or as a
            // failed token check.
            return null;
        }
        CosmiceyeResponse rs = JSONUtils.cast(postJson, CosmiceyeResponse.class);
        if (rs != null && rs.getErrcode() != 0) {
            logger.error("CosmiceyeAuth remotePost failed:" + rs.getDescription());
        }
        return rs;
    }

    /**
     * Same steps as remotePost, but decodes into CommonResponse for the query actions.
     */
    private CommonResponse commonRemotePost(String action, String token, Map data) throws IOException {
        if (!checkAuthUri()) {
            throw new KDException("The Cosmiceye Auth Url is null");
        }

        //将monitor本地token改为cosmiceye token
        token = formatCosmicToken(token);

        Map<String, Object> body = new HashMap<>(16);
        body.put("action", action);
        body.put("token", token);
        body.put("data", data);

        // 调用post接口
        String postJson = HttpClientUtils.postAppJson(ssoAuthUri, new HashMap<>(0), body);
        // 响应为空时返回null
        if (postJson == null || postJson.length() == 0) {
            return null;
        }
        CommonResponse rs = JSONUtils.cast(postJson, CommonResponse.class);
        if (rs != null && rs.getErrcode() != 0) {
            logger.error("CosmiceyeAuth remotePost failed:" + rs.getDescription());
        }
        return rs;
    }

    /**
     * Removes the local suffix: "abc$COSMICEYE" becomes "abc". It cuts at the first occurrence, so
     * a token carrying the suffix twice loses both; a token without it comes back unchanged, and a
     * null token throws NullPointerException.
     */
    public String formatCosmicToken(String token) {
        if (COSMICEYE_TOKEN_SUFFIX.length() > 0) {
            if (token.endsWith(COSMICEYE_TOKEN_SUFFIX)) {
                return token.substring(0, token.indexOf(COSMICEYE_TOKEN_SUFFIX));
            }
        }
        return token;
    }

    /**
     * Appends the suffix when missing: "abc" becomes "abc$COSMICEYE", while a token already ending
     * in it is returned as is, so repeated calls add it only once.
     */
    public String formatLocalToken(String token) {
        if (COSMICEYE_TOKEN_SUFFIX.length() > 0) {
            if (!token.endsWith(COSMICEYE_TOKEN_SUFFIX)) {
                return token + COSMICEYE_TOKEN_SUFFIX;
            }
        }
        return token;
    }

}
