/*
 * Serves an HTTP page that gathers thread dumps from monitored cluster nodes and renders them as
 * one HTML report. It also answers a small JSON request that lists node IPs for an application.
 * handle0 copies the query into instance fields and picks the target nodes. It then fetches each
 * node's dump through a proxy URL on a four-thread pool, and merges, sorts, filters and numbers
 * the threads before rendering them. The static EXCEPTION_NODES slot keeps the IPs whose fetch
 * failed on the latest run; the JSON reply and the title builders both read it. The page embeds
 * its own CSS and localized JavaScript, which must come before the thread blocks that call it.
 */
package kd.bos.eye.api.thread;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.api.thread.entity.ThreadDumpInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.HttpClients;
import kd.bos.eye.util.StringFormatUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangContext;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangUtil;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * ClassName : ThreadMonitor
 * Description : list thread
 */
public class ThreadMonitor extends AbstractHttpHandler {
    /**
     * Header name sent with every per-node fetch in getThreadDumpInfoJsonFromUrl, paired with
     * PROXY_HEADER_VALUE; both are read from EyeProxyHandler's constants.
     */
    private static final String PROXY_HEADER_KEY = EyeProxyHandler.PROXY_HEADER_KEY;
    private static final Log logger = LogFactory.getLog(ThreadMonitor.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final String PROXY_HEADER_VALUE = EyeProxyHandler.PROXY_HEADER_VALUE;

    /**
     * Read from the system property monitor.proxy.readtimeout, default "60", and multiplied by
     * 1000 before use in getThreadDumpInfoJsonFromUrl. It is parsed once at class initialization,
     * so a non-numeric value makes Integer.parseInt throw while the class loads.
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

    /**
     * Holds at most one element: slot 0 is the set of node IPs whose dump fetch failed during the
     * most recent asynGetAllThreadDumpInfoList run. The list starts empty, so the JSON reply
     * checks isEmpty before reading slot 0, while the title builders read slot 0 directly and rely
     * on a fetch having run first.
     */
    private static final List<Set<String>> EXCEPTION_NODES = new ArrayList<>();

    /**
     * Request values that handle0 copies in and the HTML helpers read later, so those helpers
     * depend on handle0 having set them for the current request; the initial values only matter
     * before the first request.
     */
    private String appNameParam = "*";
    private String ipParam = "*";
    /**
     * Code for the thread-type dropdown, computed by setSelectChecked from bit flags and matched
     * against the cases in getThreadTypeSelectHTML; 12 selects the All Active Thread option.
     */
    private int selected = 12;
    private String keyParam = "";
    private String excludeKeyParam = "";
    /**
     * Number of stack frames shown before the rest are folded into a hidden block in
     * getFormatStackTrace; rowParamToInt keeps it positive, falling back to 20.
     */
    private int rowParam = 20;
    private boolean isOpenParam = false;
    /**
     * Unlike the neighbouring flags, which are true only when their parameter is present, this one
     * is true when the isLive parameter is absent; it decides whether the Active Thread checkbox
     * is rendered checked.
     */
    private boolean isLiveParam = false;
    private boolean webThreadParam = false;
    private boolean serviceThreadParam = false;
    private boolean MQconsumerThreadParam = false;


    /**
     * Styles for the classes the generated markup uses: modal and modal-content for the
     * executing-method pop-up opened by openModal, go-top for the floating buttons in FLOAT,
     * review for the action links, and line1 to line3 for thread names, section headers and detail
     * rows.
     */
    String CSS_threadMonitor = "<style>\n" +
            "    .modal {\n" +
            "        display: none;\n" +
            "        position: fixed;\n" +
            "        z-index: 1;\n" +
            "        padding-top: 100px;\n" +
            "        left: 0;\n" +
            "        top: 0;\n" +
            "        width: 100%;\n" +
            "        height: 100%;\n" +
            "        overflow: auto;\n" +
            "        background-color: rgb(0,0,0);\n" +
            "        background-color: rgba(0,0,0,0.4);\n" +
            "    }\n" +
            "    .modal-content {\n" +
            "        background-color: #fefefe;\n" +
            "        margin: auto;\n" +
            "        padding: 20px;\n" +
            "        border: 1px solid #888;\n" +
            "        width: 60%;\n" +
            "    }\n" +
            "    .close {\n" +
            "        color: #aaaaaa;\n" +
            "        float: right;\n" +
            "        font-size: 28px;\n" +
            "        font-weight: bold;\n" +
            "    }\n" +
            "    .close:hover,\n" +
            "    .close:focus {\n" +
            "        color: #000;\n" +
            "        text-decoration: none;\n" +
            "        cursor: pointer;\n" +
            "    }\n" +
            "    .go-top {\n" +
            "        position: fixed;\n" +
            "        bottom: 20px;\n" +
            "        right: 20px;\n" +
            "    }  \n" +
            "    .go-top a {\n" +
            "        display: block;\n" +
            "        text-decoration: none;\n" +
            "        color: white;\n" +
            "        background-color: #409eff;\n" +
            "        border: 1px solid #ccc;\n" +
            "        padding: 5px 5px;\n" +
            "        border-radius: 5px;\n" +
            "        letter-spacing: 2px;\n" +
            "    }" +
            "    .go-top a:hover {\n" +
            "        color: white;\n" +
            "        background-color:#66b1ff;\n" +
            "        box-shadow: 0 2px 2px 0 rgba(0,0,0,0.24),0 5px 5px 0 rgba(0,0,0,0.19);\n" +
            "    }  \n" +
            "    .search {\n" +
            "        color: white;\n" +
            "        background-color:#409eff;\n" +
            "        border-radius:4px;\n" +
            "        border: 1px solid #409eff;\n" +
            "    }  \n" +
            "    .search:hover {\n" +
            "        color: white;\n" +
            "        background-color:#66b1ff;\n" +
            "        border-radius:4px;\n" +
            "        border: 1px solid #66b1ff;\n" +
            "    }  \n" +
            "    .review:link {\n" +
            "        color: #409eff;\n" +
            "    }  \n" +
            "    .review:visited {\n" +
            "        color: #8f31a7;\n" +
            "    }  \n" +
            "    .review:hover {\n" +
            "        color: #8f31a7;\n" +
            "    }  \n" +
            "    .review:active {\n" +
            "        color: red;\n" +
            "    }  \n" +
            "    .review1:link {\n" +
            "        color: #409eff;\n" +
            "    }  \n" +
            "    .review1:visited {\n" +
            "        color: #409eff;\n" +
            "    }  \n" +
            "    .review1:hover {\n" +
            "        color: #8f31a7;\n" +
            "    }  \n" +
            "    .review1:active {\n" +
            "        color: red;\n" +
            "    }  \n" +
            "    .line1 {\n" +
            "        color: black;\n" +
            "        font-weight:bold;\n" +
            "        font-size:15px;\n" +
            "    }  \n" +
            "    .line2 {\n" +
            "        color: #409eff;\n" +
            "        font-weight:bold;\n" +
            "        font-size:14px;\n" +
            "    }  \n" +
            "    .line3 {\n" +
            "        color: black;\n" +
            "        font-weight:350;\n" +
            "        font-size:14px;\n" +
            "        line-height: 23px;\n" +
            "    }  \n" +
            "</style>";

    /**
     * Client script embedded in every page by titleToHTML. getLocalScript fills @%0% with the
     * localized Collapse label and @%1% with Expand, so an expanded stack's toggle reads Collapse
     * and a folded one reads Expand. showAllMore and showAllLess copy the getElementsByName result
     * into an array first because that collection is live and shrinks as each link's name
     * attribute is switched. getIP rebuilds the IP dropdown from the JSON reply, colouring failed
     * IPs red, and getRemote fills a placeholder div from ./newremotethreaddump.
     */
    private static final String SCRIPT = "<script>\n" +
            "    function getIP(appName) {\n" +
            "        var url = \"./threadmonitor?ajaxAppName=\" + appName;\n" +
            "        ajaxGet(url, function (response) {\n" +
            "            var ipNode = document.getElementById(\"ip\");\n" +
            "            ipNode.options.length = 1;\n" +
            "            ipJSON = JSON.parse(response);\n" +
            "            var ipList = ipJSON.ips;\n" +
            "            var exceptionIpList = ipJSON.exceptionIps;\n" +
            "            for (var i = 0; i < ipList.length; i++) {\n" +
            "                var textNode = document.createTextNode(ipList[i]);\n" +
            "                var optionNode = document.createElement(\"option\");\n" +
            "                if (isExceptionIp(ipList[i], exceptionIpList)) {\n" +
            "                    optionNode.style.color = \"red\";\n" +
            "                }\n" +
            "                optionNode.appendChild(textNode);\n" +
            "                ipNode.appendChild(optionNode);\n" +
            "            }\n" +
            "        });\n" +
            "\n" +
            "        function isExceptionIp(ip, exceptionIpList) {\n" +
            "            var flag = false;\n" +
            "            for (var i = 0; i < exceptionIpList.length; i++) {\n" +
            "                if (ip === exceptionIpList[i]) {\n" +
            "                    flag = true;\n" +
            "                    break;\n" +
            "                }\n" +
            "            }\n" +
            "            return flag;\n" +
            "        }\n" +
            "    }\n" +
            "    function ajaxGet(url, callback) {\n" +
            "        var xhr = new XMLHttpRequest();\n" +
            "        xhr.open('GET', url, true);\n" +
            "        xhr.send();\n" +
            "        xhr.onreadystatechange = function () {\n" +
            "            if (xhr.readyState === 4 && xhr.status === 202) {\n" +
            "                callback(xhr.responseText);\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "function showMore(id) {\n" +
            "    var hide = \"hide\" + id.substring(4)\n" +
            "    var more = document.getElementById(id)\n" +
            "    document.getElementById(hide).style.display = \"block\"\n" +
            "    more.innerHTML = \"" + "@%0%" + "\";\n" +
            "    more.href = \"javascript:void(0);\"\n" +
            "    more.setAttribute(\"onclick\", \"showLess(id)\")\n" +
            "    more.setAttribute(\"name\", \"less\")\n" +
            "}\n" +
            "function showLess(id) {\n" +
            "    var hide = \"hide\" + id.substring(4)\n" +
            "    var less = document.getElementById(id)\n" +
            "    document.getElementById(hide).style.display = \"none\";\n" +
            "    less.innerHTML = \"" + "@%1%" + "\";\n" +
            "    less.href = \"javascript:void(0);\"\n" +
            "    less.setAttribute(\"onclick\", \"showMore(id)\")\n" +
            "    less.setAttribute(\"name\", \"more\")\n" +
            "}\n" +
            "function showAllMore() {\n" +
            "    var nodeList = document.getElementsByName(\"hide\")\n" +
            "    var moreNodeList = document.getElementsByName(\"more\")\n" +
            "    var moreList = []\n" +
            "    for (const more of moreNodeList) {\n" +
            "        moreList.push(more)\n" +
            "    }\n" +
            "    for (const node of nodeList) {\n" +
            "        node.style.display = \"block\"\n" +
            "    }\n" +
            "    for (const more of moreList) {\n" +
            "        more.innerHTML = \"" + "@%0%" + "\"\n" +
            "        more.href = \"javascript:void(0);\"\n" +
            "        more.setAttribute(\"onclick\", \"showLess(id)\")\n" +
            "        more.setAttribute(\"name\", \"less\")\n" +
            "    }\n" +
            "}\n" +
            "function showAllLess() {\n" +
            "    var nodeList = document.getElementsByName(\"hide\")\n" +
            "    var lessNodeList = document.getElementsByName(\"less\")\n" +
            "    var lessList = []\n" +
            "    for (const less of lessNodeList) {\n" +
            "        lessList.push(less)\n" +
            "    }\n" +
            "    for (const node of nodeList) {\n" +
            "        node.style.display = \"none\"\n" +
            "    }\n" +
            "    for (const less of lessList) {\n" +
            "        less.innerHTML = \"" + "@%1%" + "\";\n" +
            "        less.href = \"javascript:void(0);\"\n" +
            "        less.setAttribute(\"onclick\", \"showMore(id)\")\n" +
            "        less.setAttribute(\"name\", \"more\")\n" +
            "    }\n" +
            "}" +
            "function openModal(id) {\n" +
            "        var modalId = id + \"-modal\";\n" +
            "        var spanId = id + \"-span\";\n" +
            "        var modal = document.getElementById(modalId);\n" +
            "        var span = document.getElementById(spanId);\n" +
            "\n" +
            "        modal.style.display = \"block\";\n" +
            "        span.onclick = function() {\n" +
            "            modal.style.display = \"none\";\n" +
            "        }\n" +
            "        window.onclick = function(event) {\n" +
            "            if (event.target === modal) {\n" +
            "                modal.style.display = \"none\";\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "function getRemote(id, traceId, ipAndPort){\n" +
            "    var div = document.getElementById(id);\n" +
            "    var url = \"./newremotethreaddump?traceId=\" + traceId + \"&ipAndPort=\" + ipAndPort;\n" +
            "    ajaxGet(url, function (response) {\n" +
            "        div.innerHTML = response;\n" +
            "    });\n" +
            "}" +
            "</script>";

    /**
     * Floating bottom-right links for back to top, expand all and collapse all; getLocalFloat
     * labels them through the @%0% to @%2% markers, and the latter two call showAllMore and
     * showAllLess from SCRIPT.
     */
    private static final String FLOAT = "<div class=\"go-top\">\n" +
            "    <a href=\"#\">" + "@%0%" + "</a>\n" +
            "    <a href=\"javascript:void(0)\" onClick=\"showAllMore()\">" + "@%1%" + "</a>\n" +
            "    <a href=\"javascript:void(0)\" onClick=\"showAllLess()\">" + "@%2%" + "</a>\n" +
            "</div>";

    /**
     * Returns SCRIPT with its markers filled in argument order, Collapse into @%0% and Expand into
     * @%1%; both labels are looked up on every call rather than cached.
     */
    private static String getLocalScript() {
        String collapse = LangRes.get("NewThreadDumpHandler_21", "Collapse", new Object[0]);
        String expand = LangRes.get("NewThreadDumpHandler_22", "Expand", new Object[0]);
        return StringFormatUtils.format(SCRIPT, collapse, expand);
    }

    /**
     * Same marker filling for FLOAT: @%0% gets the back-to-top label, @%1% expand all and @%2%
     * collapse all, looked up on every call.
     */
    private static String getLocalFloat() {
        String backTop = LangRes.get("NewThreadDumpHandler_23", "Back to top", new Object[0]);
        String expandAll = LangRes.get("NewThreadDumpHandler_24", "Expand All", new Object[0]);
        String collapseAll = LangRes.get("NewThreadDumpHandler_25", "Collapse All", new Object[0]);
        return StringFormatUtils.format(FLOAT, backTop, expandAll, collapseAll);
    }

    /**
     * Handles each request. It records the query in instance fields and the thread-type code, then
     * answers the IP dropdown request early when ajaxAppName is given. Otherwise it builds the
     * report: pick nodes, fetch their dumps concurrently, merge and sort the threads, collect
     * deadlocks, and render. The title is built after the fetch, which is required because the
     * title builders read the failed-IP set that the fetch publishes.
     */
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        // The complete node list; the title builders receive it unfiltered, while a filtered view
        // of it decides which nodes are queried.
        List<NodeInfo> nodeInfoList = kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos();

        // params.get yields null for any absent key, so every read below supplies its own default.
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());

        String ajaxAppName = params.get("ajaxAppName");
        String appName = params.get("appname");
        // With no appname in the query, a cluster of more than 10 nodes defaults to the first
        // node's application so a first visit does not fetch every node; with 10 or fewer, all
        // nodes are queried. For example, 12 nodes sorted with application a first give appName a,
        // while 8 nodes give "*".
        if (appName == null) {
            if (nodeInfoList.size() > 10) {
                appName = nodeInfoList.get(0).getAppName();
            } else {
                appName = "*";
            }
        }
        // A missing ip becomes "*", meaning any node, and a missing isWebNode becomes empty, which
        // turns off the web-thread removal in createSortedThreadDumpInfoList.
        String ip = params.get("ip") == null ? "*" : params.get("ip");
        String isWebNode = params.get("isWebNode") == null ? "" : params.get("isWebNode");
        String key = params.get("key") == null ? "" : params.get("key");
        String excludeKey = params.get("excludeKey") == null ? "" : params.get("excludeKey");
        appNameParam = appName;
        ipParam = ip;
        keyParam = key;
        excludeKeyParam = excludeKey;
        // rowParamToInt falls back to 20 for missing, non-numeric, zero or negative values.
        rowParam = rowParamToInt(params.get("row"));
        // A missing threadduration means 0, which disables the duration filter; a non-numeric
        // value makes Integer.parseInt throw out of this method.
        int threaddurationParam = params.get("threadduration") == null ? 0 : Integer.parseInt(params.get("threadduration"));
        // isOpen only needs to be present; when set, the page ends with a call to showAllMore so
        // every folded stack is open on load.
        isOpenParam = params.get("isOpen") != null;
        isLiveParam = params.get("isLive") == null;
        webThreadParam = params.get("webThread") != null;
        serviceThreadParam = params.get("serviceThread") != null;
        MQconsumerThreadParam = params.get("MQconsumerThread") != null;
        // setSelectChecked parses the same query again to derive the dropdown code; it runs before
        // the ajax check, so a dropdown request also updates selected.
        setSelectChecked(exchange);
        // Ajax Dropdown single-application ip adjustment
        if (!StringUtils.isEmpty(ajaxAppName)) {
            // The dropdown request is answered with JSON and returns here without fetching any
            // dump, so it reports the failed IPs left by whichever report request ran last.
            ajaxDropDownHandle(exchange, ajaxAppName);
            return;
        }


        StringBuilder stringBuilder = new StringBuilder();
        // Filter nodeInfo when appName = '*'
        if (appName.equals("*")) {
            // With appname "*" one filter call is enough: a concrete ip picks that single node,
            // otherwise every node is queried.
            List<NodeInfo> filterNodeInfoList = getFilteredNodeInfoList(nodeInfoList, appName, ip);
            List<AllThreadDumpInfo> allThreadDumpInfoList = asynGetAllThreadDumpInfoList(filterNodeInfoList, exchange);
            // Merging, sorting, filtering and numbering all happen in this call; the deadlock list
            // is then drawn from the same fetched data.
            List<ThreadDumpInfo> sortedThreadDumpInfoList = createSortedThreadDumpInfoList(allThreadDumpInfoList, threaddurationParam, isWebNode);
            List<String> deadLockList = createDeadLockList(allThreadDumpInfoList);
            // When no thread survives the filters and no deadlock was reported, the two-argument
            // title adds a centred localized No data available heading. Both list helpers then
            // return empty strings, so the rest of the page is just the head and the optional
            // expand script.
            if (sortedThreadDumpInfoList.isEmpty() && deadLockList.isEmpty()) {
                String data = "<font face=\"Helvetica Neue\">"
                        + titleToHTML(nodeInfoList, LangRes.get("NewThreadDumpHandler_45", "No data available", new Object[0]))
                        + deadLockListToHTML(deadLockList)
                        + threadDumpInfoListToHTML(sortedThreadDumpInfoList)
                        + (isOpenParam ? "<script>showAllMore()</script>" : "")
                        + "</font>";
                stringBuilder.append(data);
            } else {
                String data = "<font face=\"Helvetica Neue\">"
                        + titleToHTML(nodeInfoList)
                        + deadLockListToHTML(deadLockList)
                        + threadDumpInfoListToHTML(sortedThreadDumpInfoList)
                        + (isOpenParam ? "<script>showAllMore()</script>" : "")
                        + "</font>";
                stringBuilder.append(data);
            }
        } else {
            String[] appNameArray = appName.split(",");
            String[] ipArray = ip.split(",");
            List<NodeInfo> filterNodeInfoList = new ArrayList<>();

            for (int i = 0; i < appNameArray.length; i++) {
                // Math.min caps the ip index at the last element, which gives the reuse described
                // above.
                filterNodeInfoList.addAll(getFilteredNodeInfoList(nodeInfoList, appNameArray[i], ipArray[Math.min(i, ipArray.length - 1)]));
            }
            List<AllThreadDumpInfo> allThreadDumpInfoList = asynGetAllThreadDumpInfoList(filterNodeInfoList, exchange);
            List<ThreadDumpInfo> sortedThreadDumpInfoList = createSortedThreadDumpInfoList(allThreadDumpInfoList, threaddurationParam, isWebNode);
            List<String> deadLockList = createDeadLockList(allThreadDumpInfoList);
            // Same choice between the two title forms as in the "*" branch.
            if (sortedThreadDumpInfoList.isEmpty() && deadLockList.isEmpty()) {
                String data = "<font face=\"Helvetica Neue\">"
                        + titleToHTML(nodeInfoList, LangRes.get("NewThreadDumpHandler_45", "No data available", new Object[0]))
                        + deadLockListToHTML(deadLockList)
                        + threadDumpInfoListToHTML(sortedThreadDumpInfoList)
                        + (isOpenParam ? "<script>showAllMore()</script>" : "")
                        + "</font>";
                stringBuilder.append(data);
            } else {
                String data = "<font face=\"Helvetica Neue\">"
                        + titleToHTML(nodeInfoList)
                        + deadLockListToHTML(deadLockList)
                        + threadDumpInfoListToHTML(sortedThreadDumpInfoList)
                        + (isOpenParam ? "<script>showAllMore()</script>" : "")
                        + "</font>";
                stringBuilder.append(data);
            }
        }

        // The whole page goes out in a single response; sendResponse also closes the exchange.
        sendResponse(exchange, stringBuilder.toString());
    }

    /**
     * Answers getIP in the page script with a body shaped as {"ips": [...], "exceptionIps":
     * [...]}. For "*" every node's IP is listed in node order; for a named application only its
     * IPs are listed, and an unknown name gives an empty array because ArrayListMultimap.get
     * returns an empty collection. exceptionIps is slot 0 of EXCEPTION_NODES, or [] before any
     * report has been fetched. A send failure is logged, not rethrown.
     */
    private void ajaxDropDownHandle(HttpExchange exchange, String ajaxAppName) {
        List<NodeInfo> nodeInfoList = kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos();
        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> allIpList = getAllIpList(nodeInfoList);

        StringBuilder data = new StringBuilder();
        try {
            data.append("{\"ips\": ")
                    .append(ajaxAppName.equals("*")
                            ? JSONUtils.toString(allIpList)
                            : JSONUtils.toString(appNameAndIpMultimap.get(ajaxAppName))
                    ).append(",\"exceptionIps\":")
                    .append(EXCEPTION_NODES.isEmpty() ? "[]" : JSONUtils.toString(EXCEPTION_NODES.get(0)))
                    .append("}");
            // Sent with the same 202 status and text/html content type as the page; the script
            // parses the body with JSON.parse regardless of that content type.
            sendResponse(exchange, data.toString());
        } catch (IOException e) {
            logger.error("send response is failed.", e);
        }
    }

    /**
     * Chooses the nodes to query. A concrete ip takes precedence over appName: the first node with
     * that IP is returned alone even if it belongs to another application, and when none matches,
     * the returned list holds the null that getNodeInfoByIp gives back. Otherwise "*" returns the
     * caller's list itself, not a copy, and a named application returns a new list of its nodes,
     * empty if the name is unknown.
     */
    private List<NodeInfo> getFilteredNodeInfoList(List<NodeInfo> nodeInfoList, String appName, String ip) {
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap = createAppNameAndNodeInfoMultimap(nodeInfoList);
        if (!ip.equals("*")) {
            List<NodeInfo> filteredNodeInfoList = new ArrayList<>(1);
            filteredNodeInfoList.add(getNodeInfoByIp(ip, nodeInfoList));
            return filteredNodeInfoList;
        }
        if (appName.equals("*")) {
            return nodeInfoList;
        } else {
            return new ArrayList<>(appNameAndNodeInfoMultimap.get(appName));
        }
    }

    /**
     * Writes the body as UTF-8 with status 202 (HTTP_ACCEPTED), which ajaxGet in the page script
     * requires before it runs its callback. The declared length is the byte count rather than the
     * character count, so multi-byte localized text is measured correctly, and close ends the
     * exchange after the single write.
     */
    private void sendResponse(HttpExchange exchange, String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Appends action links to each thread's display name while the per-node result is still paired
     * with its NodeInfo. A thread with a trace id gets three links: a log query filtered by
     * application, instance and trace id; the call-chain view for that trace; and a new-window
     * view keyed by display name. A thread without a trace id gets only the new-window link, keyed
     * by the raw thread name. The numbering added later in createSortedThreadDumpInfoList goes in
     * front of this text.
     */
    private void addOperateToThreadName(AllThreadDumpInfo allThreadDumpInfo, NodeInfo nodeInfo) {
        List<ThreadDumpInfo> threadDumpInfoList = allThreadDumpInfo.getThreadDumpInfoList();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            if (threadDumpInfo.getTraceId() != null) {
                // getShowThreadName is evaluated while the argument string is built, so the key in
                // the third link is the name as it stood before any of these links were added.
                threadDumpInfo.setShowThreadName(threadDumpInfo.getShowThreadName()
                        + " ( <a class=\"review\" href=./#/logQuery-new?appName=" + nodeInfo.getAppName()
                        + "&instanceId=" + nodeInfo.getInstanceId()
                        + "&traceId=" + threadDumpInfo.getTraceId() + " target=_blank>"
                        + LangRes.get("NewThreadDumpHandler_11", "View Log", new Object[0]) + "</a> )"
                        + " ( <a class=\"review\" href=./#/trace-new?showFoldHeader=false&showFoldIcon=false&traceId="
                        + threadDumpInfo.getTraceId() + " target=_blank>"
                        + LangRes.get("NewThreadDumpHandler_13", "View Call Chain", new Object[0]) + "</a> )"
                        + " ( <a class=\"review\" href=./ShowThreadDumpInfo?appname=" + threadDumpInfo.getAppName()
                        + "&ip=" + threadDumpInfo.getIp()
                        + "&key=" + threadDumpInfo.getShowThreadName() + " target=_blank>"
                        + LangRes.get("NewThreadDumpHandler_14", "Open in a New Window to View", new Object[0]) + "</a> )");
            } else {
                threadDumpInfo.setShowThreadName(threadDumpInfo.getShowThreadName()
                        + " ( <a class=\"review\" href=./ShowThreadDumpInfo?appname=" + threadDumpInfo.getAppName()
                        + "&ip=" + threadDumpInfo.getIp()
                        + "&key=" + threadDumpInfo.getThreadName() + " target=_blank>"
                        + LangRes.get("NewThreadDumpHandler_14", "Open in a New Window to View", new Object[0]) + "</a> )");
            }
        }
    }

    /**
     * Derives the dropdown code as bit flags on a base of 8: live=true adds 4, a threadname
     * containing http-request-pool adds 2, and one containing RpcRequest adds 1. For example,
     * live=true&threadname=RpcRequest,http-request-pool gives 8|4|2|1 = 15, and
     * live=false&threadname=RpcRequest gives 9. The checks that follow override the sum: no live
     * and no threadname gives 12, MQ consumer names give 6, or 7 together with live=true.
     */
    private void setSelectChecked(HttpExchange exchange) {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        int value = 8;
        int middleParam = 4;
        int webParam = 2;
        int serviceParam = 1;
        if (params.get("live") != null && params.get("live").equals("true")) {
            value |= middleParam;
        }
        if (params.get("threadname") != null && params.get("threadname").contains("http-request-pool")) {
            value |= webParam;
        }
        if (params.get("threadname") != null && params.get("threadname").contains("RpcRequest")) {
            value |= serviceParam;
        }
        // A bare request gets only the base 8 from the flag checks, so it is moved to 12, the
        // active-threads choice, which matches getAccessUrlOfNodeInfo treating a missing live as
        // true.
        if (params.get("live") == null && params.get("threadname") == null) {
            value = 12;
        }
        if (params.get("threadname") != null && (params.get("threadname").contains("MQConsumerChannelMonitor") || params.get("threadname").contains("RabbitMqAsyncConsumer"))) {
            value = 6;
        }
        // Checked last so it overrides the 6 set just above when live is also true.
        if (params.get("live") != null && params.get("live").equals("true") && params.get("threadname") != null && (params.get("threadname").contains("MQConsumerChannelMonitor") || params.get("threadname").contains("RabbitMqAsyncConsumer"))) {
            value = 7;
        }
        // Read by getThreadTypeSelectHTML, which has a case for each code this method can produce:
        // 6, 7 and 8 to 15.
        selected = value;
    }

    /**
     * Flattens the per-node results, skipping null entries, then sorts, filters and numbers the
     * threads. The number is prepended only after both filters, so the shown numbers run 1, 2, 3
     * without gaps.
     */
    private List<ThreadDumpInfo> createSortedThreadDumpInfoList(List<AllThreadDumpInfo> allThreadDumpInfoList, int threaddurationParam, String isWebNode) {
        List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null) {
                threadDumpInfoList.addAll(allThreadDumpInfo.getThreadDumpInfoList());
            }
        }
        // Sort by duration, longest first; entries without a duration go last.
        threadDumpInfoList.sort((o1, o2) -> {
            if (o1.getDuration().equals("") && o2.getDuration().equals("")) {
                return 0;
            } else if (o1.getDuration().equals("")) {
                return 1;
            } else if (o2.getDuration().equals("")) {
                return -1;
            } else {
                // Subtracting o1 from o2 gives a descending order: for durations 1500 and 3000 the
                // result is 1500, which is positive, so the 3000 entry sorts ahead. Two empty
                // durations compare equal, and an empty one sorts after any non-empty one.
                return (int) (Long.parseLong(o2.getDuration()) - Long.parseLong(o1.getDuration()));
            }
        });

