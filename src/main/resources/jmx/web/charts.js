// JMX charts: chart definitions from EYE_METRIC.chartJsonUrl, values read from jolokia (EYE_METRIC.jmxUrl) by bulk POST.
(function () {
  var COLORS = ["#1f77b4", "#ff7f0e", "#2ca02c", "#d62728", "#9467bd", "#8c564b", "#e377c2"];
  var POINTS = 60, W = 480, H = 160;
  var charts = [];

  function post(url, body, cb) {
    var xhr = new XMLHttpRequest();
    xhr.open(body === null ? "GET" : "POST", url, true);
    xhr.withCredentials = true;
    // the console keeps its CSRF token in localStorage as "<cluster>-monitor-csrf-token"
    for (var i = 0; i < localStorage.length; i++) {
      if (/-monitor-csrf-token$/.test(localStorage.key(i))) xhr.setRequestHeader("monitor-csrf-token", localStorage.getItem(localStorage.key(i)));
    }
    xhr.onreadystatechange = function () {
      if (xhr.readyState !== 4) return;
      if (xhr.status >= 200 && xhr.status < 300) {
        document.getElementById("error").textContent = "";
        cb(JSON.parse(xhr.responseText));
      } else {
        document.getElementById("error").textContent = url + ": HTTP " + xhr.status;
      }
    };
    xhr.send(body === null ? null : JSON.stringify(body));
  }

  function nameOf(objectName, key) {
    var m = new RegExp("[:,]" + key + "=([^,]*)").exec(objectName);
    return m ? m[1] : objectName;
  }

  function scale(s, v) {
    v = Number(v);
    if (s.divisor) v = v / s.divisor;
    if (s.multiplier) v = v * s.multiplier;
    return Math.round(v * 100) / 100;
  }

  function init(def) {
    var box = document.getElementById("charts");
    def.charts.forEach(function (c) {
      var div = document.createElement("div");
      div.className = "chart";
      div.innerHTML = "<h4></h4><svg width='" + W + "' height='" + H + "'></svg><div class='legend'></div>";
      div.querySelector("h4").textContent = c.title;
      box.appendChild(div);
      charts.push({def: c, div: div, lines: {}});
    });
    poll();
    setInterval(poll, (def.interval || 5) * 1000);
  }

  function poll() {
    var reqs = [], owners = [];
    charts.forEach(function (chart) {
      chart.def.series.forEach(function (s) {
        var r = {type: "read", mbean: s.mbean, attribute: s.attribute};
        if (s.path) r.path = s.path;
        reqs.push(r);
        owners.push({chart: chart, series: s});
      });
    });
    post(EYE_METRIC.jmxUrl, reqs, function (resps) {
      if (!Array.isArray(resps)) resps = [resps];
      resps.forEach(function (resp, i) {
        var o = owners[i];
        if (!o || resp.status !== 200) return;
        var v = resp.value;
        if (v !== null && typeof v === "object") {
          Object.keys(v).forEach(function (on) {
            add(o.chart, nameOf(on, o.series.nameKey || "name"), scale(o.series, v[on][o.series.attribute]));
          });
        } else {
          add(o.chart, o.series.name || o.series.attribute, scale(o.series, v));
        }
      });
      charts.forEach(draw);
    });
  }

  function add(chart, name, value) {
    var line = chart.lines[name] || (chart.lines[name] = []);
    line.push(value);
    if (line.length > POINTS) line.shift();
  }

  function draw(chart) {
    var names = Object.keys(chart.lines), max = 0;
    names.forEach(function (n) { chart.lines[n].forEach(function (v) { if (v > max) max = v; }); });
    max = max || 1;
    var svg = "<line x1='0' y1='" + (H - 1) + "' x2='" + W + "' y2='" + (H - 1) + "' stroke='#ccc'/>"
      + "<text x='2' y='12' font-size='10' fill='#999'>" + max + "</text>";
    var legend = "";
    names.forEach(function (n, i) {
      var line = chart.lines[n], color = COLORS[i % COLORS.length];
      var pts = line.map(function (v, x) {
        return (x * W / (POINTS - 1)).toFixed(1) + "," + (H - 2 - v * (H - 16) / max).toFixed(1);
      }).join(" ");
      svg += "<polyline fill='none' stroke='" + color + "' stroke-width='1.5' points='" + pts + "'/>";
      legend += "<span style='color:" + color + "'>" + n + ": " + line[line.length - 1] + "</span>";
    });
    chart.div.querySelector("svg").innerHTML = svg;
    chart.div.querySelector(".legend").innerHTML = legend;
  }

  post(EYE_METRIC.chartJsonUrl, null, init);
})();
