/*
 * Maps Catalina MBean attribute keys to KPI curves. The servlet, session-manager and
 * protocol-handler patterns are tried in turn, and each returns once it matches. The later rules
 * (the GlobalRequestProcessor pattern, the servlet and thread-pool templates and the Executor
 * regexes) therefore only see keys that none of those three matched. Past that point the rules are
 * not exclusive, and one key may add several curves.
 */
package net.obnevex.jvmon.kpi.factories;

import java.util.Map;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.kpi.KpiConfigManager;
import net.obnevex.jvmon.kpi.KpiDesc;
import net.obnevex.jvmon.kpi.KpiFactory;
import net.obnevex.jvmon.kpi.util.Pattern2;
import net.obnevex.jvmon.kpi.util.Str2Utils;
import net.obnevex.nuts.util.NStringUtils;

public class TomcatKpiFactory implements KpiFactory {

/**
 * Five placeholders with five sub-patterns. The first four stop at commas, colons and dots; the
 * attribute takes the rest of the key.
 */
private static final Pattern2 SERVLET = Pattern2.compile2("\"Catalina:J2EEApplication=£app,J2EEServer=£srv,WebModule=£mod,j2eeType=Servlet,name=£name\".£attr"
        , "[^,:.]+", "[^,:.]+", "[^,:.]+", "[^,:.]+", ".+"
);
private static final Pattern2 SESSION = Pattern2.compile2("\"Catalina:context=£ctx,host=£host,type=Manager\".£attr"
        , "[^,]+", "[^,]+", ".+"
);
private static final Pattern2 HTTP = Pattern2.compile2("\"Catalina:port=£port,type=ProtocolHandler\".£attr"
        , "[^,:.]+", ".+"
);

@Override
public void createKpisFor(JvmOnParam param, Object value, KpiConfigManager curves) {
        String key = KpiFactory.keyOf(param);
        Pattern2.Matcher2 mm = SERVLET.matcher(key);
        if (mm.find()) {
final String app = mm.group("app");
final String srv = mm.group("srv");
final String name = mm.group("name");
final String an = mm.group("attr");
switch (an) {
case "errorCount":
case "maxInstances":
case "requestCount":
// Counters go to /Requests/<app>/Servlet/Counters with the attribute name as the curve name and
// the servlet name as the label, the reverse of the session branch.
case "available": {
        curves.add(new KpiDesc(key, "/Requests/" + app + "/Servlet/Counters",
        an, name, "count"
        ));
        break;

}
// All three timing attributes fall through to the one Time folder.
case "processingTime":
case "minTime":

case "maxTime": {
        curves.add(new KpiDesc(key, "/Requests/" + app + "/Servlet/Time",
        an, name));
        break;
        }
        }
        return;
        }
        mm = SESSION.matcher(key);
        if (mm.find()) {
final String ctx = mm.group("ctx");
final String host = mm.group("host");
final String an = mm.group("attr");
// host and ctx are joined without a separator. So host=localhost and ctx=/shop give
// "localhost/shop" and the folder /Sessions/localhost/shop/Counters.
final String pp = host
        + ctx;
switch (an) {
case "activeSessions":
case "rejectedSessions":
case "duplicates":
case "expiredSessions":
case "sessionCounter": {
        curves.add(new KpiDesc(key, "/Sessions/" + pp + "/Counters", pp, an, "count"));
        break;


}
case "processingTime":

case "sessionAverageAliveTime":
case "sessionMaxAliveTime": {
        curves.add(new KpiDesc(key, "/Sessions/" + pp + "/Times", pp, an));
        break;
        }
case "sessionCreateRate":
case "sessionExpireRate": {
        curves.add(new KpiDesc(key, "/Sessions/" + pp + "/Rates", pp, an));
        break;
        }
        }
        return;
        }
        mm = HTTP.matcher(key);
        if (mm.find()) {
final String port = mm.group("port");
final String an = mm.group("attr");
switch (an) {
// Only connectionCount adds a curve here, in a /Http/<port> folder named after the port.
case "connectionCount": {
        curves.add(new KpiDesc(key, "/Http/" + port, port, an));
        break;
}
case "rejectedSessions":

case "sessionAverageAliveTime":
case "sessionCounter":
case "sessionMaxAliveTime":
case "sessionCreateRate":
case "sessionExpireRate":
        {
        break;
                }
        }
        return;
        }
        // matches() requires the whole key to fit. The request-processor name is accepted quoted
        // or bare through acceptedStr, and each listed attribute gets a fixed curve name and
        // label.
        if ((mm = P2.matcher(key)).matches()) {
        switch (mm.group("attr")) {
        case "processingTime":
        curves.add(new KpiDesc(key, "/Requests", "processingTime", "processingTime"));
        break;

        case "maxTime":
        curves.add(new KpiDesc(key, "/Requests", "maxTime", "maxTime"));
        break;

        case "requestCount":
        curves.add(new KpiDesc(key, "/Requests", "requestCount", "requestCount"));
        break;

        }
        }

        // a trailing '*' marks a property that is tracked as a delta
        for (String prop2 : new String[]{"requestCount*", "errorCount", "minTime"}) {
        boolean delta = prop2.endsWith("*");
final String prop = delta ? prop2.substring(0, prop2.length() - 1) : prop2;
// matchSubstring returns null when the key does not fit the template, and otherwise the {…} values
// by name. WebModule "//localhost/shop" with name "default" and prop requestCount yields the label
// "shop.default.requestCount" on a delta curve named "Requests (requestCount)".
final Map<String, String> srv = Str2Utils.matchSubstring(key, "\"Catalina:J2EEApplication={J2EEApplication},J2EEServer={J2EEServer},WebModule={WebModule},j2eeType=Servlet,name={name}\"." + prop);
        if (srv != null) {
String webModule = srv.get("WebModule");
        if (webModule.startsWith("//localhost/")) {
        webModule = NStringUtils.replaceHead(webModule, "//localhost/", "");
        }
String kk = webModule + "." + srv.get("name");
        curves.add(new KpiDesc(key, "/Requests", "Requests (" + prop + ")", kk + "." + prop, "count", delta));
        }
        }
        for (String prop : new String[]{"maxThreads", "maxSpareThreads", "currentThreadsBusy", "currentThreadCount"}) {
        // Thread-pool attributes use the pool name as the curve name and name.prop as the label.
        Map<String, String> srv = Str2Utils.matchSubstring(key, "\"Catalina:name={name},type=ThreadPool\"." + prop);
        if (srv != null) {
String name = srv.get("name");
        curves.add(new KpiDesc(key, "/Threading", name, name + "." + prop, "count"));
        }
        }

        // For this regex to match, the key must hold the executor name wrapped in
        // backslash-escaped quotes, such as \"http-nio-8080\".
        if (key.matches("\"Catalina:name=\\\\\"http-nio-.*\\\\\",type=Executor\"\\.activeCount")) {
        curves.add(new KpiDesc(key, "/Threading", "activeCount", "activeCount", "count"));
        }
        if (key.matches("\"Catalina:name=\\\\\"http-nio-.*\\\\\",type=Executor\"\\.maximumPoolSize")) {
        curves.add(new KpiDesc(key, "/Threading", "maximumPoolSize", "maximumPoolSize", "count"));
        }


        }


private static final Pattern2 P2 = Pattern2.compile2("\"Catalina:name=£n,type=GlobalRequestProcessor\".£attr"
        , acceptedStr("^,"), ".*"
);

/**
 * Builds a regex accepting a value wrapped in backslash-escaped quotes, in plain quotes, or bare,
 * each made only of characters from the class s; the bare form also accepts an empty value.
 * acceptedStr("^,") thus accepts \"a\", "a" or a, stopping at commas. A class that is not negated
 * gets no quote added.
 */
public static String acceptedStr(String s) {
        if (s.startsWith("^") && !s.contains("\"")) {
        //a negated class also excludes double quotes
        s = s + "\"";
        }
        return "(\\\\\\\"[" + s + "]*\\\\\\\")|(\\\"[" + s + "]*\\\")|([" + s + "]*)";
        }

        }
