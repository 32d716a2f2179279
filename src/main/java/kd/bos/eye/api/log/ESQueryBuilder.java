/*
 * Builds an Elasticsearch query body by filling the placeholders of a JSON template read once from
 * /log/esqueryjson.template. build substitutes the keyword wildcard clauses, the formatted start
 * and end times, the extra filter clauses, and the size and from paging values. createKeywordJson
 * and createFilterJson produce the clause text. Values go into the JSON exactly as given, so
 * callers escape quotes and backslashes beforehand, as HttpESLogQuery does.
 */
package kd.bos.eye.api.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.eye.util.TemplateUtil;
import kd.bos.util.StringUtils;

public class ESQueryBuilder {
    /**
     * Loaded during class initialization; String.replace returns new strings, so every build call
     * starts from this unchanged template.
     */
    private static final String TEMPLATE = loadTemplate();

    static String loadTemplate() {
        return TemplateUtil.loadTemplate("/log/esqueryjson.template");
    }

    /**
     * 构造 Elasticsearch 查询json字符串
     */
    public static String build(String[] keywords, String[] keywordFields, Map<String, String> filters,
                               Date startTime, Date endTime, int size, int from) {

        // Both times go through the same format that HttpESLogQuery uses for LogQueryRequest, so
        // the JSON and the request agree on the range.
        SimpleDateFormat sdf = LogQueryUtils.getSimpleDateFormat();

        String keywordJson = createKeywordJson(keywords, keywordFields);
        String result = TEMPLATE.replace("{{messages}}", keywordJson);

        // 时间转换为与json json能识别的格式
        String startTimeStr = sdf.format(startTime);
        String endTimeStr = sdf.format(endTime);
        result = result.replace("{{startTime}}", startTimeStr);
        result = result.replace("{{endTime}}", endTimeStr);

        StringBuilder sb = new StringBuilder();
        createFilterJson(filters, sb);
        result = result.replace("{{filters}}", sb.toString());

        // size and from are written as bare numbers; HttpESLogQuery always passes a from of 0.
        result = result.replace("{{size}}", String.valueOf(size));
        result = result.replace("{{from}}", String.valueOf(from));
        return result;
    }

    /**
     * 拼接filters
     */
    private static void createFilterJson(Map<String, String> filters, StringBuilder sb) {
        // With no filters nothing is appended, and {{filters}} is replaced by an empty string.
        if (filters == null || filters.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : filters.entrySet()) {
            // 对于特殊字段单独处理
            if (!StringUtils.isEmpty(entry.getValue())) {
                // Each clause begins with a comma, so it follows whatever comes before {{filters}}
                // in the template. className is matched case-insensitively as a substring wildcard
                // on className.keyword. For example, className=Foo becomes ,{"wildcard":
                // {"className.keyword": {"value":"*Foo*"}}}.
                if ("className".equalsIgnoreCase(entry.getKey())) {
                    sb.append(String.format(",{\"wildcard\": {\"%s\": %s}}", entry.getKey()+".keyword", String.format("{\"value\":\"*%s*\"}", entry.getValue())));
                } else if ("slowQueryType".equalsIgnoreCase(entry.getKey())) {
                    // slowQueryType has no field of its own; it becomes a substring wildcard over
                    // message.keyword.
                    sb.append(String.format(",{\"wildcard\": {\"%s\": %s}}", "message.keyword", String.format("{\"value\":\"*%s*\"}", entry.getValue())));
                } else if ("cost".equals(entry.getKey())) {
                    // The key match here is case-sensitive, and the value is inserted unquoted, so
                    // it must be numeric text such as "500", which gives a gte 500 range on cost.
                    sb.append(String.format(",{\"range\": {\"%s\": {\"gte\": %s }}}", "cost", entry.getValue()));
                } else {
                    // Every other key is an exact term match on its .keyword subfield, e.g.
                    // level=ERROR gives {"term":{"level.keyword":"ERROR"}}.
                    sb.append(String.format(",{\"term\":{\"%s\":\"%s\"}}", entry.getKey()+".keyword", entry.getValue()));
                }
            }
        }
    }

    /**
     * 拼接搜索关键词
     */
    private static String createKeywordJson(String[] keywords, String[] keywordFields) {
        // If either array is null or empty, {{messages}} becomes an empty string and no keyword
        // clause is added.
        if (keywords == null || keywords.length == 0 || keywordFields == null || keywordFields.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String keyword : keywords) {
            // Produces one clause per keyword and field pair, joined by commas. Keywords a and b
            // over message and stacktrace give four wildcard clauses, such as {"wildcard":
            // {"message.keyword": "*a*"}}.
            for (String field : keywordFields) {
                if (!first) {
                    sb.append(',');
                } else {
                    first = false;
                }
                sb.append(String.format("{\"wildcard\": {\"%s\": \"*%s*\"}}", field+".keyword", keyword));
            }
        }
        return sb.toString();
    }
}