        // Select Whether to display the web node.
        if (!isWebNode.isEmpty()) {
            for (int i = threadDumpInfoList.size() - 1; i >= 0; i--) {
                if (isWebNode.contains(threadDumpInfoList.get(i).getIp()) && threadDumpInfoList.get(i).getThreadName().toLowerCase().contains("http-request-pool")) {
                    threadDumpInfoList.remove(i);
                }
            }
        }
        // Filter according to the running time of business
        if (threaddurationParam > 0) {
            // A positive threshold keeps only threads whose duration is at least the threshold, in
            // the same unit as the duration strings, and drops every thread without a duration.
            // For a threshold of 5000, durations 4999 and "" are removed while 5000 stays.
            for (int i = threadDumpInfoList.size() - 1; i >= 0; i--) {
                if (!threadDumpInfoList.get(i).getDuration().equals("") && threadDumpInfoList.get(i).getDuration() != null) {
                    int duration = Integer.parseInt(threadDumpInfoList.get(i).getDuration());
                    if (duration < threaddurationParam) {
                        threadDumpInfoList.remove(i);
                    }
                } else {
                    threadDumpInfoList.remove(i);
                }
            }
        }

        // Numbering starts at 1 and follows the sorted, filtered order, so 1. marks the
        // longest-running thread that remains.
        int index = 1;
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            threadDumpInfo.setShowThreadName(index + "." + threadDumpInfo.getShowThreadName());
            index++;
        }
        return threadDumpInfoList;
    }

    /**
     * Concatenates every node's deadlock entries in arrival order, skipping nodes whose result or
     * deadlock list is null; an empty result means no deadlock was reported, which handle0 uses
     * when choosing the no-data title.
     */
    private List<String> createDeadLockList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        List<String> deadLockList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null) {
                if (allThreadDumpInfo.getDeadLockList() != null) {
                    deadLockList.addAll(allThreadDumpInfo.getDeadLockList());
                }
            }
        }
        return deadLockList;
    }

    /**
     * Builds the proxy URL for one node from the current query. live is true when the parameter is
     * absent or exactly "true"; live=false, live=yes and live=TRUE all send live=false, since
     * equals is case-sensitive. threadname, key and excludeKey are forwarded and sent empty when
     * absent. monitor_language is added only when a locale can be read from the exchange.
     */
    private String getAccessUrlOfNodeInfo(HttpExchange exchange, NodeInfo nodeInfo) {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());

        boolean live = false;
        if (params.get("live") == null) {
            live = true;
        } else if (params.get("live").equals("true")) {
            live = true;
        }
        String threadName = params.get("threadname") == null ? "" : params.get("threadname");
        String key = params.get("key") == null ? "" : params.get("key");
        String excludeKey = params.get("excludeKey") == null ? "" : params.get("excludeKey");

        Locale locale = LangUtil.tryGetLocal(exchange);

        // Proxy access to cluster information Eye
        return nodeInfo.getMonitorUrl(false) + "/monitor/eye/newthreaddumpproxy?proxyurl=/monitor/eye/proxy&appname=" + nodeInfo.getAppName() + "&ip=" + nodeInfo.getIp()
                + (live ? "&live=true" : "&live=false") + "&threadname=" + threadName + "&key=" + key + "&excludeKey=" + excludeKey + (locale==null ? "" : "&monitor_language="+locale.toString());
    }

    /**
     * ArrayListMultimap keeps insertion order and duplicate pairs, so each application's IPs come
     * out in node-list order, and an IP listed twice stays listed twice.
     */
    private Multimap<String, String> createAppNameAndIpMultimap(List<NodeInfo> nodeInfoList) {
        // init Multimap<AppName, Ip>
        Multimap<String, String> appNameAndIpMultimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameAndIpMultimap.put(nodeInfo.getAppName(), nodeInfo.getIp());
        }
        return appNameAndIpMultimap;
    }

    /**
     * Same grouping as createAppNameAndIpMultimap but keeping the NodeInfo objects, in node-list
     * order.
     */
    private Multimap<String, NodeInfo> createAppNameAndNodeInfoMultimap(List<NodeInfo> nodeInfoList) {
        // init Multimap<AppName, NodeInfo>
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameAndNodeInfoMultimap.put(nodeInfo.getAppName(), nodeInfo);
        }
        return appNameAndNodeInfoMultimap;
    }

    /**
     * Linear search that returns the first node whose IP equals ip, or null when none does; ip
     * must be non-null because equals is called on it.
     */
    private NodeInfo getNodeInfoByIp(String ip, List<NodeInfo> nodeInfoList) {
        for (NodeInfo nodeInfo : nodeInfoList) {
            if (ip.equals(nodeInfo.getIp())) {
                return nodeInfo;
            }
        }
        return null;
    }

    /**
     * IPs of every node in node-list order with duplicates kept; the list is presized to the node
     * count.
     */
    private List<String> getAllIpList(List<NodeInfo> nodeInfoList) {
        List<String> allIpList = new ArrayList<>(nodeInfoList.size());
        for (NodeInfo nodeInfo : nodeInfoList) {
            allIpList.add(nodeInfo.getIp());
        }
        return allIpList;
    }

    /**
     * The HashSet drops duplicate application names but has no defined iteration order, so any
     * listing built from it is unordered.
     */
    private HashSet<String> getAppNameSet(List<NodeInfo> nodeInfoList) {
        HashSet<String> appNameSet = new HashSet<>();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameSet.add(nodeInfo.getAppName());
        }
        return appNameSet;
    }

    /**
     * Fetches one node's dump JSON with the proxy header, passing 5000 and READ_TIME_OUT * 1000 to
     * HttpClients.get, which makes 60000 for the default property value. Any failure is rethrown
     * wrapped in a checked Exception; the pool task catches it and marks the node as failed.
     */
    private String getThreadDumpInfoJsonFromUrl(String accessUrlOfNodeInfo) throws Exception {
        HashMap<String, String> proxyHeader = new HashMap<>();
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        try {
            return HttpClients.get(accessUrlOfNodeInfo, proxyHeader, 5000, READ_TIME_OUT * 1000);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * A null body yields null, which the caller treats as nothing to add rather than as a failure.
     * A parse failure is logged here and rethrown wrapped, so the task logs it again and records
     * the node's IP as failed.
     */
    private AllThreadDumpInfo castJsonToAllThreadDumpInfo(String allThreadDumpInfoJSON) throws Exception {
        AllThreadDumpInfo allThreadDumpInfo = null;
        if (allThreadDumpInfoJSON != null) {
            try {
                allThreadDumpInfo = JSONUtils.cast(allThreadDumpInfoJSON, AllThreadDumpInfo.class);
            } catch (IOException e) {
                logger.error("JSON cast to AllThreadDumpInfo Object is failed. ERROR INFO: ", e);
                throw new Exception(e);
            }
        }
        return allThreadDumpInfo;
    }

    /**
     * Fetches every node concurrently on a four-thread pool created for this call. Results go into
     * a CopyOnWriteArrayList because several workers add at once; their order follows completion
     * rather than the node list, so the caller sorts afterwards. A latch sized to the node count
     * blocks until every task has counted down. An empty node list gives a zero latch, so await
     * returns at once with an empty result.
     */
    private List<AllThreadDumpInfo> asynGetAllThreadDumpInfoList(List<NodeInfo> filterNodeInfoList, HttpExchange exchange) {
        ExecutorService executorService = Executors.newFixedThreadPool(4);
        CountDownLatch countDownLatch = new CountDownLatch(filterNodeInfoList.size());
        List<AllThreadDumpInfo> allThreadDumpInfoList = new CopyOnWriteArrayList<>();
        // Filled concurrently by the worker threads below.
        Set<String> exceptionNodes = ConcurrentHashMap.newKeySet();
        // A fresh failed-IP set is published into slot 0 before any task runs, replacing the
        // previous run's set. The title builders call EXCEPTION_NODES.get(0), which throws on an
        // empty list, so this step must come before them.
        if (EXCEPTION_NODES.isEmpty()) {
            EXCEPTION_NODES.add(exceptionNodes);
        } else {
            EXCEPTION_NODES.set(0, exceptionNodes);
        }

        try {
            for (NodeInfo filteredNodeInfo : filterNodeInfoList) {
                executorService.submit(() -> {
                    try {
                        // Set on the pool thread itself, before addOperateToThreadName makes its
                        // LangRes lookups on that thread.
                        LangContext.setLangContext(exchange);
                        String accessUrlOfNodeInfo = getAccessUrlOfNodeInfo(exchange, filteredNodeInfo);
                        String allThreadDumpInfoJson = getThreadDumpInfoJsonFromUrl(accessUrlOfNodeInfo);
                        AllThreadDumpInfo allThreadDumpInfo = castJsonToAllThreadDumpInfo(allThreadDumpInfoJson);
                        if (allThreadDumpInfo != null) {
                            // Links are added here, per node, because the NodeInfo that supplies
                            // the application name and instance id is only paired with the result
                            // inside this task.
                            addOperateToThreadName(allThreadDumpInfo, filteredNodeInfo);
                            allThreadDumpInfoList.add(allThreadDumpInfo);
                        }
                    } catch (Exception e) {
                        // Any failure in the fetch, the parse or the link decoration records the
                        // node's IP as failed; getIP in the page then colours that IP red in the
                        // dropdown.
                        exceptionNodes.add(filteredNodeInfo.getIp());
                        logger.error("Getting allThreadDumpInfoJson is failed. ERROR INFO: ", e);
                    } finally {
                        // Counted down in finally so that a failing task still releases the await
                        // below; without it, one failing node would leave the request waiting
                        // forever.
                        countDownLatch.countDown();
                    }
                });
            }
            // await has no timeout, so the request lasts as long as the slowest node's task. If it
            // is interrupted, the error is logged and whatever results were gathered so far are
            // returned. In every case the finally shutdown stops the pool from accepting new tasks
            // and lets its threads end once the submitted ones finish.
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                logger.error("Thread of getting threadDumpInfo is interrupted.", e);
            }
        } finally {
            // Shutdown the executor service.
            executorService.shutdown();
        }
        return allThreadDumpInfoList;
    }

    /**
     * Renders each thread as a name line followed by statistics, current-method and stack
     * sections. A thread with a remote IP and port gets a two-column flex row: its own details in
     * a 900px column, plus an empty div that getRemote fills in the browser by requesting
     * ./newremotethreaddump with the trace id and that address. The inline script runs as the page
     * is parsed, so SCRIPT must already appear above it, which titleToHTML provides.
     */
    private String threadDumpInfoListToHTML(List<ThreadDumpInfo> threadDumpInfoList) {
        StringBuilder content = new StringBuilder();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            String remoteIPAndPort = threadDumpInfo.getRemoteIPAndPort();
            if(remoteIPAndPort == null){
                content.append("<div class=\"line1\">").append(threadDumpInfo.getShowThreadName()).append("</div>")
                        .append(getFormatThreadStatisticInfo(threadDumpInfo))
                        .append(getFormatMemSpanInfo(threadDumpInfo))
                        .append(getFormatStackTrace(threadDumpInfo))
                        .append("<br>");
                continue;
            }
            StringBuilder remoteContent = new StringBuilder();
            // The first segment of a random UUID, eight hex characters, serves as the
            // placeholder's DOM id, and the same value is passed to getRemote so it can find that
            // div.
            String remoteId = UUID.randomUUID().toString().split("-")[0];
            remoteContent.append("<div id=").append(remoteId).append(" style=\"display: flex; align-items: flex-start\">").append("</div>")
                    .append("<script> getRemote('").append(remoteId).append("','").append(threadDumpInfo.getTraceId()).append("','").append(threadDumpInfo.getRemoteIPAndPort()).append("')</script>");

            content.append("<div style=\"display: flex; align-items: flex-start\">")
                    .append("<div style=\"display: inline-block; width: 900px; word-wrap: break-word\">")
                    .append("<div class=\"line1\">").append(threadDumpInfo.getShowThreadName()).append("</div>")
                    .append(getFormatThreadStatisticInfo(threadDumpInfo))
                    .append(getFormatMemSpanInfo(threadDumpInfo))
                    .append(getFormatStackTrace(threadDumpInfo))
                    .append("</div>")
                    .append(remoteContent)
                    .append("</div><br>");
        }
        return content.toString();
    }

    /**
     * Always shows IP, application and thread ID. Start time, running time and the optional URL,
     * user, tenant, form and action lines appear only when a start time is set. The
     * thread-statistics section appears only when its list is non-empty. Running time is formatted
     * by NewThreadDumpHandler.convertMillisToTimeFormat.
     */
    private String getFormatThreadStatisticInfo(ThreadDumpInfo threadDumpInfo) {
        String info = "<div class=\"line2\">&nbsp;&nbsp;[" + LangRes.get("NewThreadDumpHandler_10", "Thread Information", new Object[0]) + "]</div>";
        String content = "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + LangRes.get("NewThreadDumpHandler_9", "Instance IP", new Object[0]) + ": " + threadDumpInfo.getIp() + ",&nbsp;&nbsp;"
                + LangRes.get("NewThreadDumpHandler_8", "Microservices", new Object[0]) + ": " + threadDumpInfo.getAppName() + "<br>"
                + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + LangRes.get("NewThreadDumpHandler_51", "Thread ID", new Object[0]) + ": " + threadDumpInfo.getThreadId() + "</div>";
        if (StringUtils.isNotEmpty(threadDumpInfo.getStartTime())) {
            content += "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + LangRes.get("ThreadDumpHandler_1", "Startup Time", new Object[0]) + ": " + threadDumpInfo.getStartTime() + ",&nbsp;&nbsp;"
                    + LangRes.get("ThreadDumpHandler_2", "Already Running", new Object[0]) + ": " + NewThreadDumpHandler.convertMillisToTimeFormat(threadDumpInfo.getDuration())
                    + (StringUtils.isEmpty(threadDumpInfo.getClientUrl()) ? "" : ("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;URL: " + cleanXss(threadDumpInfo.getClientUrl())))
                    + (StringUtils.isEmpty(threadDumpInfo.getUserName()) ? "" : ("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;UserName: " + cleanXss(threadDumpInfo.getUserName())))
                    + (StringUtils.isEmpty(threadDumpInfo.getTenantId()) ? "" : ("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;TenantId: " + threadDumpInfo.getTenantId()))
                    + (StringUtils.isEmpty(threadDumpInfo.getFormId()) ? "" : ("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;FormId: " + cleanXss(threadDumpInfo.getFormId())))
                    + (StringUtils.isEmpty(threadDumpInfo.getAction()) ? "" : ("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Action: " + cleanXss(threadDumpInfo.getAction())))
                    + "</div>"
                    + ((threadDumpInfo.getThreadTraceStatList() == null) || (threadDumpInfo.getThreadTraceStatList().size() == 0) ? "" :
                    "<div class=\"line2\">&nbsp;&nbsp;[" + LangRes.get("ThreadDumpHandler_5", "Thread Statistics", new Object[0]) + "]</div>" + getFormatThreadTraceStat(threadDumpInfo.getThreadTraceStatList()));
        }
        return info + content;
    }

    /**
     * Replaces quote, angle-bracket and slash characters with HTML entities and returns null or
     * empty input unchanged. For example, a<b>/c becomes a&lt;b&gt;&#x2f;c. replaceAll treats its
     * first argument as a regular expression, but none of these characters is special there, and
     * the replacements contain no $ or backslash.
     */
    private String cleanXss(String message) {
        if (!StringUtils.isEmpty(message)) {
            message = message.replaceAll("'", "&#39;");
            message = message.replaceAll("<", "&lt;");
            message = message.replaceAll(">", "&gt;");
            message = message.replaceAll("\"", "&quot;");
            message = message.replaceAll("'", "&#x27;");
            message = message.replaceAll("/", "&#x2f;");
        }
        return message;
    }


    /**
     * For each current-method span, renders its start time, elapsed time and executing method,
     * then every detail pair except the one keyed service. A method text containing [ is shown
     * only up to the first [, and the full text, passed through
     * NewThreadDumpHandler.replaceLinkIpPort, goes into a hidden modal. For instance,
     * Foo.bar[sql=...] shows as Foo.bar plus a View link. openModal derives btnId-modal and
     * btnId-span from the link's id, so the three ids must keep that pattern.
     */
    private String getFormatMemSpanInfo(ThreadDumpInfo threadDumpInfo) {
        List<ThreadInfo.MemSpanInfo> memSpanInfoList = threadDumpInfo.getMemSpanInfoList();
        if (memSpanInfoList.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder();
        for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
            // 添加按钮唯一标识
            String btnId = UUID.randomUUID().toString().split("-")[0];
            content.append("<div class=\"line2\">&nbsp;&nbsp;[").append(LangRes.get("ThreadDumpHandler_7", "Current Method", new Object[0])).append("]</div> ")
                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(LangRes.get("ThreadDumpHandler_8", "Start Time", new Object[0])).append(": ").append(memSpanInfo.getMethodStartTime()).append(",&nbsp;&nbsp;")
                    .append(LangRes.get("ThreadDumpHandler_9", "Executed", new Object[0])).append(": ")
                    .append(NewThreadDumpHandler.convertMillisToTimeFormat(memSpanInfo.getMethodDuration())).append("</div>")
                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(LangRes.get("ThreadDumpHandler_11", " Executing Method", new Object[0])).append(": ");
            if (memSpanInfo.getExecuteMethod().contains("[")) {
                // The three closing tags at the end of this chain close modal-content, the modal
                // and the line3 row opened before the if, which the else branch closes with a
                // single </div>.
                content.append(memSpanInfo.getExecuteMethod(), 0, memSpanInfo.getExecuteMethod().indexOf("["))
                        .append("<a id=").append(btnId).append(" href=\"javascript:void(0);\" onclick=\"openModal(this.id)\" style=\"color: #409eff;\">&nbsp;&nbsp;(").append(LangRes.get("ThreadDumpHandler_13", "View", new Object[0])).append(")&nbsp;&nbsp;</a>")
                        .append("<div id=").append(btnId).append("-modal class=\"modal\"><div class=\"modal-content\"><span id=").append(btnId).append("-span class=\"close\">&times;</span>")
                        .append("<div>").append(LangRes.get("ThreadDumpHandler_11", "Executing Method", new Object[0])).append("</div>").append("<div>").append(NewThreadDumpHandler.replaceLinkIpPort(memSpanInfo.getExecuteMethod())).append("</div>")
                        .append("</div></div></div>");
            } else {
                content.append(memSpanInfo.getExecuteMethod()).append("</div>");
            }
            List<KeyValueEntity> details = memSpanInfo.getDetails();
            if (details.size() != 0) {
                for (KeyValueEntity detail : details) {
                    if (!"service".equals(detail.getKey())) {
                        content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append("[").append(detail.getKey()).append("]: ")
                                .append(NewThreadDumpHandler.replaceLinkIpPort(detail.getValue().toString())).append("</div>");
                    }
                }
            }
        }
        return content.toString();
    }

    /**
     * One row per trace statistic: its type, execution count, and total and average duration, each
     * duration converted with String.valueOf and formatted by convertMillisToTimeFormat.
     */
    private String getFormatThreadTraceStat(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
        StringBuilder content = new StringBuilder();
        for (TraceStatistics.ThreadTraceStat threadTraceStat : threadTraceStatList) {
            content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(threadTraceStat.getType()).append(": ").append(LangRes.get("NewThreadDumpHandler_1", "Number of Executions", new Object[0])).append(": ").append(threadTraceStat.getExecCount())
                    .append(",&nbsp;&nbsp;").append(LangRes.get("NewThreadDumpHandler_2", "Total Time", new Object[0])).append(": ").append(NewThreadDumpHandler.convertMillisToTimeFormat(String.valueOf(threadTraceStat.getTotalDuration())))
                    .append(",&nbsp;&nbsp;").append(LangRes.get("NewThreadDumpHandler_3", "Average Time", new Object[0])).append(": ")
                    .append(NewThreadDumpHandler.convertMillisToTimeFormat(String.valueOf(threadTraceStat.getAvgDuration())))
                    .append("</div>");
        }
        return content.toString();
    }

    /**
     * Prints the first rowParam frames and wraps the rest in a hidden div named hide with id
     * hide-<divId>, followed by a toggle link with id more-<divId>. showMore takes substring(4) of
     * more-abc, which is -abc, and prepends hide, so the ids line up as hide-abc. With rowParam 20
     * and 25 frames, frames 21 to 25 are hidden; with exactly 20 the hidden div is empty but the
     * link still appears; with 19 nothing is folded.
     */
    private String getFormatStackTrace(ThreadDumpInfo threadDumpInfo) {
        List<String> stackTraceList = threadDumpInfo.getStackTraceInfoList();
        if (stackTraceList.isEmpty()) {
            return "";
        }
        StringBuilder formatStackTrace = new StringBuilder();
        formatStackTrace.append("<div class=\"line2\">&nbsp;&nbsp;[").append(LangRes.get("ThreadDumpHandler_12", "Thread Stack", new Object[0])).append("]</div>");

        int line = rowParam;
        String divId = UUID.randomUUID().toString().split("-")[0];
        for (String stackTrace : stackTraceList) {
            formatStackTrace.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;at ").append(stackTrace).append("</div>");
            // The counter reaches zero exactly once, right after the rowParam-th frame, so the
            // hidden div is opened at most once; later frames take it below zero and land inside
            // that div.
            if (--line == 0) {
                formatStackTrace.append("<div id=hide-").append(divId).append(" name='hide' style=\"display: none\">");
            }
        }
        // A counter at or below zero means the hidden div was opened, so it is closed here and the
        // toggle link is added. The link's first label is a fixed string rather than a LangRes
        // lookup; showMore and showLess later replace it with the localized text.
        if (line <= 0) {
            formatStackTrace.append("</div>&nbsp;&nbsp;<a class=\"review\" href=\"javascript:void(0);\" style=\"font-size:14px;\" onclick=\"showMore(this.id)\" id=more-")
                    .append(divId).append(" name='more'>展开</a>")
                    .append("<br>");
        }
        return formatStackTrace.toString();
    }

    /**
     * An empty list gives "" so the page shows no banner; otherwise a red banner is followed by
     * each entry appended as received.
     */
    private String deadLockListToHTML(List<String> deadLockList) {
        if (deadLockList.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder("<font color=\"red\">Thread DeadLock checked!!!</font>" + "<br><br>");
        for (String deadLock : deadLockList) {
            content.append(deadLock);
        }
        return content.toString();
    }

    /**
     * Builds the checkbox row for web, service and MQ consumer threads plus the active-thread box,
     * each checked according to the flag handle0 set for this request; the active box is checked
     * when isLive was absent.
     */
    private String getThreadTypeSelectHTMLNew() {

        String webThread = LangRes.get("NewThreadDumpHandler_27", "Thread Type", new Object[0]) + ": <label for=\"webThread\">" + LangRes.get("NewThreadDumpHandler_28", "WEB Thread", new Object[0])
                + "</label><input type=\"checkbox\" name=\"webThread\" id=\"webThread\" value=\"true\" " + (webThreadParam ? "checked" : "") + " style=\"zoom: 150%;\">&nbsp;&nbsp;&nbsp;";
        String serviceThread = "<label for=\"serviceThread\">" + LangRes.get("NewThreadDumpHandler_29", "Service Thread", new Object[0])
                + "</label><input type=\"checkbox\" name=\"serviceThread\" id=\"serviceThread\" value=\"true\" " + (serviceThreadParam ? "checked" : "") + " style=\"zoom: 150%;\">&nbsp;&nbsp;&nbsp;";
        String MQconsumerThread = "<label for=\"MQconsumerThread\">" + LangRes.get("NewThreadDumpHandler_30", "MQ Consumer Thread", new Object[0])
                + "</label><input type=\"checkbox\" name=\"MQconsumerThread\" id=\"MQconsumerThread\" value=\"true\" " + (MQconsumerThreadParam ? "checked" : "") + " style=\"zoom: 150%;\"><br>";
        String threadSelect = webThread + serviceThread + MQconsumerThread;
        String isLive = LangRes.get("NewThreadDumpHandler_31", "Active Thread", new Object[0])
                + ":<input type=\"checkbox\" name=\"isLive\" id=\"isLive\" value=\"true\" " + (isLiveParam ? "checked" : "") + " style=\"zoom: 150%;\">";
        return threadSelect + isLive;
    }

    /**
     * Returns the thread-type dropdown with one option marked selected according to selected: 6 MQ
     * consumer, 7 active MQ consumer, 8 all, 9 service, 10 web, 11 web and service, 13 active
     * service, 14 active web, 15 active web and service, and 12 or any other code all active
     * threads. Every case lists the same ten options in the same order; only the position of the
     * selected marker differs.
     */
    private String getThreadTypeSelectHTML() {
        String select = LangRes.get("NewThreadDumpHandler_7", "Thread Type", new Object[0]);
        String options;
        switch (selected) {
            case 6: {
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>" + LangRes.get("NewThreadDumpHandler_32", "All Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&live=true>" + LangRes.get("NewThreadDumpHandler_33", "All Active Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>" + LangRes.get("NewThreadDumpHandler_36", "All Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>" + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false selected>" + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>" + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "        </select>";
            }
            break;
            case 7: {
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>" + LangRes.get("NewThreadDumpHandler_32", "All Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&live=true>" + LangRes.get("NewThreadDumpHandler_33", "All Active Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>" + LangRes.get("NewThreadDumpHandler_36", "All Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>" + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>" + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true selected>" + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "        </select>";
            }
            break;
            case 8: {
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false selected>" + LangRes.get("NewThreadDumpHandler_32", "All Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&live=true>" + LangRes.get("NewThreadDumpHandler_33", "All Active Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>" + LangRes.get("NewThreadDumpHandler_36", "All Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>" + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>" + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>" + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "        </select>";
            }
            break;
            case 9: {
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>" + LangRes.get("NewThreadDumpHandler_32", "All Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&live=true>" + LangRes.get("NewThreadDumpHandler_33", "All Active Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false selected>" + LangRes.get("NewThreadDumpHandler_36", "All Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>" + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>" + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>" + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "        </select>";
            }
            break;
            case 10: {
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>" + LangRes.get("NewThreadDumpHandler_32", "All Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&live=true>" + LangRes.get("NewThreadDumpHandler_33", "All Active Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false selected>" + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>" + LangRes.get("NewThreadDumpHandler_36", "All Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>" + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>" + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>" + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "        </select>";
            }
            break;
            case 11: {
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>" + LangRes.get("NewThreadDumpHandler_32", "All Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&live=true>" + LangRes.get("NewThreadDumpHandler_33", "All Active Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>" + LangRes.get("NewThreadDumpHandler_36", "All Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>" + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>" + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>" + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false selected>" + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "        </select>";
            }
            break;
            case 13: {
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>" + LangRes.get("NewThreadDumpHandler_32", "All Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&live=true>" + LangRes.get("NewThreadDumpHandler_33", "All Active Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>" + LangRes.get("NewThreadDumpHandler_36", "All Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true selected>" + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>" + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>" + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "        </select>";
            }
            break;
            case 14: {
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>" + LangRes.get("NewThreadDumpHandler_32", "All Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&live=true>" + LangRes.get("NewThreadDumpHandler_33", "All Active Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true selected>" + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>" + LangRes.get("NewThreadDumpHandler_36", "All Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>" + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>" + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>" + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "        </select>";
            }
            break;
            case 15: {
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>" + LangRes.get("NewThreadDumpHandler_32", "All Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&live=true>" + LangRes.get("NewThreadDumpHandler_33", "All Active Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>" + LangRes.get("NewThreadDumpHandler_36", "All Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>" + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>" + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>" + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true selected>" + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "        </select>";
            }
            break;
            // Case 12 shares the default branch, which is the code setSelectChecked gives a
            // request with neither live nor threadname.
            case 12:
            default: {
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>" + LangRes.get("NewThreadDumpHandler_32", "All Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&live=true selected>" + LangRes.get("NewThreadDumpHandler_33", "All Active Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=false>" + LangRes.get("NewThreadDumpHandler_36", "All Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest&live=true>" + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>" + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>" + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=false>" + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "            <option value=true&threadname=RpcRequest,http-request-pool&live=true>" + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread", new Object[0]) + "</option>\n" +
                        "        </select>";
            }
            break;
        }
        return select + options;
    }


    /**
     * Builds the page head: the title, the CSS, the localized SCRIPT, an empty GET form pointing
     * back at ./threadmonitor, and the floating buttons. handle0 places this before the thread
     * blocks, whose inline getRemote and showAllMore calls need those functions already defined.
     */
    private String titleToHTML(List<NodeInfo> nodeInfoList) {
        HashSet<String> appNameSet = getAppNameSet(nodeInfoList);
        String title = LangRes.get("ThreadDumpAllHandler_1", "Thread Monitoring", new Object[0]);
        String APP_NAME = LangRes.get("NewThreadDumpHandler_8", "Microservices", new Object[0]);
        String IP = LangRes.get("NewThreadDumpHandler_9", "Instance IP", new Object[0]);
        getThreadTypeSelectHTML();
        getThreadTypeSelectHTMLNew();
        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> ipList;
        StringBuilder appNameSelect;
        if (appNameParam.equals("*")) {
            ipList = getAllIpList(nodeInfoList);
            appNameSelect = new StringBuilder(APP_NAME + "<select name=appname style=\"width: 160;\"" + " onchange=getIP(this.value)> <option value=* selected=selected>"
                    + LangRes.get("NewThreadDumpHandler_42", "All", new Object[0]) + "</option>");
        } else {
            ipList = new ArrayList<>(appNameAndIpMultimap.get(appNameParam));
            appNameSelect = new StringBuilder(APP_NAME + "<select name=appname style=\"width: 160;\"" + " onchange=getIP(this.value)> <option value=*>"
                    + LangRes.get("NewThreadDumpHandler_42", "All", new Object[0]) + "</option>");
        }
        for (String appName : appNameSet) {
            // Set select selected
            if (appName.equals(appNameParam)) {
                appNameSelect.append("<option value=").append(appName).append(" selected=selected>").append(appName).append("</option>");
            } else {
                appNameSelect.append("<option value=").append(appName).append(">").append(appName).append("</option>");
            }
        }
        appNameSelect.append("</select>&nbsp;&nbsp;");

        StringBuilder ipSelect;
        if (ipParam.equals("*")) {
            ipSelect = new StringBuilder(IP + "<select name=ip style=\"width: 160;\""
                    + " id=ip><option value=* selected=selected>" + LangRes.get("NewThreadDumpHandler_42", "All", new Object[0]) + "</option>");
        } else {
            ipSelect = new StringBuilder(IP + "<select name=ip style=\"width: 160;\""
                    + " id=ip><option value=*>" + LangRes.get("NewThreadDumpHandler_42", "All", new Object[0]) + "</option>");
        }

        for (String ip : ipList) {
            if (EXCEPTION_NODES.get(0).contains(ip)) {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(" selected=selected>").append(ip).append("</option>");
                } else {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(">").append(ip).append("</option>");
                }
            } else {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option value=").append(ip).append(" selected=selected>").append(ip).append("</option>");
                } else {
                    ipSelect.append("<option value=").append(ip).append(">").append(ip).append("</option>");
                }
            }
        }

        ipSelect.append("</select>");
        return "<title>" + title + "</title>"
                + CSS_threadMonitor
                + getLocalScript()
                + "<form name=input action=./threadmonitor method=get></form>"
                + getLocalFloat();
    }

    /**
     * Builds the same head as the one-argument version, adding a centred h3 heading with
     * appNameByTitle; handle0 passes the localized No data available text here when nothing is to
     * be shown.
     */
    private String titleToHTML(List<NodeInfo> nodeInfoList, String appNameByTitle) {
        HashSet<String> appNameSet = getAppNameSet(nodeInfoList);
        String title = LangRes.get("ThreadDumpAllHandler_1", "Thread Monitoring", new Object[0]);
        String APP_NAME = LangRes.get("NewThreadDumpHandler_8", "Microservices", new Object[0]);
        String IP = LangRes.get("NewThreadDumpHandler_9", "Instance IP", new Object[0]);
        getThreadTypeSelectHTML();
        getThreadTypeSelectHTMLNew();
        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> ipList;
        StringBuilder appNameSelect;
        if (appNameParam.equals("*")) {
            ipList = getAllIpList(nodeInfoList);
            appNameSelect = new StringBuilder(APP_NAME + "<select name=appname style=\"width: 160;\"" + " onchange=getIP(this.value)> <option value=* selected=selected>"
                    + LangRes.get("NewThreadDumpHandler_42", "All", new Object[0]) + "</option>");
        } else {
            ipList = new ArrayList<>(appNameAndIpMultimap.get(appNameParam));
            appNameSelect = new StringBuilder(APP_NAME + "<select name=appname style=\"width: 160;\"" + " onchange=getIP(this.value)> <option value=*>"
                    + LangRes.get("NewThreadDumpHandler_42", "All", new Object[0]) + "</option>");
        }
        for (String appName : appNameSet) {
            // Set select selected
            if (appName.equals(appNameParam)) {
                appNameSelect.append("<option value=").append(appName).append(" selected=selected>").append(appName).append("</option>");
            } else {
                appNameSelect.append("<option value=").append(appName).append(">").append(appName).append("</option>");
            }
        }
        appNameSelect.append("</select>&nbsp;&nbsp;");

        StringBuilder ipSelect;
        if (ipParam.equals("*")) {
            ipSelect = new StringBuilder(IP + "<select name=ip style=\"width: 160;\""
                    + " id=ip><option value=* selected=selected>" + LangRes.get("NewThreadDumpHandler_42", "All", new Object[0]) + "</option>");
        } else {
            ipSelect = new StringBuilder(IP + "<select name=ip style=\"width: 160;\""
                    + " id=ip><option value=*>" + LangRes.get("NewThreadDumpHandler_42", "All", new Object[0]) + "</option>");
        }

        for (String ip : ipList) {
            if (EXCEPTION_NODES.get(0).contains(ip)) {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(" selected=selected>").append(ip).append("</option>");
                } else {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(">").append(ip).append("</option>");
                }
            } else {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option value=").append(ip).append(" selected=selected>").append(ip).append("</option>");
                } else {
                    ipSelect.append("<option value=").append(ip).append(">").append(ip).append("</option>");
                }
            }
        }

        ipSelect.append("</select>");
        return "<title>" + title + "</title><center><h3>" + appNameByTitle + "</h3></center>"
                + CSS_threadMonitor
                + getLocalScript()
                + "<form name=input action=./threadmonitor method=get></form>"
                + getLocalFloat();
    }

    /**
     * Parses the row count with a fallback of 20. Null and non-numeric text make parseInt throw,
     * and the catch returns 20; zero and negative numbers also give 20. So 50 gives 50, while -3
     * and abc give 20.
     */
    private int rowParamToInt(String rowParam) {
        int row = 20;
        try {
            int parseRow;
            parseRow = Integer.parseInt(rowParam);
            return parseRow <= 0 ? row : parseRow;
        } catch (Exception e) {
            return row;
        }
    }
}
