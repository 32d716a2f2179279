/*
 * Builds an Elasticsearch query JSON string by filling placeholders in a text template loaded once
 * from a classpath resource when the class initializes. build formats the time range, then splices
 * in wildcard keyword clauses from createKeywordJson, term filter clauses from createFilterJson,
 * and the paging numbers. Both helpers pass user values through escapeJson before embedding them.
 */
package kd.bos.eye.api.log.old;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.util.StringUtils;

public class ESQueryBuilder {


    private final static String TEMPLATE = loadTemplate();

    static String loadTemplate() {
        return TemplateUtil.loadTemplate("/bos-monitor/log/esqueryjson.template");
    }

    /**
     * 构建ES json query
     *
     * @param keywords      关键词
     * @param keywordFields 关键词需要搜索的字段
     * @param filters       过滤条件
     * @param size          类似mysql limit 1,2，1就是offset，2就是size,代表查询的条数
     * @param from          类似mysql limit 1,2，1就是offset，2就是size,代表开始的位置
     */
    public static String build(String[] keywords, String[] keywordFields, Map<String, String> filters, Date startTime, Date endTime, int size, int from) {

        // A new formatter per call, since SimpleDateFormat is not thread-safe; Z renders the zone
        // offset, such as +0800.
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ssZ");

        String keywordJson = createKeywordJson(keywords, keywordFields);

        // Each replace substitutes every occurrence of its placeholder.
        String result = TEMPLATE.replace("{{messages}}", keywordJson);
        String startTimeStr = sdf.format(startTime);
        String endTimeStr = sdf.format(endTime);
        result = result.replace("{{startTime}}", startTimeStr);
        result = result.replace("{{endTime}}", endTimeStr);

        StringBuilder sb = new StringBuilder();
        createFilterJson(filters, sb);

        result = result.replace("{{filters}}", sb.toString());
        result = result.replace("{{size}}", String.valueOf(size));
        result = result.replace("{{from}}", String.valueOf(from));

        return result;
    }

    /**
     * 构建过滤条件json
     */
    private static void createFilterJson(Map<String, String> filters, StringBuilder sb) {
        // Nothing is appended for a null or empty map, so {{filters}} is replaced by an empty
        // string.
        if (filters == null || filters.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : filters.entrySet()) {
            if (StringUtils.isEmpty(entry.getValue())) {
                continue;
            }
            // Every fragment begins with a comma and none is trimmed; for level=ERROR and app=""
            // the output is ,{"term":{"level.keyword":"ERROR"}} and app is skipped.
            sb.append(String.format(",{\"term\":{\"%s\":\"%s\"}}",
                    entry.getKey() + ".keyword",
                    escapeJson(entry.getValue())));
        }
    }

    /**
     * 构建关键词json
     */
    private static String createKeywordJson(String[] keywords, String[] keywordFields) {
        // If either array is null or empty there are no clauses at all, even when the other array
        // has items.
        if (keywords == null || keywords.length == 0 || keywordFields == null || keywordFields.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        // One wildcard clause per keyword and field pair, so 2 keywords over 3 fields give 6
        // clauses, each matching the keyword anywhere in that field's keyword subfield.
        for (String keyword : keywords) {
            for (String field : keywordFields) {
                sb.append(String.format(
                        "{\"wildcard\": {\"%s\": \"*%s*\"}}", field + ".keyword", escapeJson(keyword)))
                        .append(',');
            }
        }

        String toString = sb.toString();
        // Drops the comma left after the last clause so the fragments join as a list.
        if (toString.endsWith(",")) {
            toString = toString.substring(0, toString.length() - 1);
        }
        return toString;
    }

    /**
     * 转义json字符串值中的反斜杠和双引号
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added for a quote, whereas this order turns a"b into a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
