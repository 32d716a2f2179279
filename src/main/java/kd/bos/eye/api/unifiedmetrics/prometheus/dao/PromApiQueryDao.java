/*
 * Runs PromQL instant and range queries. When the "monitor.prometheus.url" system property is set,
 * it calls that Prometheus HTTP server directly; otherwise it goes through CosmiceyeAuth's promql
 * endpoints. querySingle and queryRange first rewrite the range selectors in the query with the
 * caller's interval or step, writing the result back into the passed args, and both then delegate
 * to query. Failures are not thrown. They come back as a PromResponse with status "error",
 * errorType "bad_query" and the failure message.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.dao;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.eye.api.sso.cosmiceye.CommonResponse;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.unifiedmetrics.helper.ValueTypeEnum;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromApiArgs;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromData;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromResponse;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromResult;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @description : 封装Prometheus api接口
 */
public class PromApiQueryDao {
    /**
     * These three keys are read from System properties on every call, so a change made at run time
     * takes effect on the next query.
     */
    private static final String URL_CONFIG_KEY = "monitor.prometheus.url";
    private static final String USER_CONFIG_KEY = "monitor.prometheus.username";
    private static final String PASS_CONFIG_KEY = "monitor.prometheus.password";
    /**
     * 即时查询
     */
    private static final String QUERY_SINGLE_API = "/api/v1/query";
    /**
     * 范围查询
     */
    private static final String QUERY_RANGE_API = "/api/v1/query_range";

    private static Log logger = LogFactory.getLog(PromApiQueryDao.class);

    /**
     * 单值查询
     */
    public PromResponse querySingle(PromApiArgs args) {
        // The rewrite happens only when an interval is supplied; otherwise the query is sent
        // unchanged.
        if (StringUtils.isNotEmpty(args.getInterval())){
            String ql = args.getQuery();
            // Lazily matches the text between each pair of square brackets, so every range
            // selector is rewritten. For example, "rate(x[5m])" with interval "1m" becomes
            // "rate(x[1m])".
            String regex = "(?<=\\[)(.*?)(?=\\])";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(ql);
            String replaced = matcher.replaceAll(args.getInterval());
            args.setQuery(replaced);
        }
        return query(args , ValueTypeEnum.SINGLE);
    }

    /**
     * 范围值查询
     */
    public PromResponse queryRange(PromApiArgs args) {
        // For range queries the step drives both the bracketed ranges and any offset, keeping each
        // sample window aligned with the step.
        if (StringUtils.isNotEmpty(args.getStep())){
            String ql = args.getQuery();
            String regex = "(?<=\\[)(.*?)(?=\\])";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(ql);
            String replaced = matcher.replaceAll(args.getStep());
            // 将 offset 语句中的时间替换成 step 的值
            String regex2 = "\\boffset\\s+\\d+[a-z]?";
            // Matches "offset", whitespace, digits and at most one lowercase letter. For example,
            // "x offset 10m" with step "30s" becomes "x offset 30s".
            pattern = Pattern.compile(regex2);
            matcher = pattern.matcher(replaced);
            String offset = "offset " + args.getStep();
            replaced = matcher.replaceAll(offset);
            args.setQuery(replaced);
        }
        return query(args, ValueTypeEnum.RANGE);
    }

    private PromResponse query(PromApiArgs args , ValueTypeEnum valueType) {
        String server = System.getProperty(URL_CONFIG_KEY);
        if (StringUtils.isEmpty(server)) {
            // With no server URL configured, the query goes through the CosmiceyeAuth API, which
            // uses the token carried in args.
            return queryRangeFromApi(args, valueType);
        }
        PromResponse response;
        try {
            String username = System.getProperty(USER_CONFIG_KEY);
            String password = System.getProperty(PASS_CONFIG_KEY);
            Map<String, String> header = new HashMap<>(2);
            // The Basic Authorization header is added only when both the username and the password
            // are non-empty; otherwise the request is sent without credentials.
            if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)){
                String authString = username + ":" + password;
                String encodeString = Base64.getEncoder().encodeToString(authString.getBytes());
                String encodedAuthString = "Basic " + encodeString;
                header.put("Authorization", encodedAuthString);
            }
            String api = ValueTypeEnum.RANGE == valueType ? QUERY_RANGE_API : QUERY_SINGLE_API;
            // The URL-encoded query replaces the one in args, and createUrl appends it as is. The
            // time, start, end and step values are appended without encoding.
            String ecQl = URLEncoder.encode(args.getQuery(), "utf-8");
            args.setQuery(ecQl);
            String url = createUrl(server, api, args);
            // A GET with timeout arguments 3000 and 5000; the JSON body is mapped straight onto
            // PromResponse.
            String rep = EyeHttpClients.get(url , header , 3000 , 5000);
            response = JSONUtils.cast(rep, PromResponse.class);
        } catch (Exception e) {
            logger.error(e);
            response = new PromResponse();
            response.setStatus("error");
            response.setErrorType("bad_query");
            response.setError(e.getMessage());
        }
        return response;
    }

    private PromResponse queryRangeFromApi(PromApiArgs args , ValueTypeEnum valueType){
        // The time argument is not forwarded on this path. The start, end and step entries may be
        // null, for example for instant queries.
        PromResponse response = new PromResponse();
        Map<String,String> data = new HashMap<>(6);
        data.put("query" , args.getQuery());
        data.put("start" , args.getStart());
        data.put("end" , args.getEnd());
        data.put("step" , args.getStep());
        try{
            // RANGE goes to promqlQueryRange; any other value type goes to promqlQueryRaw.
            CommonResponse commonResponse = (ValueTypeEnum.RANGE == valueType) ? CosmiceyeAuth.get().promqlQueryRange(args.getToken() , data) : CosmiceyeAuth.get().promqlQueryRaw(args.getToken(), data) ;
            // A nonzero errcode becomes an error response that carries the service's description
            // as the error text.
            if(commonResponse.getErrcode() != 0){
                response.setStatus("error");
                response.setErrorType("bad_query");
                response.setError(commonResponse.getDescription());
                return response;
            }
            // 需要将数据由String转List<PromResult>
            String json = JSONUtils.toString(commonResponse.getData());
            // The untyped data is serialised back to JSON and read again as a List of PromResult,
            // so it fits the PromData shape that direct Prometheus responses use.
            List<PromResult> list = JSONUtils.cast(json, List.class, PromResult.class);
            PromData promData = new PromData();
            promData.setResult(list);
            response.setData(promData);
            response.setStatus("success");
        }catch (Exception e){
            logger.error(e);
            response.setStatus("error");
            response.setErrorType("bad_query");
            response.setError(e.getMessage());
        }
        return response;
    }

    private String createUrl(String server, String api, PromApiArgs args) {
        StringBuilder builder = new StringBuilder(server);
        builder.append(api);
        builder.append("?").append("query").append("=").append(args.getQuery());
        if (StringUtils.isNotEmpty(args.getTime())) {
            builder.append("&").append("time").append("=").append(args.getTime());
        }
        if (StringUtils.isNotEmpty(args.getStart())) {
            builder.append("&").append("start").append("=").append(args.getStart());
        }
        if (StringUtils.isNotEmpty(args.getEnd())) {
            builder.append("&").append("end").append("=").append(args.getEnd());
        }
        if (StringUtils.isNotEmpty(args.getStep())) {
            builder.append("&").append("step").append("=").append(args.getStep());
        }
        return builder.toString();
    }
}
